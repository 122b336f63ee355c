/*
 * Stand-in for the album's GIF reading library libgifreader (its native code is not in the first
 * commit and no registry serves it), which com.sonyericsson.album.animatedimage.gif.GifLibNative
 * loads with System.loadLibrary("gifreader"). It reads GIF files for real: the logical screen
 * and colour tables, the record types, image descriptors, extension blocks and the LZW-coded
 * (optionally interlaced) raster of each frame, and draws a frame's colour indices into a Bitmap.
 * The GIF bytes are read from the Java InputStream given to each call, exactly as many as each
 * record holds, so GifLib can remember a record's stream position and read it again later.
 * Built as a shared library to be loaded with -agentpath: its Agent_OnLoad adds the library's own
 * directory to java.library.path, so that GifLibNative's System.loadLibrary("gifreader") finds it.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <jvmti.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RECORD_IMAGE_DESC 2
#define RECORD_EXTENSION 3
#define RECORD_TERMINATE 4
#define COLORMAP_BYTES 769
#define LZW_CODES 4096

typedef struct {
    int width;
    int height;
    /* Size of the image descriptor read last: its raster is read next. */
    int frame_width;
    int frame_height;
    /* Set when the extension being read has no further sub-block. */
    int extension_ended;
} Gif;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *jvmti = NULL;
    Dl_info info;
    char *path = NULL;
    char *joined;
    char *slash;
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_0) != JNI_OK
            || !dladdr((void *) Agent_OnLoad, &info) || info.dli_fname == NULL) {
        return 0;
    }
    (*jvmti)->GetSystemProperty(jvmti, "java.library.path", &path);
    joined = malloc(strlen(info.dli_fname) + (path != NULL ? strlen(path) : 0) + 2);
    if (joined == NULL) {
        return 0;
    }
    strcpy(joined, info.dli_fname);
    slash = strrchr(joined, '/');
    if (slash != NULL) {
        *slash = 0;
    }
    if (path != NULL && *path) {
        strcat(joined, ":");
        strcat(joined, path);
    }
    (*jvmti)->SetSystemProperty(jvmti, "java.library.path", joined);
    if (path != NULL) {
        (*jvmti)->Deallocate(jvmti, (unsigned char *) path);
    }
    free(joined);
    return 0;
}

/* Reads exactly count bytes from the stream through the Java buffer; 0 on success. */
static int read_bytes(JNIEnv *env, jobject stream, jbyteArray buffer, unsigned char *dest, int count) {
    jclass type = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, type, "read", "([BII)I");
    int size = (*env)->GetArrayLength(env, buffer);
    int done = 0;
    while (done < count) {
        int wanted = count - done < size ? count - done : size;
        int got = (*env)->CallIntMethod(env, stream, read, buffer, 0, wanted);
        if ((*env)->ExceptionCheck(env) || got <= 0) {
            return -1;
        }
        (*env)->GetByteArrayRegion(env, buffer, 0, got, (jbyte *) dest + done);
        done += got;
    }
    return 0;
}

static int read_byte(JNIEnv *env, jobject stream, jbyteArray buffer) {
    unsigned char value;
    return read_bytes(env, stream, buffer, &value, 1) == 0 ? value : -1;
}

/* Reads a colour table of 2^(bits+1) entries into a Java colour map: a flag byte, then RGB. */
static int read_color_table(JNIEnv *env, jobject stream, jbyteArray buffer, int bits, jbyteArray map) {
    unsigned char table[COLORMAP_BYTES];
    int bytes = 3 * (1 << (bits + 1));
    table[0] = 1;
    if (read_bytes(env, stream, buffer, table + 1, bytes) != 0) {
        return -1;
    }
    if (map != NULL) {
        (*env)->SetByteArrayRegion(env, map, 0, bytes + 1, (jbyte *) table);
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_open(JNIEnv *env,
        jclass type, jobject stream, jbyteArray buffer, jintArray dimensions, jintArray background,
        jbyteArray colorMap) {
    unsigned char header[13];
    jint values[2];
    Gif *gif;
    if (read_bytes(env, stream, buffer, header, 13) != 0 || memcmp(header, "GIF8", 4) != 0
            || (header[4] != '7' && header[4] != '9') || header[5] != 'a') {
        return 0;
    }
    gif = calloc(1, sizeof(Gif));
    if (gif == NULL) {
        return 0;
    }
    gif->width = header[6] | header[7] << 8;
    gif->height = header[8] | header[9] << 8;
    values[0] = gif->width;
    values[1] = gif->height;
    (*env)->SetIntArrayRegion(env, dimensions, 0, 2, values);
    /* Number of global colours (0 without a global table) and the background colour index. */
    values[0] = header[10] & 0x80 ? 1 << ((header[10] & 7) + 1) : 0;
    values[1] = header[11];
    (*env)->SetIntArrayRegion(env, background, 0, 2, values);
    if ((header[10] & 0x80)
            && read_color_table(env, stream, buffer, header[10] & 7, colorMap) != 0) {
        free(gif);
        return 0;
    }
    return (jlong) (intptr_t) gif;
}

JNIEXPORT jint JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_readNextRecordType(
        JNIEnv *env, jclass type, jlong address, jobject stream, jbyteArray buffer, jintArray recordType) {
    jint value;
    switch (read_byte(env, stream, buffer)) {
        case 0x2c:
            value = RECORD_IMAGE_DESC;
            break;
        case 0x21:
            value = RECORD_EXTENSION;
            break;
        case 0x3b:
            value = RECORD_TERMINATE;
            break;
        default:
            return -1;
    }
    (*env)->SetIntArrayRegion(env, recordType, 0, 1, &value);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_readImageDescRecord(
        JNIEnv *env, jclass type, jlong address, jobject stream, jbyteArray buffer, jintArray header,
        jbyteArray localColorMap, jboolean readIntoBuffer) {
    Gif *gif = (Gif *) (intptr_t) address;
    unsigned char desc[9];
    jint values[6] = {0};
    if (read_bytes(env, stream, buffer, desc, 9) != 0) {
        return -1;
    }
    gif->frame_width = desc[4] | desc[5] << 8;
    gif->frame_height = desc[6] | desc[7] << 8;
    if ((desc[8] & 0x80)
            && read_color_table(env, stream, buffer, desc[8] & 7, localColorMap) != 0) {
        return -1;
    }
    if (gif->frame_width <= 0 || gif->frame_height <= 0) {
        return -1;
    }
    if (header != NULL) {
        /* The interlace flag (handed back to readImageDescRecordData), left, top, width, height,
         * and whether transparent pixels overwrite the picture: never, they let it show through. */
        values[0] = (desc[8] & 0x40) != 0;
        values[1] = desc[0] | desc[1] << 8;
        values[2] = desc[2] | desc[3] << 8;
        values[3] = gif->frame_width;
        values[4] = gif->frame_height;
        values[5] = 0;
        (*env)->SetIntArrayRegion(env, header, 0, 6, values);
    }
    return gif->frame_width * gif->frame_height;
}

/* Decodes LZW data into count colour indices; pixels the data does not reach stay 0. */
static void lzw_decode(const unsigned char *data, int length, int minimum, unsigned char *out, int count) {
    static __thread unsigned short prefix[LZW_CODES];
    static __thread unsigned char suffix[LZW_CODES];
    static __thread unsigned char stack[LZW_CODES + 1];
    int clear = 1 << minimum;
    int end = clear + 1;
    int size = minimum + 1;
    int next = end + 1;
    int old = -1;
    int first = 0;
    int written = 0;
    long bit = 0;
    long bits = (long) length * 8;
    while (written < count && bit + size <= bits) {
        int code = 0;
        int i;
        int in;
        int depth = 0;
        for (i = 0; i < size; i++, bit++) {
            code |= ((data[bit >> 3] >> (bit & 7)) & 1) << i;
        }
        if (code == clear) {
            size = minimum + 1;
            next = end + 1;
            old = -1;
            continue;
        }
        if (code == end) {
            break;
        }
        if (old == -1) {
            if (code >= clear) {
                break;
            }
            out[written++] = (unsigned char) code;
            old = first = code;
            continue;
        }
        if (code > next) {
            break;
        }
        in = code;
        if (code == next) {
            stack[depth++] = (unsigned char) first;
            code = old;
        }
        while (code >= clear && depth < LZW_CODES - 1) {
            stack[depth++] = suffix[code];
            code = prefix[code];
        }
        first = code;
        stack[depth++] = (unsigned char) first;
        while (depth > 0 && written < count) {
            out[written++] = stack[--depth];
        }
        if (next < LZW_CODES) {
            prefix[next] = (unsigned short) old;
            suffix[next] = (unsigned char) first;
            next++;
            if (next == (1 << size) && size < 12) {
                size++;
            }
        }
        old = in;
    }
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_readImageDescRecordData(
        JNIEnv *env, jclass type, jlong address, jobject stream, jbyteArray buffer, jint interlace,
        jbyteArray rasterBits) {
    Gif *gif = (Gif *) (intptr_t) address;
    int count = gif->frame_width * gif->frame_height;
    int minimum = read_byte(env, stream, buffer);
    unsigned char *data = NULL;
    int length = 0;
    int capacity = 0;
    unsigned char *pixels;
    unsigned char *raster;
    int block;
    if (minimum < 1 || minimum > 11) {
        return JNI_FALSE;
    }
    /* The data sub-blocks, up to the empty block, are always read to their end. */
    while ((block = read_byte(env, stream, buffer)) > 0) {
        if (length + block > capacity) {
            unsigned char *grown;
            capacity = (length + block) * 2;
            grown = realloc(data, capacity);
            if (grown == NULL) {
                free(data);
                return JNI_FALSE;
            }
            data = grown;
        }
        if (read_bytes(env, stream, buffer, data + length, block) != 0) {
            free(data);
            return JNI_FALSE;
        }
        length += block;
    }
    if (block < 0) {
        free(data);
        return JNI_FALSE;
    }
    if (rasterBits == NULL) {
        /* No room kept for the raster: it is read back from the stream when shown. */
        free(data);
        return JNI_TRUE;
    }
    pixels = calloc(count, 1);
    raster = calloc(count, 1);
    if (pixels == NULL || raster == NULL) {
        free(pixels);
        free(raster);
        free(data);
        return JNI_FALSE;
    }
    if (data != NULL) {
        lzw_decode(data, length, minimum, pixels, count);
    }
    if (interlace) {
        /* Rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2, odd rows. */
        static const int starts[4] = {0, 4, 2, 1};
        static const int steps[4] = {8, 8, 4, 2};
        int pass;
        int source = 0;
        for (pass = 0; pass < 4; pass++) {
            int row;
            for (row = starts[pass]; row < gif->frame_height; row += steps[pass]) {
                memcpy(raster + row * gif->frame_width, pixels + source * gif->frame_width,
                        gif->frame_width);
                source++;
            }
        }
    } else {
        memcpy(raster, pixels, count);
    }
    (*env)->SetByteArrayRegion(env, rasterBits, 0, count, (jbyte *) raster);
    free(pixels);
    free(raster);
    free(data);
    return JNI_TRUE;
}

/* Reads one extension sub-block; returns it behind the given lead byte, or NULL at the end. */
static jbyteArray read_sub_block(JNIEnv *env, jobject stream, jbyteArray buffer, int lead) {
    unsigned char block[256];
    int length = read_byte(env, stream, buffer);
    jbyteArray result;
    if (length <= 0) {
        return NULL;
    }
    block[0] = (unsigned char) lead;
    if (read_bytes(env, stream, buffer, block + 1, length) != 0) {
        return NULL;
    }
    result = (*env)->NewByteArray(env, length + 1);
    (*env)->SetByteArrayRegion(env, result, 0, length + 1, (jbyte *) block);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_readExtensionRecord(
        JNIEnv *env, jclass type, jlong address, jobject stream, jbyteArray buffer) {
    Gif *gif = (Gif *) (intptr_t) address;
    int code = read_byte(env, stream, buffer);
    jbyteArray result;
    if (code < 0) {
        return NULL;
    }
    /* The extension code, then the data of its first sub-block. */
    result = read_sub_block(env, stream, buffer, code);
    gif->extension_ended = result == NULL;
    if (result == NULL) {
        unsigned char only = (unsigned char) code;
        result = (*env)->NewByteArray(env, 1);
        (*env)->SetByteArrayRegion(env, result, 0, 1, (jbyte *) &only);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_readNextExtensionRecord(
        JNIEnv *env, jclass type, jlong address, jobject stream, jbyteArray buffer) {
    Gif *gif = (Gif *) (intptr_t) address;
    jbyteArray result;
    if (gif->extension_ended) {
        return NULL;
    }
    /* A further sub-block behind a zero lead byte, which is no extension code. */
    result = read_sub_block(env, stream, buffer, 0);
    gif->extension_ended = result == NULL;
    return result;
}

JNIEXPORT jint JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_convertFrame(JNIEnv *env,
        jclass type, jint transparentIndex, jboolean hasTransparency, jboolean overwriteTransparentPixels,
        jbyteArray colorMap, jbyteArray rasterBits, jint left, jint top, jint width, jint height,
        jobject bitmap) {
    jclass bitmapType = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapType, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapType, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapType, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapType, "setPixels", "([IIIIIII)V");
    int bitmapWidth = (*env)->CallIntMethod(env, bitmap, getWidth);
    int bitmapHeight = (*env)->CallIntMethod(env, bitmap, getHeight);
    int mapLength = (*env)->GetArrayLength(env, colorMap);
    int clippedWidth = left + width > bitmapWidth ? bitmapWidth - left : width;
    int clippedHeight = top + height > bitmapHeight ? bitmapHeight - top : height;
    jbyte *map;
    jbyte *raster;
    jint *pixels;
    jintArray pixelArray;
    int x;
    int y;
    if (left < 0 || top < 0 || clippedWidth <= 0 || clippedHeight <= 0
            || (*env)->GetArrayLength(env, rasterBits) < width * height) {
        return -1;
    }
    pixelArray = (*env)->NewIntArray(env, clippedWidth * clippedHeight);
    if (pixelArray == NULL) {
        return -1;
    }
    /* The pixels already there show through transparent ones. */
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixelArray, 0, clippedWidth, left, top,
            clippedWidth, clippedHeight);
    pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    map = (*env)->GetByteArrayElements(env, colorMap, NULL);
    raster = (*env)->GetByteArrayElements(env, rasterBits, NULL);
    for (y = 0; y < clippedHeight; y++) {
        for (x = 0; x < clippedWidth; x++) {
            int index = (unsigned char) raster[y * width + x];
            int offset = 1 + index * 3;
            jint *pixel = pixels + y * clippedWidth + x;
            if (hasTransparency && index == transparentIndex) {
                if (overwriteTransparentPixels) {
                    *pixel = 0;
                }
            } else if (offset + 2 < mapLength) {
                *pixel = (jint) (0xff000000u | (unsigned char) map[offset] << 16
                        | (unsigned char) map[offset + 1] << 8 | (unsigned char) map[offset + 2]);
            } else {
                *pixel = (jint) 0xff000000u;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, rasterBits, raster, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, colorMap, map, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixelArray, 0, clippedWidth, left, top,
            clippedWidth, clippedHeight);
    (*env)->DeleteLocalRef(env, pixelArray);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_album_animatedimage_gif_GifLibNative_close(JNIEnv *env,
        jclass type, jlong address) {
    free((Gif *) (intptr_t) address);
}

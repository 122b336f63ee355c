/*
 * Stores and restores cached thumbnails as JPEG through the native encoder and decoder, keeping
 * its metadata as integer strings in a params map the caller supplies. write puts version, encoder
 * id, source size, rotation and alpha length into the map, then streams an optional compressed
 * alpha mask followed by the JPEG image. read checks the same keys, consumes the mask bytes and
 * then decodes the image, so both methods must agree on that stream order. Each thread gets its
 * own lazily created encoder, decoder and scratch arrays, and decoded images come from the pool
 * when one was given.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.jpeg.JPEGDecoder;
import com.velnenor.picnic.jpeg.JPEGEncoder;
import com.velnenor.picnic.util.BitmapUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

class ImageCacheIOJPEG implements ImageCacheIO {
    private static final String KEY_MAGIC_VERSION = "_VERSION";
    private static final String KEY_ENCODER = "_ENCODER";
    private static final String KEY_SOURCE_WIDTH = "_SOURCE_WIDTH";
    private static final String KEY_SOURCE_HEIGHT = "_SOURCE_HEIGHT";
    private static final String KEY_ROTATION= "_ROTATION";
    private static final String KEY_COMPRESSED_ALPHA_LEN = "_ALPHA";
    private static final boolean USE_BEST_FILTERING = true;
    /**
     * Written into every entry; read rejects entries whose stored version differs, so changing
     * this value makes existing cached data unreadable.
     */
    private static final int MAGIC_VERSION = 4;
    private final DecodedImageImplMemoryPool mDecodedImagePool;
    private final int mThumbnailQuality;
    /**
     * Per-thread scratch state, so the native coders and out-parameter arrays are never shared
     * between threads; see getThreadData.
     */
    private final ThreadLocal<ThreadData> mThreadData = new ThreadLocal<ThreadData>();
    private static class ThreadData {
        private final int[] mSourceSizeArray; // width is 0, height is 1.
        private final int[] mOutputSizeArray; // Same but for decode size.
        /**
         * One-element array so the decoder can hand a rotation back through it.
         */
        private final int[] mRotation;
        private JPEGDecoder mDecoder;
        private JPEGEncoder mEncoder;
        /**
         * Created on first use, so a thread that only writes never allocates a decoder, and a
         * thread that only reads never allocates an encoder.
         */
        public JPEGDecoder getDecoder() {
            if (mDecoder == null) {
                mDecoder = new JPEGDecoder();
            }
            return mDecoder;
        }
        public JPEGEncoder getEncoder() {
            if (mEncoder == null) {
                mEncoder = new JPEGEncoder();
            }
            return mEncoder;
        }
        public int[] getSourceSizeArray() {
            return mSourceSizeArray;
        }
        public int[] getOutputSizeArray() {
            return mOutputSizeArray;
        }
        public ThreadData() {
            mSourceSizeArray = new int[2];
            mOutputSizeArray = new int[2];
            mRotation = new int[1];
        }
    }

    /**
     * Without a pool, read allocates a new DecodedImageImpl for every image and every alpha mask.
     */
    public ImageCacheIOJPEG(int thumbnailQuality) {
        mDecodedImagePool = null;
        mThumbnailQuality = thumbnailQuality;
    }
    public ImageCacheIOJPEG(DecodedImageImplMemoryPool decodedImagePool, int thumbnailQuality) {
        mDecodedImagePool = decodedImagePool;
        mThumbnailQuality = thumbnailQuality;
    }

    @Override
    public DecodedImageImpl read(InputStream source, int width, int height, Bitmap.Config config,
            int rotation, int flags, Map<String, String> contentParams) throws IOException {
        // Bit 2 requests the alpha mask.
        final boolean getAlphaMask = (flags & 2) != 0;
        // These arrays are reused for every call on this thread and are overwritten by the decoder
        // calls below.
        final ThreadData threadData = getThreadData();
        final int[] outputSize = threadData.getOutputSizeArray();
        final int[] sourceSize = threadData.getSourceSizeArray();
        final int magicVersion = readIntOrThrow(contentParams, KEY_MAGIC_VERSION);
        if (magicVersion != MAGIC_VERSION) {
            throw new IOException("Found version mismatch when trying to read data.");
        }
        final int encoder = readIntOrThrow(contentParams, KEY_ENCODER);
        // 1 is the id that write stores for this class, so entries written by a different cache
        // writer are refused.
        if (encoder != 1) {
            throw new IOException("This file was encoded with another type of encoder.");
        }
        final int sourceWidth = readIntOrThrow(contentParams, KEY_SOURCE_WIDTH);
        final int sourceHeight = readIntOrThrow(contentParams, KEY_SOURCE_HEIGHT);
        final int storedRotation = readIntOrThrow(contentParams, KEY_ROTATION);
        final int compressedAlphaLen = readIntOrThrow(contentParams, KEY_COMPRESSED_ALPHA_LEN);
        // The alpha mask precedes the image data, so it is either read or skipped.
        final byte[] compressedAlphaMask =
                compressedAlphaLen > 0 ? readAlpha(source, compressedAlphaLen, getAlphaMask) : null;
        // A rotation of -1 is handed to the decoder unchanged; any other value becomes the angle
        // from the stored rotation to the requested one, e.g. stored 90 and requested 0 gives -90,
        // wrapped to 270.
        threadData.mRotation[0] = rotation;
        if (threadData.mRotation[0] != -1) {
            threadData.mRotation[0] = getRotationDifference(storedRotation, rotation);
        }
        // decodeHeader fills sourceSize from the JPEG header that follows the mask bytes;
        // getRequiredDecodeSize then writes the bitmap size for the requested width and height
        // into outputSize.
        if (!threadData.getDecoder().decodeHeader(source, threadData.mRotation, sourceSize, false)) {
            throw new IOException("Could not decode header.");
        }
        if (!threadData.getDecoder().getRequiredDecodeSize(width, height, outputSize, false)) {
            throw new IOException("Could not deduce the required bitmap size.");
        }
        DecodedImageImpl decodedImage;
        if (mDecodedImagePool != null) {
            decodedImage = mDecodedImagePool.get(outputSize[0], outputSize[1], config);
        } else {
            decodedImage = new DecodedImageImpl(null, outputSize[0], outputSize[1], config);
        }
        // On failure the image is recycled before throwing, because the caller never receives it.
        if (!threadData.getDecoder().decodeStream(decodedImage.getData(),
                width, height, outputSize, false, true)) {
            decodedImage.recycle();
            throw new IOException("Could not decode data.");
        }
        // Records the source size and rotation from the params map, not the header's size, so the
        // result describes the original image rather than the thumbnail.
        decodedImage.init(outputSize[0],
                outputSize[1], sourceWidth, sourceHeight, storedRotation);
        // Starts opaque; only a mask applied successfully below turns alpha back on, and only for
        // ARGB_8888 targets.
        decodedImage.getData().setHasAlpha(false);
        if (compressedAlphaMask != null && config == Bitmap.Config.ARGB_8888) {
            applyAlpha(compressedAlphaMask, decodedImage);
        }
        BitmapUtil.setDefaultDensity(decodedImage.getData());
        return decodedImage;
    }

    @Override
    public void write(OutputStream outputStream, DecodedImage image, int flags,
            Map<String, String> contentParams) throws IOException {
        // Flag bit value 2 asks for an alpha mask, the same bit that read checks.
        final boolean createAlphaMask = (flags & 2) != 0;
        final Bitmap bitmap = image.getData();
        writeInt(contentParams, KEY_MAGIC_VERSION, MAGIC_VERSION);
        writeInt(contentParams, KEY_ENCODER, 1);
        writeInt(contentParams, KEY_SOURCE_WIDTH, image.getSourceWidth());
        writeInt(contentParams, KEY_SOURCE_HEIGHT, image.getSourceHeight());
        writeInt(contentParams, KEY_ROTATION, image.getSourceRotation());
        // The mask is written before the image so its bytes come first in the stream, in the order
        // read consumes them; the result also tells the encoder whether a mask goes with the
        // image.
        final boolean didWriteAlpha = writeAlpha(outputStream, image,
                createAlphaMask, contentParams);
        if (!getThreadData().getEncoder().encodeBitmap(mThumbnailQuality, bitmap,
                image.getWidth(), image.getHeight(), didWriteAlpha, outputStream)) {
            throw new IOException("Could not compress bitmap of size " +
                    image.getWidth() + "x" + image.getHeight() + ", Configuration " +
                    image.getData().getConfig());
        }
    }

    /**
     * Returns the mask bytes only when loadAlpha is set and all len bytes arrive, otherwise null.
     * Any exception, including a failed skip, is caught here, so a broken mask just means the
     * image gets no alpha.
     */
    private byte[] readAlpha(InputStream source, int len,
            boolean loadAlpha) throws IOException {
        byte[] compressedAlphaMask = null;
        if (len > 0) {
            try {
                if (loadAlpha) {
                    final byte[] data = new byte[len];
                    if (fillBuffer(source, data)) {
                        compressedAlphaMask = data;
                    }
                } else {
                    // Skip the data, but give user an option to still
                    // read the data.
                    skipStream(source, len);
                }
            } catch (final Exception e) {
                // No mask.
            }
        }
        return compressedAlphaMask;
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so this loops until length reaches zero; a
     * skip of zero or less throws rather than looping forever.
     */
    private void skipStream(InputStream stream, long length) throws IOException {
        while (length > 0) {
            long skip = stream.skip(length);
            if (skip <= 0) {
                throw new IOException("Skip failed.");
            }
            length -= skip;
        }
    }

    /**
     * InputStream.read may return fewer bytes than requested, so reads repeat until the array is
     * full or a read returns nothing more; true means every byte arrived.
     */
    private boolean fillBuffer(InputStream source,
            byte[] data) throws IOException {
        int totalRead = 0;
        int read = 0;
        do {
            read = source.read(data, totalRead, data.length - totalRead);
            totalRead += read;
        } while (totalRead < data.length && read > 0);
        return totalRead == data.length;
    }

    /**
     * Decodes the mask JPEG at the image's size into a temporary ARGB_8888 bitmap, then copies its
     * RGB into the image's alpha channel and premultiplies. It reuses the thread's decoder and
     * arrays, which works only because the main decode has already finished with them. A failed
     * header, size query or decode leaves the image opaque.
     */
    private void applyAlpha(byte[] compressedAlpha, DecodedImageImpl decodedImage)
            throws IOException {
        final Bitmap nativeBitmap = decodedImage.getData();
        final InputStream alphaMaskStream = new ByteArrayInputStream(compressedAlpha);
        final ThreadData threadData = getThreadData();
        DecodedImageImpl alphaMaskImage = null;

        if (threadData.getDecoder().decodeHeader(alphaMaskStream, threadData.mRotation,
                threadData.mSourceSizeArray, false) &&
                threadData.getDecoder().getRequiredDecodeSize(decodedImage.getWidth(),
                        decodedImage.getHeight(), threadData.mOutputSizeArray, false)) {
            if (mDecodedImagePool != null) {
                alphaMaskImage = mDecodedImagePool.get(nativeBitmap.getWidth(),
                        nativeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                alphaMaskImage = new DecodedImageImpl(null, nativeBitmap.getWidth(),
                        nativeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            if (!threadData.getDecoder().decodeStream(alphaMaskImage.getData(),
                    decodedImage.getWidth(), decodedImage.getHeight(),
                    threadData.mOutputSizeArray, false, true)) {
                alphaMaskImage.recycle();
                alphaMaskImage = null;
            }
        }

        if (alphaMaskImage != null) {
            // hasAlpha is set only when the copy reports success; the temporary mask is recycled
            // either way.
            if (BitmapConverter.copyRGBToAlphaAndPremultiply(alphaMaskImage.getData(), decodedImage
                    .getData(), decodedImage.getWidth(), decodedImage.getHeight())) {
                decodedImage.getData().setHasAlpha(true);
            }
            alphaMaskImage.recycle();
        }
    }

    /**
     * Records the mask length, writing 0 when no mask was requested, the bitmap has no alpha, its
     * config isn't ARGB_8888, or encoding returned a negative length; read treats 0 as no mask.
     * Returns true only when the mask was encoded.
     */
    private boolean writeAlpha(OutputStream outputStream, DecodedImage image, boolean createAlphaMask,
            Map<String, String> contentParams) throws IOException {
        final Bitmap bitmap = image.getData();
        int alphaDataLength = -1;
        if (createAlphaMask && bitmap.hasAlpha() && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            alphaDataLength = getThreadData().getEncoder().encodeBitmapAlphaMask(mThumbnailQuality,
                    bitmap, image.getWidth(), image.getHeight(), outputStream);
            if (alphaDataLength >= 0) {
                writeInt(contentParams, KEY_COMPRESSED_ALPHA_LEN, alphaDataLength);
            } else {
                writeInt(contentParams, KEY_COMPRESSED_ALPHA_LEN, 0);
            }
        } else {
            writeInt(contentParams, KEY_COMPRESSED_ALPHA_LEN, 0);
        }
        return alphaDataLength >= 0;
    }

    /**
     * Creates this thread's ThreadData on the first call and returns the same object on later
     * calls from that thread.
     */
    private ThreadData getThreadData() {
        ThreadData data = mThreadData.get();
        if (data == null) {
            data = new ThreadData();
            mThreadData.set(data);
        }
        return data;
    }

    /**
     * Values are stored as decimal strings, e.g. rotation 90 becomes "90".
     */
    private void writeInt(Map<String, String> map, String key, int value) {
        map.put(key, Integer.toString(value));
    }

    private int readIntOrThrow(Map<String, String> map, String key) throws IOException {
        final Integer returned = readInt(map, key);
        if (returned == null) {
            throw new IOException("Invalid format: " + key + " is invalid.");
        }
        return returned;
    }

    /**
     * A missing key and a non-numeric value both come back as 0.
     */
    private int readInt(Map<String, String> map, String key) {
        final String stringVal = map.get(key);
        if (stringVal != null) {
            try {
                return Integer.parseInt(stringVal);
            } catch (final NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Wraps a negative difference by adding 360, e.g. from 270 to 90 gives -180, which is returned
     * as 180.
     */
    private int getRotationDifference(int from, int to) {
        int difference = to - from;
        if (difference < 0) {
            // Wrap negative differences into the 0 - 360 range.
            difference = 360 + difference;
        }
        return difference;
    }
}

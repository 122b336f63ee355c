/*
 * Builds the cache codec and the file readers for the configured type; only TYPE_DEFAULT is
 * recognized, and for any other type every factory method returns null. Each method asks
 * NativeLibraryLoader whether the native decoder library is available, and uses the native JPEG
 * classes if it is and the BitmapFactory-based ones if not. File input is an ImageIOMulti over a
 * reader array whose order sets priority.
 */
package com.velnenor.picnic.imageio;

import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.MemoryLimiter;
import com.velnenor.picnic.util.NativeLibraryLoader;

public class ImageIOFactory {
    public static final int TYPE_DEFAULT = 1;
    private final int mType;
    /**
     * Passed only to the file readers built by createFileIO with a pool; the cache codecs and the
     * no-argument createFileIO never receive it.
     */
    private final MemoryLimiter mMemoryLimiter;
    public ImageIOFactory(int type) {
        this(type, null);
    }
    public ImageIOFactory(int type, MemoryLimiter memoryLimiter) {
        mType = type;
        mMemoryLimiter = memoryLimiter;
    }
    public ImageCacheIO createCacheIO(DecodedImageImplMemoryPool decodedImagePool,
            int thumbnailQuality) {
        switch (mType) {
        case TYPE_DEFAULT:
            if (NativeLibraryLoader.loadDecoderLib()) {
                return new ImageCacheIOJPEG(decodedImagePool, thumbnailQuality);
            } else {
                return new ImageCacheIOBitmapFactory(decodedImagePool, thumbnailQuality);
            }
        default:
            return null;
        }
    }
    public ImageCacheIO createCacheIO(int thumbnailQuality) {
        switch (mType) {
        case TYPE_DEFAULT:
            if (NativeLibraryLoader.loadDecoderLib()) {
                return new ImageCacheIOJPEG(thumbnailQuality);
            } else {
                return new ImageCacheIOBitmapFactory(thumbnailQuality);
            }
        default:
            return null;
        }
    }
    public ImageFileInput createFileIO(DecodedImageImplMemoryPool decodedImagePool) {
        switch (mType) {
        case TYPE_DEFAULT:
            if (NativeLibraryLoader.loadDecoderLib()) {
                // ImageIOMulti uses the first reader that claims a MIME type, so the JPEG reader
                // must come before ImageIOBitmapFactory, which claims every image/ type; the video
                // reader is last.
                final ImageFileInput[] readers = new ImageFileInput[3];
                readers[0] = new ImageIOJPEG(decodedImagePool, mMemoryLimiter);
                readers[1] = new ImageIOBitmapFactory(decodedImagePool, mMemoryLimiter);
                readers[2] = new ImageIOVideo(decodedImagePool);
                return new ImageIOMulti(readers);
            } else {
                final ImageFileInput[] readers = new ImageFileInput[2];
                readers[0] = new ImageIOBitmapFactory(decodedImagePool, mMemoryLimiter);
                readers[1] = new ImageIOVideo(decodedImagePool);
                return new ImageIOMulti(readers);
            }
        default:
            return null;
        }
    }
    /**
     * The JPEG and BitmapFactory readers built here get no pool and no memory limiter.
     */
    public ImageFileInput createFileIO() {
        switch (mType) {
        case TYPE_DEFAULT:
            if (NativeLibraryLoader.loadDecoderLib()) {
                final ImageFileInput[] readers = new ImageFileInput[3];
                readers[0] = new ImageIOJPEG();
                readers[1] = new ImageIOBitmapFactory();
                readers[2] = new ImageIOVideo();
                return new ImageIOMulti(readers);
            } else {
                final ImageFileInput[] readers = new ImageFileInput[2];
                readers[0] = new ImageIOBitmapFactory();
                readers[1] = new ImageIOVideo();
                return new ImageIOMulti(readers);
            }
        default:
            return null;
        }
    }
}

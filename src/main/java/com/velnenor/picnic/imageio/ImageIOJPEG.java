/*
 * Decodes JPEG files with the native JPEGDecoder, falling back to an ImageIOBitmapFactory reader
 * when the header, the size query or the decode fails; stream input always goes straight to that
 * fallback. State lives in a per-thread DecoderData that holds the decoder, its out-parameter
 * arrays and the lazily built fallback, so reads on different threads never share a decoder.
 * During allocation and decode the memory limiter holds a reservation sized from the source
 * dimensions, which is released in a finally block.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.jpeg.JPEGDecoder;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.DummyMemoryLimiter;
import com.velnenor.picnic.util.MemoryLimiter;

import java.io.IOException;
import java.io.InputStream;

class ImageIOJPEG implements ImageFileInput {
    private static final boolean USE_BEST_FILTERING = true;

    private final DecodedImageImplMemoryPool mDecodedImagePool;
    /**
     * One DecoderData per thread, created by getDecoderData on first use.
     */
    private final ThreadLocal<DecoderData> mDecoderTLS = new ThreadLocal<DecoderData>();
    private final MemoryLimiter mLimiter;
    private static class DecoderData {
        private final JPEGDecoder mDecoder;
        private final int[] mSourceSizeArray; // width is 0, height is 1.
        private final int[] mOutputSizeArray; // Same but for decode size.
        private final int[] mRotation;
        private ImageIOBitmapFactory mBitmapFactory;
        public DecoderData() {
            mDecoder = new JPEGDecoder();
            mSourceSizeArray = new int[2];
            mOutputSizeArray = new int[2];
            mRotation = new int[1];
        }
    }

    public ImageIOJPEG() {
        this(null);
    }
    public ImageIOJPEG(DecodedImageImplMemoryPool pool) {
        this(pool, null);
    }
    public ImageIOJPEG(DecodedImageImplMemoryPool pool, MemoryLimiter limiter) {
        mDecodedImagePool = pool;
        // With no limiter a DummyMemoryLimiter is used, so acquire and release below need no null
        // checks.
        mLimiter = limiter != null ? limiter : new DummyMemoryLimiter();
    }
    @Override
    public boolean supportsMimeType(String mimeType) {
        // Claims only JPEG types; a multi-reader asks this reader before the generic one.
        return mimeType != null ? mimeType.startsWith("image/jpeg") : false;
    }

    @Override
    public DecodedImageImpl read(String fileName, String mimeType, int width, int height,
            Bitmap.Config config, int rotation, boolean fitInside, boolean fastDecode, boolean allowFallback)
            throws IOException {
        final DecoderData decoderData = getDecoderData();
        final InputStream openStream = PicnicIO.openRead(fileName);
        // In/out value: the decoder receives the requested rotation and may write one back; a
        // negative result is clamped to 0 before init.
        decoderData.mRotation[0] = rotation;
        boolean useDecoder = true;
        DecodedImageImpl returnBitmap = null;
        try {

        // A header failure does not throw; it clears useDecoder so the fallback reader handles the
        // file.
        if (!decoderData.mDecoder.decodeHeader(openStream, decoderData.mRotation,
                decoderData.mSourceSizeArray, fastDecode)) {
            useDecoder = false;
        }

        if (useDecoder) {
            final int sourceWidth = decoderData.mSourceSizeArray[0];
            final int sourceHeight = decoderData.mSourceSizeArray[1];

            if (!decoderData.mDecoder.getRequiredDecodeSize(width, height,
                    decoderData.mOutputSizeArray, fitInside)) {
                useDecoder = false;
            } else {
                // The reservation is sized from the full source dimensions and config, not the
                // output size, and the value acquire returns is what gets released.
                final int requiredMemory = BitmapUtil.getBytesRequiredForBitmap(
                        sourceWidth, sourceHeight, config);
                final int acquiredMemory = mLimiter.acquire(requiredMemory);
                try {
                    if (mDecodedImagePool != null) {
                        returnBitmap = mDecodedImagePool.get(decoderData.mOutputSizeArray[0],
                                decoderData.mOutputSizeArray[1], config);
                    } else {
                        returnBitmap = new DecodedImageImpl(null,
                                decoderData.mOutputSizeArray[0], decoderData.mOutputSizeArray[1],
                                config);
                    }
                    // A decode failure also switches to the fallback; the bitmap already allocated
                    // is recycled there.
                    if (!decoderData.mDecoder.decodeStream(returnBitmap.getData(), width, height,
                            decoderData.mOutputSizeArray, fitInside, true)) {
                        useDecoder = false;
                    } else {
                        if (decoderData.mRotation[0] < 0) {
                            decoderData.mRotation[0] = 0;
                        }
                        returnBitmap.init(decoderData.mOutputSizeArray[0],
                                decoderData.mOutputSizeArray[1],
                                decoderData.mSourceSizeArray[0],
                                decoderData.mSourceSizeArray[1],
                                decoderData.mRotation[0]);
                        returnBitmap.getData().setHasAlpha(false);
                    }
                } finally {
                    mLimiter.release(acquiredMemory);
                }
            }
        }
        } catch (RuntimeException e) {
            if (returnBitmap != null) {
                returnBitmap.recycle();
            }
            openStream.close();
            throw e;
        }
        // The stream is closed before any fallback, which reopens the file by name.
        openStream.close();
        if (!useDecoder) {
            // Fallback to default reader.
            if (returnBitmap != null) {
                returnBitmap.recycle();
            }
            // The fallback reader is created once per thread and reused.
            if (decoderData.mBitmapFactory == null) {
                // This fallback is built with the pool and mLimiter.
                decoderData.mBitmapFactory = new ImageIOBitmapFactory(mDecodedImagePool, mLimiter);
            }
            // The fallback receives the caller's original rotation, not the value the decoder
            // wrote back.
            returnBitmap = decoderData.mBitmapFactory.read(fileName, mimeType,
                    width, height, config, rotation, fitInside, fastDecode, allowFallback);
        }
        BitmapUtil.setDefaultDensity(returnBitmap.getData());
        return returnBitmap;
    }
    @Override
    public DecodedImageImpl read(InputStream source, String mimeType, int width, int height,
            Bitmap.Config config, int rotation) throws IOException {
        // Stream input never uses the native decoder; it always goes to the per-thread
        // BitmapFactory reader.
        final DecoderData decoderData = getDecoderData();
        if (decoderData.mBitmapFactory == null) {
            decoderData.mBitmapFactory = new ImageIOBitmapFactory(mDecodedImagePool, mLimiter);
        }
        return decoderData.mBitmapFactory.read(source, mimeType, width, height, config, rotation);
    }

    private DecoderData getDecoderData() {
        DecoderData decoderData = mDecoderTLS.get();
        if (decoderData == null) {
            decoderData = new DecoderData();
            mDecoderTLS.set(decoderData);
        }
        return decoderData;
    }
}

/*
 * Generic reader that accepts any MIME type starting with "image/" and hands all decoding to a
 * BitmapFactoryHelper built with an optional pool and memory limiter. Because it claims every
 * image type, other readers must come before it in a multi-reader array to take priority.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.MemoryLimiter;

import java.io.IOException;
import java.io.InputStream;

class ImageIOBitmapFactory implements ImageFileInput {
    private final BitmapFactoryHelper mBitmapFactoryHelper;
    public ImageIOBitmapFactory() {
        this(null, null);
    }
    public ImageIOBitmapFactory(DecodedImageImplMemoryPool pool) {
        this(pool, null);
    }
    public ImageIOBitmapFactory(DecodedImageImplMemoryPool pool, MemoryLimiter limiter) {
        mBitmapFactoryHelper = new BitmapFactoryHelper(pool, limiter);
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        return mimeType != null ? mimeType.startsWith("image/") : false;
    }

    @Override
    public DecodedImageImpl read(String fileName, String mimeType, int width, int height,
            Bitmap.Config config, int rotation, boolean fitInside, boolean fastDecode, boolean allowFallback)
            throws IOException {
        // Only the file name, size, config and rotation reach the helper; mimeType, fitInside,
        // fastDecode and allowFallback are not used.
        return mBitmapFactoryHelper.read(fileName, width, height, config, rotation);
    }

    @Override
    public DecodedImageImpl read(InputStream source, String mimeType, int width, int height,
            Bitmap.Config config, int rotation) throws IOException {
        return mBitmapFactoryHelper.read(source, width, height, config, rotation, true);
    }
}

/*
 * Declares lookup of an already decoded image by cache key, rotation, output size and color
 * config, plus per-key and whole-cache invalidation.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;

public interface DecodedImageMemoryCache {

    public DecodedImage findExact(String cacheKey, int rotation, int outputWidth, int outputHeight,
            Bitmap.Config outputConfig, boolean allowUpscale);

    public void invalidate(String cacheKey);

    public void purge();

}

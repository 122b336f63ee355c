package com.sonyericsson.album.fullscreen.iqi;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.sonyericsson.album.debug.Logger;

/**
 * Keeps a mapping of brightness values for any images that have been processed.
 */
public class IQIBrightness {

    private static final int PIXEL_SKIP = 0;

    private final LruCache<Integer, Float> mCache;

    /**
     * Creates a new {@link IQIBrightness} with a cache of the specified size.
     * @param cacheSize The size of the cache.
     */
    public IQIBrightness(int cacheSize) {
        mCache = new LruCache<Integer, Float>(cacheSize);
    }

    /**
     * Get the cached average luminance of an image.
     * @param index The index of the image.
     * @param timeOut The time out.
     * @return the average luminance, or 0.5 (default) if no luminance calculation has been done.
     * @throws InterruptedException Not thrown by this implementation.
     */
    public float getBrightness(int index, long timeOut) throws InterruptedException {
        synchronized (mCache) {
            Float result = mCache.get(index);
            if (result == null) {
                result = 0.5f;
                Logger.d("Brightness not available, using default for image " + index);
            }
            return result;
        }
    }

    /**
     * Calculate the average brightness of an image. If the calculation succeeds the
     * brightness will be placed in the cache.
     * @param index The image index.
     * @param image The image data.
     * @param width The width of the image.
     * @param height The height of the image.
     * @return <code>true</code> if the brightness was calculated and handled for the cache,
     * <code>false</code> otherwise.
     */
    public boolean requestBrightness(int index, Bitmap image, int width, int height) {
        int calculatedBrightness = ImageCalculation.calculateAverageLuminance(
                image, width, height, PIXEL_SKIP);

        if (calculatedBrightness >= 0) {
            handleBrightnessResult(index, calculatedBrightness);
            return true;
        } else {
            return false;
        }
    }

    private void handleBrightnessResult(int index, float average) {
        // Store the result in the cache.
        synchronized (mCache) {
            Float brightness = mCache.get(index);
            if (brightness != null) {
                if (brightness != average) {
                    Logger.d("Brightness cache mismatch for image " + index);
                }
            } else {
                // Calculation successfully made. Store the result.
                mCache.put(index, average);
            }
        }
    }
}

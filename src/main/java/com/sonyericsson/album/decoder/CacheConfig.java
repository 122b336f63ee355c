package com.sonyericsson.album.decoder;

import android.graphics.Bitmap;

/**
 * Interface for the cache configuration.
 */
public interface CacheConfig {

    /**
     * Returns the bitmap quality that is associated with the specific cache configuration.
     *
     * @return the bitmap quality of this configuration.
     */
    BitmapQuality getBitmapQuality();

    /**
     * Returns the memory pool size.
     *
     * @return the memory size.
     */
    int getMemoryPoolSize();

    /**
     * Returns the disk cache size.
     *
     * @return the disk cache size in bytes.
     */
    int getDiskCacheSize();

    /**
     * Returns the memory cache size.
     *
     * @return the memory cache size in bytes.
     */
    int getMemoryCacheSize();

    /**
     * Returns the bitmap config.
     *
     * @return the bitmap config.
     */
    Bitmap.Config getBitmapConfig();
}

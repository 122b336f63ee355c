package com.sonyericsson.album.decoder;

import android.graphics.Bitmap.Config;

/**
 * {@link CacheConfig} created through
 * {@link AlbumCacheConfigFactory#createCacheConfigs(android.content.Context)}.
 */
public class AlbumCacheConfig implements CacheConfig {

    /**
     * Immutable holder; values are stored as given, with no validation or null checks.
     */
    private final BitmapQuality mQuality;
    private final Config mConfig;
    /**
     * Sizes are ints in bytes, so each is capped at Integer.MAX_VALUE, roughly 2 GB.
     */
    private final int mDiskCacheSize;
    private final int mMemoryCacheSize;
    private final int mMemoryPoolSize;

    /**
     * Creates a new instance.
     *
     * @param quality the quality supported by the cache.
     * @param config the configuration of the bitmaps in the memory cache.
     * @param diskCacheSize the size of the disk cache (in bytes).
     * @param memoryCacheSize the size of the memory cache (in bytes).
     * @param memoryPoolSize the size of the memory pool (in bytes).
     */
    public AlbumCacheConfig(BitmapQuality quality, Config config,
            int diskCacheSize, int memoryCacheSize, int memoryPoolSize) {
        mQuality = quality;
        mConfig = config;
        mDiskCacheSize = diskCacheSize;
        mMemoryCacheSize = memoryCacheSize;
        mMemoryPoolSize = memoryPoolSize;
    }

    @Override
    public BitmapQuality getBitmapQuality() {
        return mQuality;
    }

    @Override
    public Config getBitmapConfig() {
        return mConfig;
    }

    @Override
    public int getDiskCacheSize() {
        return mDiskCacheSize;
    }

    @Override
    public int getMemoryCacheSize() {
        return mMemoryCacheSize;
    }

    @Override
    public int getMemoryPoolSize() {
        return mMemoryPoolSize;
    }

    @Override
    public String toString() {
        // The memory pool size is left out of this string.
        return "[Quality: " + mQuality + ", Bitmap config: " + mConfig
                + ", Disk cache space: " + mDiskCacheSize
                + ", Memory cache space: " + mMemoryCacheSize + "]";
    }
}

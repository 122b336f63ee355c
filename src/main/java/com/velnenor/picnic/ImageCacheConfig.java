/*
 * Immutable top-level settings for the thumbnail cache, built only through the nested Builder
 * because the constructor is private. The builder collects sized cache spaces via addConfig and an
 * optional catch-all space via setDefaultConfig, checking ranges as each value is set. Its create
 * method requires at least one of the two before handing the values to a new ImageCacheConfig.
 * Settings left untouched keep the builder's defaults: quality 50, memory caching on, no minimum
 * free bytes, 512 kB pool waste and exact bitmap size on.
 */
package com.velnenor.picnic;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This configuration class sets up the cache configuration.
 */
public final class ImageCacheConfig {

    public static final int EXIF_THUMBNAIL_SIZE = 160;

    /**
     * 524288 bytes (512 * 1024), the pool waste used when setMaxPoolWaste is never called.
     */
    private static final int DEFAULT_MAX_WASTE = 512 * 1024; // 512 kB
    private static final int DEFAULT_QUALITY = 50;
    private static final boolean DEFAULT_USE_EXACT = true;

    /**
     * Default for the parallel decoding memory limit when setMaxParallelMemoryUsage is not called.
     */
    private static final int MAX_PARALLEL_DECODING_MEMORY = 99532800;

    /**
     * The builder's own list, not a copy, so a later addConfig on the same builder also shows up
     * here.
     */
    private final List<ImageCacheSpace> mConfigList;
    /**
     * Null when no default space was set, or when setDefaultConfig was given all zeros.
     */
    private final ImageCacheSpace mConfigDefault;
    /**
     * Null unless setCacheDirectory was called; no check is made.
     */
    private final File mConfigDir;
    private final ThumbnailCacheMonitor mMonitor;
    private final int mQuality;
    private final int mMaxWaste;
    private final boolean mMemoryCachingEnabled;
    private final int mMinFreeBytes;
    private final boolean mUseExact;
    private final int mMaxParallelDecodingMemory;

    private ImageCacheConfig(List<ImageCacheSpace> configList,
                             ImageCacheSpace defaultConfig,
                             File configDir,
                             ThumbnailCacheMonitor monitor,
                             int quality,
                             boolean memoryCachingEnabled,
                             int minFreeBytes,
                             int maxWaste,
                             boolean useExact,
                             int maxMemory) {
        mConfigList = configList;
        mConfigDefault = defaultConfig;
        mConfigDir = configDir;
        mMonitor = monitor;
        mQuality = quality;
        mMemoryCachingEnabled = memoryCachingEnabled;
        mMinFreeBytes = minFreeBytes;
        mMaxWaste = maxWaste;
        mUseExact = useExact;
        mMaxParallelDecodingMemory = maxMemory;

    }

    public int getMinFreeBytes() {
        return mMinFreeBytes;
    }

    public List<ImageCacheSpace> getConfigList() {
        return mConfigList;
    }

    public ImageCacheSpace getConfigDefault() {
        return mConfigDefault;
    }

    public ThumbnailCacheMonitor getMonitor() {
        return mMonitor;
    }

    public File getCacheDirectory() {
        return mConfigDir;
    }

    public int getCompressionQuality() {
        return mQuality;
    }

    public boolean isMemoryCachingEnabled() {
        return mMemoryCachingEnabled;
    }

    public int getMaxPoolWaste() {
        return mMaxWaste;
    }

    public boolean getUseExactBitmapSize() {
        return mUseExact;
    }

    public int getMaxParallelDecodingMemory() {
        return mMaxParallelDecodingMemory;
    }

    public static class Builder {

        private final List<ImageCacheSpace> mBuildConfigList = new ArrayList<ImageCacheSpace>();
        private ImageCacheSpace mBuildConfigDefault;
        private ThumbnailCacheMonitor mMonitor;
        private File mDir;
        private int mQuality = DEFAULT_QUALITY;
        private boolean mMemoryCachingEnabled = true;
        private int mMinFreeBytes = 0;
        private int mMaxWaste = DEFAULT_MAX_WASTE;
        private boolean mUseExact = DEFAULT_USE_EXACT;
        private int mMaxParallelDecodingMemory = MAX_PARALLEL_DECODING_MEMORY;

        /**
         * Zero is accepted for every number, so a 0x0 space or a space with no disk budget is
         * allowed. Any negative value, such as height -1, throws before anything is added, and so
         * does a null color. Each call appends one space, so repeated calls with the same size add
         * duplicates.
         */
        public Builder addConfig(int width, int height, Bitmap.Config  color, int maxDiskSpace, int cacheSpace, int poolSpace) {
            if (width  < 0 || height < 0
             || maxDiskSpace < 0 || cacheSpace < 0 || poolSpace  < 0) {
                throw new IllegalArgumentException("Configuration parameters must be 0 or positive.");
            }

            if (color == null) {
                throw new IllegalArgumentException("The color argument may not be null.");
            }

            mBuildConfigList.add(new ImageCacheSpace(new Size(width, height), color, maxDiskSpace, cacheSpace, poolSpace));

            return this;
        }

        public Builder setDefaultConfig(int maxDiskSpace, int cacheSpace, int poolSpace) {
            if (maxDiskSpace < 0 || cacheSpace < 0 || poolSpace  < 0) {
                throw new IllegalArgumentException("Configuration parameters must be 0 or positive.");
            }

            // All three being zero (negatives were rejected above) clears any earlier default, as
            // with setDefaultConfig(0, 0, 0). If any one is positive, as with (0, 1024, 0), a
            // space with null size and color is stored.
            if (maxDiskSpace <= 0 && cacheSpace <= 0 && poolSpace <= 0) {
                mBuildConfigDefault = null;
            } else {
                mBuildConfigDefault = new ImageCacheSpace(null, null, maxDiskSpace, cacheSpace, poolSpace);
            }

            return this;
        }

        public Builder setCacheDirectory(File path) {
            mDir = path;
            return this;
        }

        public Builder setCacheMonitor(ThumbnailCacheMonitor monitor) {
            mMonitor = monitor;
            return this;
        }

        /**
         * Both ends are allowed: 0 and 100 pass, while -1 and 101 throw.
         */
        public Builder setThumbnailQuality(int quality) {
            if (quality < 0 || quality > 100) {
                throw new IllegalArgumentException("Invalid quality, must be between 0 and 100.");
            }
            mQuality = quality;
            return this;
        }

        public Builder setMemoryCachingEnabled(boolean enabled) {
            mMemoryCachingEnabled = enabled;
            return this;
        }

        /**
         * This and the next two setters take the value unchecked, so negatives are stored as
         * given.
         */
        public Builder setMinFreeMemory(int minFreeBytes) {
            mMinFreeBytes = minFreeBytes;
            return this;
        }

        public Builder setMaxPoolWaste(int maxWaste) {
            mMaxWaste = maxWaste;
            return this;
        }

        public Builder setMaxParallelMemoryUsage(int maxUsage) {
            mMaxParallelDecodingMemory = maxUsage;
            return this;
        }

        public Builder setUseExactBitmapSize(boolean value) {
            mUseExact = value;
            return this;
        }

        public ImageCacheConfig create() {
            // Needs at least one sized space or a default space, so a builder whose only call was
            // setDefaultConfig(0, 0, 0) fails here; all other settings are optional.
            if (mBuildConfigList.size() == 0 && mBuildConfigDefault == null) {
                throw new IllegalArgumentException("CacheConfig must contain at least one thumbnail area.");
            }

            return new ImageCacheConfig(mBuildConfigList,
                                        mBuildConfigDefault,
                                        mDir,
                                        mMonitor,
                                        mQuality,
                                        mMemoryCachingEnabled,
                                        mMinFreeBytes,
                                        mMaxWaste,
                                        mUseExact,
                                        mMaxParallelDecodingMemory);
        }
    };
}

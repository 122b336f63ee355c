package com.sonyericsson.album.amazon.picnic;

import com.velnenor.picnic.HttpCacheConfig;

/**
 * Provides a single API for Amazon Drive Cache Configuration.
 */
public class AmazonDriveCacheConfig {
    private final int mExpirationAgeSec;
    private final long mMaximumCacheSize;
    private final boolean mOfflineMode;

    private AmazonDriveCacheConfig(int defaultExpireAge, long maximumCacheSize, boolean offlineMode) {
        mExpirationAgeSec = defaultExpireAge;
        mMaximumCacheSize = maximumCacheSize;
        mOfflineMode = offlineMode;
    }

    /**
     * Creates an Amazon Drive cache configuration from the given http cache configuration.
     * @param config the http cache configuration
     * @return the created Amazon Drive Cache Configuration
     */
    public static AmazonDriveCacheConfig from(HttpCacheConfig config) {
        // The expiration age never falls below the configured minimum; e.g. a default of 60 and a
        // minimum of 300 give 300 seconds.
        int expirationAgeSec = Math.max(config.getDefaultExpireAgeSeconds(), config.getMinimumExpireAgeSeconds());
        return new AmazonDriveCacheConfig(expirationAgeSec, config.getMaximumCacheSize(),
                config.getOfflineMode());
    }

    /**
     * Returns the default expire time using the set default expire age.
     * @return the expire time using the default expire age
     */
    public long getExpireTimeMs() {
        // Measured from the time of each call, not from when this config was built; e.g. an age of
        // 3600 gives now plus 3,600,000 ms.
        return System.currentTimeMillis() + (mExpirationAgeSec * 1000L);
    }

    /**
     * Returns the maximum cache size.
     * @return the maximum cache size
     */
    public long getMaximumCacheSize() {
        return mMaximumCacheSize;
    }

    /**
     * Returns <code>true</code> if the offline mode is enabled and the download should not proceed.
     * @return <code>true</code> if the offline mode is enabled, <code>false</code> otherwise
     */
    public boolean isOfflineModeEnabled() {
        return mOfflineMode;
    }
}

/*
 * Holds one content cache space's size limit, fixed at construction, plus a monitor and an expiry
 * time that may be set later.
 */
package com.velnenor.picnic;

/**
 * Configuration used for cache spaces.
 */
public class ContentCacheConfig {

    public static final long INFINITE = -1;

    private final long mMaximumCacheSize;
    /**
     * Volatile fields let a setter call on one thread be seen by other threads without locking;
     * the expiry time stays 0 until setExpiryTime is called.
     */
    private volatile ImageCacheDomainMonitor mMonitor;
    private volatile int mExpiryTime;

    public ContentCacheConfig(long maximumSize) {
        mMaximumCacheSize = maximumSize;
    }

    public void setMonitor(ImageCacheDomainMonitor monitor) {
        mMonitor = monitor;
    }

    public void setExpiryTime(int seconds) {
        mExpiryTime = seconds;
    }

    public int getExpiryTime() {
        return mExpiryTime;
    }

    public long getMaximumCacheSize() {
        return mMaximumCacheSize;
    }

    public ImageCacheDomainMonitor getMonitor() {
        return mMonitor;
    }
}

/*
 * Holds the expiry ages, size limit, offline flag and optional monitor of an HTTP cache space. The
 * ages and size are fixed at construction, while the monitor and offline mode are volatile so
 * later changes are seen across threads.
 */
package com.velnenor.picnic;

/**
 * Configuration used for HTTP cache spaces.
 */
public class HttpCacheConfig {

    private final long mMaximumCacheSize;
    private final int mMinimumExpireAgeSec;
    private final int mDefaultExpireAgeSec;
    private volatile ImageCacheDomainMonitor mMonitor;
    private volatile boolean mOfflineMode;

    /**
     * Argument order is default age, then minimum age, then size; none is checked, so a minimum
     * above the default is stored as given.
     */
    public HttpCacheConfig(int defaultExpireAgeSec, int minimumExpireAgeSec, long maximumSize) {
        mDefaultExpireAgeSec = defaultExpireAgeSec;
        mMinimumExpireAgeSec = minimumExpireAgeSec;
        mMaximumCacheSize = maximumSize;
        mOfflineMode = false;
    }

    public void setOfflineMode(boolean value) {
        mOfflineMode = value;
    }

    public void setMonitor(ImageCacheDomainMonitor monitor) {
        mMonitor = monitor;
    }

    public ImageCacheDomainMonitor getMonitor() {
        return mMonitor;
    }

    public int getDefaultExpireAgeSeconds() {
        return mDefaultExpireAgeSec;
    }

    public int getMinimumExpireAgeSeconds() {
        return mMinimumExpireAgeSec;
    }

    public long getMaximumCacheSize() {
        return mMaximumCacheSize;
    }

    public boolean getOfflineMode() {
        return mOfflineMode;
    }
}

package com.velnenor.picnic;

/**
 * This class represents a cache query, which will search for cached thumbnails
 * from a disk cache.
 *
 * The cache will be searched for cached thumbnails based on the construction parameters.
 */
public class CacheQuery {

    /**
     * Both fields are fixed at construction; instances come only from Builder.create.
     */
    private final String mCacheKey;
    private final boolean mIsInstant;

    private CacheQuery(String cacheKey, boolean isInstant) {
        mCacheKey = cacheKey;
        mIsInstant = isInstant;
    }

    public String getCacheKeyFilter() {
        return mCacheKey;
    }

    /**
     * For internal use only.
     */
    public boolean isInstant() {
        return mIsInstant;
    }

    public static class Builder {
        /**
         * If filterKey is never called, the built query holds a null key; instant defaults to
         * false.
         */
        private String mCacheKey;
        private boolean mIsInstant;

        public Builder filterKey(String cacheKey) {
            mCacheKey = cacheKey;
            return this;
        }

        public Builder setInstant(boolean instant) {
            mIsInstant = instant;
            return this;
        }

        public CacheQuery create() {
            return new CacheQuery(mCacheKey, mIsInstant);
        }
    }
}

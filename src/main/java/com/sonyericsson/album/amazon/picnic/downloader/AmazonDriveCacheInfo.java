package com.sonyericsson.album.amazon.picnic.downloader;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.ObjectPool;

import java.util.Map;

/**
 * Contains info about a image stored in cache.
 */
final class AmazonDriveCacheInfo {

    /**
     * Bounds the pool at 50 instances.
     */
    private static final int MAX_OBJECTS_IN_POOL = 50;
    private static final ObjectPool<AmazonDriveCacheInfo> POOL;
    static {
        POOL = new AmountLimitedObjectPool<>(
                new ObjectPool.Factory<AmazonDriveCacheInfo>() {
                    @Override
                    public AmazonDriveCacheInfo create() {
                        return new AmazonDriveCacheInfo();
                    }
                }, MAX_OBJECTS_IN_POOL);
    }

    private String mCacheKey;
    private String mContentUri;
    private String mContentType;
    private String mHash;
    /**
     * The metadata map is held by reference, not copied.
     */
    private Map<String, String> mMetadata;

    private AmazonDriveCacheInfo() {
        // No-op
    }

    /**
     * Every field is overwritten on each obtain, so nothing carries over from an earlier use.
     */
    private void initialize(String cacheUri, String cacheKey, String contentType, String hash,
            Map<String, String> metadata) {
        mContentUri = cacheUri;
        mCacheKey = cacheKey;
        mContentType = contentType;
        mHash = hash;
        mMetadata = metadata;
    }

    /**
     * Returns a content type.
     *
     * @return content type.
     */
    String getContentType() {
        return mContentType;
    }

    /**
     * Returns the content hash (etag).
     *
     * @return the content hash
     */
    String getHash() {
        return mHash;
    }

    /**
     * Returns a cache key.
     *
     * @return cache key.
     */
    public String getKey() {
        return mCacheKey;
    }

    /**
     * Additional metadata for a content.
     *
     * @return additional metadata
     */
    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    /**
     * Returns a content uri.
     *
     * @return the content uri
     */
    public String getUri() {
        return mContentUri;
    }

    /**
     * Releases this instance to allow it to be used again. This instance must not be used after calling this method.
     */
    public void recycle() {
        // Fields are cleared before the instance goes back to the pool, so a pooled instance holds
        // no old strings or metadata map.
        initialize(null, null, null, null, null);
        POOL.recycle(this);
    }

    /**
     * Obtains the cache info instance.
     * @param uri the content uri
     * @param key the cache key
     * @param contentType the content type
     * @param hash the content hash
     * @param metadata the cache metadata
     * @return the obtained instance
     */
    public static AmazonDriveCacheInfo obtain(String uri, String key, String contentType, String hash,
            Map<String, String> metadata) {
        // May hand back a recycled instance; callers must not keep a reference after recycle().
        AmazonDriveCacheInfo info = POOL.get();
        info.initialize(uri, key, contentType, hash, metadata);
        return info;
    }
}

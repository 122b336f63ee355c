/*
 * Keeps decoded bitmaps in memory under caller-chosen long keys, within a byte budget, dropping
 * the least recently used entries first. Each entry also records its source uri, an optional
 * ICacheRemovable and whether to recycle the bitmap on the way out. When LruCache evicts an entry,
 * for space or through evictAll, entryRemoved tells the removable the same key and recycles the
 * bitmap if flagged. clear(uri) removes every entry for one uri; those explicit removals are not
 * evictions, so they skip both cleanup steps.
 */
package com.sonyericsson.album.video.bitmapmanager;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.Map;

/**
 * Implementation of {@link IBitmapCache}. This implementation is based on LRU Cache.
 */
public class LruBitmapCache implements IBitmapCache {
    /**
     * Sizes are counted in bytes by sizeOf, so maxSize is a byte budget, not an entry count.
     */
    private final LruCache<Long, CacheInfo> mCache;

    /**
     * Constructor.
     * @param maxSize the max byte size of this cache.
     */
    public LruBitmapCache(int maxSize) {
        mCache = new LruCache<Long, CacheInfo>(maxSize) {

            /**
             * {@inheritDoc}
             */
            @Override
            protected void entryRemoved(boolean evicted, Long key, CacheInfo oldValue,
                    CacheInfo newValue) {
                // Only evictions reach cleanup; remove() and a put that replaces an existing key
                // pass evicted=false, leaving the old bitmap unrecycled and the removable
                // uncalled.
                if (evicted && oldValue != null) {
                    if (oldValue.mCacheRemovable != null) {
                        oldValue.mCacheRemovable.remove(key);
                    }
                    if (oldValue.mRecyclableAtCacheOut) {
                        oldValue.mImage.recycle();
                    }
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected int sizeOf(Long key, CacheInfo value) {
                // A 100x50 ARGB_8888 bitmap has 400 row bytes, so it counts as 400 * 50 = 20000
                // bytes against maxSize.
                return value.mImage.getRowBytes() * value.mImage.getHeight();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap get(long key) {
        // LruCache.get also marks the entry most recently used, which delays its eviction.
        CacheInfo cacheInfo = mCache.get(key);
        if (cacheInfo != null) {
            return cacheInfo.mImage;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(String uri, long key, Bitmap image, ICacheRemovable cacheRemovable,
            boolean recyclableAtCacheOut) {
        CacheInfo cacheInfo = new CacheInfo(image, cacheRemovable, uri, recyclableAtCacheOut);
        mCache.put(key, cacheInfo);
    }


    /**
     * Clear all resources from LRU bitmap cache.
     */
    public void clearAll() {
        mCache.evictAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear(String uri) {
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("null uri is not allowed");
        }

        // Iterating a snapshot copy lets entries be removed from the live cache inside the loop;
        // each match goes through remove, the non-evicting path.
        for (Map.Entry<Long, CacheInfo> cacheEntry: mCache.snapshot().entrySet()) {
            Long key = cacheEntry.getKey();
            String cachedUri = cacheEntry.getValue().mUri;
            if (uri.equals(cachedUri)) {
                mCache.remove(key);
            }
        }
    }

    private static class CacheInfo {
        private final Bitmap mImage;
        private final ICacheRemovable mCacheRemovable;
        private final String mUri;
        private final boolean mRecyclableAtCacheOut;

        private CacheInfo(Bitmap image, ICacheRemovable cacheRemovable, String uri,
                boolean recyclableAtCacheOut) {
            mImage = image;
            mCacheRemovable = cacheRemovable;
            mUri = uri;
            mRecyclableAtCacheOut = recyclableAtCacheOut;
        }
    }
}

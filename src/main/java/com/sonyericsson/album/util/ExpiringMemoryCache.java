package com.sonyericsson.album.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache utility to save result of expensive operations.
 * @param <K> Key identifying the operation.
 * @param <V> Result of operation.
 */
public class ExpiringMemoryCache<K, V> {

    /**
     * Only accessed inside synchronized methods.
     */
    private final Map<K, CacheEntry> mCache = new HashMap<K, CacheEntry>();
    private final long mExpireTimeForEntries;

    /**
     * Creates new ExpiringMemoryCache.
     * @param expireTimeForEntries The expire time for the entries.
     */
    public ExpiringMemoryCache(long expireTimeForEntries) {
        mExpireTimeForEntries = expireTimeForEntries;
    }

    /**
     * Removes expired entries. Most efficient use of cache is to call this before every lookup.
     */
    public synchronized void evictExpiredEntries() {
        // Uptime does not advance in deep sleep, so entries can outlive their wall-clock time
        // while the device sleeps.
        final long currentTime = SystemClock.uptimeMillis();
        Iterator<K> iterator = mCache.keySet().iterator();
        while (iterator.hasNext()) {
            K key = iterator.next();
            CacheEntry entry = mCache.get(key);
            // An entry expires exactly at its expire time.
            if (currentTime >= entry.mExpireTime) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns true if expensive operation with given key has been calculated and cached.
     *
     * @param key Key to be looked up.
     * @return True if value is in cache else false.
     */
    public synchronized boolean isCached(K key) {
        // Expiry is not checked here. Expired entries still count until evictExpiredEntries runs.
        return mCache.containsKey(key);
    }

    /**
     * Returns the cached value of expensive operation for given key.
     *
     * @param key Key to be looked up.
     * @return The previous value for key if it exists, else null.
     */
    public synchronized V getCachedValue(K key) {
        if (isCached(key)) {
            // A cached null value looks the same as a missing key.
            return mCache.get(key).mValue;
        }
        return null;
    }

    /**
     * Saves the result of an expensive operation. Expires after {@link #mExpireTimeForEntries}.
     * @param key Key to be looked up.
     * @param value Result of the expensive operation.
     */
    public synchronized void addToCache(K key, V value) {
        CacheEntry cacheEntry = new CacheEntry();
        final long currentTime = SystemClock.uptimeMillis();
        // For example, added at uptime 10000 with 3000 expiry, it is evicted by any eviction from
        // 13000 on.
        cacheEntry.mExpireTime = currentTime + mExpireTimeForEntries;
        cacheEntry.mValue = value;
        // Replaces any earlier entry and restarts its expiry.
        mCache.put(key, cacheEntry);
    }

    /**
     * Removes an entry from the cache.
     * @param key Key to be looked up.
     */
    public synchronized void removeEntry(K key) {
        mCache.remove(key);
    }

    /**
     * Clears any values currently present in the cache.
     */
    public synchronized void resetCache() {
        mCache.clear();
    }

    private class CacheEntry {

        long mExpireTime;
        V mValue;
    }
}

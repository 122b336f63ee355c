package com.velnenor.picnic.imageio.pools;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Tracks the validation of cached image data. */
public class CacheValidationTracker {

    /**
     * Weak keys with weak-reference values: a strong value would keep its own key reachable and
     * the entry would never be dropped. An entry disappears once no image holds the object.
     */
    private final WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>>
            mCacheInvalidation = new WeakHashMap<CacheInvalidationObject,
                    WeakReference<CacheInvalidationObject>>();

    /** Constructor. */
    public CacheValidationTracker() {
    }

    /**
     * Create a CacheInvalidationObject for a given key.
     *
     * @return the invalidation object for the given key. Will be either a new object, or
     * an already existing one.
     * @param data is the key which the cache invalidation object is linked to.
     */
    public synchronized CacheInvalidationObject create(String data) {
        // At most one live object per key, so invalidating it reaches every image that shares it.
        CacheInvalidationObject cacheInvalidation = findInvalidationObject(data);
        if (cacheInvalidation == null) {
            cacheInvalidation = new CacheInvalidationObject(data);
            mCacheInvalidation.put(cacheInvalidation,
                    new WeakReference<CacheInvalidationObject>(cacheInvalidation));
        }

        return cacheInvalidation;
    }

    /**
     * Invalidate a cache object.
     * @param data the key of the cache object which we want to invalidate.
     */
    public synchronized void invalidate(String data) {
        CacheInvalidationObject cacheInvalidation = findInvalidationObject(data);
        if (cacheInvalidation != null) {
            cacheInvalidation.invalidate();
            // Removed after invalidation so the next create() for the same key returns a fresh,
            // valid object.
            mCacheInvalidation.remove(cacheInvalidation);
        }
    }

    /** Invalidates all tracked objects. */
    public synchronized void invalidateAll() {
        for (WeakReference<CacheInvalidationObject> invalidationObject
                : mCacheInvalidation.values()) {
            // May be null if the object was collected before the map dropped its entry.
            CacheInvalidationObject object = invalidationObject.get();
            if (object != null) {
                object.invalidate();
            }
        }
        mCacheInvalidation.clear();
    }

    private CacheInvalidationObject findInvalidationObject(String data) {
        CacheInvalidationObject cacheInvalidation = null;
        // Looks up with a throwaway probe that is equal by key. A null key never matches, so
        // create(null) always makes a new object and invalidate(null) does nothing.
        WeakReference<CacheInvalidationObject> cacheInvalidationReference =
                mCacheInvalidation.get(new CacheInvalidationObject(data));
        if (cacheInvalidationReference != null) {
            cacheInvalidation = cacheInvalidationReference.get();
        }
        return cacheInvalidation;
    }
}

package com.sonyericsson.album.faceeditor.io;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.Map;
import java.util.Set;

/**
 * A simple centralized repository for storing and retrieving images data.
 */
public class ImageDataStore {

    /**
     * Holds private copies of the bitmaps passed in; getCopy never hands out the stored instances.
     */
    private final Store<Bitmap> mStore;

    /**
     * Creates an new instance of ImageDataStore.
     */
    public ImageDataStore() {
        // The limit is 3 MiB of bitmap bytes, since sizeOf returns byte counts. A 200x200 RGB_565
        // bitmap is 80,000 bytes, so about 39 fit.
        mStore = new LruCacheStore(1024 * 1024 * 3);
    }

    /**
     *
     * Add the bitmap as copy.
     * @param key The id for the bitmap.
     * @param bitmap The bitmap to save.
     */
    public synchronized void addCopy(String key, Bitmap bitmap) {
        // The first bitmap stored for a key wins; later adds for that key are ignored.
        if (key == null || bitmap == null || get(key) != null) {
            return;
        }

        // An immutable copy, so the caller's bitmap can be recycled independently.
        final Bitmap b = bitmap.copy(bitmap.getConfig(), false);
        mStore.put(key, b);
    }

    /**
     * Get the Bitmap instance.
     *
     * @param key The id for the Bitmap.
     * @return The Bitmap instance.
     */
    public synchronized Bitmap get(String key) {
        // Returns the stored instance itself, which is recycled when evicted or removed, so it
        // must not be kept.
        return mStore.get(key);
    }

    /**
     * Remove the all Bitmap instances.
     */
    public synchronized void removeAll() {
        // Iterates a snapshot, so removing entries inside the loop does not disturb the iteration.
        final Set<Map.Entry<String, Bitmap>> maps = mStore.getMaps()
                .entrySet();
        for (Map.Entry<String, Bitmap> entry : maps) {
            final String key = entry.getKey();
            final Bitmap bitmap = entry.getValue();
            bitmap.recycle();
            mStore.remove(key);
        }
    }

    /**
     * Get a copy of the Bitmap instance.
     *
     * @param key The id for the Bitmap.
     * @return Make a copy of the Bitmap instance.
     */
    public synchronized Bitmap getCopy(String key) {
        final Bitmap bitmap = mStore.get(key);
        // Each hit allocates a new bitmap, so the cached one stays valid if the caller recycles
        // the result.
        return bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null;
    }

    private static class LruCacheStore implements Store<Bitmap> {

        private final LruCache<String, Bitmap> mCache;

        private LruCacheStore(int cacheSize) {
            this(new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }

                // Every bitmap leaving the cache, whether by eviction, replacement or remove, is
                // recycled here.
                @Override
                protected void entryRemoved(boolean evicted, String key,
                        Bitmap oldValue, Bitmap newValue) {
                    // call super class even if its implementation is empty
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    // free memory resources
                    oldValue.recycle();
                }

            });
        }

        private LruCacheStore(LruCache<String, Bitmap> caches) {
            mCache = caches;
        }

        @Override
        public void put(String key, Bitmap bitmap) {
            mCache.put(key, bitmap);
        }

        @Override
        public Bitmap get(String key) {
            return mCache.get(key);
        }

        @Override
        public void remove(String key) {
            mCache.remove(key);
        }

        @Override
        public Map<String, Bitmap> getMaps() {
            return mCache.snapshot();
        }

    }

}

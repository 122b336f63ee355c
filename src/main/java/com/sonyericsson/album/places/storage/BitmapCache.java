/*
 * An LRU cache of bitmaps keyed by long, which recycles each bitmap the cache evicts for size.
 */
package com.sonyericsson.album.places.storage;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.sonyericsson.album.debug.Logger;

/**
 * Bitmap cache
 */
public final class BitmapCache extends LruCache<Long, Bitmap> {

    /**
     * Constructor
     *
     * @param maxSize maximum size for the cache
     */
    public BitmapCache(final int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(final boolean evicted, final Long key,
            final Bitmap oldValue, final Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Only evictions recycle. A bitmap replaced by put or removed explicitly is left to its
        // caller, which may still be using it.
        if (evicted) {
            Logger.d("Releasing evicted bitmap: " + key);
            oldValue.recycle();
        }
    }

}

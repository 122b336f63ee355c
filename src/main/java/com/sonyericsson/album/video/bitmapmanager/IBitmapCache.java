package com.sonyericsson.album.video.bitmapmanager;

import android.graphics.Bitmap;

/**
 * Interface for bitmap cache operation.
 */
public interface IBitmapCache {

    /**
     * Get a cached bitmap by a given id.
     *
     * @param requestId specified at put
     * @return null if not exists
     */
    Bitmap get(long requestId);

    /**
     * Put a bitmap to cache with a given id.
     *
     * @param uri the URI
     * @param requestId id of target bitmap
     * @param bitmap the bitmap to put
     * @param cacheRemovable interface to remove bitmap
     *                       from an external cache by requestId
     * @param recyclableAtCacheOut true if the bitmap can be recycled at removed from cache
     */
    void put(String uri, long requestId, Bitmap bitmap, ICacheRemovable cacheRemovable,
            boolean recyclableAtCacheOut);

    /**
     * Clear a bitmap from cache with a given uri.
     *
     * @param uri the URI
     */
    void clear(String uri);
}

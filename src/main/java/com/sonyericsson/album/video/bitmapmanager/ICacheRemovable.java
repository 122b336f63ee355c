package com.sonyericsson.album.video.bitmapmanager;

/**
 * ICacheRemovable interface for cache.
 */
public interface ICacheRemovable {
    /**
     * Remove entry of the given id.
     *
     * @param requestId
     */
    void remove(long requestId);
}

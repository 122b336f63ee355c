/*
 * Hands out TileTree.TileData objects from a bounded ObjectPool and allocates a fresh one when the
 * pool yields null.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.util.ObjectPool;

/**
 * A pool of TileData objects.
 */
class TileDataPool {
    private final ObjectPool<TileTree.TileData> mPool;

    TileDataPool(int capacity) {
        mPool = new ObjectPool<>(capacity);
    }

    TileTree.TileData get() {
        TileTree.TileData data = mPool.get();
        // When the pool has nothing to give, a new object is created, so get never returns null.
        if (data == null) {
            return new TileTree.TileData();
        } else {
            return data;
        }
    }

    /**
     * Passes on the pool's answer on whether the object was taken back.
     */
    boolean recycle(TileTree.TileData data) {
        return mPool.recycle(data);
    }
}

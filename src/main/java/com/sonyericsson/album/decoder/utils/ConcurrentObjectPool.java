package com.sonyericsson.album.decoder.utils;

/**
 * The synchronized version of ObjectPool.
 *
 * Synchronization is done with a lock on the pool instance.
 *
 * @param <T> Type of objects in the pool.
 */
public class ConcurrentObjectPool<T> extends ObjectPool<T> {

    /**
     * Create a concurrent Object pool from a simple one.
     * The input pool will not be valid after calling this constructor!
     * @param pool The Object pool to create the ConcurrentObjectPool from
     */
    public ConcurrentObjectPool(ObjectPool<T> pool) {
        // The new pool takes over this pool's array and limit as-is. Every slot of the array
        // counts as stored, because it is passed as the initial elements.
        super(pool.mPool.length, pool.mMaxCapacity, pool.mPool);
        // Clearing the old pool's fields stops the two pools from sharing one array. Later calls
        // on the old pool fail instead.
        pool.mPool = null;
        pool.mMaxCapacity = 0;
    }

    @Override
    public synchronized T getObject() {
        return super.getObject();
    }

    @Override
    public synchronized T getCreateObject() {
        // NOTE: This method is using getObject, to make sure that
        // the object is retrieved before any other operation
        return super.getCreateObject();
    }

    @Override
    public synchronized boolean putObject(T obj) {
        return super.putObject(obj);
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }
}

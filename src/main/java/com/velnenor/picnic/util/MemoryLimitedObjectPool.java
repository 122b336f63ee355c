package com.velnenor.picnic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link com.velnenor.picnic.util.ObjectPool} implementation that hold a limited amount of memory
 * worth of objects.
 * @param <T> Type of objects kept in this pool.
 */
public class MemoryLimitedObjectPool<T extends SizedObject> implements ObjectPool<T> {
    private Factory<T> mFactory;
    private final List<T> mPool;
    private final long mMaxSize;
    /**
     * Sum of getSize() over the pooled objects, updated on every add and remove.
     */
    private long mSize = 0;

    /**
     * Constructs a new pool with no factory for objects. If no factory is set
     * and {@link #recycle(SizedObject)} isn't used then this pool will not hold any
     * objects.
     * @param maxSize The max total size of the objects that this pool can hold at a time.
     */
    public MemoryLimitedObjectPool(long maxSize) {
        // Unlike the count-limited pool, the list gets no capacity hint, since the object count
        // isn't known up front.
        mPool = new ArrayList<>();
        mMaxSize = maxSize;
    }

    /**
     * Constructs a new pool.
     * @param factory The factory used to create objects.
     * @param maxSize The max total size of the objects that this pool can hold at a time.
     */
    public MemoryLimitedObjectPool(Factory<T> factory, long maxSize) {
        mPool = new ArrayList<>();
        mFactory = factory;
        mMaxSize = maxSize;
    }

    @Override
    public synchronized void setFactory(ObjectPool.Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public T get() {
        T object = null;
        Factory<T> factory = null;
        synchronized (this) {
            if (!mPool.isEmpty()) {
                object = mPool.remove(mPool.size() - 1);
                // This subtracts the size added in recycle, so getSize() must not change while an
                // object sits in the pool.
                mSize -= object.getSize();
            }

            factory = mFactory;
        }
        // create() runs outside the lock; with an empty pool and no factory, the result is null.
        if (object == null && factory != null) {
            object = factory.create();
        }
        return object;
    }

    /**
     * @return <code>true</code> if the pool accepted the object, <code>false</code> if the pool couldn't accept  the object.
     */
    public synchronized boolean recycle(T object) {
        // Strictly less, so the total always stays below mMaxSize. With max 100 and 60 held, a
        // 40-byte object is refused and a 39-byte one accepted.
        if (mSize + object.getSize() < mMaxSize) {
            mSize += object.getSize();
            mPool.add(object);
            return true;
        } else {
            return false;
        }
    }
}

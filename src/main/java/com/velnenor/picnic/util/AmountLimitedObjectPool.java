package com.velnenor.picnic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link com.velnenor.picnic.util.ObjectPool} implementation that hold a limited number of objects.
 * @param <T> Type of objects kept in this pool.
 */
public class AmountLimitedObjectPool<T> implements ObjectPool<T> {

    private ObjectPool.Factory<T> mFactory;
    private final List<T> mPool;
    private final int mMaxNumberOfObjectsInPool;

    /**
     * Constructs a new pool.
     * @param factory The factory used to create objects.
     * @param maxNumberOfObjectsInPool The max number of objects that this pool can hold at a time.
     */
    public AmountLimitedObjectPool(Factory<T> factory, int maxNumberOfObjectsInPool) {
        // Delegating sets the final fields in one place; the factory is assigned afterwards and
        // may be null.
        this(maxNumberOfObjectsInPool);
        mFactory = factory;
    }

    /**
     * Constructs a new pool with no factory for objects. If no factory is set
     * and {@link #recycle(Object)} isn't used then this pool will not hold any
     * objects.
     * @param maxNumberOfObjectsInPool The max number of objects that this pool can hold at a time.
     */
    public AmountLimitedObjectPool(int maxNumberOfObjectsInPool) {
        mMaxNumberOfObjectsInPool = maxNumberOfObjectsInPool;
        mPool = new ArrayList<>(maxNumberOfObjectsInPool);
    }

    @Override
    public synchronized void setFactory(ObjectPool.Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public T get() {
        T object = null;
        Factory<T> factory = null;
        // Only the list and the factory read are locked; create() runs outside the lock so a slow
        // factory doesn't block recycle or other get calls.
        synchronized (this) {
            if (!mPool.isEmpty()) {
                // Taking from the end avoids shifting the list, so the most recently recycled
                // object is handed out first.
                object = mPool.remove(mPool.size() - 1);
            }
            factory = mFactory;
        }
        // A pooled null also falls through to the factory. With an empty pool and no factory, the
        // result is null.
        if (object == null && factory != null) {
            object = factory.create();
        }
        return object;
    }

    /**
     * @return <code>true</code> if the pool accepted the object, <code>false</code> if the pool couldn't accept  the object.
     */
    public synchronized boolean recycle(T object) {
        // A limit of zero or less makes every recycle return false, so the pool never holds
        // anything.
        if (mPool.size() < mMaxNumberOfObjectsInPool) {
            mPool.add(object);
            return true;
        } else {
            return false;
        }
    }
}

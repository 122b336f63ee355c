package com.sonyericsson.album.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is thread safe.
 * This class will have performance decrease if using it to prevent memory allocation. This happens when
 * lots of objects are created and then thrown away, and with random order.
 */
public class ObjectPool<T> {
    /**
     * Sentinel for "no limit". recycle and setMaxNumberOfObjectsInPool skip all size checks for
     * it.
     */
    private static final int INFINITE = -1;
    private List<T> mPool;
    private Factory<T> mFactory;
    private int mMaxNumberOfObjectsInPool = INFINITE;

    /**
     * A factory used to create new objects to the pool.
     */
    public static interface Factory<K> {
        /**
         * @return a new object.
         */
        K create();
    }

    /**
     * Instantiates a ObjectPool with infinite number of objects in the pool.
     * Uses default java synchronized on puts and gets.
     */
    public ObjectPool() {
        mPool = new ArrayList<T>();
    }

    /**
     * Instantiates a ObjectPool with max number of objects in the pool.
     * Uses default java synchronized on puts and gets.
     * @param maxNumberOfObjectsInPool - maxNumberOfObjectsInPool.
     */
    public ObjectPool(int maxNumberOfObjectsInPool) {
        mMaxNumberOfObjectsInPool = maxNumberOfObjectsInPool;
        // The initial capacity equals the limit, so the list never has to grow to reach it.
        mPool = new ArrayList<T>(maxNumberOfObjectsInPool);
    }

    /**
     * Instantiates a ObjectPool with infinite number of objects in the pool.
     * Uses default java synchronized on puts and gets.
     * @param factory - the Factory
     */
    public ObjectPool(Factory<T> factory) {
        this();
        mFactory = factory;
    }

    /**
     * Instantiates a ObjectPool with max number of objects in the pool.
     * Uses default java synchronized on puts and gets.
     * @param factory - the Factory
     * @param maxNumberOfObjectsInPool - maxNumberOfObjectsInPool
     */
    public ObjectPool(Factory<T> factory, int maxNumberOfObjectsInPool) {
        this(maxNumberOfObjectsInPool);
        mFactory = factory;
    }

    /**
     * Sets the Factory this ObjectPool creates new objects with.
     * @param factory the Factory.
     */
    public synchronized void setFactory(Factory<T> factory) {
        mFactory = factory;
    }

    /**
     * Sets number of objects to contain in the pool.
     * If max number of objects is smaller then the current number of objects
     * than the pool will drop objects from the beginning.
     * @param maxNumberOfObjectsInPool - the max number of objects.
     */
    public synchronized void setMaxNumberOfObjectsInPool(int maxNumberOfObjectsInPool) {
        if (mMaxNumberOfObjectsInPool != maxNumberOfObjectsInPool) {
            mMaxNumberOfObjectsInPool = maxNumberOfObjectsInPool;
            if (mMaxNumberOfObjectsInPool != INFINITE) {
                // Drops the oldest objects from index 0 first and stops once the size is at most the
                // limit. Nothing is trimmed when the limit is INFINITE.
                while(!mPool.isEmpty() && mPool.size() > mMaxNumberOfObjectsInPool) {
                    mPool.remove(0);
                }
            }
        }
    }

    /**
     * @return an existing or new object.
     */
    public T get() {
        // Locks the same monitor as the synchronized methods, so get, recycle and the setters
        // never interleave.
        synchronized (this) {
            T result;
            if (!mPool.isEmpty()) {
                // Takes from the end, so ArrayList removal shifts nothing and the most recently
                // recycled object is reused first.
                int last = mPool.size() - 1;
                result = mPool.get(last);
                mPool.remove(last);
            } else {
                // Runs while holding the pool lock, so a factory or an overridden create() blocks
                // other get and recycle calls. Without a factory this yields null, so callers of
                // get must handle null.
                result = create();
            }
            return result;
        }
    }

    /**
     * This method can be overridden to create new objects, this one returns something from
     * the factory is set, else null.
     * @return a new object or null, depending if the factory has been set or not.
     */
    protected T create() {
        if (mFactory != null) {
            return mFactory.create();
        }
        return null;
    }

    /**
     * Puts an existing object back into the pool.
     * @param object - the object to add into the pool.
     * @return true if the object was successfully added into the pool
     * or false if not.
     */
    public synchronized boolean recycle(T object) {
        boolean result = true;
        if (mMaxNumberOfObjectsInPool != INFINITE) {
            // When the pool is full the object is not stored and false is returned. Null is stored
            // like any other object.
            if (mPool.size() < mMaxNumberOfObjectsInPool) {
                mPool.add(object);
            } else {
                result = false;
            }
        } else {
            mPool.add(object);
        }
        return result;
    }
}

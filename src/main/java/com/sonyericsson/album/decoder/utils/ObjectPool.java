package com.sonyericsson.album.decoder.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * This class is for simple storage of objects. And is mainly developed to hold byte arrays.
 * The object pool can contain objects from construction and grow in size with limited
 * number of objects. When the pool is full, or the number of objects is above the limit,
 * {@link #putObject(Object)} will return false.
 * The pool can be set up for initially empty,
 * or to create an initial fixed pool in {@code O(n)}
 * and the growth will be done in the amortized constant time of an {@code ArrayList}.
 *
 * This class is not implemented to be thread safe, for synchronized version,
 * use {@link ConcurrentObjectPool}.
 *
 * @param <T> The type of object in the pool.
 */
public class ObjectPool<T> {

    /** The tag to identify this class by */
    private static final String LOGTAG = "ObjectPool";

    /**
     * Used only by the Class constructor: start with 10 slots and grow up to 100.
     */
    private static final int DEFAULT_CAPACITY = 10;
    private static final int DEFAULT_MAX_CAPACITY = 100;

    /**
     * The current items in the pool.
     */
    protected T[] mPool;

    /** The current amount of items stored */
    private int mCurrentlyStored;

    /**
     * The maximum number of items the pool may hold.
     */
    protected int mMaxCapacity;

    /**
     * The class of the generic parameter can be accessed if needed, for example for the
     * {@link #getCreateObject()} method to be able to create an object of the
     * parameterized type.
     * This field will be null if the pool was created without initial objects,
     * or if the first initial object is null.
     */
    private Class<T> mParameterType = null;

    /**
     * Create an new Object pool with an initial capacity.
     * The max capacity of the pool will be the same as the initial capacity.
     *
     * @param initialCapacity The amount of elements in the pool to begin with
     * @param initialElements Initial elements to fill the pool with.
     *            Must be less or same as initialCapacity!
     */
    @SuppressWarnings("unchecked")
    public ObjectPool(int initialCapacity, final T... initialElements) {
        this(initialCapacity, initialCapacity, initialElements);
    }

    /**
     * Create an new Object pool with an initial capacity and a limit.
     * This means that the pool may grow in size within the limit defined by maxCapacity.
     *
     * @param initialCapacity The amount of elements in the pool to begin with
     * @param initialElements Initial elements to fill the pool with.
     *            Must be less or same as maxCapacity!
     * @param maxCapacity The maximum number of elements this pool may contain.
     *            Must be more or same as initialCapacity!
     */
    @SuppressWarnings("unchecked")
    public ObjectPool(int initialCapacity, int maxCapacity, final T... initialElements) {
        // An array that is already large enough is used directly, not copied. The caller should
        // not keep writing to it.
        mPool = initialElements;
        mCurrentlyStored = initialElements.length;
        mMaxCapacity = maxCapacity;
        // Copy only to grow. For example, 2 elements with capacity 8 give an 8-slot array whose
        // last six slots are null.
        if (initialCapacity > mCurrentlyStored) {
            mPool = Arrays.copyOf(initialElements, initialCapacity);
        }

        // The type for getCreateObject comes from the first element. A null first element also
        // leaves it null.
        if (mCurrentlyStored < 1) {
            Log.v(LOGTAG, "No initial objects: getCreateObject will not be availible");
            mParameterType = null;
        } else if (initialElements[0] != null) {
            // This is the runtime class, so a subclass instance makes getCreateObject create that
            // subclass.
            mParameterType = (Class<T>) initialElements[0].getClass();
        }

        // Checked after the copy, so it covers the larger of initialCapacity and the element
        // count.
        if (mPool.length > maxCapacity) {
            throw new IllegalArgumentException("initialCapacity > maxCapacity");
        }
    }

    /**
     * Create a dynamic object pool, with default capacity.
     *
     * @param parameterType The object pool to allocate all bloody elements from.
     * @throws InstantiationException if instantiation error
     * @throws IllegalAccessException if access error
     */
    public ObjectPool(Class<T> parameterType)
            throws InstantiationException, IllegalAccessException {
        this(DEFAULT_CAPACITY, DEFAULT_MAX_CAPACITY, parameterType);
    }

    /**
     * Create a dynamic ObjectPool, from the provided object type.
     *
     * @param initialCapacity The initial capacity of the object poll
     * @param maxCapacity The absolute max capacity of the object poll
     * @param parameterType The object pool to allocate all bloody elements from.
     * @throws InstantiationException if instantiation error
     * @throws IllegalAccessException if access error
     */
    public ObjectPool(
            int initialCapacity, int maxCapacity, Class<T> parameterType)
                    throws InstantiationException, IllegalAccessException {
        // A generic array cannot be created, so one new instance goes in an Object[] that is cast.
        // The pool starts holding that object and records its class.
        this(initialCapacity, maxCapacity,
                (T[]) new Object[] {parameterType.newInstance()});
    }

    /**
     * Get the current capacity of the pool.
     * @return the current capacity of the pool.
     */
    public int getCapacity() {
        // This is the array length, not the number stored. It can grow up to mMaxCapacity.
        return mPool.length;
    }

    /**
     * Get and remove the last object in the pool.
     * @return the last object in the pool, or null if the
     *         pool is empty.
     */
    public T getObject() {
        T res = null;
        if (mCurrentlyStored > 0) {
            // Last in, first out. The slot is cleared so the pool keeps no reference to a
            // handed-out object.
            res = mPool[--mCurrentlyStored];
            mPool[mCurrentlyStored] = null;
        }
        return  res;
    }

    /**
     * @see #getObject()
     *
     * If the Object pool is empty, an new insance of the parameterized type {@code T} is created.
     * The returned object type is the same type as passed to the object creator.
     * Thus, the object pool should only be used when the type has an empty parameter constructor.
     *
     * @return the last object in the pool, or a newly created instance of the parameterized type.
     */
    public T getCreateObject() {
        // Pooled objects come first; a new instance is made only when the pool is empty.
        T res = getObject();
        if (res == null) {
            if (mParameterType == null) {
                throw new UnsupportedOperationException(
                    "You need to have initialized the " +
                    "pool with an object or a class to use getCreateObject()");
            }
            try {
                // Needs an accessible no-argument constructor. Failures are rethrown unchecked.
                res = mParameterType.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return res;
    }

    /**
     * @return True if the object pool is empty, false otherwise.
     */
    public boolean isEmpty() {
        return mCurrentlyStored == 0;
    }

    /**
     * @return true if the object pool contained room for the object,
     *          otherwise false.
     * @param newObject The object to be stored.
     */
    public boolean putObject(T newObject) {
        boolean res = true;
        // Use a free slot before growing the array.
        if (mCurrentlyStored < mPool.length) {
            mPool[mCurrentlyStored] = newObject;
            mCurrentlyStored++;
        } else if (mCurrentlyStored < mMaxCapacity) {
            // Grow by at least one slot so an empty pool can also grow
            final int newSize = Math.min(Math.max(mCurrentlyStored * 2, 1), mMaxCapacity);
            // For example, 6 stored in 6 slots with a max of 10 grow to min(12, 10) = 10 slots.
            mPool = Arrays.copyOf(mPool, newSize);
            mPool[mCurrentlyStored] = newObject;
            mCurrentlyStored++;
        } else {
            Log.v(LOGTAG, "Exceded limit: " + mPool.length);
            // A refused object is not kept; the caller decides what happens to it.
            res = false;
        }

        return res;
    }

    /**
     * Wrap an ObjectPool to a ConcurrentObjectPool.
     * @return A concurrent wrapper to using this instance.
     * It is no longer safe to use this pool, and it should be discarded.
     */
    public ConcurrentObjectPool<T> getConcurrent() {
        // The constructor clears this pool's fields, so only the returned pool may be used.
        ConcurrentObjectPool<T> res = new ConcurrentObjectPool<T>(this);
        return res;
    }

}

package com.sonyericsson.scenic.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Native weak reference Map.
 *
 * Maps unique keys to weak references of java objects. This class is not
 * thread safe, callers must synchronize access.
 */
public final class NativeWeakReferenceMap {

    /**
     * When the pool exceeds MAX_POOL_SIZE it is cut back to this size: 201 wrappers become 100.
     */
    private static final int DESIRED_POOL_SIZE = 100;
    private static final int MAX_POOL_SIZE = 200;

    /**
     * A mutable long key, reused from a pool so lookups allocate no boxed Long.
     */
    private static final class LongWrapper {
        public long value;

        @Override
        public boolean equals(Object o) {
            if (o instanceof LongWrapper) {
                return ((LongWrapper) o).value == value;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Only the low 32 bits are hashed; keys differing only above them share a bucket but
            // still compare unequal.
            return (int)value;
        }
    }

    private static ArrayList<LongWrapper> mPool = new ArrayList<NativeWeakReferenceMap.LongWrapper>();

    /**
     * A wrapper taken from here and used as a map key must never be returned to the pool. Reusing
     * it would change a key already inside the map.
     */
    private static LongWrapper getWrappedLong(long l) {
        LongWrapper wrapper;
        if (mPool.isEmpty()) {
            wrapper = new LongWrapper();
        } else {
            int indx = mPool.size() - 1;
            wrapper = mPool.get(indx);
            mPool.remove(indx);
        }
        wrapper.value = l;
        return wrapper;
    }

    private static void returnWrappedLong(LongWrapper wrapper) {
        mPool.add(wrapper);
        if (mPool.size() > MAX_POOL_SIZE) {
            int indx = mPool.size();
            while (indx > DESIRED_POOL_SIZE) {
                indx--;
                mPool.remove(indx);
            }
        }
    }

    private static HashMap<LongWrapper, WeakReference<Object>> mReferences = new HashMap<LongWrapper, WeakReference<Object>>();

    private static long mCounter = 0;

    /**
     * Adds a weak referenced object.
     *
     * @param ref Object to referencize.
     * @return A unique ID guaranteed to never be repeated during this
     *         applications lifetime.
     */
    static public long addWeakRef(Object ref) {
        // Keys start at 1, so 0 is never issued; duplicateWeakRef relies on this.
        long ret = ++mCounter;
        // This wrapper stays in the map as the key, so it is not returned to the pool.
        mReferences.put(getWrappedLong(ret), new WeakReference<Object>(ref));
        return ret;
    }

    /**
     * Return a hard reference.
     *
     * @param refKey Id returned by {@link #addWeakRef(Object)}
     * @return The object pointed to by this refKey, or null if not present.
     *         (likely garbage collected).
     */
    static public Object getHardRef(long refKey) {
        Object ret = null;
        // A lookup-only key, so it goes back to the pool after use.
        LongWrapper keyWrap = getWrappedLong(refKey);
        WeakReference<Object> wref = mReferences.get(keyWrap);
        if (wref != null) {
            ret = wref.get();
            if (ret == null) {
                // Stale entries are only removed when looked up here or removed explicitly.
                mReferences.remove(keyWrap);
            }
        }
        returnWrappedLong(keyWrap);
        return ret;
    }

    /**
     * Removes weak object reference from reference mapping.
     *
     * @param refKey Reference in which to remove.
     */
    static public void removeWeakRef(long refKey) {
        LongWrapper keyWrap = getWrappedLong(refKey);
        mReferences.remove(keyWrap);
        returnWrappedLong(keyWrap);
    }

    /**
     * Occurrences for a new reference to the resource.
     *
     * @param refKey The reference to duplicate
     * @return The most recently issued reference key, which is the new key
     *         if the resource was duplicated.
     */
    static public long duplicateWeakRef(long refKey) {
        // 0 is never an issued key, so nothing is duplicated for it.
        if (refKey != 0) {
            LongWrapper ret = getWrappedLong(refKey);
            WeakReference<Object> entry = mReferences.get(ret);
            if (entry != null) {
                mCounter += 1;
                // The new key shares the same WeakReference, so both keys resolve to the same
                // object, or both to null.
                mReferences.put(getWrappedLong(mCounter), entry);
            }
            returnWrappedLong(ret);
        }
        // Returned even when nothing was duplicated, so it may be an unrelated key.
        return mCounter;
    }

}

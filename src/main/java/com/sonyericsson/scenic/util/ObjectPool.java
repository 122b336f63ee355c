package com.sonyericsson.scenic.util;

import java.util.ArrayList;

/**
 * Pool for easy reclamation of objects instead of reallocating and letting garbage collector
 * do the work for us. This is good practice especially if the allocated space is stationary.
 *
 * One can view this as a special case and implementation of a more advanced caching mechanism.
 *
 * The functionality requires an ObjectFactory instance pointer in order to create a new Object
 * should there be no unused Object to return when {@link #get()} is invoked.
 *
 * Outdated objects can be returned when unused through {@link #recycle(Object)}.
 */
public class ObjectPool<T> {

    /**
     * Factory class for new object creation.
     */
    public interface ObjectFactory<T> {

        /**
         * Create new object instance.
         *
         * @param pool Pool from where this factory is called.
         * @return New object instance.
         */
        T newObject(ObjectPool<T> pool);

    }

    /**
     * Used as a stack: get() returns the most recently recycled object.
     */
    private ArrayList<T> mObjectList = new ArrayList<T>();

    private ObjectFactory<T> mOf;

    /**
     * Create new Object Pool from a specific object factory.
     *
     * @param of Object factory.
     */
    public ObjectPool(ObjectFactory<T> of) {
        mOf = of;
    }

    /**
     * Fetch most recently recycled object, or new one if none available.
     * @return Recycled or new T instance.
     */
    public T get() {
        T ret;
        if (!mObjectList.isEmpty()) {
            int indx = mObjectList.size() - 1;
            ret = mObjectList.get(indx);
            mObjectList.remove(indx);
        } else {
            // Reached only when the pool is empty; the factory gets the pool so the new object can
            // recycle itself later.
            ret = mOf.newObject(this);
        }
        return ret;
    }

    /**
     * Recycle a new object constructed using this factory.
     *
     * @param obj The object to be recycled.
     */
    public void recycle(T obj) {
        // TODO should also check so that obj is indeed using a reference factory created object
        mObjectList.add(obj);
    }

}

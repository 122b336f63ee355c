/*
 * Pool of reusable objects of type T, with a Factory that creates new ones.
 */
package com.velnenor.picnic.util;

public interface ObjectPool<T> {
    public interface Factory<K> {
        public K create();
    }

    public void setFactory(Factory<T> factory);

    public T get();

    public boolean recycle(T object);
}

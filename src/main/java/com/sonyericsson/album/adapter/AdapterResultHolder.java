package com.sonyericsson.album.adapter;

/**
 * Interface to define a base class for loading information holders
 * for AdapterResult objects.
 * @param <T> The implementing holder.
 */
public interface AdapterResultHolder<T> {

    /**
     * Get the holder in this instance, in order to be able to use its
     * methods when loading is done.
     *
     * @return A holder instance
     */
    T getHolder();

}

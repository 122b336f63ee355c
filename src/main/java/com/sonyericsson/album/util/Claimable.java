package com.sonyericsson.album.util;

/**
 * This type of object hands out objects that have to be claimed and abandoned.
 *
 * Classes implementing this interface must guarantee that they only
 * hand out one clone of a certain type, and once it is handed out it should
 * not be handed out again until it is returned through abandon.
 *
 * @param <T> the type of the objects handed out
 */
public interface Claimable<T> {

    /**
     * Get an object of the type held by this class.
     * The implementation must guarantee that any object handed out should not
     * be handed out again until returned with abandon(T object).
     *
     * @return an available object of type T
     */
    public T claim();

    /**
     * Return an object to be handled in the class implementing
     * this interface.
     *
     * @param object the object to return
     */
    public void abandon(T object);

    /**
     * Perform quitting the object, free any resources.
     * Same implications as done when destroying an object.
     */
    public void quit();
}

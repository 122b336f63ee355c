package com.sonyericsson.album.util;

/**
 * Interface used for objects that need close that doesn't throw any exception.
 *
 */
public interface SilentCloseable {

    /**
     * Closes the object without throwing any exception.
     */
    void close();
}

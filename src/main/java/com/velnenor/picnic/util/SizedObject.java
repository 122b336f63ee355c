package com.velnenor.picnic.util;

/**
 * Interface for objects that have a size in bytes.
 */
public interface SizedObject {

    /**
     * Returns the size of the entire object.
     *
     * The value returned from this method should either be accurate or as close to as possible.
     * @return The size of the data contained by this object.
     */
    public abstract int getSize();
}

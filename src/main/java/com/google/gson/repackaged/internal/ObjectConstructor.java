package com.google.gson.repackaged.internal;

/**
 * Constructs instances of a specific type.
 *
 */
public interface ObjectConstructor<T> {
    /**
     * Takes no arguments, so any type details must be captured beforehand.
     */
    public T construct();
}

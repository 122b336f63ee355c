package com.sonyericsson.scenic.util;

import java.nio.ByteBuffer;

/**
 * Java wrapper for native buffer handling.
 *
 * Datatypes supported are float[], short[] and java.nio.ByteBuffer.
 * Native code accepts data from of each of these datatypes, the
 * array versions allow clients to provide data structured with Java,
 * ByteBuffer allows NIO software based data processing.
 *
 * When all java references to this object have been removed,
 * the finalize method takes care of cleanup of native data.
 */
public class NativeBuffer extends NativeClass {

    /** A float consists of 4 bytes (32-bits) */
    public static final int SIZE_FLOAT = 4;
    /** A short consists of 2 bytes (16-bits) */
    public static final int SIZE_SHORT = 2;

    /**
     * Values passed to the int constructor; the other constructors set the matching one
     * themselves.
     */
    public static int TYPE_FLOAT_ARRAY = 0;
    public static int TYPE_SHORT_ARRAY = 1;
    public static int TYPE_BYTE_BUFFER = 2;

    /**
     * Stays 0 for objects built from a native address, which reads as TYPE_FLOAT_ARRAY.
     */
    private int mType;

    /**
     * Constructs a native buffer.
     *
     * @param type The type of the buffer (one of the TYPE_ variables).
     */
    public NativeBuffer(int type) {
        // The native object must exist, and its address be stored by NativeClass, before init can
        // reach it.
        super(alloc());
        init(type);
        mType = type;
    }

    /**
     * Constructs a new Native Buffer from a byte buffer
     *
     * @param buffer the buffer to copy data from
     */
    public NativeBuffer(ByteBuffer buffer) {
        // The data is copied into native memory; later changes to the ByteBuffer do not reach this
        // object.
        super(alloc());
        init(buffer);
        mType = TYPE_BYTE_BUFFER;
    }

    /**
     * Constructs a new Native Buffer from a float array
     *
     * @param buffer the buffer to copy data from
     */
    public NativeBuffer(float[] buffer) {
        super(alloc());
        init(buffer);
        mType = TYPE_FLOAT_ARRAY;
    }

    /**
     * Constructs a new Native Buffer from a short array
     *
     * @param buffer the buffer to copy data from
     */
    public NativeBuffer(short[] buffer) {
        super(alloc());
        init(buffer);
        mType = TYPE_SHORT_ARRAY;
    }

    /**
     * Constructor for the mapped native class and subclasses
     * @param nativeAddress The address of the native object
     */
    protected NativeBuffer(long nativeAddress) {
        // Maps an existing native object; no init runs here, so the type stays at its default.
        super(nativeAddress);
    }

    /**
     * @return The Type of the buffer, set in the constructor
     */
    public int getType() {
        return mType;
    }

    /**
     * Allocates a native buffer
     *
     * @return The address of the allocated buffer
     */
    private native static long alloc();

    /**
     * Initializes a previously allocated object.
     *
     * @param type The type of the buffer
     */
    private native void init(int type);

    /**
     * Initializes a previously allocated object.
     *
     * @param buffer the buffer to copy data from
     */
    private native void init(ByteBuffer buffer);

    /**
     * Initializes a previously allocated object.
     *
     * @param buffer the buffer to copy data from
     */
    private native void init(float[] buffer);

    /**
     * Initializes a previously allocated object.
     *
     * @param buffer the buffer to copy data from
     */
    private native void init(short[] buffer);

    /**
     * Allocates memory for the buffer.
     *
     * @param size The size in bytes to be allocated.
     */
    public native void realloc(int size);

    /**
     * @return The number of bytes in the buffer.
     */
    public native int getSize();

    /**
     * Gets the native buffer contents.
     *
     * @return the internal data of the buffer
     */
    public native float[] getFloatArray();

    /**
     * Gets the native buffer contents.
     *
     * @return the internal data of the buffer
     */
    public native short[] getShortArray();

    /**
     * Gets the native buffer contents as a java.nio.ByteBuffer.
     *
     * @return The internal data of the buffer as ByteBuffer.
     */
    public native ByteBuffer getByteBuffer();

}

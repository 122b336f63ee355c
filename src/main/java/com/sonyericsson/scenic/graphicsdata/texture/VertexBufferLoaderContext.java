package com.sonyericsson.scenic.graphicsdata.texture;

import com.sonyericsson.scenic.util.NativeClass;

import java.nio.ByteBuffer;

/**
 * Wrapper class for the native vertex buffer loader context. Used by VertexBufferData
 * implementations to load the vertex data to the GPU.
 */
public class VertexBufferLoaderContext extends NativeClass {

    /** Static data. The rationale is that data that is loaded will not change. */
    public static final int USAGE_STATIC = 35044;
    /** Streamed data. The rationale is that data that is loaded only will be used once or a few. */
    public static final int USAGE_STREAM = 35040;
    /**
     * Dynamic data. The rationale is that data that is loaded will be used several times but
     * changes more often than static.
     */
    public static final int USAGE_DYNAMIC = 35048;

    /**
     * Constructs a VertexBufferLoaderContext object.
     *
     * @param nativePointer pointer to native VertexBufferLoaderContext
     */
    protected VertexBufferLoaderContext(long nativePointer) {
        // Wraps an existing native context. The USAGE_ constants are meant for the usage argument
        // of allocateData and loadData. For loadSubData, the allocated size must exceed destPos
        // plus size. With 64 bytes allocated, destPos 40 and size 16 end at 56.
        super(nativePointer);
    }

    /**
     * Constructs a VertexBufferLoaderContext object.
     */
    public VertexBufferLoaderContext() {
        // alloc creates a new native counterpart before the superclass stores its pointer.
        this(alloc());
    }

    /**
     * Allocate the native counterpart for a VertexBufferLoaderContext object.
     *
     * @return pointer to the native counterpart
     */
    private static native long alloc();

    /**
     * Allocates buffer memory for the buffer.
     * 
     * @param size desired size of the buffer.
     * @param usage a GL ES constant providing access type e.g. GLES20.GL_STATIC_DRAW etc.
     */
    public native void allocateData(int size, int usage);

    /**
     * Loads data from a {@link ByteBuffer}. All remaining data from the specified buffer will be
     * loaded.
     * 
     * @param data the data to load
     * @param usage a GL ES constant providing access type e.g. GLES20.GL_STATIC_DRAW etc.
     */
    public native void loadData(ByteBuffer data, int usage);

    /**
     * Loads data from a byte array. A specified number of bytes are read from the provided byte
     * array.
     * 
     * @param buffer the data to load
     * @param offset position in the array where reading starts
     * @param length number of bytes to load
     * @param usage a GL ES constant providing access type e.g. GLES20.GL_STATIC_DRAW etc.
     */
    public native void loadData(byte[] buffer, int offset, int length, int usage);

    /**
     * Loads sub data from a byte buffer into an allocated buffer. Destination size must be larger
     * than write pos + source size. The buffer will start reading from the {@link ByteBuffer}'s
     * current position.
     * 
     * @param destPos position in buffer to put subdata
     * @param data the data to be copied into the buffer
     * @param size number of bytes to transfer
     */
    public native void loadSubData(int destPos, ByteBuffer data, int size);

    /**
     * Loads sub data from a byte array into an allocated buffer. Destination size must be larger
     * than write pos + source size.
     * 
     * @param destPos position in buffer to put subdata
     * @param data the data to be copied into the buffer
     * @param srcPos position in source buffer where reading starts
     * @param size number of bytes to transfer
     * @param stride number of bytes between distinct data blocks to read (and write)
     */
    public native void loadSubData(int destPos, byte[] data, int srcPos, int size, int stride);

}

/*
 * Java handle to a native loader that receives vertex data: whole uploads through loadData,
 * partial writes at an offset through loadSubData, and allocateData to reserve space, each tagged
 * with a usage hint. The object is backed by a pointer from alloc.
 */
package com.sonyericsson.scenic.graphicsdata.vertexbuffer;

import com.sonyericsson.scenic.util.NativeClass;

import java.nio.ByteBuffer;

public class VertexBufferLoaderContext extends NativeClass
{
    /**
     * Usage hints passed with uploads; the vertex data classes in this package pass USAGE_STATIC.
     */
    public static final int USAGE_STREAM = 0x88E0;
    public static final int USAGE_STATIC = 0x88E4;
    public static final int USAGE_DYNAMIC = 0x88E8;

    protected VertexBufferLoaderContext(long ptr)
    {
        super(ptr);
    }

    /**
     * Creates a fresh native object through alloc and wraps its pointer.
     */
    public VertexBufferLoaderContext()
    {
        this(alloc());
    }

    public native void allocateData(int size, int usage);
    public native void loadData(byte[] data, int offset, int size, int usage);
    public native void loadData(float[] data, int offset, int size, int usage);
    public native void loadData(short[] data, int offset, int size, int usage);
    public native void loadData(ByteBuffer data, int usage);
    public native void loadSubData(int offset, byte[] data, int dataOffset,
            int dataSize, int dataUsage);
    public native void loadSubData(int offset, float[] data, int dataOffset,
            int dataSize, int dataUsage);
    public native void loadSubData(int offset, short[] data, int dataOffset,
            int dataSize, int dataUsage);
    /**
     * Unlike the array forms, the ByteBuffer variant takes no source offset or usage argument.
     */
    public native void loadSubData(int offset, ByteBuffer data, int dataSize);


    private static native long alloc();
}

package com.sonyericsson.scenic.geometry;

import android.opengl.GLES20;

import com.sonyericsson.scenic.util.NativeBuffer;
import com.sonyericsson.scenic.util.NativeClass;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * An internal data structure holding Floats or Shorts data uploaded to graphics memory.
 * Data used for rendering is held in a ByteBuffer.
 */
public class VertexBuffer extends NativeClass {

    public static final int IN_RAM = 0;

    public static final int DEFERRED_GPU_MEM = 1;

    /**
     * The Data is uploaded to GPU memory
     */
    public static final int IN_GPU_MEM = 2;

    /**
     * Holds values for vertex type buffers, vertex filed semantics.
     * <li>Vertex - Holds position, normal or texture coordinate data (glArrayBuffer)
     * <li>Index - Holds index lists (glElementArray)
     */
    public enum Type {
           Vertex,
           Index;
    }

    /**
     * Native type codes passed to _allocate and _setType: 0, the default value, for Vertex, and 1
     * for Index.
     */
    private static int NTYPE_VERTEX;
    private static int NTYPE_INDEX = 1;

    /**
     * Holds data types and sizes used in vertex buffer elements
     */
    public enum Precision {
           Float,
           Short,
           UnsignedShort,
           Byte,
           UnsignedByte,
           Fixed;
    }

    private FloatBuffer mCacheFloatBuffer;
    private ShortBuffer mCacheShortBuffer;
    private ByteBuffer mCacheBuffer;

    /**
     * Creates a vertex structure
     */
    public VertexBuffer() {
        // Allocates the native structure first. The array constructors chain here before init.
        this(alloc());
    }

    /**
     * @param address Address pointing to a native VertexBuffer structure
     */
    protected VertexBuffer(long address) {
        super(address);
    }

    /**
     * Allocates vertex data to graphics memory
     *
     * @param type Vertex or Index
     * @param precision Float, Short, etc. See {@link VertexBuffer.Precision}
     * @param nElements Number of elements to allocate
     */
    public void allocateGraphicsMemory(Type type, Precision precision, int nElements) {
        // A null type maps to Index. A null precision throws from getGLPrecision.
        _allocate(getNativeType(type), getGLPrecision(precision), nElements);
    }

    /**
     * Sets float data and clears the cached buffers.
     */
    public void setFloatData(ByteBuffer buffer) {
        // Clearing mCacheBuffer makes the next getter build a new view, even if getBuffer returns
        // the same ByteBuffer object with new contents.
        mCacheBuffer = null;
        mCacheShortBuffer = null;
        mCacheFloatBuffer = null;
        _setFloatData(buffer);
    }

    /**
     * Sets short data and clears the cached buffers.
     */
    public void setShortData(ByteBuffer buffer) {
        mCacheBuffer = null;
        mCacheShortBuffer = null;
        mCacheFloatBuffer = null;
        _setShortData(buffer);
    }

    /**
     * Gets a <code>FloatBuffer</code> to write data to or from a VertexBuffer.
     * <p><b>Note:</b>Only works if the underlying VertexBuffer is represented by
     * a float array.</p>
     *
     * @return FloatBuffer wrapping the JNI allocated VertexBuffer data or
     * null if the VertexBuffer is not represented by a float array,
     * or if the vertex buffer is not loaded.
     */
    public FloatBuffer getFloatBuffer() {
        ByteBuffer buffer = getBuffer();
        // A view is rebuilt only when getBuffer returns a different object, or after setFloatData
        // or setShortData. One cached ByteBuffer is shared by the float and short views.
        if (mCacheBuffer != buffer) {
            mCacheBuffer = buffer;
            if (buffer != null) {
                // asFloatBuffer starts the view at the current position, so rewinding makes
                // element 0 the first float of the data.
                buffer.position(0);
                mCacheFloatBuffer = buffer.asFloatBuffer();
            } else {
                mCacheFloatBuffer = null;
            }
        }
        return mCacheFloatBuffer;
    }

    /**
     * Gets a <code>ShortBuffer</code> to write data to or from a VertexBuffer.
     * <p><b>Note:</b>Only works if the underlying VertexBuffer is represented by
     * a short array.</p>
     *
     * @return ShortBuffer wrapping the JNI allocated VertexBuffer data or
     * null if the VertexBuffer is not represented by a short array,
     * or if the vertex buffer is not loaded.
     */
    public ShortBuffer getShortBuffer() {
        ByteBuffer buffer = getBuffer();
        if (mCacheBuffer != buffer) {
            mCacheBuffer = buffer;
            if (buffer != null) {
                // asShortBuffer starts at the current position, so rewinding makes element 0 the
                // first short.
                buffer.position(0);
                mCacheShortBuffer = buffer.asShortBuffer();
            } else {
                mCacheShortBuffer = null;
            }
        }
        return mCacheShortBuffer;
    }

    /**
     * Allocates a vertex structure from a float array
     *
     * @param values Vertex data to be used
     */
    public VertexBuffer(float[] values) {
        this();
        init(values);
    }

    /**
     * Allocates a vertex structure from a short array
     *
     * @param values Vertex data to be used
     */
    public VertexBuffer(short[] values) {
        this();
        init(values);
    }

    /**
     * Allocates a vertex structure of specified precision, vertex data is copied to internal buffers
     *
     * @param precision See {@link Precision}
     * @param data Vertex data to be used
     */
    public VertexBuffer(Precision precision, byte[] data) {
        this();
        init(getGLPrecision(precision), data);
    }

    /**
     * Gets the precision of this buffer.
     *
     * @return The precision of this buffer.
     */
    public Precision getPrecision() {
        return getPrecision(_getPrecision());
    }

    @Override
    public String toString() {
        return "(precision = " + getPrecision() + ", size  = " + getSize() + ", type  = "
                + _getType() + ")";
    }

    public static int getGLPrecision(Precision precision) {
        // A null precision throws NullPointerException from the switch. The final return is
        // reached only for a constant without a case.
        switch (precision) {
            case Float:
                return GLES20.GL_FLOAT;
            case Short:
                return GLES20.GL_SHORT;
            case UnsignedShort:
                return GLES20.GL_UNSIGNED_SHORT;
            case Byte:
                return GLES20.GL_BYTE;
            case Fixed:
                return GLES20.GL_FIXED;
            case UnsignedByte:
                return GLES20.GL_UNSIGNED_BYTE;
        }
        return GLES20.GL_FLOAT;
    }

    public static Precision getPrecision(int glPrecision) {
        // Any GL code not listed maps to Float, so getPrecision reports Float for it.
        switch (glPrecision) {
            case GLES20.GL_FLOAT:
                return Precision.Float;
            case GLES20.GL_FIXED:
                return Precision.Fixed;
            case GLES20.GL_BYTE:
                return Precision.Byte;
            case GLES20.GL_SHORT:
                return Precision.Short;
            case GLES20.GL_UNSIGNED_BYTE:
                return Precision.UnsignedByte;
            case GLES20.GL_UNSIGNED_SHORT:
                return Precision.UnsignedShort;
        }

        return Precision.Float;
    }

    /**
     * Sets the type of the vertex buffer. This may only be set before the first allocation is done.
     * @param type See {@link Type}
     */
    public void setType(Type type) {
        // The type is fixed once the buffer is loaded, so set it before allocating.
        if (isLoaded()) {
            throw new IllegalStateException("Vertex Buffer type may not be changed after allocation.");
        }

        _setType(getNativeType(type));
    }

    private Type getType(int nativeType) {
        // Any native code other than NTYPE_VERTEX reads back as Index.
        if (nativeType == NTYPE_VERTEX) {
            return Type.Vertex;
        }
        return Type.Index;
    }

    private int getNativeType(Type type) {
        if (type == Type.Vertex) {
            return NTYPE_VERTEX;
        }
        return NTYPE_INDEX;
    }

    /**
     * @return Type of the vertex buffer. See {@link Type}
     */
    public Type getType() {
        return getType(_getType());
    }

    private native static long alloc();
    private native void init(float[] data);
    private native void init(short[] data);
    private native void init(int precision, byte[] data);
    private native void _allocate(int type, int precision, int nElements);
    private native void _setFloatData(ByteBuffer buffer);
    private native void _setShortData(ByteBuffer buffer);
    private native int _getPrecision();
    private native void _setType(int type);
    private native int _getType();
    public native ByteBuffer getBuffer();
    public native NativeBuffer getNativeBuffer();
    public native int getSize();
    public native boolean isLoaded();
    public native void setNativeBufferFloatData(NativeBuffer nativeBuffer);
    public native void setDataDirty();
}

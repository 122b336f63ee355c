package com.sonyericsson.scenic.util;

import com.sonyericsson.scenic.math.Matrix3;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderMapping;

/**
 * Class to provide custom uniform data to shaders.
 */
public class CustomUniform extends NativeClass {

    /**
     * Uniform type: float.
     */
    public static final int TYPE_FLOAT = 0;
    /**
     * Uniform type: vector of 2 floats.
     */
    public static final int TYPE_VEC2F = 1;
    /**
     * Uniform type: vector of 3 floats.
     */
    public static final int TYPE_VEC3F = 2;
    /**
     * Uniform type: vector of 4 floats.
     */
    public static final int TYPE_VEC4F = 3;
    /**
     * Uniform type: 4x4 matrix of floats.
     */
    public static final int TYPE_MAT4F = 4;
    /**
     * Uniform type: 3x3 matrix of floats.
     */
    public static final int TYPE_MAT3F = 5;
    /**
     * Uniform type: 2x2 matrix of floats.
     */
    public static final int TYPE_MAT2F = 6;
    /**
     * Uniform type: integer.
     */
    public static final int TYPE_INT = 7;
    /**
     * Uniform type: vector of 2 integers.
     */
    public static final int TYPE_VEC2I = 8;
    /**
     * Uniform type: vector of 3 integers.
     */
    public static final int TYPE_VEC3I = 9;
    /**
     * Uniform type: vector of 4 integers.
     */
    public static final int TYPE_VEC4I = 10;
    /**
     * Uniform type: boolean.
     */
    public static final int TYPE_BOOLEAN = 11;
    /**
     * Uniform type: vector of 2 booleans.
     */
    public static final int TYPE_VEC2B = 12;
    /**
     * Uniform type: vector of 3 booleans.
     */
    public static final int TYPE_VEC3B = 13;
    /**
     * Uniform type: vector of 4 booleans.
     */
    public static final int TYPE_VEC4B = 14;

    /**
     * Wraps a native object that is already allocated at addr.
     */
    protected CustomUniform(long addr) {
        super(addr);
    }

    /**
     * Constructor, empty.
     */
    protected CustomUniform() {
        // Allocates a fresh native object and wraps its address.
        this(alloc());
    }

    /**
     * Constructor.
     *
     * @param mappingName a string uniquely identifying the uniform.
     */
    public CustomUniform(String mappingName) {
        this();
        // A name that is already known is looked up rather than added again. Uniforms built with
        // the same name therefore share one mapping id.
        int id = ShaderMapping.getCustomMapping(mappingName);
        // Register a new custom mapping if the name is not known yet.
        setMapping(id != 0 ? id : ShaderMapping.addCustomMapping(mappingName));
    }

    /**
     * Constructor.
     *
     * @param mappingId the id identifying the uniform.
     */
    public CustomUniform(int mappingId) {
        this();
        setMapping(mappingId);
    }

    /**
     * @return the string identifying the uniform.
     */
    public String getName() {
        // The name is looked up in the shared ShaderMapping table from the id, so it is whatever
        // name that id maps to there.
        return ShaderMapping.getMappingName(getMapping());
    }

    /**
     * @return the string identifying the uniform.
     */
    @Override
    public String toString() {
        return getName();
    }

    // --- Native methods
    private static native long alloc();

    /**
     * The mapping is set only from the constructors; there is no public setter.
     */
    private native void setMapping(int mapping);

    public native int getMapping();

    /**
     * @return the type of data carried by the custom uniform.
     */
    public native int getType();

    /**
     * @return the length of uniform array (i.e. how many elements are in
     *         the array).
     */
    public native int getArrayLength();

    public native void allocateFloatArray(int length);

    public native void allocateVector2Array(int length);

    public native void allocateVector3Array(int length);

    public native void allocateVector4Array(int length);

    public native void allocateMatrix2Array(int length);

    public native void allocateMatrix3Array(int length);

    public native void allocateMatrix4Array(int length);

    public native void allocateIntArray(int length);

    public native void allocateVector2iArray(int length);

    public native void allocateVector3iArray(int length);

    public native void allocateVector4iArray(int length);

    public native void allocateBooleanArray(int length);

    public native void allocateVector2bArray(int length);

    public native void allocateVector3bArray(int length);

    public native void allocateVector4bArray(int length);

    /**
     * Sets data to a {@code float}.
     *
     * @param data the {@code float} value.
     */
    public native void setFloat(float data);

    /**
     * Sets data to a {@code float} array.
     *
     * @param data the {@code float} values.
     */
    public native void setFloatArray(float[] data);

    /**
     * Sets an element of the internal {@code float} array using the specified index.
     *
     * @param index the index in the internal {@code float} array.
     * @param data the {@code float} value.
     */
    public native void setFloatArrayElement(int index, float data);

    /**
     * Sets data to a vector of 2 floats.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     */
    public native void setVector2(float x, float y);

    /**
     * Sets data to an array of vectors of 2 floats.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector2Array(float[] data);

    /**
     * Sets an element of the internal vector array using the specified index.
     *
     * @param index the index in the internal vector array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     */
    public native void setVector2ArrayElement(int index, float x, float y);

    /**
     * Sets data to a {@link Vector3}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     */
    public native void setVector3(float x, float y, float z);

    /**
     * Sets data to a {@link Vector3}.
     *
     * The data is copied from the argument.
     *
     * @param data a {@link Vector3}.
     */
    public native void setVector3(Vector3 data);

    /**
     * Sets data to an array of {@link Vector3}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector3Array(float[] data);

    /**
     * Sets data to an array of {@link Vector3}.
     *
     * The data is copied from the argument array.
     *
     * @param data an array of {@link Vector3}.
     */
    public native void setVector3Array(Vector3[] data);

    /**
     * Sets an element of the internal {@link Vector3} array using the specified index.
     *
     * @param index the index in the internal {@link Vector3} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     */
    public native void setVector3ArrayElement(int index, float x, float y, float z);

    /**
     * Sets an element of the internal {@link Vector3} array using the specified index.
     *
     * @param index the index in the internal {@link Vector3} array.
     * @param data the vector.
     */
    public native void setVector3ArrayElement(int index, Vector3 data);

    /**
     * Sets data to a {@link Vector4}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     * @param w the fourth component of the vector.
     */
    public native void setVector4(float x, float y, float z, float w);

    /**
     * Sets data to a {@link Vector4}.
     *
     * The data is copied from the argument.
     *
     * @param data a {@link Vector4}.
     */
    public native void setVector4(Vector4 data);

    /**
     * Sets data to an array of {@link Vector4}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector4Array(float[] data);


    /**
     * Sets data to an array of {@link Vector4}.
     *
     * The data is copied from the argument array.
     *
     * @param data an array of {@link Vector4}.
     */
    public native void setVector4Array(Vector4[] data);

    /**
     * Sets an element of the internal {@link Vector4} array using the specified index.
     *
     * @param index the index in the internal {@link Vector4} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     * @param w the fourth component of the vector.
     */
    public native void setVector4ArrayElement(int index, float x, float y, float z, float w);

    /**
     * Sets an element of the internal {@link Vector4} array using the specified index.
     *
     * @param index the index in the internal {@link Vector4} array.
     * @param data the vector.
     */
    public native void setVector4ArrayElement(int index, Vector4 data);

    /**
     * Sets data to a {@link Matrix3}.
     *
     * The data is copied from the argument.
     *
     * @param data a {@link Matrix3}.
     */
    public native void setMatrix3(Matrix3 data);

    /**
     * Sets data to an array of {@link Matrix3}.
     *
     * @param data the matrix elements, one matrix after the other.
     */
    public native void setMatrix3Array(float[] data);

    /**
     * Sets data to an array of {@link Matrix3}.
     *
     * The data is copied from the argument array.
     *
     * @param data an array of {@link Matrix3}.
     */
    public native void setMatrix3Array(Matrix3[] data);

    /**
     * Sets an element of the internal {@link Matrix3} array using the specified index.
     *
     * @param index the index in the internal {@link Matrix3} array.
     * @param data the matrix.
     */
    public native void setMatrix3ArrayElement(int index, Matrix3 data);

    /**
     * Sets data to a 2x2 matrix.
     *
     * @param m00 the matrix element at row 0, column 0.
     * @param m01 the matrix element at row 0, column 1.
     * @param m10 the matrix element at row 1, column 0.
     * @param m11 the matrix element at row 1, column 1.
     */
    public native void setMatrix2(float m00, float m01, float m10, float m11);

    /**
     * Sets data to an array of 2x2 matrices.
     *
     * @param data the matrix elements, one matrix after the other.
     */
    public native void setMatrix2Array(float[] data);

    /**
     * Sets an element of the internal 2x2 matrix array using the specified index.
     *
     * @param index the index in the internal 2x2 matrix array.
     * @param m00 the matrix element at row 0, column 0.
     * @param m01 the matrix element at row 0, column 1.
     * @param m10 the matrix element at row 1, column 0.
     * @param m11 the matrix element at row 1, column 1.
     */
    public native void setMatrix2ArrayElement(int index, float m00, float m01, float m10, float m11);

    /**
     * Sets data to a {@link Matrix4}.
     *
     * The data is copied from the argument.
     *
     * @param data a {@link Matrix4}.
     */
    public native void setMatrix4(Matrix4 data);

    /**
     * Sets data to an array of {@link Matrix4}.
     *
     * @param data the matrix elements, one matrix after the other.
     */
    public native void setMatrix4Array(float[] data);

    /**
     * Sets data to an array of {@link Matrix4}.
     *
     * The data is copied from the argument array.
     *
     * @param data an array of {@link Matrix4}.
     */
    public native void setMatrix4Array(Matrix4[] data);

    /**
     * Sets an element of the internal {@link Matrix4} array using the specified index.
     *
     * @param index the index in the internal {@link Matrix4} array.
     * @param data the matrix.
     */
    public native void setMatrix4ArrayElement(int index, Matrix4 data);

    /**
     * Sets data to an {@code int}.
     *
     * @param data the {@code int} value.
     */
    public native void setInt(int data);

    /**
     * Sets data to an {@code int} array.
     *
     * @param data the {@code int} values.
     */
    public native void setIntArray(int[] data);

    /**
     * Sets an element of the internal {@code int} array using the specified index.
     *
     * @param index the index in the internal {@code int} array.
     * @param data the {@code int} value.
     */
    public native void setIntArrayElement(int index, int data);

    /**
     * Sets data to an {@code int[2]}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     */
    public native void setVector2i(int x, int y);

    /**
     * Sets data to an array of {@code int[2]}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector2iArray(int[] data);

    /**
     * Sets an element of the internal {@code int[2]} array using the
     * specified index.
     *
     * @param index the index in the internal {@code int[2]} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     */
    public native void setVector2iArrayElement(int index, int x, int y);

    /**
     * Sets data to an {@code int[3]}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     */
    public native void setVector3i(int x, int y, int z);

    /**
     * Sets data to an array of {@code int[3]}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector3iArray(int[] data);

    /**
     * Sets an element of the internal {@code int[3]} array using the
     * specified index.
     *
     * @param index the index in the internal {@code int[3]} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     */
    public native void setVector3iArrayElement(int index, int x, int y, int z);

    /**
     * Sets data to an {@code int[4]}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     * @param w the fourth component of the vector.
     */
    public native void setVector4i(int x, int y, int z, int w);

    /**
     * Sets data to an array of {@code int[4]}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector4iArray(int[] data);

    /**
     * Sets an element of the internal {@code int[4]} array using the
     * specified index.
     * @param index the index in the internal {@code int[4]} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     * @param w the fourth component of the vector.
     */
    public native void setVector4iArrayElement(int index, int x, int y, int z, int w);

    /**
     * Sets data to a {@code boolean}.
     *
     * @param data the {@code boolean} value.
     */
    public native void setBoolean(boolean data);

    /**
     * Sets data to a {@code boolean} array.
     *
     * @param data the {@code boolean} values.
     */
    public native void setBooleanArray(boolean[] data);

    /**
     * Sets an element of the internal {@code boolean} array using the
     * specified index.
     *
     * @param index the index in the internal {@code boolean} array.
     * @param data the {@code boolean} value.
     */
    public native void setBooleanArrayElement(int index, boolean data);

    /**
     * Sets data to a {@code boolean[2]}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     */
    public native void setVector2b(boolean x, boolean y);

    /**
     * Sets data to an array of {@code boolean[2]}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector2bArray(boolean[] data);

    /**
     * Sets an element of the internal {@code boolean[2]} array using the
     * specified index.
     *
     * @param index the index in the internal {@code boolean[2]} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     */
    public native void setVector2bArrayElement(int index, boolean x, boolean y);

    /**
     * Sets data to a {@code boolean[3]}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     */
    public native void setVector3b(boolean x, boolean y, boolean z);

    /**
     * Sets data to an array of {@code boolean[3]}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector3bArray(boolean[] data);

    /**
     * Sets an element of the internal {@code boolean[3]} array using the
     * specified index.
     *
     * @param index the index in the internal {@code boolean[3]} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     */
    public native void setVector3bArrayElement(int index, boolean x, boolean y, boolean z);


    /**
     * Sets data to a {@code boolean[4]}.
     *
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     * @param w the fourth component of the vector.
     */
    public native void setVector4b(boolean x, boolean y, boolean z, boolean w);

    /**
     * Sets data to an array of {@code boolean[4]}.
     *
     * @param data the components of the vectors, one after the other.
     */
    public native void setVector4bArray(boolean[] data);

    /**
     * Sets an element of the internal {@code boolean[4]} array using the
     * specified index.
     * @param index the index in the internal {@code boolean[4]} array.
     * @param x the first component of the vector.
     * @param y the second component of the vector.
     * @param z the third component of the vector.
     * @param w the fourth component of the vector.
     */
    public native void setVector4bArrayElement(int index, boolean x, boolean y, boolean z, boolean w);

}

package com.sonyericsson.scenic;

import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * A 3D transformation matrix class. The matrix is formatted as such:
 * Row: 0, 4, 8, 12 "i" vector x, y, z, 0

 * Row: 1, 5, 9, 13 "j" vector x, y, z, 0

 * Row: 2, 6, 10, 14 "k" vector x, y, z, 0

 * Row: 3, 7, 11, 15 translation x, y, z, 1

 * If the matrix is copied to a float array in column formatting (e.g.
 * matrix as it appears when read from a C array with [], this
 * distribution would be as follows:

 * x axis comprising the at 0, 1, 2, 3,

 * y axis comprising the elements 4, 5, 6, 7,

 * z axis comprising the elements 8 9 10 11

 * translation consisting of 12 13 14 15
 */
public class Transform extends NativeClass {
    /**
     * Scratch matrix for getMatrix(); every call returns this same instance.
     */
    private Matrix4 mMatrix = new Matrix4();

    /**
     * Create a Transform instance
     */
    public Transform() {
        // A new transform starts as identity. Transform(long) and Transform(Transform) skip this
        // step.
        super(alloc());
        setIdentity();
    }

    /**
     * Create from a pointer. Do not use directly.
     * @param handle handle to a native object. Used internally, don't use directly.
     */
    public Transform(long handle) {
        // Wraps a native object as-is, so the matrix is whatever that object holds; no identity is
        // set.
        super(handle);
    }

    /**
     * Create a transform and initialize it with another transform
     * @param t the other transform
     */
    public Transform(Transform t) {
        // Allocates its own native transform and then copies t into it, so the two share no native
        // state afterwards.
        super(alloc());
        set(t);
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.util.NativeClass#toString()
     */
    @Override
    public native String toString();

    private native static long alloc();

    /**
     * Set to identity, i.e no translation, no scaling and no rotation.
     * @return This transform
     */
    public native Transform setIdentity();

    /**
     * Set matrix elements from a float array.
     * @param matrix The array of values, in column major format as it appears
     * when read from a C array with [].
     */
    public native void set(float[] matrix);

    /**
     * Set matrix elements from a matrix.
     * @param matrix The input matrix
     */
    public native void set(Matrix4 matrix);

    /**
     * Set from transform.
     * @param m Transform to set from.
     * @return This transform
     */
    public native Transform set(Transform m);

    /**
     * Get the transform matrix
     * @param result The matrix that will hold the result
     */
    private native void getMatrix(Matrix4 result);

    /**
     * Multiply this transform with m. In other words, create the transformation
     * matrix v x M, where M is this matrix and v is the vertex.
     * @param m Transform.
     * @return This transform after multiplication.
     */
    public native Transform combine(Transform m);

    /**
     * Multiply matrix a with matrix b. In other words, create the transformation
     * matrix v x M, where M is this matrix and v is the vertex.
     * @param a Pre-transform.
     * @param b The transform.
     * @return This transform after multiplication.
     */
    public native Transform combine(Transform a, Transform b);

    /**
     * Rotates the transform. The actual algorithm disassembles the matrix.
     * @return This transform after rotation.
     */
    public native Transform rotate(float x, float y, float z);

    /**
     * Rotates the transform. The actual algorithm reuses the matrix
     * @return This transform after rotation.
     */
    public native Transform rotate(float angle, float x, float y, float z);

    /**
     * Rotates the transform. The actual algorithm disassembles the matrix.
     * @return This transform after rotation.
     */
    public native Transform rotate(Vector3 rotation);

    /**
     * Scale this transform. The actual algorithm disassembles the matrix.
     * @param scalar Scale factor.
     * @return This transform after scaling.
     */
    public native Transform scale(float scalar);

    /**
     * Scale this transform. The actual algorithm disassembles the matrix.
     * @param x Scale factor in the x-plane.
     * @param y Scale factor in the y-plane.
     * @param z Scale factor in the z-plane.
     * @return This transform after scaling.
     */
    public native Transform scale(float x, float y, float z);

    /**
     * Translate this transform.
     * @param v The amount to translate.
     * @return This transform after translation.
     */
    public native Transform translate(Vector3 v);

    /**
     * Translate this transform.
     * @param x the amount to translate in x-space.
     * @param y the amount to translate in y-space.
     * @param z the amount to translate in z-space.
     * @return This transform after translation.
     */
    public native Transform translate(float x, float y, float z);

    /**
     * Returns the current matrix
     * <p>
     * A copy of the returned value is recommended since future calls to this
     * method will return the same matrix instance, hence modifying it will also
     * result in changing the transform.
     * @return The matrix
     */
    public Matrix4 getMatrix() {
        // The matrix is refilled from native on every call, so edits to the returned matrix are
        // lost at the next getMatrix(). Use set(Matrix4) to write a matrix back.
        Matrix4 mat = mMatrix;
        getMatrix(mat);
        return mat;
    }

}

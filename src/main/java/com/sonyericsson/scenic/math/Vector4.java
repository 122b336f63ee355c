package com.sonyericsson.scenic.math;

/**
 * A four component vector of floats, used for homogeneous points, colours (r, g, b, a in x, y, z,
 * w) and shader uniforms. The components are public fields; methods that change the vector return
 * this.
 */
public class Vector4 {

    /** The x component. */
    public float x;

    /** The y component. */
    public float y;

    /** The z component. */
    public float z;

    /** The w component. */
    public float w;

    /**
     * Constructs the zero vector.
     */
    public Vector4() {
    }

    /**
     * Constructs a vector from its components.
     *
     * @param x the x component
     * @param y the y component
     * @param z the z component
     * @param w the w component
     */
    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Sets the components.
     *
     * @param x the x component
     * @param y the y component
     * @param z the z component
     * @param w the w component
     * @return this
     */
    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /**
     * Copies another vector into this one.
     *
     * @param other the vector to copy
     * @return this
     */
    public Vector4 set(Vector4 other) {
        return set(other.x, other.y, other.z, other.w);
    }

    /**
     * Scales all four components.
     *
     * @param scalar the factor
     * @return this
     */
    public Vector4 mul(float scalar) {
        return set(x * scalar, y * scalar, z * scalar, w * scalar);
    }

    /**
     * Transforms this vector by a 4x4 matrix: this = matrix * this.
     *
     * @param matrix the matrix, column-major
     * @return this
     */
    public Vector4 mul(Matrix4 matrix) {
        float[] m = matrix.getValues();
        return set(m[0] * x + m[4] * y + m[8] * z + m[12] * w,
                m[1] * x + m[5] * y + m[9] * z + m[13] * w,
                m[2] * x + m[6] * y + m[10] * z + m[14] * w,
                m[3] * x + m[7] * y + m[11] * z + m[15] * w);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}

package com.sonyericsson.scenic.math;

/**
 * A three component vector of floats. The components are public fields so that the engine and the
 * native side can read and write them directly. Every method that changes the vector returns this,
 * so calls can be chained: {@code new Vector3(a).sub(b).normalize()}.
 */
public class Vector3 {

    /**
     * Unit vector along the x axis. Shared: copy it before changing it.
     */
    public static final Vector3 UNIT_X = new Vector3(1.0f, 0.0f, 0.0f);

    /**
     * Unit vector along the y axis. Shared: copy it before changing it.
     */
    public static final Vector3 UNIT_Y = new Vector3(0.0f, 1.0f, 0.0f);

    /** The x component. */
    public float x;

    /** The y component. */
    public float y;

    /** The z component. */
    public float z;

    /**
     * Constructs the zero vector.
     */
    public Vector3() {
    }

    /**
     * Constructs a vector from its components.
     *
     * @param x the x component
     * @param y the y component
     * @param z the z component
     */
    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Constructs a copy of another vector.
     *
     * @param other the vector to copy
     */
    public Vector3(Vector3 other) {
        this(other.x, other.y, other.z);
    }

    /**
     * Sets the components.
     *
     * @param x the x component
     * @param y the y component
     * @param z the z component
     * @return this
     */
    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Copies another vector into this one.
     *
     * @param other the vector to copy
     * @return this
     */
    public Vector3 set(Vector3 other) {
        return set(other.x, other.y, other.z);
    }

    /**
     * Sets the components from the first three entries of an array.
     *
     * @param values x, y and z
     * @return this
     */
    public Vector3 set(float[] values) {
        return set(values[0], values[1], values[2]);
    }

    /**
     * Returns the components as a new array of three floats.
     *
     * @return {x, y, z}
     */
    public float[] getVector() {
        return new float[] {
                x, y, z
        };
    }

    /**
     * Adds another vector to this one.
     *
     * @param other the vector to add
     * @return this
     */
    public Vector3 add(Vector3 other) {
        return add(other.x, other.y, other.z);
    }

    /**
     * Adds the given components to this vector.
     *
     * @param dx added to x
     * @param dy added to y
     * @param dz added to z
     * @return this
     */
    public Vector3 add(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /**
     * Subtracts another vector from this one.
     *
     * @param other the vector to subtract
     * @return this
     */
    public Vector3 sub(Vector3 other) {
        return sub(other.x, other.y, other.z);
    }

    /**
     * Subtracts the given components from this vector.
     *
     * @param dx subtracted from x
     * @param dy subtracted from y
     * @param dz subtracted from z
     * @return this
     */
    public Vector3 sub(float dx, float dy, float dz) {
        x -= dx;
        y -= dy;
        z -= dz;
        return this;
    }

    /**
     * Sets this vector to left - right.
     *
     * @param left the vector subtracted from
     * @param right the vector subtracted
     * @return this
     */
    public Vector3 sub(Vector3 left, Vector3 right) {
        return set(left.x - right.x, left.y - right.y, left.z - right.z);
    }

    /**
     * Scales this vector.
     *
     * @param scalar the factor for all three components
     * @return this
     */
    public Vector3 mul(float scalar) {
        return mul(scalar, scalar, scalar);
    }

    /**
     * Scales each component by its own factor.
     *
     * @param sx factor for x
     * @param sy factor for y
     * @param sz factor for z
     * @return this
     */
    public Vector3 mul(float sx, float sy, float sz) {
        x *= sx;
        y *= sy;
        z *= sz;
        return this;
    }

    /**
     * Multiplies this vector component by component with another.
     *
     * @param other the factors
     * @return this
     */
    public Vector3 mul(Vector3 other) {
        return mul(other.x, other.y, other.z);
    }

    /**
     * Transforms this vector by a 3x3 matrix: this = matrix * this.
     *
     * @param matrix the matrix, column-major
     * @return this
     */
    public Vector3 mul(Matrix3 matrix) {
        float[] m = matrix.getValues();
        return set(m[0] * x + m[3] * y + m[6] * z,
                m[1] * x + m[4] * y + m[7] * z,
                m[2] * x + m[5] * y + m[8] * z);
    }

    /**
     * Transforms this vector by a 4x4 matrix: this = matrix * (x, y, z, w), with w 1 for a point
     * (the translation applies) and 0 for a direction (it does not). The result is not divided by
     * the resulting w.
     *
     * @param matrix the matrix, column-major
     * @param isPoint true to treat this vector as a point, false as a direction
     * @return this
     */
    public Vector3 mul(Matrix4 matrix, boolean isPoint) {
        float[] m = matrix.getValues();
        float w = isPoint ? 1.0f : 0.0f;
        return set(m[0] * x + m[4] * y + m[8] * z + m[12] * w,
                m[1] * x + m[5] * y + m[9] * z + m[13] * w,
                m[2] * x + m[6] * y + m[10] * z + m[14] * w);
    }

    /**
     * Adds scalar * other to this vector.
     *
     * @param scalar the factor for other
     * @param other the vector to add
     * @return this
     */
    public Vector3 mulAdd(float scalar, Vector3 other) {
        return add(other.x * scalar, other.y * scalar, other.z * scalar);
    }

    /**
     * Overwrites this vector with scalarA * a + scalarB * b. The current value is not added in.
     *
     * @param scalarA the factor for a
     * @param a the first vector
     * @param scalarB the factor for b
     * @param b the second vector
     * @return this
     */
    public Vector3 mulAdd(float scalarA, Vector3 a, float scalarB, Vector3 b) {
        return set(a.x * scalarA + b.x * scalarB,
                a.y * scalarA + b.y * scalarB,
                a.z * scalarA + b.z * scalarB);
    }

    /**
     * Negates this vector.
     *
     * @return this
     */
    public Vector3 neg() {
        return set(-x, -y, -z);
    }

    /**
     * Returns the dot product of this vector and another.
     *
     * @param other the other vector
     * @return the dot product
     */
    public float dot(Vector3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    /**
     * Sets this vector to this x other.
     *
     * @param other the right operand of the cross product
     * @return this
     */
    public Vector3 cross(Vector3 other) {
        return cross(this, other);
    }

    /**
     * Sets this vector to left x right. Either operand may be this vector.
     *
     * @param left the left operand
     * @param right the right operand
     * @return this
     */
    public Vector3 cross(Vector3 left, Vector3 right) {
        return set(left.y * right.z - left.z * right.y,
                left.z * right.x - left.x * right.z,
                left.x * right.y - left.y * right.x);
    }

    /**
     * Returns the squared length of this vector.
     *
     * @return x * x + y * y + z * z
     */
    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * Returns the length of this vector.
     *
     * @return the length
     */
    public float length() {
        return SMath.sqrt(lengthSquared());
    }

    /**
     * Scales this vector to unit length. The zero vector has no direction and is left as it is.
     *
     * @return this
     */
    public Vector3 normalize() {
        float lengthSquared = lengthSquared();
        if (lengthSquared > 0.0f) {
            mul(1.0f / SMath.sqrt(lengthSquared));
        }
        return this;
    }

    /**
     * Sets this vector to the linear interpolation from one vector to another: from + t * (to -
     * from). Either argument may be this vector.
     *
     * @param t the interpolation factor, 0 gives from and 1 gives to
     * @param from the start
     * @param to the end
     * @return this
     */
    public Vector3 lerp(float t, Vector3 from, Vector3 to) {
        return lerp(t, from.x, from.y, from.z, to.x, to.y, to.z);
    }

    /**
     * Sets this vector to the linear interpolation between two points given by components.
     *
     * @param t the interpolation factor, 0 gives the first point and 1 the second
     * @param fromX x of the first point
     * @param fromY y of the first point
     * @param fromZ z of the first point
     * @param toX x of the second point
     * @param toY y of the second point
     * @param toZ z of the second point
     * @return this
     */
    public Vector3 lerp(float t, float fromX, float fromY, float fromZ, float toX, float toY,
            float toZ) {
        return set(fromX + t * (toX - fromX), fromY + t * (toY - fromY),
                fromZ + t * (toZ - fromZ));
    }

    /**
     * Sets this vector to the linear interpolation from one vector to another, the same as
     * {@link #lerp(float, Vector3, Vector3)} with the factor last.
     *
     * @param from the start
     * @param to the end
     * @param fraction the interpolation factor
     * @return this
     */
    public Vector3 interpolate(Vector3 from, Vector3 to, float fraction) {
        return lerp(fraction, from, to);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

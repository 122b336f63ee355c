package com.sonyericsson.scenic.math;

/**
 * Quaternion class.
 */
public class Quat {

    /**
     * The epsilon
     */
    private static final float EPS = 1e-6f;

    /**
     * The i part
     */
    public float mX;
    /**
     * The j part
     */
    public float mY;
    /**
     * The k part
     */
    public float mZ;
    /**
     * The real part, the w
     */
    public float mW;
    /**
     * Scratch buffer shared by getValues(), the mul methods and the matrix conversions. Anything
     * holding the returned array sees it change on the next such call.
     */
    private float[] mArray = new float[4];

    /**
     * Constructs a new default identity quaternion
     */
    public Quat() {
        // The other parts stay at 0, so this is the identity rotation.
        mW = 1.0f;
    }

    /**
     * Constructs a new quaternion. The resulting quaternion will be w + xi + yj + zk
     *
     * @param x The i part
     * @param y The j part
     * @param z The k part
     * @param w The real part
     */
    public Quat(float x, float y, float z, float w) {
        this.mX = x;
        this.mY = y;
        this.mZ = z;
        this.mW = w;
    }

    /**
     * Copy constructor.
     *
     * @param quaternion original quaternion
     */
    public Quat(Quat quaternion) {
        set(quaternion);
    }

    /**
     * Returns this Quaternion as a float vector with length four.
     */
    public float[] getValues() {
        // Returns the shared mArray, not a copy. The next call, or any mul, overwrites it.
        mArray[0] = mX;
        mArray[1] = mY;
        mArray[2] = mZ;
        mArray[3] = mW;
        return mArray;
    }

    /**
     * Writes the rotation of this quaternion into a matrix. The matrix is reset to identity
     * first.
     *
     * @param matrix The matrix result
     */
    public void toMatrix4(Matrix4 matrix) {
        // Resetting first clears the fourth row and column, translation included. Only the upper
        // 3x3 block is written below.
        matrix.setIdentity();
        // Uses the 1 - 2(y² + z²) form of the diagonal, which is a pure rotation only for a unit
        // quaternion. For the identity quaternion every product here is 0, so the result is the
        // identity matrix.
        float _2x = 2.0f * mX, _2y = 2.0f * mY, _2z = 2.0f * mZ, _2w = 2.0f * mW;
        float xx = _2x * mX;
        float xy = _2x * mY;
        float xz = _2x * mZ;
        float yy = _2y * mY;
        float yz = _2y * mZ;
        float zz = _2z * mZ;

        matrix.set(0, 0, 1.0f - (yy + zz));
        matrix.set(1, 0, (xy + _2w * mZ));
        matrix.set(2, 0, (xz - _2w * mY));
        matrix.set(0, 1, (xy - _2w * mZ));
        matrix.set(1, 1, 1.0f - (xx + zz));
        matrix.set(2, 1, (yz + _2w * mX));
        matrix.set(0, 2, (xz + _2w * mY));
        matrix.set(1, 2, (yz - _2w * mX));
        matrix.set(2, 2, 1.0f - (xx + yy));
    }

    /**
     * Writes the rotation of this quaternion into a 3x3 matrix.
     *
     * @param matrix The matrix result
     */
    public void toMatrix3(Matrix3 matrix) {
        // Writes all nine entries, so the matrix needs no reset, unlike toMatrix4.
        float _2x = 2.0f * mX, _2y = 2.0f * mY, _2z = 2.0f * mZ, _2w = 2.0f * mW;
        float xx = _2x * mX;
        float xy = _2x * mY;
        float xz = _2x * mZ;
        float yy = _2y * mY;
        float yz = _2y * mZ;
        float zz = _2z * mZ;

        matrix.set(0, 0, 1.0f - (yy + zz));
        matrix.set(1, 0, (xy + _2w * mZ));
        matrix.set(2, 0, (xz - _2w * mY));
        matrix.set(0, 1, (xy - _2w * mZ));
        matrix.set(1, 1, 1.0f - (xx + zz));
        matrix.set(2, 1, (yz + _2w * mX));
        matrix.set(0, 2, (xz + _2w * mY));
        matrix.set(1, 2, (yz - _2w * mX));
        matrix.set(2, 2, 1.0f - (xx + yy));
    }

    /**
     * Create a quaternion from a 3x3 rotation matrix.  This algorithm
     * avoids near-zero divides by looking for a large component -
     * first w, then x, y, or z.
     * <p/>
     * When the trace is negative, the largest element on the diagonal
     * decides which component is computed first.
     */
    public Quat fromMatrix3(final float m00, final float m01, final float m02,
            final float m10, final float m11, final float m12,
            final float m20, final float m21, final float m22) {
        float w, x, y, z;
        float diagonal = m00 + m11 + m22;
        // With a trace of 0 or more, sqrt(trace + 1) is at least 1, so 0.5 / diagonal is at most
        // 0.5. For the identity matrix: sqrt(4) = 2, w = 1, factor 0.25, x = y = z = 0.
        if (diagonal >= 0.0f) {
            diagonal = SMath.sqrt(diagonal + 1.0f);
            w = 0.5f * diagonal;
            diagonal = 0.5f / diagonal;
            x = (m21 - m12) * diagonal;
            y = (m02 - m20) * diagonal;
            z = (m10 - m01) * diagonal;
        } else {
            // pick the largest diagonal element. m00 = X, m11 = Y, m22 = Z
            int i = 0;
            // Whichever axis has the largest diagonal value gives the largest square-root
            // argument, which keeps the divide away from zero. For a 180 degree turn about X,
            // diag(1, -1, -1), the trace is -1, i = 0, sqrt(4) = 2 and x = 1.
            diagonal = m00; // Guess X first
            if (m11 > diagonal) {
                i = 1; // We were wrong, its Y
                diagonal = m11;
            }
            if (m22 > diagonal) {
                i = 2; // We were wrong again, its Z
            }
            switch (i) {
                case 0:
                    diagonal = SMath.sqrt(m00 - (m11 + m22) + 1.0f);
                    x = 0.5f * diagonal;
                    diagonal = 0.5f / diagonal;
                    w = (m21 - m12) * diagonal;
                    y = (m01 + m10) * diagonal;
                    z = (m02 + m20) * diagonal;
                    break;
                case 1:
                    diagonal = SMath.sqrt(m11 - (m22 + m00) + 1.0f);
                    y = 0.5f * diagonal;
                    diagonal = 0.5f / diagonal;
                    w = (m02 - m20) * diagonal;
                    x = (m01 + m10) * diagonal;
                    z = (m12 + m21) * diagonal;
                    break;
                default: // 2
                    diagonal = SMath.sqrt(m22 - (m00 + m11) + 1.0f);
                    z = 0.5f * diagonal;
                    diagonal = 0.5f / diagonal;
                    w = (m10 - m01) * diagonal;
                    x = (m20 + m02) * diagonal;
                    y = (m21 + m12) * diagonal;
                    break;
            }
        }
        set(x, y, z, w);
        return this;
    }

    /**
     * Create a quaternion from a 3x3 rotation matrix.  This algorithm
     * avoids near-zero divides by looking for a large component -
     * first w, then x, y, or z.
     * <p/>
     * When the trace is negative, the largest element on the diagonal
     * decides which component is computed first.
     */
    public Quat fromMatrix3(final Matrix3 matrix) {
        float w, x, y, z;
        float trace = matrix.trace();
        // Same scheme as the nine-float overload; the comments there apply.
        if (trace >= 0.0f) {
            trace = SMath.sqrt(trace + 1.0f);
            w = 0.5f * trace;
            trace = 0.5f / trace;
            x = (matrix.get(2, 1) - matrix.get(1, 2)) * trace;
            y = (matrix.get(0, 2) - matrix.get(2, 0)) * trace;
            z = (matrix.get(1, 0) - matrix.get(0, 1)) * trace;
        } else {
            // pick the largest diagonal element. m00 = X, m11 = Y, m22 = Z
            int i = 0, j = 1, k = 2;
            if (matrix.get(1, 1) > matrix.get(0, 0)) {
                i = 1;
                j = 2;
                k = 0;
            }
            if (matrix.get(2, 2) > matrix.get(i, i)) {
                i = 2;
                j = 0;
                k = 1;
            }
            trace = SMath.sqrt(matrix.get(i, i) - (matrix.get(j, j) + matrix.get(k, k))
                    + 1.0f);
            // mArray is indexed by axis, so each component lands in its own slot. For i = 1 the
            // slots become mArray[1] = y, mArray[2] = z and mArray[0] = x.
            mArray[i] = 0.5f * trace;
            trace = 0.5f / trace;
            mArray[j] = (matrix.get(i, j) + matrix.get(j, i)) * trace;
            mArray[k] = (matrix.get(k, i) + matrix.get(i, k)) * trace;

            w = (matrix.get(k, j) - matrix.get(j, k)) * trace;
            x = mArray[0];
            y = mArray[1];
            z = mArray[2];
        }
        mX = x;
        mY = y;
        mZ = z;
        mW = w;
        return this;
    }

    /**
     * Same as a pitch yaw roll quaternion
     *
     * @param pitchYawRoll The pitch (x), yaw (y), and roll (z)
     */
    public Quat fromPitchYawRoll(Vector3 pitchYawRoll) {
        return fromPitchYawRoll(pitchYawRoll.x, pitchYawRoll.y, pitchYawRoll.z);
    }

    /**
     * Builds the quaternion from pitch, yaw and roll angles in degrees.
     */
    public Quat fromPitchYawRoll(float pitch, float yaw, float roll) {
        // Converts degrees to radians, then halves, since a quaternion holds half angles. For 90
        // degrees this gives about 0.7854.
        pitch = pitch * 0.017453292f * 0.5f;
        float p_cos = SMath.cos(pitch), p_sin = SMath.sin(pitch);

        yaw = yaw * 0.017453292f * 0.5f;
        float y_cos = SMath.cos(yaw), y_sin = SMath.sin(yaw);

        roll = roll * 0.017453292f * 0.5f;
        float r_cos = SMath.cos(roll), r_sin = SMath.sin(roll);

        float sp_c = p_sin * y_cos;
        float sp_s = p_sin * y_sin;
        float cp_c = p_cos * y_cos;
        float cp_s = p_cos * y_sin;

        mX = sp_c * r_cos + cp_s * r_sin;
        mY = -sp_c * r_sin + cp_s * r_cos;
        mZ = sp_s * r_cos + cp_c * r_sin;
        mW = -sp_s * r_sin + cp_c * r_cos;
        return this;
    }

    /**
     * See {@link #fromMatrix3(Matrix3)}.
     */
    public Quat fromMatrix4(Matrix4 matrix) {
        // Reads only the upper 3x3 block, so translation is ignored.
        float trace =
                matrix.get(0, 0) + matrix.get(1, 1) + matrix.get(2, 2);
        float w, x, y, z;

        // the largest component is computed first so that the
        // division is never by a value close to zero.
        if (trace >= 0.0f) {
            trace = SMath.sqrt(trace + 1.0f);
            w = 0.5f * trace;
            trace = 0.5f / trace;
            x = (matrix.get(2, 1) - matrix.get(1, 2)) * trace;
            y = (matrix.get(0, 2) - matrix.get(2, 0)) * trace;
            z = (matrix.get(1, 0) - matrix.get(0, 1)) * trace;
        } else {
            // pick the largest diagonal element. m00 = X, m11 = Y, m22 = Z
            int i = 0, j = 1, k = 2;
            if (matrix.get(1, 1) > matrix.get(0, 0)) {
                i = 1;
                j = 2;
                k = 0;
            }
            if (matrix.get(2, 2) > matrix.get(i, i)) {
                i = 2;
                j = 0;
                k = 1;
            }
            trace = SMath.sqrt(matrix.get(i, i) - (matrix.get(j, j) + matrix.get(k, k))
                    + 1.0f);
            // mArray is scratch indexed by axis; see fromMatrix3(Matrix3).
            mArray[i] = 0.5f * trace;
            trace = 0.5f / trace;
            mArray[j] = (matrix.get(i, j) + matrix.get(j, i)) * trace;
            mArray[k] = (matrix.get(k, i) + matrix.get(i, k)) * trace;

            w = (matrix.get(k, j) - matrix.get(j, k)) * trace;
            x = mArray[0];
            y = mArray[1];
            z = mArray[2];
        }
        mX = x;
        mY = y;
        mZ = z;
        mW = w;
        return this;
    }

    /**
     * Converts this quaternion into axis angle.
     *
     * @param result Receives the axis in x, y, z and the angle in degrees in w
     */
    public void toAxisAngle(Vector4 result) {
        // acos(w) is half the angle in radians. Multiplying by 2 * 180 / pi gives the full angle
        // in degrees. For w = 0 the result is 180 degrees.
        result.w = SMath.acos(mW) * 114.59155f;
        // sin of the half angle, sqrt(1 - w²), turns the vector part back into a unit axis. This
        // expects a unit quaternion.
        float s = SMath.sqrt(1.0f - mW * mW);
        if (s > EPS) {
            float x = 1.0f / s;
            result.x = mX * x;
            result.y = mY * x;
            result.z = mZ * x;
        } else {
            // No rotation, so any unit axis will do.
            result.x = 1.0f;
            result.y = 0.0f;
            result.z = 0.0f;
        }
    }

    /**
     * Converts this quaternion into axis angle
     *
     * @param axis The output axis
     * @return The angle in degrees
     */
    public float toAxisAngle(Vector3 axis) {
        // Same conversion as toAxisAngle(Vector4): half angle in radians to full angle in degrees.
        final float angle = SMath.acos(mW) * 114.59155f;
        final float s = SMath.sqrt(1.0f - mW * mW);
        if (s > EPS) {
            final float x = 1.0f / s;
            axis.x = mX * x;
            axis.y = mY * x;
            axis.z = mZ * x;
        } else {
            // No rotation, so any unit axis will do.
            axis.x = 1.0f;
            axis.y = 0.0f;
            axis.z = 0.0f;
        }
        return angle;
    }

    /**
     * Same as {@link #fromAxisAngle (float, float, float, float)}.
     *
     * @param result The axis in x, y, z and the angle in degrees in w
     */
    public Quat fromAxisAngle(Vector4 result) {
        return fromAxisAngle(result.x, result.y, result.z, result.w);
    }

    /**
     * Same as {@link #fromAxisAngle (float, float, float, float)}.
     *
     * @param vec         Axis vector (x,y,z)
     * @param scalarAngle The angle that will be rotated around the vector axis, in degrees
     */
    public Quat fromAxisAngle(Vector3 vec, float scalarAngle) {
        return fromAxisAngle(vec.x, vec.y, vec.z, scalarAngle);
    }

    /**
     * Builds the quaternion from three axis vectors, see
     * {@link #fromMatrix3(float, float, float, float, float, float, float, float, float)}.
     *
     * @param xAxis
     * @param yAxis
     * @param zAxis
     */
    public Quat fromAxes(Vector3 xAxis, Vector3 yAxis, Vector3 zAxis) {
        return fromMatrix3(
                xAxis.x, xAxis.y, xAxis.z,
                yAxis.x, yAxis.y, yAxis.z,
                zAxis.x, zAxis.y, zAxis.z);
    }

    /**
     * Converts an axis angle to a quaternion
     *
     * @param x The x part of the axis
     * @param y The y part of the axis
     * @param z The z part of the axis
     * @param scalarangle The angle in degrees
     */
    public Quat fromAxisAngle(float x, float y, float z, float scalarangle) {
        // Degrees to radians, halved. The axis is used as given and is not normalized, so only a
        // unit axis yields a unit quaternion.
        scalarangle = scalarangle * 0.017453292f * 0.5f;

        mW = SMath.cos(scalarangle);
        float sin = SMath.sin(scalarangle);
        mX = x * sin;
        mY = y * sin;
        mZ = z * sin;
        return this;
    }

    /**
     * Computes the conjugate of this quaternion.
     */
    public Quat conj() {
        // For a unit quaternion this equals the inverse rotation.
        mX = -mX;
        mY = -mY;
        mZ = -mZ;
        return this;
    }

    /**
     * Computes the multiplicative inverse (reciprocal) of this quaternion. If the vector's
     * length is near zero, nothing is done.
     */
    public Quat invert() {
        float len = lengthSquared();

        // At a squared length of EPS or below the quaternion is left unchanged rather than divided
        // by almost zero.
        if (len > EPS) {
            conj();
            // When the squared length is already within EPS of 1, the conjugate alone is the
            // inverse, so the divide is skipped.
            if ((len > (1.0f + EPS)) || (len < (1.0f - EPS))) {
                len = 1.0f / len;
                mX *= len;
                mY *= len;
                mZ *= len;
                mW *= len;
            }
        }
        return this;
    }

    /**
     * Copy this quaternion.
     *
     * @param quaternion the quaternion to set
     */
    public Quat set(final Quat quaternion) {
        mX = quaternion.mX;
        mY = quaternion.mY;
        mZ = quaternion.mZ;
        mW = quaternion.mW;
        return this;
    }

    /**
     * Set the parts of the quaternion. The resulting quaternion will be w + xi + yj + zk
     *
     * @param x The i part
     * @param y The j part
     * @param z The k part
     * @param w The real value w
     */
    public Quat set(float x, float y, float z, float w) {
        this.mX = x;
        this.mY = y;
        this.mZ = z;
        this.mW = w;
        return this;
    }

    /**
     * Sets the quaternion to an identity quaternion.
     */
    public void setIdentity() {
        mW = 1.0f;
        mX = mY = mZ = 0.0f;
    }

    /**
     * Multiply each quaternion value by the specified scalar value.
     *
     * @param scalar the scalar
     */
    public Quat scale(float scalar) {
        mX *= scalar;
        mY *= scalar;
        mZ *= scalar;
        mW *= scalar;
        return this;
    }

    /**
     * Add the specified quaternion to this one.
     *
     * @param quaternion the quaternion
     */
    public Quat add(Quat quaternion) {
        mX += quaternion.mX;
        mY += quaternion.mY;
        mZ += quaternion.mZ;
        mW += quaternion.mW;
        return this;
    }

    /**
     * Subtracts a quaternion from this one.
     *
     * @param paramQuat the quaternion to subtract
     */
    public Quat sub(Quat paramQuat) {
        mX -= paramQuat.mX;
        mY -= paramQuat.mY;
        mZ -= paramQuat.mZ;
        mW -= paramQuat.mW;
        return this;
    }

    /**
     * Multiplies this quaternion by another, leaving the result in this one. It is safe to use
     * the same quaternion as both input and output
     *
     * @param other The second factor in the multiplication
     * @see #mul(Quat, Quat)
     */
    public Quat mul(Quat other) {
        return mul(this, other);
    }

    /**
     * Multiplies left by right, leaving the result in this quaternion. It is safe to use the
     * same quaternion
     * as both input and output
     *
     * @param left
     * @param right
     * @see #mul(Quat)
     */
    public Quat mul(Quat left, Quat right) {
        // multiplyQuatQuat gets every component by value before anything is written, so left,
        // right and this may be the same object.
        float[] array = getValues();
        SMath.multiplyQuatQuat(array,
                left.mX, left.mY, left.mZ, left.mW,
                right.mX, right.mY, right.mZ, right.mW);
        mX = array[0];
        mY = array[1];
        mZ = array[2];
        mW = array[3];
        return this;
    }

    /**
     * before* is the left factor and after* the right one, in i, j, k, scalar order.
     */
    public Quat mul(float beforeI, float beforeJ, float beforeK, float beforeS, float
            afterI, float afterJ, float afterK, float afterS) {
        SMath.multiplyQuatQuat(getValues(), beforeI, beforeJ, beforeK, beforeS, afterI,
                afterJ, afterK, afterS);
        mX = mArray[0];
        mY = mArray[1];
        mZ = mArray[2];
        mW = mArray[3];
        return this;
    }

    /**
     * Adds the product of the two quaternions to this quaternion.
     */
    public Quat mulAdd(Quat scalar, Quat quaternion) {
        float i = mX;
        float j = mY;
        float k = mZ;
        float w = mW;
        // The product goes into mArray, not the fields, and is then added to the values saved
        // above.
        float[] array = getValues();
        SMath.multiplyQuatQuat(array,
                scalar.mX, scalar.mY, scalar.mZ, scalar.mW,
                quaternion.mX, quaternion.mY, quaternion.mZ, quaternion.mW
        );
        mX = i + array[0];
        mY = j + array[1];
        mZ = k + array[2];
        mW = w + array[3];
        return this;
    }

    /**
     * Computes the negative of this quaternion.
     */
    public Quat neg() {
        return scale(-1.0f);
    }

    /**
     * The length squared of this quaternion.
     */
    public float lengthSquared() {
        return mX * mX + mY * mY + mZ * mZ + mW * mW;
    }

    /**
     * Gets the length/norm of the quaternion.
     */
    public float norm() {
        return SMath.sqrt(mX * mX + mY * mY + mZ * mZ + mW * mW);
    }

    /**
     * Gets the length/norm of the quaternion.
     */
    public float length() {
        return SMath.sqrt(mX * mX + mY * mY + mZ * mZ + mW * mW);
    }

    /**
     * Normalizes this quaternion. Note that a quaternion of length zero cannot be normalized.
     */
    public Quat normalize() {
        // The doc comment already notes a zero length; nothing here guards against it.
        float mag = SMath.invSqrt(mX * mX + mY * mY + mZ * mZ + mW * mW);
        mX *= mag;
        mY *= mag;
        mZ *= mag;
        mW *= mag;
        return this;
    }

    /**
     * Determine if this quaternion is normalized to unit length.
     */
    public boolean isUnit() {
        float mag = 1.0f - lengthSquared();
        // Compares the squared length against 1 within EPS, so no square root is taken.
        return ((mag < EPS) && (mag > -EPS));
    }

    // spherical interpolation between two rotations; falls back to a normalized linear
    // interpolation when they are nearly identical
    private Quat slerp(float blend,
            float beforeI, float beforeJ, float beforeK, float beforeS,
            float afterI, float afterJ, float afterK, float afterS) {
        // The dot product is the cosine of the angle between the two 4D vectors.
        float before = beforeI * afterI + beforeJ * afterJ + beforeK * afterK + beforeS * afterS;
        float i = 0.0f, j = 0.0f, k = 0.0f, s;

        // Near a dot of 1, sin(theta) approaches 0 and the weights below would divide by it, so
        // the lerp branch takes over.
        if (before < 0.999999f) {
            final float blendi, blendj, blendk, blends; // after weight

            // standard case (slerp)
            if (before < -1.0f) {
                before = -1.0f;
            } else if (before > 1) {
                before = 1.0f;
            }
            final float theta = SMath.acos(before);
            final float sinTheta = SMath.sin(theta);
            final float beta1Theta = SMath.sin((1 - blend) * theta);
            final float blendTheta = SMath.sin(blend * theta);

            // For blend = 0.5 and theta = 90 degrees, both weights are sin(45°) / sin(90°), about
            // 0.7071.
            final float beta1Op = beta1Theta / sinTheta;
            final float blendOp = blendTheta / sinTheta;

            blendi = beta1Op * beforeI + blendOp * afterI;
            blendj = beta1Op * beforeJ + blendOp * afterJ;
            blendk = beta1Op * beforeK + blendOp * afterK;
            blends = beta1Op * beforeS + blendOp * afterS;

            i = blendi;
            j = blendj;
            k = blendk;
            s = blends;
            set(i, j, k, s);
        } else {
            final float beta1Op = 1.0f - blend;
            final float blendi, blendj, blendk, blends; // after weight

            // The ends are very close; just lerp
            blendi = beta1Op * beforeI + blend * afterI;
            blendj = beta1Op * beforeJ + blend * afterJ;
            blendk = beta1Op * beforeK + blend * afterK;
            blends = beta1Op * beforeS + blend * afterS;

            i = blendi;
            j = blendj;
            k = blendk;
            s = blends;
            set(i, j, k, s);
            // Unlike the slerp branch, a linear blend shortens the result, so it is renormalized.
            this.normalize();
        }
        return this;
    }

    /**
     * Slerps the beforePoint quaternion to afterPoint quaternion using blend
     *
     * @param blend       0 gives beforePoint, 1 gives afterPoint
     * @param beforePoint The beforePoint quaternion
     * @param afterPoint  The afterPoint quaternion
     */
    public Quat slerp(float blend, Quat beforePoint, Quat afterPoint) {
        return slerp(blend,
                beforePoint.mX, beforePoint.mY, beforePoint.mZ, beforePoint.mW,
                afterPoint.mX, afterPoint.mY, afterPoint.mZ, afterPoint.mW);
    }

    /**
     * The quaternion is updated with the linear interpolated between a and b.
     *
     * @param d The interpolation factor
     * @param a the first quaternion
     * @param b the other quaternion
     */
    public Quat lerp(float d, Quat a, Quat b) {
        float d1, ax, ay, az, aw, bx, by, bz, bw;
        ax = a.mX;
        ay = a.mY;
        az = a.mZ;
        aw = a.mW;
        bx = b.mX;
        by = b.mY;
        bz = b.mZ;
        bw = b.mW;

        // linear interpolation
        d1 = 1.0f - d;
        mX = ax * d1 + bx * d;
        mY = ay * d1 + by * d;
        mZ = az * d1 + bz * d;
        mW = d1 * aw + d * bw;
        normalize();
        return this;
    }

    /**
     * Slerps this quaternion from this quaternion to paramQuat
     *
     * @param blend  The interpolation value
     * @param paramQuat The new quaternion value
     */
    public Quat slerp(float blend, Quat paramQuat) {
        return slerp(blend, this, paramQuat);
    }

    /**
     * this must not be q1 or q2. The first slerp overwrites this before those two are read.
     */
    public Quat squad(float t, Quat q0, Quat q1, Quat q2, Quat q3) {
        slerp(t, q0, q3);
        float tmpx = mX;
        float tmpy = mY;
        float tmpz = mZ;
        float tmpw = mW;
        // The outer pair result is kept in tmp* because this call overwrites this.
        slerp(t, q1, q2);
        // The weight 2t(1 - t) is 0 at both ends and peaks at 0.5 when t = 0.5. The endpoints
        // therefore come from q0 and q3 only.
        slerp(2 * t * (1 - t), tmpx, tmpy, tmpz, tmpw, mX, mY, mZ, mW);
        return this;
    }

    /**
     * Computes this quaternion's dot product with the specified quaternion.
     *
     * @param paramQuat the quaternion
     */
    public float dot(Quat paramQuat) {
        return (mX * paramQuat.mX) + (mY * paramQuat.mY) + (mZ * paramQuat.mZ) + (mW * paramQuat
                .mW);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Quat)) {
            return false;
        }

        Quat comp = (Quat) obj;
        // Float.compare counts NaN as equal to NaN and 0.0f as unequal to -0.0f, unlike ==.
        return (Float.compare(mX, comp.mX) == 0) && (Float.compare(mY, comp.mY) == 0)
                && (Float.compare(mZ, comp.mZ) == 0) && (Float.compare(mW, comp.mW) == 0);
    }

    @Override
    public int hashCode() {
        // floatToIntBits matches the Float.compare rules used by equals.
        int h = Float.floatToIntBits(mX);
        h = 31 * h + Float.floatToIntBits(mY);
        h = 31 * h + Float.floatToIntBits(mZ);
        h = 31 * h + Float.floatToIntBits(mW);
        return h;
    }

    /**
     * Takes the log of this quaternion defined as: <code>log q =
     * log = (0, Omega * v) = (0, theta/2 * v).</code>
     *
     * @throws IllegalArgumentException if the quaternion is not a unit-quaternion
     */
    public Quat log() {
        if (!isUnit()) {
            throw new IllegalArgumentException("Quaternion not of unit length: " + norm());
        }

        float angle = SMath.acos(mW);
        float sinAngle = SMath.sin(angle);
        // When w is ±1, sin(angle) is about 0 and angle / sin would blow up. The result is then
        // the zero quaternion, which is log of the identity.
        if (Math.abs(sinAngle) > EPS) {
            float coeff = angle / sinAngle;
            mW = 0.0f;
            mX *= coeff;
            mY *= coeff;
            mZ *= coeff;
        } else {
            mW = 0.0f;
            mX = 0.0f;
            mY = 0.0f;
            mZ = 0.0f;
        }
        return this;
    }

    /**
     * Takes the exponential of this quaternion defined as: <code>exp q =
     * exp = (cos theta, (omega * v) * sin theta).</code>
     */
    public Quat exp() {
        // The vector part's length is the angle in radians.
        float angle = SMath.sqrt(mX * mX + mY * mY + mZ * mZ);
        float sinAngle = SMath.sin(angle);

        // Below EPS the result is the identity, which avoids the 0 / 0 in sin(angle) / angle.
        if (angle > EPS) {
            float coeff = sinAngle / angle;
            mX *= coeff;
            mY *= coeff;
            mZ *= coeff;
            mW = SMath.cos(angle);
        } else {
            mX = 0.0f;
            mY = 0.0f;
            mZ = 0.0f;
            mW = 1.0f;
        }
        return this;
    }

    /**
     * @param alpha the power to raise this quaternion to.
     */
    public Quat pow(float alpha) {
        // Raising to alpha scales the half angle: alpha = 0.5 halves the rotation, and alpha = 2
        // doubles it.
        float angle = SMath.acos(mW);
        float sinAngle = SMath.sin(angle);

        // When sin(angle) is about 0, the quaternion is left unchanged.
        if (Math.abs(sinAngle) > EPS) {
            float coeff;
            angle *= alpha;
            mW = SMath.cos(angle);
            coeff = SMath.sin(angle) / sinAngle;
            mX *= coeff;
            mY *= coeff;
            mZ *= coeff;
        }
        return this;
    }

    /**
     * Returns a string representation of this quaternion.
     */
    @Override
    public String toString() {
        return "[" + mX + "i, " + mY + "j, " + mZ + "k, " + mW + "] : Length: " + length();
    }

    /**
     * The leading i
     *
     * @return The x
     */
    public float getX() {
        return mX;
    }

    /**
     * The leading j
     *
     * @return The y
     */
    public float getY() {
        return mY;
    }

    /**
     * The leading k
     *
     * @return The z
     */
    public float getZ() {
        return mZ;
    }

    /**
     * The real part
     *
     * @return The w
     */
    public float getW() {
        return mW;
    }

    /**
     * Overwrites this with beforeS * before + afterS * after. The current value is not added in.
     */
    public Quat mulAdd(float beforeS, Quat before, float afterS, Quat after) {
        return set(before.mX * beforeS + after.mX * afterS,
                before.mY * beforeS + after.mY * afterS,
                before.mZ * beforeS + after.mZ * afterS,
                beforeS * before.mW + afterS * after.mW);
    }
}

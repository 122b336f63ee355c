/*
 * Provides float math helpers for code that stores matrices, vectors and quaternions in flat float
 * arrays. Scalar helpers wrap java.lang.Math and cast the double results to float, and acos and
 * asin clamp their inputs. The 3x3 and 4x4 matrix operations are declared native, so they address
 * array blocks through offsets and need their native library loaded before any call. The
 * quaternion and vector products are plain Java, and the dual-quaternion transform chains three
 * quaternion products through its dq argument as scratch space.
 */
package com.sonyericsson.scenic.math;

public final class SMath {
    /** Pi constant. */
    public static final float PI = 3.14159265359f;
    /** Pi * 2 constant. */
    public static final float TWO_PI = 6.28318530718f;
    /** Pi / 4 constant. */
    public static final float QUARTER_PI = 0.785398163397f;
    /** Pi / 2 constant. */
    public static final float HALF_PI = 1.57079632679f;

    /** 1 / PI constant. */
    public static final float INV_PI = 0.318309886184f;
    /** 1 / (2 * PI) constant. */
    public static final float INV_TWO_PI = 0.159154943092f;
    /** Degree-to-Radian conversion constant. */
    public static final float DEG_TO_RAD = 0.0174532925199f;
    /** Radian-to-Degree conversion constant. */
    public static final float RAD_TO_DEG = 57.295776f;

    /**
     * Any value of -1 or below returns PI and any value of 1 or above returns 0, so slightly
     * out-of-range input gives an end angle instead of NaN. A NaN input fails the first test and
     * returns PI.
     */
    public static float acos(float value) {
        if (-1 < value) {
            if (value < 1)
                return (float) Math.acos(value);
            else
                return 0;
        }
        return PI;
    }

    public static float ceil(float value) {
        return (float) Math.ceil(value);
    }

    public static native void multiply3x3(float[] m1, int offset1, float[] m2,
            int offset2);

    public static native void multiply3x3(float[] m1, int offset1, float[] m2,
            int offset2, float[] result, int offset3);

    public static native void multiply3x3V3(float[] m, int offset1,
            float[] v, int offset2);

    public static native void transpose3x3(float[] m, int offset);

    public static native void transpose3x3(float[] m, int offset, float[] result,
            int resOff);

    public static native boolean invert3x3(float[] m, int offset);

    public static native void rotate3x3(float[] m, int offset, float x,
            float y, float z, float a);

    public static native void rotate3x3(float[] m, int offset, float[] result,
            int resultOffset, float x, float y, float z, float a);

    public static native void rotateEuler3x3(float[] m, int offset, float yaw,
            float pitch, float roll);

    /**
     * The result takes the sign of y because the quotient is floored, not truncated. For example,
     * fmod(-1, 3) = -1 - 3 * floor(-0.333) = -1 + 3 = 2. A y of 0 gives NaN.
     */
    public static float fmod(float x, float y) {
        return x - (y * floor(x / y));
    }

    /**
     * The result keeps the sign of value. For example, frac(-2.75) = -2.75 - ceil(-2.75) = -0.75,
     * while frac(2.75) = 0.75.
     */
    public static float frac(float value) {
        if (value >= 0)
            return value - floor(value);
        else
            return value - ceil(value);
    }

    public static native void multiply4x4(float[] m1, int offset1, float[] m2,
            int offset2);

    public static native void multiply4x4(float[] m1, int offset1, float[] m2,
            int offset2, float[] result, int offset3);

    public static native void multiply4x4Quat(float[] m1, int offset1,
            float[] q, int offset2, float[] result, int offset3);

    public static native void transpose4x4(float[] m, int offset);

    public static native void transpose4x4(float[] m, int offset, float[] result,
            int offset2);

    public static native boolean invert4x4(float[] m, int offset);

    public static native boolean invert4x4(float[] m, int offset, float[] result,
            int offset2);

    public static native void rotate4x4(float[] m, int offset, float x,
            float y, float z, float a);

    public static native void rotate4x4(float[] m, int offset, float[] result,
            int offset2, float x, float y, float z, float a);

    public static native void rotateEuler4x4(float[] m, int offset, float yaw,
            float pitch, float roll);

    /**
     * Clamps like acos, giving HALF_PI at 1 or above and -HALF_PI at -1 or below. A NaN input
     * returns -HALF_PI.
     */
    public static float asin(float value) {
        if (-1 < value) {
            if (value < 1)
                return (float) Math.asin(value);
            else
                return HALF_PI;
        }
        return -HALF_PI;
    }

    public static float atan(float value) {
        return (float) Math.atan(value);
    }

    public static float atan2(float y, float x) {
        return (float) Math.atan2(y, x);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float tan(float value) {
        return (float) Math.tan(value);
    }

    public static float random() {
        return (float) Math.random();
    }

    public static int random(int bound) {
        return random(0, bound);
    }

    /**
     * Scales random() by the span and truncates toward zero. For example, base 2, bound 5 and
     * random() 0.7 give 2 + (int) 2.1 = 4.
     */
    public static int random(int base, int bound) {
        return base + (int) (random() * (bound - base));
    }

    /**
     * An x of 0 gives Infinity and a negative x gives NaN.
     */
    public static float invSqrt(float x) {
        return (float) (1.0 / Math.sqrt(x));
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static float floor(float value) {
        return (float) Math.floor(value);
    }

    /**
     * quat is read as x, y, z, w with w at index 3. The expressions form the rotation matrix of
     * the quaternion, which is a pure rotation only when quat has unit length. All reads finish
     * before result is written, so result may be the same array as vec.
     */
    public static void multiplyVec3Quat(float[] result, float[] vec,
            float[] quat) {
        float x2 = quat[0] * 2.0f;
        float y2 = quat[1] * 2.0f;
        float z2 = quat[2] * 2.0f;

        float xw = x2 * quat[3];
        float yw = y2 * quat[3];
        float zw = z2 * quat[3];
        float xx = x2 * quat[0];
        float xy = y2 * quat[0];
        float xz = z2 * quat[0];
        float yy = y2 * quat[1];
        float yz = z2 * quat[1];
        float zz = z2 * quat[2];

        float x = vec[0] * (1.0f - (yy + zz)) + vec[1] * (xy - zw)
                + vec[2] * (xz + yw);
        float y = vec[0] * (xy + zw) + vec[1] * (1.0f - (xx + zz)) + vec[2]
                * (yz - xw);
        float z = vec[0] * (xz - yw) + vec[1] * (yz + xw) + vec[2]
                * (1.0f - (xx + yy));

        result[0] = x;
        result[1] = y;
        result[2] = z;
    }

    /**
     * Only indices 0 to 2 of vec4 are read and only indices 0 to 2 of result are written, so
     * result[3] is left as it was.
     */
    public static void multiplyVec4Quat(float[] result, float[] vec4,
            float[] quat) {
        multiplyVec3Quat(result, vec4, quat);
    }

    public static void multiplyQuatQuat(float[] result, float[] q1, float[] q2) {
        multiplyQuatQuat(result, q1[0], q1[1], q1[2], q1[3], q2[0], q2[1],
                q2[2], q2[3]);
    }

    /**
     * Every argument is a float passed by value, so result may be the same array as q1, q2 or the
     * array the arguments were read from. multiplyVec3DualQuat depends on this.
     */
    public static void multiplyQuatQuat(float[] result, float w1, float x1,
            float y1, float z1, float w2, float x2, float y2, float z2) {
        result[0] = w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2;
        result[1] = -w1 * y2 + x1 * z2 + y1 * w2 + z1 * x2;
        result[2] = w1 * x2 - x1 * w2 + y1 * z2 + z1 * y2;
        result[3] = -w1 * w2 - x1 * x2 - y1 * y2 + z1 * z2;
    }

    /**
     * Reads dq[0..3] and four components each of v0 and v1, and writes only result[0..2]. dq is
     * overwritten three times and restored at the end, so other code reading dq during the call
     * sees intermediate values. If result is dq, the restore overwrites the output.
     */
    public static void multiplyVec3DualQuat(float[] result, float[] dq,
            float[] v0, float[] v1) {
        float rw = dq[0];
        float rx = dq[1];
        float ry = dq[2];
        float rz = dq[3];

        // dq is used as scratch space and restored at the end
        multiplyQuatQuat(dq, -rw * 2.0f, -rx * 2.0f, -ry * 2.0f, rz * 2.0f,
                v0[0], v0[1], v0[2], v0[3]);

        // Java evaluates the arguments before the call, so dq[0..3] here hold the first product,
        // which is added component-wise to v1.
        multiplyQuatQuat(dq, rw, rx, ry, rz, v1[0] + dq[0], v1[1] + dq[1],
                v1[2] + dq[2], dq[3] + 0.0f);

        // Negating the first three components and keeping the fourth matches the sign pattern of
        // the first product, applied to the stored values.
        multiplyQuatQuat(dq, dq[0], dq[1], dq[2], dq[3], -rw, -rx, -ry, rz);

        result[0] = dq[0];
        result[1] = dq[1];
        result[2] = dq[2];

        dq[0] = rw;
        dq[1] = rx;
        dq[2] = ry;
        dq[3] = rz;
    }

}

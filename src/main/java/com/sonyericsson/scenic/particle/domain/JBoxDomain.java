package com.sonyericsson.scenic.particle.domain;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;

import java.util.Random;

/**
 * Box for use in a ParticleSource. The domain spans pt - halfLengths to
 * pt + halfLengths.
 */
public class JBoxDomain implements VectorDomain {
    private Vector4 mCenter = new Vector4();
    private Vector3 mHalfLengths = new Vector3();
    private Random mRandom = new Random();

    /**
     * Create a new BoxDomain instance.
     * @param pt Center of the box
     * @param halfLengths Half the extent of the box along each axis
     */
    public JBoxDomain(Vector3 pt, Vector3 halfLengths) {
        // w is set to 1 so the center is a point; only x, y and z are read below.
        mCenter.set(pt.x, pt.y, pt.z, 1);
        mHalfLengths.set(halfLengths);
    }

    /**
     * @see com.sonyericsson.scenic.particle.domain.VectorDomain#genVectors(float[], int, int, int)
     */
    @Override
    public void genVectors(float[] data, int offset, int len, int count) {
        int o = offset;
        for (int i = 0; i < count; i++) {
            // Each axis gets a magnitude in [0, half length) and a random sign. For example,
            // center 2 with half length 3 gives values above -1 and below 5.
            data[o] = mCenter.x + mRandom.nextFloat() * mHalfLengths.x
                    * (mRandom.nextBoolean() ? 1 : -1);
            // Only the first len components, at most three, are written; any others are left
            // untouched.
            if (len > 1) {
                data[o + 1] = mCenter.y + mRandom.nextFloat() * mHalfLengths.y
                        * (mRandom.nextBoolean() ? 1 : -1);
                if (len > 2) {
                    data[o + 2] = mCenter.z + mRandom.nextFloat() * mHalfLengths.z
                            * (mRandom.nextBoolean() ? 1 : -1);
                }
            }

            // The stride is len, so vectors are packed back to back from offset.
            o += len;
        }
    }

    /**
     * @see com.sonyericsson.scenic.particle.domain.VectorDomain#isInside(float[], int, int)
     */
    @Override
    public boolean isInside(float[] data, int offset, int len) {
        float dx = 0;
        float dy = 0;
        float dz = 0;
        dx = Math.abs(data[offset] - mCenter.x);
        if (len > 1) {
            dy = Math.abs(data[offset + 1] - mCenter.y);
            if (len > 2) {
                dz = Math.abs(data[offset + 2] - mCenter.z);
            }
        }
        // The comparisons are strict, so points on a face are outside. Missing components count as
        // 0, so a zero half length on an unused axis makes every point outside.
        return dx < mHalfLengths.x && dy < mHalfLengths.y && dz < mHalfLengths.z;
    }

}

package com.sonyericsson.scenic.particle.domain;

import com.sonyericsson.scenic.math.Vector3;

import java.util.Random;

/**
 * A sphere with an optional smaller exclusion sphere inside.
 */
public class SphereDomain implements VectorDomain {

    /**
     * Defaults to 0 until setMinRadius is called.
     */
    private float mMinRadius;
    private float mMaxRadius;
    private Vector3 mCenter = new Vector3(0.0f, 0.0f, 0.0f);
    private Random mRandom = new Random();
    /**
     * These scratch vectors are shared state, so calls on one instance must not overlap across
     * threads.
     */
    private Vector3 mRV = new Vector3(); // reusable "random vector"
    private Vector3 mTmpV = new Vector3(); // general use reusable vector

    /**
     * Create a new SphereDomain.
     * @param center Center of the sphere
     * @param radius Max radius of the sphere
     */
    public SphereDomain(Vector3 center, float radius) {
        super();
        mCenter.set(center);
        mMaxRadius = radius;
    }

    /**
     * Set the center of this sphere
     * @param c The new center
     */
    public void setCenter(Vector3 c) {
        mCenter.set(c);
    }

    /**
     * Set the max radius of this sphere.
     * @param r The new max radius
     */
    public void setRadius(float r) {
        mMaxRadius = r;
    }

    /**
     * Set the minimum radius. Values will not be generated inside this radius.
     * @param r The new min radius
     */
    public void setMinRadius(float r) {
        // Not checked against the max radius.
        mMinRadius = r;
    }

    // Random unit vector, stored in the reused mRV.
    private Vector3 randVec3() {
        Vector3 v;

        // A uniform phi around z and a uniform cos(theta) in [-1, 1) give a direction uniform over
        // the sphere.
        float phi = (float) (mRandom.nextFloat() * 2.0f * Math.PI);
        float costheta = 2.0f * mRandom.nextFloat() - 1.0f;
        float rho = (float) Math.sqrt(1.0f - costheta * costheta);

        // Returns the shared mRV, so each call overwrites the previous result.
        v = mRV;
        v.x = rho * (float) Math.cos(phi);
        v.y = rho * (float) Math.sin(phi);
        v.z = costheta;

        return v;
    }

    /**
     * @see com.sonyericsson.scenic.particle.domain.VectorDomain#genVectors(float[], int, int, int)
     */
    @Override
    public void genVectors(float[] data, int offset, int len, int count) {
        int o = offset;
        float rdiff = mMaxRadius - mMinRadius;
        for (int i = 0; i < count; i++) {
            // v is mRV and is scaled in place below, so mTmpV must copy it first.
            Vector3 v = randVec3();
            mTmpV.set(v); // copy
            mTmpV.mul(mMinRadius); // multiply it by orig min radius
            float rr = rdiff * mRandom.nextFloat(); // random distance between min and max radius
            v.mul(rr, rr, rr);// multiply original v with that random part of rdiff
            mTmpV.add(v); // add multiplies

            // Only the first len components, at most three, are written, and the stride is len.
            data[o] = mCenter.x + mTmpV.x; // get result into the data
            if (len > 1) {
                data[o + 1] = mCenter.y + mTmpV.y;
                if (len > 2) {
                    data[o + 2] = mCenter.z + mTmpV.z;
                }
            }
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
        dx = data[offset] - mCenter.x;
        if (len > 1) {
            dy = data[offset + 1] - mCenter.y;
            if (len > 2) {
                dz = data[offset + 2] - mCenter.z;
            }
        }
        // Missing components count as 0.
        mTmpV.set(dx, dy, dz);
        // get the distance sq instead
        float dsq = mTmpV.lengthSquared();

        // Squared distances avoid a square root. Both bounds are inclusive, so points on either
        // shell count as inside, and with min radius 0 the center is inside.
        return dsq >= mMinRadius * mMinRadius && dsq <= mMaxRadius * mMaxRadius;
    }

}

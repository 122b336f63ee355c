package com.sonyericsson.scenic.math.curves;

import com.sonyericsson.scenic.math.Vector3;

/**
 * Kochanek-Bartels cubic through position keys. With n keys there are n - 3 sections, and section
 * w runs from keys[w + 1] to keys[w + 2]. The first and last keys only shape end tangents and are
 * never reached.
 */
public class KochanekBartelPosSpline {
    /** Structure Keyframe of the KBSpline */
    public static class PosKey {
        /** Time tag */
        private float time;
        /** Anchor */
        private Vector3 kP = new Vector3();
        /** Tension */
        private float tension;
        /** Continuity */
        private float continuity;
        /** Bias */
        private float bias;

        /** Get the key time */
        public float getTime() {
            return time;
        }

        /** Set the key time */
        public void setTime(float time) {
            this.time = time;
        }

        /** Get the anchor vector */
        public Vector3 getPos() {
            return kP;
        }

        /** Set the anchor vector */
        public void setPos(Vector3 pos) {
            this.kP.set(pos);
        }

        /** Set the anchor point */
        public void setPos(float x, float y, float z) {
            this.kP.set(x, y, z);
        }

        /** Get the tension */
        public float getTension() {
            return tension;
        }

        /** Set the tension value */
        public void setTension(float tension) {
            this.tension = tension;
        }

        /** Get the continuity */
        public float getContinuity() {
            return continuity;
        }

        /** Set the continuity value */
        public void setContinuity(float continuity) {
            this.continuity = continuity;
        }

        /** Get the bias */
        public float getBias() {
            return bias;
        }

        /** Set the bias */
        public void setBias(float bias) {
            this.bias = bias;
        }
    };

    /** Number of polynomials */
    private int numPolys;
    /** The array containing the polynomials */
    private Poly[] poly;
    /** Cumulative arc lengths at the polynomial boundaries */
    private float[] length;
    /** Stores the total spline length */
    private float totalLength;
    /** Stores the total spline time */
    private float totalTime;

    /**
     * One scratch index/parameter pair per thread, so concurrent lookups on the same spline do not
     * overwrite each other's result.
     */
    private ThreadLocal<RetIntFloat> retIntFloat = new ThreadLocal<RetIntFloat>();

    private RetIntFloat getRetIntFloat() {
        RetIntFloat rif = retIntFloat.get();
        if (null == rif) {
            rif = new RetIntFloat();
            retIntFloat.set(rif);
        }
        return rif;
    }

    /**
     * The constructor that assumes each key has its time, position, tension,
     * continuity and bias already set.
     * 
     * @param keys The array containing the key frames.
     */
    public KochanekBartelPosSpline(PosKey[] keys) {
        // Needs at least four keys. Three keys give an empty section array and later lookups fail
        // on poly[0], while fewer throw NegativeArraySizeException here. Key times must strictly
        // increase, or the time ratios and tInvRange divide by zero.
        numPolys = keys.length - 3;
        poly = new Poly[numPolys];
        // temp variables
        Vector3 vf00 = new Vector3();
        Vector3 vf01 = new Vector3();
        Vector3 vf02 = new Vector3();
        Vector3 vfTangent0 = new Vector3();
        Vector3 vfTangent1 = new Vector3();
        float fA, fMa, fB, fMb;
        // construct the polynomials
        // t0, t1, t2, t3 are the four keys around each polynomial
        int t0 = 0, t1 = 1, t2 = 2, t3 = 3;
        for (int w = 0; w < numPolys; ++w, ++t0, ++t1, ++t2, ++t3) {
            // compute outgoing tangent vector at interior key
            vf00.sub(keys[t2].getPos(), keys[t1].getPos());
            // compute incoming tangent vector at interior key
            vf01.sub(keys[t1].getPos(), keys[t0].getPos());
            // compute outgoing tangent vector at initial key of next poly
            vf02.sub(keys[t3].getPos(), keys[t2].getPos());

            fA = 1.0f - keys[t1].getTension();
            fB = 1.0f - keys[t1].getContinuity();
            fMa = 1.0f + keys[t1].getContinuity();
            fMb = 1.0f - keys[t1].getBias();
            // The 2 and 0.5 cancel, leaving (t2 - t1) / (t2 - t0). Keys at times 0, 1 and 3 give
            // 2/3, which rescales the tangent for unequal spans.
            fA *= 2.0f * (keys[t2].getTime() - keys[t1].getTime())
                    / (keys[t2].getTime() - keys[t0].getTime()) * 0.5f;
            // Outgoing tangent at keys[t1]. The chord to keys[t2] is weighted (1-T)(1-C)(1-B) and
            // the chord from keys[t0] is weighted (1-T)(1+C)(1+B), both times the ratio.
            vfTangent0.mulAdd(fA * fB * fMb, vf00, fA * fMa * (1.0f + keys[t1].getBias()), vf01);

            fA = 1.0f - keys[t2].getTension();
            fB = 1.0f - keys[t2].getContinuity();
            fMa = 1.0f + keys[t2].getContinuity();
            fMb = 1.0f - keys[t2].getBias();
            fA *= 2.0f * (keys[t2].getTime() - keys[t1].getTime())
                    / (keys[t3].getTime() - keys[t1].getTime()) * 0.5f;
            // Incoming tangent at keys[t2]. The chord to keys[t3] is weighted (1-T)(1+C)(1-B) and
            // the chord from keys[t1] is weighted (1-T)(1-C)(1+B), using the time ratio (t2 - t1)
            // / (t3 - t1).
            vfTangent1.mulAdd(fA * fMa * fMb, vf02, fA * fB * (1.0f + keys[t2].getBias()), vf00);

            // Hermite cubic in power form for u in [0, 1]: P(u) = kC0 + kC1 u + kC2 u^2 + kC3 u^3,
            // with D = keys[t2] - keys[t1]. At u = 1 it sums to keys[t1] + D = keys[t2]. kC[0] is
            // a copy of the key's vector, so a later setPos on keys[t1] leaves this section as
            // built.
            poly[w] = new Poly();
            // constant coefficient
            poly[w].kC[0] = new Vector3(keys[t1].getPos());
            // linear coefficient
            poly[w].kC[1] = new Vector3(vfTangent0);
            // quadratic coefficient
            poly[w].kC[2] = new Vector3(vfTangent1).neg().mulAdd(3.0f, vf00)
                    .mulAdd(-2.0f, vfTangent0);
            // cubic coefficient
            poly[w].kC[3] = new Vector3(vfTangent1).add(vfTangent0).mulAdd(-2.0f, vf00);

            poly[w].tMin = keys[t1].getTime();
            poly[w].tMax = keys[t2].getTime();
            // Maps time to u as u = (time - tMin) * tInvRange.
            poly[w].tInvRange = 1.0f / (keys[t2].getTime() - keys[t1].getTime());
        }

        // calculate the cumulative lengths and the total spline length
        length = new float[numPolys + 1];
        // length[w] is the arc length from the spline start to the start of section w. The array
        // has numPolys + 1 entries, and the last one is the total.
        length[0] = 0.0f;
        for (int w = 0; w < numPolys; ++w) {
            float length_singlePoly = poly[w].getLength(1.0f);
            length[w + 1] = length[w] + length_singlePoly;
        }
        totalLength = length[numPolys];

        // set the total spline time
        totalTime = keys[keys.length - 2].getTime();
    }

    /**
     * Get the position of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The position.
     */
    public Vector3 getPosition(float time) {
        return getPosition(time, new Vector3());
    }
    
    /**
     * Get the position of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The position.
     */
    public Vector3 getPosition(float time, Vector3 position) {
        RetIntFloat rif = getRetIntFloat();
        doPolyLookup(time, rif);
        return poly[rif.i].getPosition(rif.u, position);
    }

    /**
     * Get the velocity of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The velocity.
     */
    public Vector3 getVelocity(float time) {
        return getVelocity(time, new Vector3());
    }
    
    /**
     * Get the velocity of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The velocity.
     */
    public Vector3 getVelocity(float time, Vector3 velocity) {
        // The result is the derivative with respect to the section parameter u, not time, so
        // sections of different duration scale it differently.
        RetIntFloat rif = getRetIntFloat();
        doPolyLookup(time, rif);
        return poly[rif.i].getVelocity(rif.u, velocity);
    }

    /**
     * Get the acceleration of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The acceleration.
     */
    public Vector3 getAcceleration(float time) {
        return getAcceleration(time, new Vector3());
    }
    
    /**
     * Get the acceleration of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The acceleration.
     */
    public Vector3 getAcceleration(float time, Vector3 acceleration) {
        RetIntFloat rif = getRetIntFloat();
        doPolyLookup(time, rif);
        return poly[rif.i].getAcceleration(rif.u, acceleration);
    }

    /**
     * @param time The time tag.
     * @return The arc length from the start of the polynomial section that
     *         contains this time up to this time.
     */
    public float getLength(float time) {
        RetIntFloat rif = getRetIntFloat();
        doPolyLookup(time, rif);
        return poly[rif.i].getLength(rif.u);
    }

    /** @return The length of the whole spline. */
    public float getTotalLength() {
        return totalLength;
    }

    /** @return The total time of the spline. */
    public float getTotalTime() {
        return totalTime;
    }

    /**
     * @param s The arc length.
     * @return A position that corresponds to the arc length based on the
     *         Poly-Cache.
     */
    public Vector3 getPositionArcLength(float s) {
        return getPositionArcLength(s, new Vector3());
    }
    
    /**
     * @param s The arc length.
     * @return A position that corresponds to the arc length based on the
     *         Poly-Cache.
     */
    public Vector3 getPositionArcLength(float s, Vector3 position) {
        RetIntFloat rif = getRetIntFloat();
        invertIntegral(s, rif);
        return (poly[rif.i]).getPosition(rif.u, position);
    }

    /**
     * @param s The arc length.
     * @return A velocity that corresponds to the arc length based on the
     *         Poly-Cache.
     */
    public Vector3 getVelocityArcLength(float s) {
        return getVelocityArcLength(s, new Vector3());
    }
    
    /**
     * @param s The arc length.
     * @return A velocity that corresponds to the arc length based on the
     *         Poly-Cache.
     */
    public Vector3 getVelocityArcLength(float s, Vector3 velocity) {
        RetIntFloat rif = getRetIntFloat();
        invertIntegral(s, rif);
        return poly[rif.i].getVelocity(rif.u, velocity);
    }

    /**
     * @param s The arc length.
     * @return A acceleration that corresponds to the arc length based on the
     *         Poly-Cache.
     */
    public Vector3 getAccelerationArcLength(float s) {
        return getAccelerationArcLength(s, new Vector3());
    }
    
    /**
     * @param s The arc length.
     * @return A acceleration that corresponds to the arc length based on the
     *         Poly-Cache.
     */
    public Vector3 getAccelerationArcLength(float s, Vector3 acceleration) {
        RetIntFloat rif = getRetIntFloat();
        invertIntegral(s, rif);
        return poly[rif.i].getAcceleration(rif.u, acceleration);
    }

    /**
     * Looks up the polynomial index and normalized parameter for a given time.
     */
    private void doPolyLookup(float fTime, RetIntFloat rif) {
        // Time at or before the first tMin, or NaN, gives section 0 with u = 0. Time at or after
        // the last tMax gives the last section with u = 1. Otherwise the first section whose tMax
        // exceeds the time is used, and the loop always breaks. For sections [1, 2] and [2, 4],
        // time 3 gives i = 1 and u = (3 - 2) * 0.5 = 0.5.
        int i;
        float u;

        if (poly[0].tMin < fTime) {
            if (fTime < poly[numPolys - 1].tMax) {
                for (i = 0; i < numPolys; ++i) {
                    if (fTime < poly[i].tMax)
                        break;
                }
                u = (fTime - poly[i].tMin) * poly[i].tInvRange;
            } else {
                i = numPolys - 1;
                u = 1.0f;
            }
        } else {
            u = 0.0f;
            i = 0;
        }
        rif.set(i, u);
    }

    /**
     * Retrieve a poly section and normalized value for a given arc length.
     */
    private void invertIntegral(float s, RetIntFloat rif) {
        // Arc length is clamped to [0, totalLength], just as time is in doPolyLookup.
        int i;
        float u = 0.0f;

        if (s <= 0.0f) {
            u = 0.0f;
            i = 0;
            rif.set(i, u);
            return;
        }

        if (s >= totalLength) {
            u = 1.0f;
            i = numPolys - 1;
            rif.set(i, u);
            return;
        }

        // s < totalLength here, so the loop always breaks. The first guess assumes constant speed
        // within the section: lengths 4 and 6 with s = 7 give i = 1, s = 3 and u = 0.5.
        for (i = 0; i < numPolys; ++i) {
            if (s <= length[i + 1]) {
                s -= length[i];
                u = s / (length[i + 1] - length[i]); // normalize
                break;
            }
        }

        // Newton iteration on the section's arc length
        float lo = 0.0f, hi = 1.0f;
        for (;;) {
            // s is now relative to the section start. getSpeed is the derivative of getLength in
            // u, so each step is a Newton step toward getLength(u) = s. The tolerance is absolute,
            // in length units.
            float fDiff = poly[i].getLength(u) - s;
            if (Math.abs(fDiff) <= 1e-06f) // convergence tolerance
            {
                rif.set(i, u);
                return;
            }
            if (fDiff > 0.0f)
                hi = u;
            else
                lo = u;
            float next = u - fDiff / poly[i].getSpeed(u);
            if (!(next > lo && next < hi))
                next = 0.5f * (lo + hi);
            if (next <= lo || next >= hi) {
                rif.set(i, u);
                return;
            }
            u = next;
        }
    }

    @SuppressWarnings("unused")
    private class Poly {
        float tMin; // minimum time on polynomial's interval
        float tMax; // maximum time on polynomial's interval
        float tInvRange; // 1/(tMax-tMin)
        Vector3[] kC = new Vector3[4]; // 1st = position, 2nd = velocity,
                                       // 3rd=acceleration
                                       // ,4th = jerk
        // 5-point Gauss-Legendre quadrature roots and weights on [0,1]
        final float[] modRoot = { 0.046910077f, 0.23076534f, 0.5f, 0.76923466f, 0.9530899f };
        /**
         * The weights sum to 1, so getLength(1) averages the speed over the section. Speed is the
         * square root of a quartic, so the result is an approximation.
         */
        final float[] modCoeff = { 0.11846344f, 0.23931433f, 0.28444445f, 0.23931433f,
                0.11846344f };

        /**
         * Horner form ((kC3 u + kC2) u + kC1) u + kC0. position is overwritten first, so it must
         * not be one of the kC vectors.
         */
        public Vector3 getPosition(float fT, Vector3 position) {
            position.set(kC[2]);
            position.mulAdd(fT, kC[3]);
            position.mul(fT);
            position.add(kC[1]).mul(fT).add(kC[0]);
            return position;
        }

        public Vector3 getVelocity(float fT) {
            return getVelocity(fT, new Vector3());
        }
        
        public Vector3 getVelocity(float fT, Vector3 velocity) {
            // The derivative of getPosition in u: kC1 + 2 kC2 u + 3 kC3 u^2.
            velocity.mulAdd(2.0f, kC[2], 3.0f * fT, kC[3]).mul(fT).add(kC[1]);
            return velocity;
        }

        public Vector3 getAcceleration(float fT) {
            return getAcceleration(fT, new Vector3());
        }
        
        public Vector3 getAcceleration(float fT, Vector3 accelation) {
            // The second derivative in u: 2 kC2 + 6 kC3 u.
            accelation.mulAdd(2.0f, kC[2], 6.0f * fT, kC[3]);
            return accelation;
        }

        public float getSpeed(float fT) {
            return getVelocity(fT).length();
        }
        
        public float getSpeed(float fT, Vector3 velocity) {
            return getVelocity(fT, velocity).length();
        }

        public float getLength(float fT) {
            return getLength(fT, new Vector3());
        }

        /**
         * Integrates speed from 0 to fT by scaling the quadrature points into [0, fT] and
         * multiplying the sum by fT. The velocity vector is reused as scratch across the five
         * samples.
         */
        public float getLength(float fT, Vector3 velocity) {
            float length = 0.0f;

            for (int j = 0; j < 5; ++j) {
                length += modCoeff[j] * getSpeed(modRoot[j] * fT, velocity);
            }

            length *= fT;

            return length;
        }
    };
    
    private class RetIntFloat {
        int i;
        float u;
        
        void set(int i, float u) {
            this.i = i;
            this.u = u;
        }
    }
};

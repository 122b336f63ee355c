package com.sonyericsson.scenic.math.curves;

import com.sonyericsson.scenic.math.Quat;

/**
 * Kochanek-Bartels spline over rotation keys, evaluated per section by squad. The key layout
 * matches KochanekBartelPosSpline: n keys give n - 3 sections from keys[1] to keys[n - 2]. At
 * least four keys are needed, and times must strictly increase.
 */
public class KochanekBartelRotSpline {
    /**
     * This is an inner, non-static class, so each key is created through an existing spline
     * instance.
     */
    public class RotKey {
        /** Time tag */
        private float time;
        /** continuity */
        private float continuity;
        /** bias */
        private float bias;
        /** tension */
        private float tension;
        /** Anchor */
        private Quat q = new Quat();
        
        public float getTime() {
            return time;
        }
        
        public void setTime(float time) {
            this.time = time;
        }
        
        public float getContinuity() {
            return continuity;
        }
        
        public void setContinuity(float continuity) {
            this.continuity = continuity;
        }
        
        public float getBias() {
            return bias;
        }
        
        public void setBias(float bias) {
            this.bias = bias;
        }
        
        public float getTension() {
            return tension;
        }
        
        public void setTension(float tension) {
            this.tension = tension;
        }
        
        public Quat getQ() {
            return q;
        }
        
        public void setQ(Quat q) {
            this.q.set(q);
        }
        
        public void setQ(float x, float y, float z, float w) {
            this.q.set(x, y, z, w);
        }
    };
    
    private int numPolys;
    private SquadPoly[] poly;
    private float totalTime;
    
    /**
     * The constructor that assumes each key has its time, quaternion, bias,
     * tension and continuity already set.
     * 
     * @param keys The array containing the key frames.
     */
    public KochanekBartelRotSpline(RotKey[] keys) {
        int keyNum = keys.length;
        numPolys = keyNum - 3;
        poly = new SquadPoly[numPolys];
        
        // Flip quaternions so that consecutive keys lie in the same hemisphere
        for (int x = 1; x < keyNum; ++x) {
            // q and -q are the same rotation. Flipping keeps each key's dot product with its
            // predecessor non-negative, so interpolation takes the shorter arc. Each key is
            // compared to its already flipped predecessor, so the pass must run forward. The
            // caller's keys are changed in place.
            if (keys[x].getQ().dot(keys[x - 1].getQ()) < 0) {
                keys[x].getQ().set(keys[x].getQ()).neg();
            }
        }

        // construct the polynomials
        // t0, t1, t2, t3 are the four keys around each polynomial
        int t0 = 0;
        int t1 = 1;
        int t2 = 2;
        int t3 = 3;
        for (int starter = 0; starter < numPolys; ++starter, ++t0, ++t1, ++t2, ++t3) {
            Quat in = new Quat();
            Quat out = new Quat();
            Quat qa = keys[t0].getQ();
            Quat qb = keys[t1].getQ();
            Quat qc = keys[t2].getQ();
            Quat qd = keys[t3].getQ();
            // dc1 is the incoming tangent at t1,
            // dc0 is the outgoing tangent at t0,
            // dc2 is the incoming tangent at t2,
            // dc1 is the outgoing tangent at t1
            Quat dc0 = qa.conj().mul(qb).log();
            Quat dc1 = qb.conj().mul(qc).log();
            Quat dc2 = qc.conj().mul(qd).log();

            float a = 1.0f - keys[t1].getTension();
            float b = 1.0f - keys[t1].getContinuity();
            float bias = 1.0f + keys[t1].getBias();
            // The 2 and 0.5 cancel, leaving the same ratio (t2 - t1) / (t2 - t0) as in the
            // position spline.
            a *= 2.0f * (keys[t2].getTime() - keys[t1].getTime())
                    / (keys[t2].getTime() - keys[t0].getTime()) * 0.5f;
            in.mulAdd(a * b * (1.0f - keys[t1].getBias()), dc1,
                    a * (1.0f + keys[t1].getContinuity()) * bias, dc0);

            a = 1.0f - keys[t2].getTension();
            b = 1.0f - keys[t2].getContinuity();
            float ma = 1.0f + keys[t2].getContinuity();
            float mb = 1.0f - keys[t2].getBias();
            bias = 1.0f + keys[t2].getBias();
            a *= 2.0f * (keys[t2].getTime() - keys[t1].getTime())
                    / (keys[t3].getTime() - keys[t1].getTime()) * 0.5f;
            out.mulAdd(a * ma * mb, dc2, a * b * bias, dc1);

            poly[starter] = new SquadPoly();
            // p and q are the keys' own Quat objects, so a later setQ on those keys changes this
            // section's end points.
            poly[starter].p = qb;
            poly[starter].q = qc;
            // a and b are the inner squad control quaternions, built in log space from the
            // tangents and the chord dc1.
            poly[starter].a = in.sub(dc1).scale(0.5f).exp().mul(qb);
            poly[starter].b = dc1.sub(out).scale(0.5f).exp().mul(qc);
            poly[starter].tMin = keys[t1].getTime();
            poly[starter].tMax = keys[t2].getTime();
            poly[starter].tInvRange = 1.0f / (keys[t2].getTime() - keys[t1].getTime());
        }
        // set the total spline time
        totalTime = keys[keyNum - 2].getTime();
    }
    
    /** Get the total spline time. */
    public float getTotalTime() {
        return totalTime;
    }
    
    /**
     * Get the current quaternion of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The current quaternion.
     */
    public Quat getQ(float time) {
        return getQ(time, new Quat());
    }
    
    /**
     * Get the current quaternion of the spline based on a time tag.
     * 
     * @param time The time tag.
     * @return The current quaternion.
     */
    public Quat getQ(float time, Quat result) {
        // Same clamped lookup as KochanekBartelPosSpline.doPolyLookup. Time before the first key,
        // or NaN, gives u = 0 on section 0, and time past the end gives u = 1 on the last section.
        float u;
        int i;
        if (poly[0].tMin < time) {
            if (time < poly[numPolys - 1].tMax) {
                for (i = 0; i < numPolys; ++i) {
                    if (time < poly[i].tMax)
                        break;
                }
                u = (time - poly[i].tMin) * poly[i].tInvRange;
            } else {
                i = numPolys - 1;
                u = 1.0f;
            }
        } else {
            u = 0.0f;
            i = 0;
        }
        return poly[i].getQ(u, result);
    }
    
    private class SquadPoly {
        private Quat p, q, a, b;
        private float tMin, tMax, tInvRange;

        Quat getQ(float u, Quat result) {
            result.squad(u, p, a, b, q);
            return result;
        }
    }
}

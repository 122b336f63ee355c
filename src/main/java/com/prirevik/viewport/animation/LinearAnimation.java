package com.prirevik.viewport.animation;

/**
 * Animation curve that changes the delta linearly
 */
public class LinearAnimation implements AnimationCurve {

    /**
     * @param linearDelta Linear progress.
     * @return Linear value.
     */
    public float getDelta(float linearDelta) {
        // Identity mapping: 0.5 in gives 0.5 out.
        return linearDelta;
    }
}

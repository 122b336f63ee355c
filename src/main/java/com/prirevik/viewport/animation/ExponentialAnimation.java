package com.prirevik.viewport.animation;

/**
 * Animation with ease-in behavior. Math.pow(linear_delta, exponent)
 */
public class ExponentialAnimation implements AnimationCurve {

    private float mExponent;

    /**
     * Any exponent is accepted. With 0 every input maps to 1.
     */
    public ExponentialAnimation(float exponent) {
        mExponent = exponent;
    }

    /**
     * @param linearDelta Linear progress.
     * @return scaled value (by exponent)
     */
    public float getDelta(float linearDelta) {
        // Exponent 3 turns 0.5 into 0.125. Inputs in 0..1 stay in 0..1 for positive exponents.
        return (float) Math.pow(linearDelta, mExponent);
    }
}

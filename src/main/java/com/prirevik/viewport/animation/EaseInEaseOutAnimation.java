package com.prirevik.viewport.animation;

/**
 * Animation curve that accelerates and decelerates smoothly:
 * (2p)^n / 2 for the first half, 1 - (2(1 - p))^n / 2 for the second half.
 */
public class EaseInEaseOutAnimation implements AnimationCurve {
    /**
     * Never negative: the constructor turns any negative level into 0.
     */
    private final float mLevel;

    public EaseInEaseOutAnimation(float level) {
        if (level >= 0) {
            mLevel = level;
        } else {
            mLevel = 0;
        }

    }

    /**
     * @param linearDelta Linear progress.
     * @return scaled value (by exponent)
     */

    public float getDelta(float linearDelta) {
        float newDelta = linearDelta;

        // Level 2 gives p=0.25 -> 0.125 and p=0.75 -> 0.875. At p=0.5 both halves give 0.5 for any
        // level, so the curve is continuous there. NaN matches neither branch and is returned
        // unchanged.
        if (linearDelta <= 0.5f) {
            newDelta = (float) Math.pow(2 * linearDelta, mLevel) / 2;
        } else if (linearDelta > 0.5f) {
            newDelta = (float) (1 - Math.pow((1 - linearDelta) * 2, mLevel) / 2);
        }

        return newDelta;
    }
}

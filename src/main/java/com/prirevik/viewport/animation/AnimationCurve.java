package com.prirevik.viewport.animation;

/**
 * Returns a value for a certain animation curve
 */
public interface AnimationCurve {

    /**
     * Should return scaled value (between 0 and 1). For linear curve should be
     * 1:1 relation If linear delta is 0.5f then the return would be 0.5f.
     * Exponential curve should return higher value. In case of exponent ^3.
     * When linear delta is 0.5 then the return should be 0.125f.
     */
    float getDelta(float linearDelta);
}

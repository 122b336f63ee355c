/*
 * Quadratic ease-out returning 1 - (1 - t)^2, so an input of 0.5 maps to 0.75.
 */
package com.sonyericsson.album.places.overlay;

import android.view.animation.Interpolator;

public final class Decelerator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float res = 1f - input;
        res *= res;
        return 1f - res;
    }

}

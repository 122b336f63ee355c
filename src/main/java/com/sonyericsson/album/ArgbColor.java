/*
 * Splits a packed ARGB int, given directly or read from a color resource, into its four 0–255
 * channels, and scales a channel value to the 0–1 float range.
 */
package com.sonyericsson.album;

import android.content.res.Resources;
import android.graphics.Color;

public class ArgbColor {

    final int A;
    final int R;
    final int G;
    final int B;

    private ArgbColor(int color) {
        A = Color.alpha(color);
        R = Color.red(color);
        G = Color.green(color);
        B = Color.blue(color);
    }

    public static ArgbColor newInstance(int color) {
        return new ArgbColor(color);
    }

    public static ArgbColor newInstance(Resources resources, int colorResourceId) {
        return newInstance(resources.getColor(colorResourceId));
    }

    /**
     * For example, 255 gives 1.0f and 128 gives about 0.502f.
     */
    public static float asFloat(int colorValue) {
        return colorValue / 255.0f;
    }
}

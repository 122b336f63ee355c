package com.velnenor.album.cinema.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

/**
 * Android Specification Dimension definition
 */
public class Dimensions {

    /**
     * The logical density of the display. This is a scaling factor for the Density Independent Pixel unit, where one DIP is one pixel on an approximately 160 dpi screen.
     */
    private static float sDensity;

    /**
     * A scaling factor for fonts displayed on the display. This is the same as density, except that it may be adjusted in certain
     * situations so that the fonts are more legible.
     */
    private static float sScaledDensity;

    /**
     * Must run before dp or sp. Until then both densities are 0 and every conversion yields 0.
     * Each call overwrites the values for all users.
     */
    public static void initialize(@NonNull Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sDensity = metrics.density;
        sScaledDensity = metrics.scaledDensity;
    }

    private Dimensions() {
    }

    /**
     * The pixel unit, rounded up
     */
    public static int px(float value) {
        // Math.ceil rounds toward positive infinity: 1.2 gives 2 and -1.2 gives -1.
        return (int) Math.ceil(value);
    }

    /**
     * The pixel unit, rounded down
     */
    public static int pxOffset(float value) {
        return (int) Math.floor(value);
    }

    /**
     * The density independent pixel unit
     */
    public static int dp(float value) {
        // With density 2.625, dp(2) is ceil(5.25) = 6, while dpOffset(2) is floor(5.25) = 5.
        return px(value * sDensity);
    }

    /**
     * The density independent pixel unit
     */
    public static int dpOffset(float value) {
        return pxOffset(value * sDensity);
    }

    /**
     * The scale independent pixel unit
     */
    public static int sp(float value) {
        return px(value * sScaledDensity);
    }

    /**
     * The scale independent pixel unit
     */
    public static int spOffset(float value) {
        return pxOffset(value * sScaledDensity);
    }
}

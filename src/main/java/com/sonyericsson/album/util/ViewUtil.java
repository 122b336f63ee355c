package com.sonyericsson.album.util;

/**
 * Utility class for View.
 */
public final class ViewUtil {

    private static final float HALF = 0.5f;

    private ViewUtil() {
        // no-op, utility class
    }

    /**
     * Calculates the center position of given range, for a real number line given direction
     *
     * @param start start pos of range
     * @param end end pos of range
     * @param reverse if coordinates should be calculated in reversed mode (e.g. RTL)
     * @return center pos relative
     */
    public static float center(final float start, final float end, final boolean reverse) {
        float neg = reverse ? -1.0f : 1.0f;
        // Returns half the span relative to start, not the absolute midpoint: start 10 and end 30
        // give 10, or -10 when reversed.
        return neg * HALF * (end - start);
    }

}

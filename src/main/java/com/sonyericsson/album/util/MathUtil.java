package com.sonyericsson.album.util;

import android.graphics.Color;
import android.graphics.PointF;

import com.sonyericsson.scenic.math.Vector4;

import java.util.List;

/**
 * Small math helpers shared by the album's animations and overlays.
 */
public final class MathUtil {

    /** Scale from a colour component in [0, 1] to a byte. */
    private static final float COLOR_COMPONENT_MAX = 255.0f;

    private MathUtil() {
    }

    /**
     * Clamps a value into [min, max].
     *
     * @param value the value
     * @param min the lowest value returned
     * @param max the highest value returned
     * @return value limited to the range
     */
    public static int clampValue(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps a value into [min, max].
     *
     * @param value the value
     * @param min the lowest value returned
     * @param max the highest value returned
     * @return value limited to the range
     */
    public static float clampValue(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Tells where a value lies in a range: min gives 0, max gives 1. Values outside the range
     * give results outside [0, 1]; an empty range gives 0.
     *
     * @param value the value
     * @param min the start of the range
     * @param max the end of the range
     * @return the fraction of the range up to value
     */
    public static float convertValueInRange(float value, float min, float max) {
        float range = max - min;
        if (range == 0) {
            return 0;
        }
        return (value - min) / range;
    }

    /**
     * Converts a colour held as a vector of components in [0, 1] (x red, y green, z blue,
     * w alpha) to an ARGB colour int.
     *
     * @param color the colour vector
     * @return the ARGB colour
     */
    public static int convertColor(Vector4 color) {
        return Color.argb(toByte(color.w), toByte(color.x), toByte(color.y), toByte(color.z));
    }

    /**
     * Computes the center of gravity (the mean) of a list of points.
     *
     * @param points the points
     * @return the mean point, (0, 0) for an empty list
     */
    public static PointF calcCenterOfGravity(List<PointF> points) {
        PointF center = new PointF();
        if (points == null || points.isEmpty()) {
            return center;
        }
        float sumX = 0;
        float sumY = 0;
        for (PointF point : points) {
            sumX += point.x;
            sumY += point.y;
        }
        center.set(sumX / points.size(), sumY / points.size());
        return center;
    }

    private static int toByte(float component) {
        return Math.round(clampValue(component, 0.0f, 1.0f) * COLOR_COMPONENT_MAX);
    }
}

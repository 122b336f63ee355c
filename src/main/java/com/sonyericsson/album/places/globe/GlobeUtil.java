package com.sonyericsson.album.places.globe;

import android.view.MotionEvent;

import com.sonyericsson.scenic.math.Vector3;

/**
 * Gathering small functions needed for the globe view that don't fit in real
 * classes.
 */
public class GlobeUtil {

    /** Globe maximum zoom. */
    public static final float MAX_ZOOM = 9f;
    /** Globe minimum zoom. */
    public static final float MIN_ZOOM = 2.3f;

    /**
     * Helper function to get the "span", the distance between two touch events.
     *
     * @param event
     *            multitouch event
     * @return span.
     */
    public static float calculateSpan(MotionEvent event) {
        // Needs at least two pointers; only the first two are measured.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Expects unit vectors, so the dot product is the cosine, and returns radians in 0..π. NaN
     * fails the comparison below, so it yields 0.
     */
    public static float getAngleBetweenVectors(Vector3 a, Vector3 b) {
        float dot = a.dot(b);
        float angle = (float) Math.acos(dot);
        // Because acos is nan if angle is close to 0
        if (angle > 0.0000001) {
            return angle;
        }
        return 0f;
    }

    /**
     * Calculates the position of x between the edge values, clamped to the
     * range 0 to 1.
     *
     * @param e0
     *            first edge value.
     * @param e1
     *            second edge value.
     * @param x
     *            the value to place between the edges.
     * @return intermediate value.
     */
    public static float step(float e0, float e1, float x) {
        // Example: e0 = 2, e1 = 4, x = 3 gives 0.5, and x = 5 is clamped to 1.
        float v = (x - e0) / (e1 - e0);
        if (v > 1) {
            v = 1;
        }
        if (v < 0) {
            v = 0;
        }
        return v;
    }
}

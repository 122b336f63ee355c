package com.sonyericsson.album.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Collection of static methods to aid with maps.
 */
public final class MapUtils {

    /**
     * Hide the constructor by overriding it.
     */
    private MapUtils() { }

    /**
     * Utility method to get a rectangle, in microdegrees, that covers the entire world.
     *
     * @param screenRect If non-null, this will be set and returned. If a null object is passed, a
     *            new object will be allocated.
     * @return The updated rectangle.
     */
    public static Rect getWorldRect(Rect screenRect) {
        if (screenRect == null) {
            screenRect = new Rect();
        }

        // Microdegrees are degrees times 1,000,000, so 180000000 is 180 degrees. Latitude grows
        // northward, so top is larger than bottom here.
        screenRect.left = -180000000;
        screenRect.top = 90000000;
        screenRect.right = 180000000;
        screenRect.bottom = -90000000;
        return screenRect;
    }

    /**
     * Calculates whether the provided rectangle crosses the date line or not.
     * @param rect The rectangle in question.
     * @return True if any part of the rectangle is across the date line
     * (longitude -180).
     */
    public static boolean isCrossingDateLine(Rect rect) {
        // A rectangle that wraps past 180 has left greater than right, e.g. left 170000000 and
        // right -170000000.
        return rect.left > rect.right;
    }

    /**
     * Checks if the pixel coordinates of a given {@link android.graphics.Point} are within a
     * given {@link android.graphics.Rect}.
     * @param point contains the pixel coordinates in 32 bit integer format.
     * @param rect contains the pixel coordinates of the borders of the rectangle.
     * @return True if the point is within the rectangle. False otherwise.
     */
    public static boolean isPointWithinRect(Point point, Rect rect) {
        // Half-open test: the top and left edges are inside, the bottom and right edges are
        // outside.
        return point.y >= rect.top && point.y < rect.bottom
                && (point.x >= rect.left && point.x < rect.right);
    }

}

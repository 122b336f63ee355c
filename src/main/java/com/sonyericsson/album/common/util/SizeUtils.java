package com.sonyericsson.album.common.util;

import android.util.Pair;

/**
 * Size utilities.
 *
 */
public class SizeUtils {

    /**
     * Class constructor.
     */
    private SizeUtils() {
        // Forced no instantiation.
    }

    /**
     * Helper for calculating the aspect width.
     *
     * @param targetWidth The target width (the width that you know).
     * @param targetHeight The target height (the height that you know).
     * @param sourceWidth The source width.
     * @param sourceHeight The source height.
     * @return The aspect width, as float, takes first preference to the
     *         target area.
     */
    public static float getAspectWidth(float targetWidth, float targetHeight, float sourceWidth,
            float sourceHeight) {
        if (sourceHeight == 0) {
            return Float.NaN;
        }
        // Fits the source aspect into the target. E.g. target 100x100, source 200x100: min(100, 2
        // * 100) = 100.
        return Math.min(targetWidth, (sourceWidth / sourceHeight) * targetHeight);
    }

    /**
     * Helper for calculating the aspect height.
     *
     * @param targetWidth The target width (the width that you know).
     * @param targetHeight The target height (the height that you know).
     * @param sourceWidth The source width.
     * @param sourceHeight The source height.
     * @return The aspect height, as float, takes first preference to the
     *         target area.
     */
    public static float getAspectHeight(float targetWidth, float targetHeight, float sourceWidth,
            float sourceHeight) {
        if (sourceWidth == 0) {
            return Float.NaN;
        }
        // Same example: min(100, 0.5 * 100) = 50, so getAspect gives (100, 50).
        return Math.min(targetHeight, (sourceHeight / sourceWidth) * targetWidth);
    }

    /**
     * Helper for calculating the aspect width and height.
     *
     * @param targetWidth The target width (the width that you know).
     * @param targetHeight The target height (the height that you know).
     * @param sourceWidth The source width.
     * @param sourceHeight The source height.
     * @return A pair containing width as first and height as second, takes
     *         first preference to the target area.
     */
    public static Pair<Float, Float> getAspect(float targetWidth, float targetHeight,
            float sourceWidth, float sourceHeight) {
        // Each side is computed on its own. A zero source side makes the matching value NaN.
        float width = getAspectWidth(targetWidth, targetHeight, sourceWidth, sourceHeight);
        float height = getAspectHeight(targetWidth, targetHeight, sourceWidth, sourceHeight);
        return new Pair<>(width, height);
    }

    /**
     * Helper for calculating the aspect ratio.
     *
     * @param sWidth The width of source.
     * @param sHeight The height of source.
     * @return An aspect ratio with width and height reflecting the ratio of sWidth and sHeight.
     */
    public static AspectRatio getAspectRatio(int sWidth, int sHeight) {
        // E.g. 1920x1080: gcd 120, ratio 16:9. Both sides must be non-zero.
        final int gcd = calculateGcd(Math.min(sWidth, sHeight), Math.max(sWidth, sHeight));
        return new AspectRatio(sWidth / gcd, sHeight / gcd);
    }

    /**
     * Calculates the gcd, greatest common divisor, of the two numbers sent in.
     *
     * @param a the first number
     * @param b the second number
     * @return the gcd of the numbers a and b
     */
    private static int calculateGcd(int a, int b) {
        int smallArg = a;
        int bigArg = b;

        // Euclid's algorithm. It expects a <= b, and a must be non-zero because a % 0 throws
        // ArithmeticException.
        for (int divisor = bigArg % smallArg; divisor != 0; divisor = bigArg % smallArg) {
            bigArg = smallArg;
            smallArg = divisor;
        }

        return smallArg;
    }

    /**
     * Calculates the maximum sized rectangle that can be inscribed within a rectangle
     * of targetWidth by targetHeight and that will be dividable by commensurable unit.
     * The maximum sized rectangle will be equally scaled as the inscribing rectangle in aspect ratio.
     *
     * @param targetWidth the width of the inscribing rectangle (also used to determine the aspect ratio)
     * @param targetHeight the height of the inscribing rectangle (also used to determine the aspect ratio)
     * @param commensurableUnit the unit which needs to come in whole numbers
     * @return the size of the maximum sized rectangle
     * @throws IllegalArgumentException if targetWidth or targetHeight is not positive
     *         or commensurableUnit equals zero
     */
    public static int[] calculateMaxCommensurableSize(int targetWidth, int targetHeight, int commensurableUnit) {
        if (targetWidth <= 0 || targetHeight <= 0 || commensurableUnit == 0) {
            throw new IllegalArgumentException("Invalid arguments: " + targetWidth
                    + ", " + targetHeight + ", " + commensurableUnit);
        }

        boolean isWiderThanTall = targetWidth > targetHeight;

        AspectRatio aspectRatio = getAspectRatio(targetWidth, targetHeight);
        // The smallest rectangle with the target's ratio whose sides are both whole multiples of
        // the unit.
        int smallestValidWidth = aspectRatio.getWidthRatio() * commensurableUnit;
        int smallestValidHeight = aspectRatio.getHeightRatio() * commensurableUnit;

        int scaleFactor;
        if (isWiderThanTall) {
            // E.g. 1920x1080 with unit 16: smallest 256x144, factor 1920 / 256 = 7, result
            // 1792x1008.
            scaleFactor = targetWidth / smallestValidWidth;
        } else {
            scaleFactor = targetHeight / smallestValidHeight;
        }

        // Edge case when the target size is smaller than the smallest valid size
        if (scaleFactor == 0) {
            // The result here is the target itself and may not be a multiple of the unit. E.g.
            // 1000x999 with unit 2 needs at least 2000x1998.
            return new int[] {targetWidth, targetHeight};
        }

        int[] size = new int[] {
                scaleFactor * smallestValidWidth,
                scaleFactor * smallestValidHeight
        };

        // Fall back to rounding each side down to the unit when the scaled size is empty
        // or reaches the target size
        if ((size[0] == 0) || (size[1] == 0) || (targetWidth <= size[0]) || (targetHeight <= size[1])) {
            // Drops the ratio guarantee and rounds each side down to the unit. E.g. 1920x1080 with
            // unit 8 becomes 1920x1080.
            size[0] = targetWidth - (targetWidth % commensurableUnit);
            size[1] = targetHeight - (targetHeight % commensurableUnit);
        }

        return size;
    }
}

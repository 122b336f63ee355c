package com.sonyericsson.album.util;

/**
 * Utility for the new 4k considerations.
 *
 * The metadata (etc resolution) for new 4k photos differs from what we usually see.
 * Resolution for this 4k photos, sometimes we Album see: -1000 x -1000 or the scaled
 * values of that resolution is showed. However, in the Metadata region we can see the
 * original values that will allway be 4000 x 3000.
 * Therefore we need to check in the "new way" if the resolution of the photo is 4k. In
 * order to show better details in the info screen such as resolution, size of the photo etc.
 */
public final class Resolution4kUtil {
    /**
     * Accepts widths within 800 px of 4000 on either side, so 3200 to 4800 inclusive. Example:
     * 3264 is true and 4896 is false.
     */
    private static final int PIXEL_TOLERANCE_W = 800;
    private static final int MIN_WIDTH = 3200;
    private static final int WIDTH = 4000;
    private static final int MAX_WIDTH = WIDTH + PIXEL_TOLERANCE_W;

    private Resolution4kUtil() {
        // avoid instantiation
    }

    /**
     * Returns a toleranced minimum value for the 4k resolution.
     *
     * @return the minimum value for the 4k resolution
     */
    public static int getToleranceLow() {
        return MIN_WIDTH;
    }

    /**
     * Returns a toleranced maximum value for the 4k resolution.
     *
     * @return the maximum value for the 4k resolution
     */
    public static int getToleranceHigh() {
        return MAX_WIDTH;
    }

    /**
     * This method will check if the width is around 4000 and will return true
     * if its is.
     * The purpose of this is to check the new 4k resolution for photos where Album sometimes
     * does not show the correct resolution.
     *
     * @param width the width value that will be checked.
     * @return true if width is around 4000. Otherwise false.
     */
    public static boolean is4k(final int width) {
        // Only width is checked, so height is not used here. Negative widths always give false.
        return width >= MIN_WIDTH && width <= MAX_WIDTH;
    }

}

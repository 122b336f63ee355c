package com.sonyericsson.album.fullscreen.iqi;

import android.graphics.Bitmap;

/**
 * Static helper class that implements some image calculations using the
 * native libraries.
 */
public class ImageCalculation {

    /**
     * Loads the native libraries.
     */
    static {
        // Runs on first use of the class. If a library is missing, System.loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("maketc");
        System.loadLibrary("imagecalc");
    }

    /**
     * This class is not to be instantiated.
     * See the static functions on how to use this class.
     */
    private ImageCalculation() {
    }

    /**
     * The length of the result arrays used by the tone curve making method.
     */
    public static final int TONECURVE_LENGTH = 256;

    /**
     * The length of the result arrays to be used as input to the tone curve making method.
     */
    public static final int HISTOGRAM_LENGTH = 256;

    /**
     * Calculates a histogram of luminance values based on a {@link Bitmap}.
     *
     * @param bitmap The bitmap to calculate values from.
     * @param width The width of the sample area.
     * @param height The height of the sample area.
     * @param step The step to take before accessing the next pixel.
     * @param result The array to store the result in. Must be at least {@link #HISTOGRAM_LENGTH}
     *               long.
     * @return {@code true} if the calculation could be performed, {@code false} otherwise.
     */
    public static boolean calculateLuminanceHistogram(
            Bitmap bitmap,
            int width,
            int height,
            int step,
            int[] result) {
        // Only ARGB_8888 is accepted, and this is checked before any native code runs.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel type.");
        }
        if (result.length < HISTOGRAM_LENGTH) {
            throw new IllegalArgumentException(
                    "Result array too short, must be at least "
                            + HISTOGRAM_LENGTH);
        }
        // Width and height are only bounded from above. Zero, negative values and the step are
        // passed to native code unchecked.
        if (width > bitmap.getWidth()) {
            throw new IllegalArgumentException(
                    "Invalid width, must be less than or " +
                            "equal to bitmap width.");
        }
        if (height > bitmap.getHeight()) {
            throw new IllegalArgumentException(
                    "Invalid height, must be less than or " +
                            "equal to bitmap height.");
        }
        // A negative native result means failure. Zero or more counts as success.
        return nativeCalculateLuminanceHistogram(
                bitmap, width, height, step, result) >= 0;
    }

    /**
     * Calculates an average luminance value of a {@link Bitmap}.
     *
     * @param bitmap The bitmap to calculate from.
     * @param width The width of the sample area.
     * @param height The height of the sample area.
     * @param step The step to take before accessing the next pixel.
     * @return The average luminance of the bitmap.
     */
    public static int calculateAverageLuminance(
            Bitmap bitmap,
            int width,
            int height,
            int step) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel type.");
        }
        if (width > bitmap.getWidth()) {
            throw new IllegalArgumentException(
                    "Invalid width, must be less than or " +
                            "equal to bitmap width.");
        }
        if (height > bitmap.getHeight()) {
            throw new IllegalArgumentException(
                    "Invalid height, must be less than or " +
                            "equal to bitmap height.");
        }
        // The native value is returned as is, with no success flag, unlike the histogram method.
        return nativeCalculateAverageLuminance(bitmap, width, height, step);
    }

    private static native int nativeCalculateLuminanceHistogram(
            Bitmap bitmap,
            int width,
            int height,
            int step,
            int[] result);

    private static native int nativeCalculateAverageLuminance(
            Bitmap bitmap,
            int width,
            int height,
            int step);

    /**
     * Make a new texture for Intelligent IQI using the given parameters.
     *
     * @param histogram The histogram that the main image has.
     * @param presetTcs The preset tone curve points from the configuration.
     * @param result    The resulting tone curve.
     */
    public static native void makeTonecurve(int[] histogram, int[] presetTcs, byte[] result);
}

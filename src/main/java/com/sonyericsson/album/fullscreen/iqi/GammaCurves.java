package com.sonyericsson.album.fullscreen.iqi;

/**
 * The luminance gamma corrections that an IQI parameter set selects with its ygamma_sel value.
 * Each table holds 1024 entries, one per input luminance level (0 to 1023), giving the change of
 * the output level in 1/255 steps. {@link IQIConfiguration} adds a bias of 51 to every entry when
 * it writes the 1024 x 1 gamma texture, so a zero entry leaves the level unchanged.
 */
final class GammaCurves {

    private static final int LENGTH = 1024;

    /**
     * No correction (selector 0).
     */
    static final int[] EMPTY = new int[LENGTH];

    /**
     * A mild brightening of the mid tones (selector 1), a gamma of 1.1.
     */
    static final int[] M3 = makeCurve(1.1);

    /**
     * A stronger brightening of the mid tones (selector 2), a gamma of 1.25.
     */
    static final int[] MIYABI = makeCurve(1.25);

    private GammaCurves() {
    }

    /**
     * @param gamma the display gamma to correct for
     * @return for each input level x in [0, 1], round(255 * (x^(1/gamma) - x))
     */
    private static int[] makeCurve(double gamma) {
        int[] curve = new int[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            double x = i / (double) (LENGTH - 1);
            curve[i] = (int) Math.round(255.0 * (Math.pow(x, 1.0 / gamma) - x));
        }
        return curve;
    }
}

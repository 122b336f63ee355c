// Stand-in for the phone's colour extraction library (com.sonyericsson.colorextraction, not served
// by any registry): the colour found in an image.
package com.sonyericsson.colorextraction;

/**
 * A colour found in an image.
 */
public class ColorInfo {

    /** The colour as 0xRRGGBB with full alpha (0xAARRGGBB). */
    public final int mRgb;

    /**
     * @param rgb the colour, 0xAARRGGBB
     */
    public ColorInfo(int rgb) {
        mRgb = rgb;
    }
}

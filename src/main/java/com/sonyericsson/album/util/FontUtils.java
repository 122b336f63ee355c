package com.sonyericsson.album.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * General font handling helper.
 *
 */
public class FontUtils {
    private static final String SYSTEM_SST_LIGHT_FONT = "/system/fonts/.SST-Light.ttf";

    /**
     * Loaded once, when the class is initialised. It stays null for the process if the file cannot
     * be read.
     */
    private static final Typeface sSstLightFont = getTypeFace(SYSTEM_SST_LIGHT_FONT);

    private FontUtils() {
    }

    /**
     * Apply SST Light font to TextView.
     *
     * @param tv TextView.
     */
    public static void applyLightFont(TextView tv) {
        // Without the font, the TextView keeps the typeface it already has.
        if (null != sSstLightFont) {
            tv.setTypeface(sSstLightFont);
        }
    }

    /**
     * Return the target TypeFace.
     *
     * @param pathName The pathname of the font file.
     * @return The TypeFace.
     */
    private static Typeface getTypeFace(String pathName) {
        Typeface font = null;
        try {
            // Any exception here is dropped and null is returned.
            font = Typeface.createFromFile(pathName);
        } catch (Exception e) {
        }
        return font;
    }
}

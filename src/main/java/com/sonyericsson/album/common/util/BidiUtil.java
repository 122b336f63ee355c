package com.sonyericsson.album.common.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Utility class for bidi specific information.
 */
public final class BidiUtil {

    /**
     * Checks if the current locale is for RTL language or not.
     *
     * @param context Context
     * @return True if the current locale is for RTL language, otherwise False
     */
    public static boolean isRtlLanguage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Reads the layout-direction bits that the configuration derives from the locale.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) != 0;
    }

}

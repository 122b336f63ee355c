/*
 * Static helper reporting whether the running Android release is either Lollipop API level, 21 or
 * 22.
 */
package com.sonyericsson.album.common.util;

import android.os.Build;

public final class OsVersionHelper {

    private OsVersionHelper() {
    }

    public static boolean isLollipop() {
        return Build.VERSION_CODES.LOLLIPOP == Build.VERSION.SDK_INT
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

}

package com.sonyericsson.album.video.common;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * {@code ScreenStatusChecker} provides the static method to check screen status.
 */
public final class ScreenStatusChecker {

    /**
     * The default constructor.
     */
    private ScreenStatusChecker() {
    }

    /**
     * Returns whether the screen is on or off.
     *
     * @param context the target {@link Context}
     * @return true if the screen is on otherwise false.
     */
    public static boolean isScreenOn(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null.");
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // PowerManager.isInteractive replaced isScreenOn from API 20. Both report whether the
        // device is interactive, and the older call is kept for earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        return isScreenOn;
    }
}

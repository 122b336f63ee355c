package com.sonyericsson.album.video.common;

import android.content.Context;

import com.sonyericsson.album.video.R;

/**
 * Util for CTA specific customization.
 */

public final class Customization {


    /**
     * Checks if share feature is enabled for streamed video.
     *
     * @param context The context.
     * @return true if share feature is enabled, otherwise false.
     */
    public static boolean enableShareInStreaming(Context context) {

        // Fails fast with a clear message instead of a NullPointerException from getResources().
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null.");
        }

        return context.getResources().getBoolean(R.bool.enable_share_in_streaming);
    }

    /**
     * Checks if data usage warning dialog should be shown.
     *
     * @param context The context.
     * @return true, if data usage warning dialog should be shown, false otherwise.
     */
    public static boolean showDataUsageWarning(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null.");
        }
        // The warning depends only on whether the Wall app package is installed.
        return DeviceProperty.isSomcWallAppExist(context);
    }
}

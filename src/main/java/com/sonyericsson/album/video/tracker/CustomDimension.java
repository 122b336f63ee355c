package com.sonyericsson.album.video.tracker;

import android.content.Context;

/**
 * Custom dimension helper. No custom dimensions are currently defined.
 */
public class CustomDimension {

    /**
     * Always returns null, so callers never get a key and drop dimension values.
     */
    static String convertDimensionIndexToKey(Context context, int index) {

        String dimensionKey = null;
        if (context == null) {
            return dimensionKey;
        }

        return dimensionKey;
    }

    static void setCustomDimensions(EasyTrackerWrapper tracker) {
    }

}

package com.velnenor.socialengine.plugins.common.log;

import android.util.Log;

/**
 * Short logging helpers of the plugin library, all under one tag.
 */
public final class L {

    private static final String TAG = "SocialPlugin";

    private L() {
    }

    /**
     * Logs a verbose message.
     *
     * @param message the message
     */
    public static void v(String message) {
        Log.v(TAG, message);
    }

    /**
     * Logs a debug message.
     *
     * @param message the message
     */
    public static void d(String message) {
        Log.d(TAG, message);
    }
}

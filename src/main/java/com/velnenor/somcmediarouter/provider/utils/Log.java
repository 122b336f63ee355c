/*
 * Wraps android.util.Log so that every message goes under one tag, with the caller's class name in
 * brackets in front. For example, d("PlayerServiceCompatV6", "play") writes
 * "[PlayerServiceCompatV6] play" under the tag MediaRouterDlnaProvider. The methods do not check
 * LOG_ENABLE themselves; callers guard their calls with it.
 */
package com.velnenor.somcmediarouter.provider.utils;

import android.os.Build;

/**
 * Wrapper class for android.util.Log These methods are thread safe.
 */
public class Log {

    private static final String LOG_TAG = "MediaRouterDlnaProvider";

    /**
     * Evaluated once when the class loads, so it is true only on eng or userdebug builds and false
     * on any other Build.TYPE.
     */
    public static final boolean LOG_ENABLE =
            ("eng".equals(Build.TYPE)
                || "userdebug".equals(Build.TYPE));

    public static final boolean LOG_SEEK_PERFORMANCE_ENABLE =
            LOG_ENABLE && false;

    public static void i(final String clazzName, final String msg) {
        android.util.Log.i(LOG_TAG, "[" + clazzName + "] " + msg);
    }

    public static void d(final String clazzName, final String msg) {
        android.util.Log.d(LOG_TAG, "[" + clazzName + "] " + msg);
    }

    public static void d(final String clazzName, final String msg,
                         final Throwable e) {
        // Passes the throwable along so that its stack trace is logged after the message.
        android.util.Log.d(LOG_TAG, "[" + clazzName + "] " + msg, e);
    }

    public static void w(final String clazzName, final String msg) {
        android.util.Log.w(LOG_TAG, "[" + clazzName + "] " + msg);
    }

    public static void e(final String clazzName, final String msg) {
        android.util.Log.e(LOG_TAG, "[" + clazzName + "] " + msg);
    }

    public static void v(final String clazzName, final String msg) {
        android.util.Log.v(LOG_TAG, "[" + clazzName + "] " + msg);
    }
}

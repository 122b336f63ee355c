/*
 * Thin wrapper over Android logging that tags every message with this package's name; LOG_DEBUG is
 * a mutable switch callers check before building debug text.
 */
package com.prirevik.tile.producer;

import android.util.Log;

final class LogUtil {
    public static final String LOG_TAG = LogUtil.class.getPackage().getName();
    public static boolean LOG_DEBUG = false;

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d(LOG_TAG, msg);
    }

    public static void w(String msg) {
        Log.w(LOG_TAG, msg);
    }

    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    }
}

package com.prirevik.tile.imageinfo;

import android.util.Log;

/**
 * The tag is the package name, "com.prirevik.tile.imageinfo". The d/w/e methods always log; they do
 * not check LOG_DEBUG.
 */
final class LogUtil {
    public static final String LOG_TAG = LogUtil.class.getPackage().getName();
    public static boolean LOG_DEBUG = false;

    private LogUtil() {};
    
    public static void d(String msg) {
        Log.d(LOG_TAG, msg);
    };
    
    public static void w(String msg) {
        Log.w(LOG_TAG, msg);
    };
    
    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    };
}

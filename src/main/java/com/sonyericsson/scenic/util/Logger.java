package com.sonyericsson.scenic.util;

import android.util.Log;

/**
 * Logger with some extra
 */
public class Logger {

    /** The tag that go with all logs */
    private static String LOG_TAG = "Scenic";

    /**
     * Set the log TAG
     *
     * @param tag The tag to use
     */
    public static void setLogTag(String tag) {
        // Affects every later log from every class, since the tag is static.
        LOG_TAG = tag;
    }

    /**
     * Adds the class, method, file and line number information as a prefix to a string
     *
     * @param obj The string to prefix
     * @param i The depth in the stack of the calling method
     *
     * @return The original string with the stack information added as a prefix
     */
    private static String prefixed(String obj, int i) {
        // Index 0 of the trace is this method, and index 1 is the public log method that called
        // it.
        Throwable ex = new Throwable().fillInStackTrace();
        StackTraceElement[] is = ex.getStackTrace();
        // Depth 2 is the caller of e/w/i/d/v. A further wrapper around these methods would need a
        // larger depth, or it would be reported as the caller.
        StackTraceElement si = is[i];
        String s = si.getClassName() + "." + si.getMethodName()
                + "(" + si.getFileName() + ":" + si.getLineNumber() + "): ";
        return s + obj;
    }

    /**
     * Logs an error to adb logcat with class, method, file and line
     * number information as a prefix
     *
     * @param obj The error to be logged
     */
    public static void e(String obj) {
        String log = prefixed(obj, 2);
        Log.e(LOG_TAG, log);
    }

    /**
     * Logs a warning to adb logcat with class, method, file and line
     * number information as a prefix
     *
     * @param obj The warning to be logged
     */
    public static void w(String obj) {
        String log = prefixed(obj, 2);
        Log.w(LOG_TAG, log);
    }

    /**
     * Logs an info messages to adb logcat with class, method, file and line
     * number information as a prefix
     *
     * @param obj The message to be logged
     */
    public static void i(String obj) {
        String log = prefixed(obj, 2);
        Log.i(LOG_TAG, log);
    }

    /**
     * Logs a debug messages to adb logcat with class, method, file and line
     * number information as a prefix
     *
     * @param obj The message to be logged
     */
    public static void d(String obj) {
        String log = prefixed(obj, 2);
        Log.d(LOG_TAG, log);
    }

    /**
     * Logs a debug messages to adb logcat. Short form "ds" equals debug
     * string, logged without any prefix.
     *
     * @param obj The message to be logged
     */
    public static void ds(String obj) {
        // No stack walk here, so this is the cheapest call when the caller location is not needed.
        Log.d(LOG_TAG, obj);
    }

    /**
     * Logs a verbose message to adb logcat with class, method, file and line
     * number information as a prefix
     *
     * @param obj The message to be logged
     */
    public static void v(String obj) {
        String log = prefixed(obj, 2);
        Log.v(LOG_TAG, log);
    }

    /**
     * @param obj The message to be logged
     * @param t The throwable to be logged
     * @see Log#d(String, String, Throwable)
     */
    public static void d(String obj, Throwable t) {
        // Same depth as the one-argument form, since this also calls prefixed directly.
        String log = prefixed(obj, 2);
        Log.d(LOG_TAG, log, t);
    }

    /**
     * @param obj The error to be logged
     * @param t The throwable to be logged
     * @see Log#e(String, String, Throwable)
     */
    public static void e(String obj, Throwable t) {
        String log = prefixed(obj, 2);
        Log.e(LOG_TAG, log, t);
    }
}

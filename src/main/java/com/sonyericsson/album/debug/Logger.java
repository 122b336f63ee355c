package com.sonyericsson.album.debug;

import android.os.SystemClock;

import com.sonyericsson.album.common.logging.Log;

/**
 * Simple logging class that wraps the standard Android logging methods.
 *
 * Debug messages are only logged if their category is enabled. The
 * "Album" tag is used for all messages.
 */
public final class Logger {
    /**
     * This is the stack depth Log uses to find caller info. Adding or removing a call layer
     * between the caller and Log changes which frame gets reported.
     */
    private static final int LOGGER_CALLER_INFO_STACK_INDEX = 7;

    public static final String TAG = "Album";

    private Logger() {
    }

    /**
     * Checks if a given category is enabled for logging.
     *
     * @param logCat log category to be checked
     * @return true if a given category is enabled for logging, false otherwise.
     */
    public static boolean isEnabled(LogCat logCat) {
        // Always false, so every d() overload logs nothing regardless of category. The e(), i()
        // and w() methods are not gated.
        return false;
    }

    /**
     * Sends a debug log message regarding certain LogCat.
     *
     * @param logCat log category to be logged
     * @param msg The message to be logged.
     * @param th exception to be logged.
     */
    public static void d(LogCat logCat, String msg, Throwable th) {
        if (isEnabled(logCat)) {
            Log.d(TAG, logCat, msg, th, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Sends a debug log message regarding certain LogCat.
     *
     * @param logCat log category to be logged
     * @param msg The message to be logged.
     */
    public static void d(LogCat logCat, String msg) {
        if (isEnabled(logCat)) {
            Log.d(TAG, logCat, msg, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Sends a debug log message of a named part of the app if debug is enabled; the name comes
     * before the message.
     *
     * @param prefix The name of the part that logs, such as its class name.
     * @param msg The message to be logged.
     */
    public static void d(String prefix, String msg) {
        if (isEnabled(LogCat.DEFAULT)) {
            Log.d(TAG, prefix + ": " + msg, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Sends a debug log message if debug is enabled.
     *
     * @param msg The message to be logged.
     */
    public static void d(String msg) {
        // Messages without a category are gated by the DEFAULT category.
        if (isEnabled(LogCat.DEFAULT)) {
            Log.d(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Sends a debug log message regarding certain LogCat.
     *
     * @param logCat log category to be logged
     * @param msg The message to be logged.
     * @param time - The time in milliseconds.
     */
    public static void d(LogCat logCat, String msg, long time) {
        if (isEnabled(logCat)) {
            Log.d(TAG, logCat, msg, time, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Sends a debug log message if debug is enabled.
     *
     * @param msg The message to be logged.
     * @param e An exception to be logged.
     */
    public static void d(String msg, Throwable e) {
        if (isEnabled(LogCat.DEFAULT)) {
            Log.d(TAG, msg, e, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Sends an error log message.
     *
     * @param msg The message to be logged.
     */
    public static void e(String msg) {
        // Error, info and warning messages are always sent, whatever the category settings.
        Log.e(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Sends an error log message.
     *
     * @param msg The message to be logged.
     * @param th exception to be logged.
     */
    public static void e(String msg, Throwable th) {
        Log.e(TAG, msg, th, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Sends a information log message.
     *
     * @param msg The message to be logged.
     */
    public static void i(String msg) {
        Log.i(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Sends a information log message.
     *
     * @param msg The message to be logged.
     * @param th exception to be logged.
     */
    public static void i(String msg, Throwable th) {
        Log.i(TAG, msg, th, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Sends a warning log message.
     *
     * @param msg The message to be logged.
     */
    public static void w(String msg) {
        Log.w(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Sends a warning log message.
     *
     * @param msg The message to be logged.
     * @param th exception to be logged.
     */
    public static void w(String msg, Throwable th) {
        Log.w(TAG, msg, th, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Get the uptime in ms for testcase purpose, such as launch time.
     *
     * @return the time of milliseconds since boot.
     */
    public static long getUptimeMillis() {
        // Uptime does not advance during deep sleep, so it suits measuring intervals within one
        // run, such as launch time.
        return SystemClock.uptimeMillis();
    }
}

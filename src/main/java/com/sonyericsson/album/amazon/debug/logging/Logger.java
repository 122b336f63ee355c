package com.sonyericsson.album.amazon.debug.logging;

import android.os.SystemClock;

import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.logging.LogCategory;

/**
 * The class that is used to debug and log in the Amazon package.
 */
public final class Logger {

    public static final String TAG = "Album";

    /**
     * Stack index handed to Log for caller info. Every method here calls Log directly at the same
     * depth, so they share one value. Adding a wrapper layer would shift which frame is reported.
     */
    private static final int LOGGER_CALLER_INFO_STACK_INDEX = 7;

    /**
     * Method that is used for showing value of a given parameter when generating debug statement.
     * @param msg - Message to be displayed.
     * @param value - Value associated with the message.
     */
    public static void d(final String msg, long value) {
        // isEnabled always returns false, so the value and throwable overloads of d never log.
        if (isEnabled()) {
            Log.d(TAG, LogCat.AMAZON, msg, value, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Method similar to d with a value but also prints the stack trace.
     * @param msg - Message to be displayed.
     * @param t - Associated stack trace.
     */
    public static void d(final String msg, Throwable t) {
        if (isEnabled()) {
            Log.d(TAG, LogCat.AMAZON, msg, t, LOGGER_CALLER_INFO_STACK_INDEX);
        }
    }

    /**
     * Method to make a debug statement.
     * @param msg - Message to be displayed.
     */
    public static void d(final String msg) {
        // Not gated by isEnabled, so this form of d always reaches Log.
        Log.d(TAG, LogCat.AMAZON, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method to make an error statement.
     * @param msg - Message to be displayed.
     */
    public static void e(final String msg) {
        // e, i and w pass no category; only the d methods tag their output with LogCat.AMAZON.
        Log.e(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method similar to e but also prints the stack trace.
     * @param msg - Message to be displayed.
     * @param t - Associated stack trace.
     */
    public static void e(final String msg, final Throwable t) {
        Log.e(TAG, msg, t, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method to make an information statement.
     * @param msg - Message to be displayed.
     */
    public static void i(final String msg) {
        Log.i(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method similar to i but also prints the stack trace.
     * @param msg - Message to be displayed.
     * @param t - Associated stack trace.
     */
    public static void i(final String msg, Throwable t) {
        Log.i(TAG, msg, t, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method to make a warning statement.
     * @param msg - Message to be displayed.
     */
    public static void w(final String msg) {
        Log.w(TAG, msg, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method similar to w but also prints the stack trace.
     * @param msg - Message to be displayed.
     * @param t - Associated stack trace.
     */
    public static void w(final String msg, final Throwable t) {
        Log.w(TAG, msg, t, LOGGER_CALLER_INFO_STACK_INDEX);
    }

    /**
     * Method to return time in milliseconds since the system was booted
     * @return time in milliseconds since the system was booted
     */
    public static long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Method that specifies if logging is enabled for debug statements with a value or a throwable.
     * @return - Always false, such logging is disabled
     */
    public static boolean isEnabled() {
        // Returns false unconditionally and does not consult AmazonLogUtils.
        return false;
    }

    /**
     * Single category used for every debug message from this package.
     */
    private enum LogCat implements LogCategory {
        AMAZON
    }
}

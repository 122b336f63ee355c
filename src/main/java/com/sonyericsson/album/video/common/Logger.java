package com.sonyericsson.album.video.common;

import android.util.Log;

/**
 * Logging for the video player: wraps the standard Android log with the player's tag.
 */
public final class Logger {

    /** Tag of every message the video player logs. */
    public static final String TAG = "AlbumVideo";

    private Logger() {
    }

    /**
     * Sends a debug message, logged only when debug logging is enabled for the tag.
     *
     * @param msg the message
     */
    public static void d(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Sends an info message.
     *
     * @param msg the message
     */
    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Sends a warning message.
     *
     * @param msg the message
     */
    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Sends a warning message with the exception that caused it.
     *
     * @param msg the message
     * @param tr the exception
     */
    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    /**
     * Sends an error message.
     *
     * @param msg the message
     */
    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Sends an error message with the exception that caused it.
     *
     * @param msg the message
     * @param tr the exception
     */
    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}

package com.sonyericsson.album.common.util.dependency;

import android.support.annotation.NonNull;

import com.sonyericsson.album.common.logging.Log;

/**
 * Logging class.
 *
 * sLogEnabled is used to manually set when testing/debugging.
 *
 */
public class DependencyLogger {

    private static final String TAG = "Dependency";

    // False in default
    public static boolean sLogEnabled = false;

    private DependencyLogger() {}

    /**
     * Enable the logging manually, useful for testing.
     * @param logEnabled true when enabling logging.
     */
    public static void setLogEnabled(boolean logEnabled) {
        sLogEnabled = logEnabled;
    }

    /**
     * The message is built by the caller even when sLogEnabled is false, so string concatenation
     * at call sites always runs.
     */
    public static void d(@NonNull String msg) {
        if (sLogEnabled) {
            // change the msg when testing/debugging
        }
    }

    public static void d(@NonNull String msg, @NonNull Throwable throwable) {
        if (sLogEnabled) {
            // change the msg when testing/debugging
        }
    }

    /**
     * Errors are always written to Log, regardless of sLogEnabled.
     */
    public static void e(@NonNull String msg) {
        Log.e(TAG, msg);
    }

    public static void e(@NonNull String msg, @NonNull Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

}

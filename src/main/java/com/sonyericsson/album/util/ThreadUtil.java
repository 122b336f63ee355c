package com.sonyericsson.album.util;

import android.os.Looper;

/**
 * Utility class for thread related function.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * Throws Exception if it is running on the main thread.
     */
    public static void throwsIfRunningOnMainThread() {
        if (isRunningOnMainThread()) {
            // Unchecked, so callers do not have to declare it.
            throw new RuntimeException("Not allowed to run on main thread.");
        }
    }

    /**
     * Throws Exception if it is not running on the main thread.
     */
    public static void throwsIfNotRunningOnMainThread() {
        if (!isRunningOnMainThread()) {
            throw new RuntimeException("This task should run on the main thred.");
        }
    }

    /**
     * Check if it is running on main thread.
     * @return true if it is running on main thread otherwise false.
     */
    public static boolean isRunningOnMainThread() {
        // A thread without a looper has myLooper() null, which never matches the main looper, so
        // it counts as not the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}

package com.draratro.snei.np.android.common;

import android.util.Log;

import java.util.Locale;

/**
 * The library's log: warn() for problems, trace() for tracing; messages are String.format patterns.
 */
public final class NpLog {

    private NpLog() {
    }

    /**
     * Logs a problem.
     *
     * @param tag the log tag
     * @param format the message pattern
     * @param args the pattern's arguments
     */
    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    /**
     * Logs a trace message.
     *
     * @param tag the log tag
     * @param format the message pattern
     * @param args the pattern's arguments
     */
    public static void trace(String tag, String format, Object... args) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, format(format, args));
        }
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}

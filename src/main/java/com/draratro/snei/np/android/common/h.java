package com.draratro.snei.np.android.common;

import android.util.Log;

import java.util.Locale;

/**
 * The library's log: a() for problems, c() for tracing; messages are String.format patterns.
 */
public final class h {

    private h() {
    }

    /**
     * Logs a problem.
     *
     * @param tag the log tag
     * @param format the message pattern
     * @param args the pattern's arguments
     */
    public static void a(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    /**
     * Logs a trace message.
     *
     * @param tag the log tag
     * @param format the message pattern
     * @param args the pattern's arguments
     */
    public static void c(String tag, String format, Object... args) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, format(format, args));
        }
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}

package com.sonyericsson.album.common.logging;

import com.sonyericsson.album.logging.LogCategory;

/**
 * Wrapper of the Android log used by the album's loggers. The overloads taking a stack index
 * prefix the message with the caller's class, method and line: the index counts the frames of
 * {@link Thread#getStackTrace()} from that call down to the caller of the logger class that
 * called this one.
 */
public final class Log {

    private static final int DEBUG = android.util.Log.DEBUG;

    private static final int INFO = android.util.Log.INFO;

    private static final int WARN = android.util.Log.WARN;

    private static final int ERROR = android.util.Log.ERROR;

    private Log() {
    }

    /**
     * Sends a debug message.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * Sends a debug message with a throwable.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     */
    public static void d(String tag, String msg, Throwable th) {
        android.util.Log.d(tag, msg, th);
    }

    /**
     * Sends a debug message prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param stackIndex the stack index of the caller.
     */
    public static void d(String tag, String msg, int stackIndex) {
        log(DEBUG, tag, null, msg, null, stackIndex);
    }

    /**
     * Sends a debug message with a throwable, prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     * @param stackIndex the stack index of the caller.
     */
    public static void d(String tag, String msg, Throwable th, int stackIndex) {
        log(DEBUG, tag, null, msg, th, stackIndex);
    }

    /**
     * Sends a debug message of a category, prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param category the log category.
     * @param msg the message.
     * @param stackIndex the stack index of the caller.
     */
    public static void d(String tag, LogCategory category, String msg, int stackIndex) {
        log(DEBUG, tag, category, msg, null, stackIndex);
    }

    /**
     * Sends a debug message of a category with a throwable, prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param category the log category.
     * @param msg the message.
     * @param th the throwable.
     * @param stackIndex the stack index of the caller.
     */
    public static void d(String tag, LogCategory category, String msg, Throwable th,
            int stackIndex) {
        log(DEBUG, tag, category, msg, th, stackIndex);
    }

    /**
     * Sends a debug message of a category with a value (e.g. a time in ms), prefixed with the
     * caller info.
     *
     * @param tag the log tag.
     * @param category the log category.
     * @param msg the message.
     * @param value the value shown after the message.
     * @param stackIndex the stack index of the caller.
     */
    public static void d(String tag, LogCategory category, String msg, long value,
            int stackIndex) {
        log(DEBUG, tag, category, msg + " " + value, null, stackIndex);
    }

    /**
     * Sends an info message.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    /**
     * Sends an info message prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param stackIndex the stack index of the caller.
     */
    public static void i(String tag, String msg, int stackIndex) {
        log(INFO, tag, null, msg, null, stackIndex);
    }

    /**
     * Sends an info message with a throwable, prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     * @param stackIndex the stack index of the caller.
     */
    public static void i(String tag, String msg, Throwable th, int stackIndex) {
        log(INFO, tag, null, msg, th, stackIndex);
    }

    /**
     * Sends a warning message.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /**
     * Sends a warning message with a throwable.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     */
    public static void w(String tag, String msg, Throwable th) {
        android.util.Log.w(tag, msg, th);
    }

    /**
     * Sends a warning message prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param stackIndex the stack index of the caller.
     */
    public static void w(String tag, String msg, int stackIndex) {
        log(WARN, tag, null, msg, null, stackIndex);
    }

    /**
     * Sends a warning message with a throwable, prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     * @param stackIndex the stack index of the caller.
     */
    public static void w(String tag, String msg, Throwable th, int stackIndex) {
        log(WARN, tag, null, msg, th, stackIndex);
    }

    /**
     * Sends an error message.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * Sends an error message with a throwable.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     */
    public static void e(String tag, String msg, Throwable th) {
        android.util.Log.e(tag, msg, th);
    }

    /**
     * Sends an error message prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param stackIndex the stack index of the caller.
     */
    public static void e(String tag, String msg, int stackIndex) {
        log(ERROR, tag, null, msg, null, stackIndex);
    }

    /**
     * Sends an error message with a throwable, prefixed with the caller info.
     *
     * @param tag the log tag.
     * @param msg the message.
     * @param th the throwable.
     * @param stackIndex the stack index of the caller.
     */
    public static void e(String tag, String msg, Throwable th, int stackIndex) {
        log(ERROR, tag, null, msg, th, stackIndex);
    }

    private static void log(int priority, String tag, LogCategory category, String msg,
            Throwable th, int stackIndex) {
        println(priority, tag, category, msg, th, stackIndex);
    }

    private static void println(int priority, String tag, LogCategory category, String msg,
            Throwable th, int stackIndex) {
        String text = buildMessage(category, msg, stackIndex);
        if (th != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(th);
        }
        android.util.Log.println(priority, tag, text);
    }

    private static String buildMessage(LogCategory category, String msg, int stackIndex) {
        StringBuilder sb = new StringBuilder();
        if (category != null) {
            sb.append('[').append(category).append("] ");
        }
        String callerInfo = getCallerInfo(stackIndex);
        if (callerInfo != null) {
            sb.append(callerInfo).append(": ");
        }
        return sb.append(msg).toString();
    }

    private static String getCallerInfo(int stackIndex) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stackIndex < 0 || stackIndex >= stack.length) {
            return null;
        }
        StackTraceElement caller = stack[stackIndex];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + '.'
                + caller.getMethodName() + '(' + caller.getLineNumber() + ')';
    }
}

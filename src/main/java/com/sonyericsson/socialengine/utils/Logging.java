/*
 * Wraps android.util.Log under one tag, prefixing each message with the thread name and the
 * calling class and method, read from the current stack trace.
 */
package com.sonyericsson.socialengine.utils;

import android.util.Log;

/**
 * Logging class. Used for logging info types. To be able to search for the
 * appropriate logs on log cat they are all tagged with the string that is
 * defined in {@link #TAG}
 */
public class Logging {

  private static final String TAG = "SocialEngine";

  private static final boolean PRINT_THREAD_NAME = true;

  private static final boolean PRINT_CLASS_NAMES = true;

  private static final boolean PRINT_METHOD_NAME = true;

  private static final boolean ENABLE_DEBUG_LOGGING = true;

  public static void logD(String message) {
    // Debug output depends only on the constant flag, while the other levels ask Log.isLoggable
    // for the tag.
    if (ENABLE_DEBUG_LOGGING) {
      Log.d(TAG, decorateMsg(message));
    }
  }

  public static void logW(String message) {
    if (Log.isLoggable(TAG, Log.WARN)) {
      Log.w(TAG, decorateMsg(message));
    }
  }

  public static void logE(String message) {
    if (Log.isLoggable(TAG, Log.ERROR)) {
      Log.e(TAG, decorateMsg(message));
    }
  }

  public static void logI(String message) {
    if (Log.isLoggable(TAG, Log.INFO)) {
      Log.i(TAG, decorateMsg(message));
    }
  }

  private static String decorateMsg(String message) {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

    // Index 4 is expected to be the method that called a logX method, so decorateMsg must be
    // reached through exactly one logX call.
    int traceElement = 4;
    String callingMethodName = stackTraceElements[traceElement].getMethodName();
    String callingClassName = stackTraceElements[traceElement].getClassName();

    // Keeps the simple name: "com.x.Foo" becomes "Foo", and a name without a dot stays whole,
    // since lastIndexOf returns -1.
    callingClassName = callingClassName.substring(callingClassName.lastIndexOf(".") + 1);

    StringBuilder logBuilder = new StringBuilder();
    if (PRINT_THREAD_NAME) {
      logBuilder.append("[").append(Thread.currentThread().getName()).append("] ");
    }
    if (PRINT_CLASS_NAMES) {
      logBuilder.append(callingClassName);
    }
    if (PRINT_METHOD_NAME) {
      logBuilder.append(".").append(callingMethodName);
    }
    if (logBuilder.length() > 0) {
      logBuilder.append(": ");
    }
    logBuilder.append(message);

    return logBuilder.toString();
  }
}

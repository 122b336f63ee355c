/*
 * Routes log calls through a level filter and builds the message only when it will be written, so
 * callers pass message parts as varargs instead of concatenating them. format joins the parts in
 * StringBuilders borrowed from a shared pool.
 */
package com.prirevik.utils;

import android.util.Log;

/**
 * Wrapper that performs fast string building only if the log is being written.
 * Also wraps isLoggable out of android.util.* for easier debug.
 */
@SuppressWarnings("unchecked")
public class Logging {
	private final static int DEBUG_LEVEL = Log.DEBUG;
	/**
	 * The wrapped pool starts with one builder in an array of eight slots.
	 */
	private static ConcurrentObjectPool<StringBuilder> builderPool = new ObjectPool<StringBuilder>(8,
			new StringBuilder()).getConcurrent();

	private static boolean isLoggable(String tag, int level) {
		// Levels below DEBUG, such as VERBOSE, are rejected here before the platform check, so v
		// never writes.
		boolean res = (level >= DEBUG_LEVEL);
		if (res) {
			res = Log.isLoggable(tag, level);
		}
		return res;
	}

	public static void v(String tag, Object... msg) {
		if (Logging.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, format(msg));
		}
	}
    
    public static void d(String tag, Object... msg) {
        if (Logging.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, format(msg));
        }
    }

	public static void i(String tag, Object... msg) {
		if (Logging.isLoggable(tag, Log.INFO)) {
			Log.i(tag, format(msg));
		}
	}
	
	public static void w(String tag, Object... msg) {
		if (Logging.isLoggable(tag, Log.WARN)) {
			Log.w(tag, format(msg));
		}
	}

	public static void e(String tag, Object... msg) {
		if (Logging.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, format(msg));
		}
	}

	public static void wtf(String tag, Object... msg) {
		if (Logging.isLoggable(tag, Log.ASSERT)) {
			Log.wtf(tag, format(msg));
		}
	}
	
	@SuppressWarnings("rawtypes")
	static String format(Object... msg) {
		StringBuilder str = builderPool.getObject();
		if (str == null){
			str = new StringBuilder(40);
		}
		// A pooled builder still holds the previous message, so it is emptied before appending.
		str.setLength(0);
		for (Object cand : msg) {
			str.append(cand);
		}
		String res = str.toString();
		builderPool.putObject(str);
		return res;
	}
}

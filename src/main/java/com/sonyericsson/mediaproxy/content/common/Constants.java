package com.sonyericsson.mediaproxy.content.common;

/**
 * Constants class has all the global constant string pool.
 */
public class Constants {
    /**
     * Constant String to log from MediaProxyContent
     */
    public static final String LOG_TAG = "MediaProxyContent";
}

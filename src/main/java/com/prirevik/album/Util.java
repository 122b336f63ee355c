package com.prirevik.album;

/**
 * Utility functions and constants.
 */
public class Util {

    /**
     * Log tag when writing to the log.
     */
    public static final String LOG_TAG = "com.prirevik.album";

}

package com.sonyericsson.album.amazon.debug.logging;

/**
 * Logging utilities
 *
 */
public final class AmazonLogUtils {

    /**
     * Stored by setEnabled, but isEnabled below does not read it.
     */
    private static boolean sIsEnabled;

    /**
     * Change the status of the logger
     * @param enable if true enables logging
     */
    public static void setEnabled(final boolean enable) {
        sIsEnabled = enable;
    }

    /**
     * Returns the status of the logger
     * @return always false
     */
    public static boolean isEnabled() {
        // Returns false regardless of setEnabled.
        return false;
    }

}

package com.sonyericsson.album.util;

/**
 * Debug helpers of the album.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Formatting of log messages.
     */
    public static final class Log {

        private Log() {
        }

        /**
         * Formats a log message so that it names the class it comes from.
         *
         * @param clazz the class that logs.
         * @param msg the message.
         * @return the message prefixed with the simple name of the class.
         */
        public static String format(Class<?> clazz, String msg) {
            return "[" + clazz.getSimpleName() + "] " + msg;
        }
    }
}

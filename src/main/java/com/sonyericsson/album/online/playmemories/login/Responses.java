package com.sonyericsson.album.online.playmemories.login;

/**
 * Container for holding various constants.
 */
public class Responses {
    /**
     * Error codes.
     */
    public static class ErrorCodes {

        /**
         * For the case where the user must read and accept TOS before using the service (first
         * account registration).
         */
        public static final String TERMS_OF_SERVICE = "401100";

        /**
         * For the case where the user must re-read and accept TOS before being able to log in
         * again.
         */
        public static final String REACCEPT_TERMS_OF_SERIVCE = "401105";

        /**
         * Unknown error code.
         */
        public static final String UNKNOWN_ERROR = "-1";
    }
}

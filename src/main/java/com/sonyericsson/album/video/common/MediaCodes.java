package com.sonyericsson.album.video.common;

import com.sonyericsson.album.video.R;

/**
 * The MediaCodes class provides definitions of generic error codes.
 */
public final class MediaCodes {

    /**
     * It is not allowed to instantiate MediaCodes.
     */
    private MediaCodes() {
    }

    /**
     * StageFright error definitions.
     */
    public interface StageFrightErrors {
        /**
         * Base error number for StageFright error messages.
         */
        int BASE = -1000;
        /**
         * Connection already established.
         */
        int ALREADY_CONNECTED = BASE;
        /**
         * Not connected.
         */
        int NOT_CONNECTED = BASE - 1;
        /**
         * Unknown host.
         */
        int UNKNOWN_HOST = BASE - 2;
        /**
         * Can't connect to server.
         */
        int CANNOT_CONNECT = BASE - 3;
        /**
         * I/O error.
         */
        int IO = BASE - 4;
        /**
         * Connection lost.
         */
        int CONNECTION_LOST = BASE - 5;
        /**
         * Malformed data.
         */
        int MALFORMED = BASE - 7;
        /**
         * Out of range.
         */
        int OUT_OF_RANGE = BASE - 8;
        /**
         * Buffer too small.
         */
        int BUFFER_TOO_SMALL = BASE - 9;
        /**
         * Unsupported stream.
         */
        int UNSUPPORTED = BASE - 10;

        /**
         * End of stream.
         */
        int END_OF_STREAM = BASE - 11;

        /**
         * No license.
         */
        int NO_LICENSE = BASE - 13;
    }

    /**
     * Error code definitions for exceptions in Android.
     */
    public interface GeneralErrors {
        /**
         * No error.
         */
        int NONE_ERROR = 0;
        /**
         * Runtime Exception or Error thrown in Java code.
         * Used when thrown class is not mapped to any of the specific exceptions below.
         */
        int ERROR_UNKNOWN = 0x80000000;
        /**
         * IllegalArgumentException.
         */
        int ILLEGAL_ARGUMENT = -1081;
        /**
         * Generic DRM error code.
         */
        int DRM = -1084;
        /**
         * IllegalStateException thrown when calling player API in invalid state.
         */
        int ILLEGAL_STATE = -1083;
        /**
         * SecurityException thrown when caller application does not have sufficient rights.
         */
        int SECURITY = -1082;
        /**
         * Expired license error
         */
        int LICENSE_EXPIRED = -1085;
        /**
         * Invalid license error
         */
        int LICENSE_INVALID = -1086;
        /**
         * The default error code.
         * This error code means that the error is not specific.
         */
        int DEFAULT = 1;
    }

    /**
     * Returns a message resource id depending of the error code.
     * @param errorCode The error code
     * @return Message resource id
     */
    public static int getErrorMessage(int errorCode) {
        // Only MALFORMED (BASE - 7 = -1007) gets its own message. Every other code, including
        // ERROR_UNKNOWN (0x80000000, Integer.MIN_VALUE), the general codes -1081 to -1086, DEFAULT
        // 1 and the undefined gaps BASE - 6 and BASE - 12, falls back to the generic failure text.
        int messageResourceId = R.string.video_playback_error_generic_failure_txt;
        // Compared by exact value. StageFright codes run from -1000 down to -1013 and do not
        // overlap the general codes.
        if (errorCode == StageFrightErrors.MALFORMED) {
            messageResourceId = R.string.video_playback_error_media_invalid_url_txt;
        }
        return messageResourceId;
    }

}

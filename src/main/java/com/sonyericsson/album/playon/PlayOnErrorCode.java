package com.sonyericsson.album.playon;

/**
 * This class represents the error code while casting.
 */
public final class PlayOnErrorCode {

    /**
     * ERROR_UNKNOWN is 0. The specific codes start at 100.
     */
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_CAST_DISCONNECTED = 100;
    public static final int ERROR_UNSUPPORTED_FILE = 101;
    public static final int ERROR_PERMISSION_DENIED = 102;

    /**
     * Constants only; the private constructor blocks instantiation.
     */
    private PlayOnErrorCode() {
    }
}

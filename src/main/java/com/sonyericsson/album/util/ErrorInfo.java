package com.sonyericsson.album.util;

/**
 * Encapsulates a specific error code and message string.
 */
public class ErrorInfo {
    /**
     * Values are fixed at construction.
     */
    private final int mCode;
    private final String mTitle;
    private final String mMessage;

    /**
     * Create the error object.
     *
     * @param code The error code.
     * @param title Short error description.
     * @param message Longer error description.
     */
    public ErrorInfo(int code, String title, String message) {
        // Stored as given, with no checks; null title or message included.
        mCode = code;
        mTitle = title;
        mMessage = message;
    }

    /**
     * Get the error code.
     *
     * @return The error code.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Get short error message.
     *
     * @return Short error message.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get longer error message.
     *
     * @return Longer error message.
     */
    public String getMessage() {
        return mMessage;
    }
}

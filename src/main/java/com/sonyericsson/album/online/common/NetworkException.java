package com.sonyericsson.album.online.common;

/**
 * An exception for network related exceptions.
 */
public class NetworkException extends RuntimeException {
    private static final long serialVersionUID = -2607312888701595765L;

    private final int mStatusCode;

    /**
     * Creates a new network exception with the specified message and status code.
     * @param message The textual message describing the error.
     * @param statusCode The status code.
     */
    public NetworkException(String message, int statusCode) {
        // The status code is appended to the message, so "Upload failed" with 503 reads "Upload
        // failed 503". It is also kept separately for callers.
        super(message + " " + statusCode);
        mStatusCode = statusCode;
    }

    /**
     * Gets the status code number.
     * @return The status code number.
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}

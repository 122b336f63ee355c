/*
 * Checked exception that tags a sync failure with a SyncError. Every constructor delegates to the
 * three-argument one, so the message and the cause may each be null.
 */
package com.sonyericsson.album.amazon.sync;

public class SyncException extends Exception {

    private final SyncError mError;

    public SyncException(SyncError error) {
        this(error, null, null);
    }

    public SyncException(SyncError error, String message) {
        this(error, message, null);
    }

    public SyncException(SyncError error, String message, Throwable cause) {
        super(message, cause);
        mError = error;
    }

    public SyncException(SyncError error, Throwable throwable) {
        this(error, null, throwable);
    }

    public SyncError getError() {
        return mError;
    }
}

package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.provider.Composable;

/**
 * An operation is base class for all operations that needs to communication with the PlayMemories
 * server.
 */
public abstract class Operation implements Composable {

    protected final Context mContext;
    private ErrorResponse mError;

    /**
     * Creates an operation.
     *
     * @param context The context.
     */
    public Operation(Context context) {
        mContext = context;
    }

    @Override
    public boolean isCancelled() {
        // Operations never report cancellation, and cancel() does nothing. A started operation
        // always runs to its end.
        return false;
    }

    @Override
    public void cancel() {
        // Empty
    }

    /**
     * Get if an error occurred while running this operation.
     * @return true if an error occurred when running the operation.
     */
    public boolean hasError() {
        // The error is only what a caller passed to setError. This class never sets it itself.
        return mError != null;
    }

    /**
     * Get the error response if such occurred when running the operation.
     * @return The error response or null if no error occurred.
     */
    public ErrorResponse getError() {
        return mError;
    }

    /**
     * Set the error that occurred when running this operation.
     * @param error The error that occurred when running this operation.
     */
    public void setError(ErrorResponse error) {
        mError = error;
    }
}

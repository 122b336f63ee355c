/*
 * Checked exception that carries an ErrorInfo, taking its message and cause from it and handing it
 * back unchanged through getError.
 */
package com.velnenor.picnic;

public class PicnicException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ErrorInfo mError;
    
    public PicnicException(final ErrorInfo error) {
        super(error.getMessage(), error.getThrowable());
        mError = error;
    }

    public ErrorInfo getError() {
        return mError;
    }
}

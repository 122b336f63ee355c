package com.sonyericsson.album.online.playmemories.login;

import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.provider.Result;

/**
 * The outcome of a login operation run in a background task: the result it composed and the
 * error the server answered with, if any.
 */
final class OperationResult {

    private ErrorResponse mError;

    private Result mResult;

    /**
     * Creates an operation result.
     *
     * @param error the server's error, or null if there is none
     * @param result the result of the operation
     */
    OperationResult(ErrorResponse error, Result result) {
        mError = error;
        mResult = result;
    }

    /**
     * @return the server's error, or null if the server reported none
     */
    ErrorResponse getError() {
        return mError;
    }

    /**
     * @param error the server's error, or null if there is none
     */
    void setError(ErrorResponse error) {
        mError = error;
    }

    /**
     * @return the result of the operation
     */
    Result getResult() {
        return mResult;
    }

    /**
     * @param result the result of the operation
     */
    void setResult(Result result) {
        mResult = result;
    }
}

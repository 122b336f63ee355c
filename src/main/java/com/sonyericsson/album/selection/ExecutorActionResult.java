/*
 * Outcome of an executor action: a success flag, the number of affected items, and optionally
 * selection data or an error type; results of several steps can be merged with append.
 */
package com.sonyericsson.album.selection;

public class ExecutorActionResult {
    public enum ErrorType {
        AIRPLANE_MODE,
        AMAZON_ACCOUNT_ERROR,
        SERVER_ERROR,
        NO_NETWORK,
        GENERAL,
        GENERAL_WAITING,
        NO_EXIST_ERROR
    }

    boolean mSuccess = true;
    int mAffectedItems;
    private SelectionData mSelectionData;
    private ErrorType mErrorType;

    ExecutorActionResult(boolean success, int affectedItems) {
        mSuccess = success;
        mAffectedItems = affectedItems;
    }

    ExecutorActionResult(boolean success) {
        this(success, 0);
    }

    ExecutorActionResult(SelectionData selectionData) {
        this(true);
        mSelectionData = selectionData;
    }

    ExecutorActionResult(boolean success, ErrorType errorType) {
        this(success);
        mErrorType = errorType;
    }

    public int getAffectedItems() {
        return mAffectedItems;
    }

    /**
     * Success is ANDed and counts are summed, and once failed the first error type seen is kept,
     * e.g. (true, 3) appended with a failed NO_NETWORK result gives false, 3, NO_NETWORK.
     */
    void append(ExecutorActionResult result) {
        mSuccess &= result.mSuccess;
        mAffectedItems += result.mAffectedItems;
        if (!mSuccess && mErrorType == null) {
            mErrorType = result.getErrorType();
        }
    }

    SelectionData getSelectionData() {
        return mSelectionData;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}

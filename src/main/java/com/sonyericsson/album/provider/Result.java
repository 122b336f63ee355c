package com.sonyericsson.album.provider;

import android.net.Uri;

/**
 * Generic result object for data providers/persisters.
 */
public class Result {

    /**
     * -1 marks "no error code". append never copies it over a real code.
     */
    private static final int UNSET = -1;

    private boolean mIsOk;
    private boolean mIsCancelled;
    private int mCount;
    private Uri mUri;
    private String mId;
    private int mErrorCode;

    /**
     * Constructor.
     *
     * @param isOk True if ok.
     * @param isCancelled True if cancelled
     * @param count The count.
     * @param uri The uri.
     */
    public Result(boolean isOk, boolean isCancelled, int count, Uri uri) {
        mIsOk = isOk;
        mIsCancelled = isCancelled;
        mCount = count;
        mUri = uri;
        mErrorCode = UNSET;
    }

    /**
     * Creates a new failed result.
     *
     * @param code Error opcode.
     * @return Failed result.
     */
    public static Result newError(int code) {
        // The error result is not ok and not cancelled, and carries the given code.
        Result result = newFailed();
        result.setErrorCode(code);
        return result;
    }

    /**
     * Creates a new ok result.
     *
     * @return OK result.
     */
    public static Result newOk() {
        // Factory results use Uri.EMPTY, so getUri is non-null unless set otherwise. The id stays
        // null until set.
        return new Result(true, false, 0, Uri.EMPTY);
    }

    /**
     * Creates a new ok result.
     *
     * @param count The count.
     * @return OK result.
     */
    public static Result newOk(int count) {
        return new Result(true, false, count, Uri.EMPTY);
    }

    /**
     * Creates a new ok result.
     *
     * @param count The count.
     * @param uri The uri.
     * @return OK result.
     */
    public static Result newOk(int count, Uri uri) {
        return new Result(true, false, count, uri);
    }

    /**
     * Creates a new failed result.
     *
     * @return Failed result.
     */
    public static Result newFailed() {
        return new Result(false, false, 0, Uri.EMPTY);
    }

    /**
     * Creates a new cancelled result.
     *
     * @return Cancelled result.
     */
    public static Result newCancelled() {
        // A cancelled result still reports isOk true.
        return new Result(true, true, 0, Uri.EMPTY);
    }

    /**
     * Appends a result to this object.
     *
     * @param result The result to append.
     * @return This instance of the result.
     */
    public Result append(Result result) {
        // ok stays true only if both results are ok, and cancelled is set if either is cancelled.
        // Counts add up, while uri and id are taken from the appended result even when null. For
        // example, newOk(3).append(newFailed()) is not ok and has count 3.
        mIsOk &= result.isOk();
        mIsCancelled |= result.isCancelled();
        mUri = result.getUri();
        mCount += result.getCount();
        mId = result.getId();
        int errorCode = result.getErrorCode();
        if (errorCode != UNSET) { // Just override with an error, never with unset
            mErrorCode = errorCode;
        }
        return this;
    }

    /**
     * Checks if error has a specific error code.
     *
     * @param code the error code to check
     * @return true if it is that error code, else false.
     */
    public boolean isError(final int code) {
        return mErrorCode == code;
    }

    /**
     * @return Get the status of the result.
     */
    public boolean isOk() {
        return mIsOk;
    }

    /**
     * Set the status of the result.
     *
     * @param isOk True if ok. False if not ok.
     */
    public void setOk(boolean isOk) {
        mIsOk = isOk;
    }

    /**
     * @return True if the result is cancelled.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Cancels the result.
     */
    public void cancel() {
        mIsCancelled = true;
    }

    /**
     * @return The number of the results.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Set the count.
     *
     * @param count The count.
     */
    public void setCount(int count) {
        mCount = count;
    }

    /**
     * Retrieve the uri.
     *
     * @return The uri.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Set the uri.
     *
     * @param uri The uri.
     */
    public void setUri(Uri uri) {
        mUri = uri;
    }

    /**
     * @return  persistable string ID
     */
    public String getId() {
        return mId;
    }

    /**
     * Set ID.
     *
     * @param id The id.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Gets the error code.
     * @return the error code of the result, -1 if not set or unknown.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Sets the error code.
     * @param code the opcode that describes the result
     */
    public void setErrorCode(final int code) {
        mErrorCode = code;
    }

    @Override
    public String toString() {
        // Cancelled takes precedence over ok in this text.
        return "result: " + (mIsCancelled ? "Cancelled" : (mIsOk ? "OK" : "Failed"));
    }
}

package com.sonyericsson.album.recovery.service;

import android.os.Bundle;

/**
 * The class which retains the result (success or failure) of a recovery task.
 */
class RecoveryTaskResult implements SyncExecutable.Result {

    private final boolean mIsSucceeded;
    private final int mFailedReason;
    private final Bundle mExtraInfo;
    private int mCompletedCount;
    private long mCompletedTime;

    /**
     * Constructor
     *
     * @param isSucceeded Whether the recovery task succeeded or not
     * @param failedReason The int indicating the reason of the task's failure
     * @param extraInfo Any extra information
     * @param completedCount The number of completed items
     * @param completedTime The completed time
     */
    RecoveryTaskResult(boolean isSucceeded, int failedReason, Bundle extraInfo,
            int completedCount, long completedTime) {
        mIsSucceeded = isSucceeded;
        mFailedReason = failedReason;
        mExtraInfo = extraInfo;
        mCompletedCount = completedCount;
        mCompletedTime = completedTime;
    }

    @Override
    public boolean isSucceeded() {
        return mIsSucceeded;
    }

    @Override
    public int getFailedReason() {
        return mFailedReason;
    }

    @Override
    public Bundle getExtraInfo() {
        // Returns the stored Bundle itself rather than a copy, so a caller's changes show up in
        // this result.
        return mExtraInfo;
    }

    @Override
    public int getCompletedCount() {
        return mCompletedCount;
    }

    @Override
    public long getCompletedTime() {
        return mCompletedTime;
    }

    void setCompletedCount(final int completedCount) {
        mCompletedCount = completedCount;
    }

    void setCompletedTime(final long completedTime) {
        mCompletedTime = completedTime;
    }

    static class Success extends RecoveryTaskResult {
        Success(int completedCount, long completedTime) {
            // Failed reason 0 here equals FAILED_REASON_INVALID, so read getFailedReason only when
            // isSucceeded is false.
            super(true, 0, new Bundle(), completedCount, completedTime);
        }
    }

    static class Failed extends RecoveryTaskResult {
        Failed(int reason) {
            // A failure starts with zero count and zero time; setCompletedCount and
            // setCompletedTime may fill them in afterwards.
            super(false, reason, new Bundle(), 0, 0L);
        }
    }
}

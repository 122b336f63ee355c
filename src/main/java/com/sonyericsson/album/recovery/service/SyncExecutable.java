package com.sonyericsson.album.recovery.service;

import android.os.Bundle;

/**
 * A recovery task that runs to its end on the calling thread. The recovery service runs the
 * submitted task through this interface on its worker thread; a cancel interrupts that thread.
 */
interface SyncExecutable {

    /**
     * Receives the progress of a running task.
     */
    interface Callback {

        /**
         * Called when the task has completed more items.
         *
         * @param count the number of items completed so far by this task.
         */
        void onProgressUpdate(int count);
    }

    /**
     * The outcome of a task. The result code is 1 for success; otherwise it is the failure
     * reason, which the service hands to the listeners' onFailed (2: error, 3: canceled).
     */
    interface Result {

        /**
         * Creates a successful result.
         *
         * @param completedCount the number of completed items.
         * @return the result.
         */
        static Result createSuccess(int completedCount) {
            return new RecoveryTaskResult.Success(completedCount, 0L);
        }

        /**
         * Creates a failed result.
         *
         * @param code the failure code.
         * @return the result.
         */
        static Result createFailure(int code) {
            return new RecoveryTaskResult.Failed(code);
        }

        /**
         * @return true if the task succeeded.
         */
        boolean isSucceeded();

        /**
         * @return the failure reason, only meaningful when the task failed.
         */
        int getFailedReason();

        /**
         * @return extra information about the result.
         */
        Bundle getExtraInfo();

        /**
         * @return the number of completed items.
         */
        int getCompletedCount();

        /**
         * @return the time the task took, in ms.
         */
        long getCompletedTime();

        /**
         * @return 1 if the task succeeded, else the failure reason.
         */
        default int getResultCode() {
            return isSucceeded() ? 1 : getFailedReason();
        }
    }

    /**
     * Runs the task on the calling thread.
     *
     * @param callback receives the progress, may be null.
     * @return the result.
     */
    Result executeSync(Callback callback);
}

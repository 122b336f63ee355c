package com.sonyericsson.album.places.storage.jobs;

/**
 * Represents a job to be executed by the {@link JobExecutor}.
 *
 * Jobs can be canceled - which means that they either halt their operation if
 * possible and attempt to exit immediately.
 *
 * Note: Canceling a job does not guarantee that no callback will be called since
 * if the job has completed and it was not canceled in time the onJobComplete may
 * be called.
 */
public interface Job extends Runnable {

    /**
     * Callback for controlling the job flow.
     */
    interface Callback {

        /**
         * Called when a job execution is completed.
         * @param id The id of the job completed.
         * @param item The result of the job completed.
         */
        void onJobCompleted(int id, Object item);

        /**
         * Called when a job cancellation is completed.
         * @param id The id of the job cancelled.
         */
        void onJobCanceled(int id);
    }

    /**
     * Sets the id of the job.
     * @param id The id to set.
     */
    void setJobId(int id);

    /**
     * Sets the callback object to set.
     *
     * @param callback The callback to set.
     */
    void setCallback(Callback callback);

    /**
     * Cancels job execution if possible and prevents future callbacks.
     */
    void cancel();

}

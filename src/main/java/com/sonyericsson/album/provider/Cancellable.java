package com.sonyericsson.album.provider;

/**
 * Interface for making something cancellable.
 */
public interface Cancellable {
    /**
     * Cancel the job.
     */
    void cancel();

    /**
     * Check if this job is cancelled.
     *
     * @return True if cancelled, else false.
     */
    boolean isCancelled();
}

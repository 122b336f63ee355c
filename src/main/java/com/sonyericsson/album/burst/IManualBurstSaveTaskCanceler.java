package com.sonyericsson.album.burst;

/**
 * An interface to cancel Manual Burst save task.
 */
public interface IManualBurstSaveTaskCanceler {
    /**
     * Reports whether a manual burst save task exists that can be cancelled.
     */
    boolean hasManualBurstSaveTask();
    void cancelManualBurstSaveTask();
}

package com.sonyericsson.album.video.player;

import android.os.Bundle;

/**
 * A check that runs before playback may start (stamina mode, network usage, ...). Run by
 * {@link PreProcessTaskManager}, one after the other.
 */
interface IPreProcessTask {

    /**
     * Runs the task; it calls back done() when finished.
     *
     * @param callback told whether the task succeeded
     */
    void preProcess(PreProcessTaskManager.PreProcessTaskCallback callback);

    /**
     * Saves the state of the task.
     *
     * @param outState the bundle to save into
     */
    void saveState(Bundle outState);

    /**
     * Cancels the task.
     */
    void cancel();
}

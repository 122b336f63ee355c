package com.sonyericsson.album.fullscreen;

/**
 * Listener to receive the Fullscreen initiation progress.
 *
 */
public interface FullscreenInitProgress {

    /**
     * To be called when Fullscreen is fully initialized.
     */
    void onFullScreenInitiated();

}

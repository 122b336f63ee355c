package com.sonyericsson.album.view;

/**
 * A callback interface for notifying when an animation has completed its runs.
 */
public interface AnimationListener {

    /**
     * Callback method for notifying that the current run of an animation has finished.
     */
    void onFinished();
}

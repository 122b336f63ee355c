package com.sonyericsson.album.ui.banner.transition;

/**
 * Listener for {@link TransitionTracker}.
 */
public interface TransitionTrackerListener {

    /**
     * Called when the transition has finished.
     */
    void onFinished();
}

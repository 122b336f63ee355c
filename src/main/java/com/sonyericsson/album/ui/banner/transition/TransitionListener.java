package com.sonyericsson.album.ui.banner.transition;

/**
 * Receiver of transition events.
 */
public interface TransitionListener {

    /**
     * Called when the transition is completed.
     *
     * @see BannerTransition
     */
    void onFinished();

    /**
     * Called when the previous image can be freed and unloaded.
     */
    void onNextReleasable();
}

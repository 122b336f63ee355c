package com.sonyericsson.album.ui.banner.transition;

/**
 * Interface for the {@link ScrollDependentTransition} definition.
 */
public interface ScrollDependentTransition {

    /**
     * Signals start of the transition.
     *
     * @param offset The offset of the current drawable.
     */
    void start(float offset);

    /**
     * Stops the transition. Called when it is no longer visible in the view.
     */
    void stop();

    /**
     * @return Returns whether this transition is still running or not.
     */
    boolean isOngoing();
}

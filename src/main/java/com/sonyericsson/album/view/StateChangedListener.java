package com.sonyericsson.album.view;

/**
 * Interface for listening for changes to the current state.
 */
public interface StateChangedListener {

    /**
     * Invoked when the current state has changed
     * 
     * @param newCurrentState The new current state
     */
    void onStateChanged(State newCurrentState);
}

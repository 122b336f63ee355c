package com.sonyericsson.album.fullscreen.presentation;

/**
 * This interface provides functionality to move sliding window and update slide window.
 */

public interface SlidingWindowController {

    /**
     * Moves to the window which has the choosing focused item index.
     * Window may have different items which will be released.
     * @param index The index of item which should be in the middle of sliding window.
     */
    void moveTo(int index);
}

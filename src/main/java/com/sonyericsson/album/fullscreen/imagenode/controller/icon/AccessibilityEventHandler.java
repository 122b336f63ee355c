package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

/**
 * Interface for accessibility event handling.
 */
public interface AccessibilityEventHandler {

    /**
     * Set frame visibility.
     * @param visible Should frame be visible.
     */
    void setFrameVisibility(boolean visible);

    /**
     * Plays associated talkback when focused by accessibility.
     */
    void playTalkBackItem();
}

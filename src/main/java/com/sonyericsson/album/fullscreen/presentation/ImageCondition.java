package com.sonyericsson.album.fullscreen.presentation;

/**
 * An interface used to signal back info about a loaded image.
 */
public interface ImageCondition {

    /**
     * Called when preview has been loaded.
     */
    void onFulfilled();

    /**
     * Called if preview fails to load.
     */
    void onPreviewFailed();

    /**
     * Called if not able to handle preview. Condition will not be used.
     */
    void onNotHandled();
}

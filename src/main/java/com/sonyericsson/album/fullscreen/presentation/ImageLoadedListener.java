package com.sonyericsson.album.fullscreen.presentation;

/**
 * Listener to signal images have been loaded.
 */
public interface ImageLoadedListener {
    /**
     * Callback when images have been loaded.
     * @param id The id of the image loaded.
     */
    void onImageLoaded(int id);
}

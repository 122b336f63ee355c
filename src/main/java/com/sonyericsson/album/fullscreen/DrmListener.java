package com.sonyericsson.album.fullscreen;

/**
 * Listener to receive events from the fullscreen image provider and animation provider.
 */
public interface DrmListener {

    /**
     * Drm file has no rights and cannot be played.
     *
     * @param fileUri The uri for the media.
     */
    void onNoRights(String fileUri);
}

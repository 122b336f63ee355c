package com.sonyericsson.album.video.player.service;

/**
 * Told when the video player service released its player.
 */
interface OnPlayerReleasedListener {

    /**
     * The player was released.
     */
    void onReleased();
}

package com.sonyericsson.album.video.player.engine;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * MediaPlayerEngineListener Interface.
 */
public interface IMediaPlayerEngineListener {
    /**
     * Notifies the listener that the engine has progressed a certain distance.
     *
     * @param msec The new timestamp in milliseconds.
     */
    void onPositionChanged(int msec);

    /**
     * Notifies the listener that the playable range of the content has been updated.
     *
     * @param msec The new playable range.
     */
    void onPlayableRangeUpdated(int msec);

    /**
     * Notifies the listener that the size of the content to display has been changed.
     *
     * @param width new playable width.
     * @param height new playable height.
     */
    void onVideoSizeChanged(int width, int height);

    /**
     * Notifies the listener that the engine has encountered an error.
     *
     * @param what The type of error.
     * @param extra An extra code specific to the error.
     */
    void onError(int what, int extra);

    /**
     * Notifies the listener that the engine has info to report.
     *
     * @param what The type of info.
     * @param extra An extra code specific to the info.
     */
    void onInfo(int what, int extra);

    /**
     * Notifies the listener that the duration of the media file has been set or changed.
     *
     * @param duration The new duration.
     */
    void onDurationChanged(int duration);

    /**
     * Notifies the listener that the state of the engine has changed.
     *
     * @param state The new state.
     * @param extraStateData The extra Data about the new state (example: Error).
     */
    void onStateChanged(int state, @Nullable Bundle extraStateData);
}

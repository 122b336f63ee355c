package com.sonyericsson.album.video.player.engine;

import android.os.Bundle;

/**
 * An {@link IMediaPlayerEngineListener} that ignores every event, to be extended by listeners
 * that handle only some.
 */
public class MediaPlayerEngineListenerWrapper implements IMediaPlayerEngineListener {

    @Override
    public void onPositionChanged(int msec) {
    }

    @Override
    public void onPlayableRangeUpdated(int msec) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onError(int what, int extra) {
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onDurationChanged(int duration) {
    }

    @Override
    public void onStateChanged(int state, Bundle extraStateData) {
    }
}

/*
 * Holds a MediaPlayer that may not exist yet and forwards each call only once it is set. Until
 * then, void calls do nothing, and getDuration and getCurrentPosition return NOT_SET, which is 0.
 * MediaPlayerHelper's tasks go through it so that calls made before the background initializer has
 * created the player never touch a null reference.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Wrapper class for MediaPlayer.
 *
 * Since the MediaPlayer is not always initialized, all calls need to be checked if it is set
 * beforehand.
 */
public class MediaPlayerWrapper {

    /**
     * Returned as both the duration and the position when there is no player, so callers see 0
     * rather than null or an exception.
     */
    private static final int NOT_SET = 0;
    /**
     * Null until setPlayer is called; nothing here clears it, so release leaves the released
     * player in place.
     */
    private MediaPlayer mPlayer;

    public void setPlayer(MediaPlayer player) {
        mPlayer = player;
    }

    public void prepare() throws IOException {
        // Without a player, prepare and setDataSource return quietly instead of throwing, so
        // callers cannot tell that the call was skipped.
        if (!isSet()) {
            return;
        }
        mPlayer.prepare();
    }

    public Integer getDuration() {
        if (!isSet()) {
            return NOT_SET;
        }
        return mPlayer.getDuration();
    }

    public void setDataSource(String uri) throws IOException {
        if (!isSet()) {
            return;
        }
        mPlayer.setDataSource(uri);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if (!isSet()) {
            return;
        }
        mPlayer.setOnErrorListener(listener);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (!isSet()) {
            return;
        }
        mPlayer.setOnVideoSizeChangedListener(listener);
    }

    public void setSurface(Surface surface) {
        if (!isSet()) {
            return;
        }
        mPlayer.setSurface(surface);
    }

    public void release() {
        if (!isSet()) {
            return;
        }
        mPlayer.release();
    }

    public void setLooping(Boolean looping) {
        if (!isSet()) {
            return;
        }
        mPlayer.setLooping(looping);
    }

    public void setVolume(Float vol1, Float vol2) {
        if (!isSet()) {
            return;
        }
        mPlayer.setVolume(vol1, vol2);
    }

    public void start() {
        if (!isSet()) {
            return;
        }
        mPlayer.start();
    }

    public void pause() {
        if (!isSet()) {
            return;
        }
        mPlayer.pause();
    }

    public Integer getCurrentPosition() {
        if (!isSet()) {
            return NOT_SET;
        }
        return mPlayer.getCurrentPosition();
    }

    public void seekTo(int pos) {
        if (!isSet()) {
            return;
        }
        mPlayer.seekTo(pos);
    }

    private boolean isSet() {
        if (mPlayer != null) {
            return true;
        }
        return false;
    }
}

/*
 * Handles calls on the engine once a data source is set and before preparation. Synchronous
 * prepares move the engine to PREPARED, while asynchronous ones register the prepared listener and
 * move it to PREPARING. Track-aware prepares report the player's selected tracks through the
 * TrackSelectionCallback before PREPARED is entered. IOException maps to the I/O error code and
 * IllegalStateException to the illegal-state code, both through State.ERROR.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.album.video.player.engine.TrackSelectionCallback;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;

import java.io.IOException;

/**
 * State type 1: the data source is set and the player can be prepared. One instance is shared by
 * all callers of createState().
 */
public class InitializedState extends State {

    /**
     * Lazily created single instance that keeps no per-engine data.
     */
    private static InitializedState sState;

    /**
     * Protected rather than private, so subclasses can be made.
     */
    protected InitializedState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static InitializedState createState() {
        if (sState == null) {
            sState = new InitializedState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.INITIALIZED;
    }

    @Override
    public void prepare(IEngineControl engine) {
        try {
            // A blocking prepare; PREPARED is entered only after it returns.
            engine.getMediaPlayer().prepare();
            engine.createState(State.PREPARED);
        } catch (IOException e) {
            engine.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void prepare(IEngineControl engine, SelectedTrack audioTrack,
            SelectedTrack subtitleTrack, TrackSelectionCallback playWhenReady) {
        try {
            // The player returns the tracks it chose from the requested audio and subtitle tracks.
            SelectedTrack[] tracks = engine.getMediaPlayer().prepare(audioTrack, subtitleTrack);
            // The selection is told before PREPARED so that the prepared handling sees it.
            notifyTrackSelected(engine, tracks, playWhenReady);
            engine.createState(State.PREPARED);
        } catch (IOException e) {
            engine.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void prepareAndSeek(IEngineControl engine, int seekTimeMs,
            SelectedTrack audioTrackSelection, SelectedTrack subtitleTrackSelection,
            TrackSelectionCallback playWhenReady) {
        try {
            // The seek time goes to the player together with the track choice, so preparing and
            // seeking happen in one player call.
            SelectedTrack[] tracks = engine.getMediaPlayer().prepareAndSeek(audioTrackSelection,
                    subtitleTrackSelection, seekTimeMs);
            notifyTrackSelected(engine, tracks, playWhenReady);
            engine.createState(State.PREPARED);
        } catch (IOException e) {
            engine.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void prepareAsync(IEngineControl engine, IPlayer.OnPreparedListener callback) {
        try {
            // The listener is set before prepareAsync(), so it is registered before preparation
            // can complete.
            engine.getMediaPlayer().setOnPreparedListener(callback);
            engine.getMediaPlayer().prepareAsync();
            // Only PREPARING is entered here; this method never moves to PREPARED.
            engine.createState(State.PREPARING);
        } catch (IOException e) {
            engine.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void prepareAsync(IEngineControl engine, SelectedTrack audioTrack,
            SelectedTrack subtitleTrack, IPlayer.OnPreparedListener playWhenReady) {
        try {
            // The parameter named playWhenReady is the prepared listener here.
            engine.getMediaPlayer().setOnPreparedListener(playWhenReady);
            engine.getMediaPlayer().prepareAsync(audioTrack, subtitleTrack);
            engine.createState(State.PREPARING);
        } catch (IOException e) {
            engine.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    /**
     * Tells the callback, if any, which tracks the player selected.
     */
    static void notifyTrackSelected(IEngineControl engine, SelectedTrack[] tracks,
            TrackSelectionCallback callback) {
        // Nothing is reported when there is no callback or the player returned no tracks.
        if (callback != null && tracks != null) {
            // The track list is read from the player at this point, so the selected tracks'
            // indices point into the list the player has just after preparing.
            callback.onTrackSelected(tracks, engine.getMediaPlayer().getTrackInfo());
        }
    }

    @Override
    public int getVideoHeight(IEngineControl engine) {
        return engine.getMediaPlayer().getVideoHeight();
    }

    @Override
    public int getVideoWidth(IEngineControl engine) {
        return engine.getMediaPlayer().getVideoWidth();
    }

    @Override
    public void setMute(IEngineControl engine, boolean mute) {
        engine.getMediaPlayer().setMute(mute);
    }

    @Override
    public void setAudioStreamType(IEngineControl engine, int streamType) {
        engine.getMediaPlayer().setAudioStreamType(streamType);
    }

    @Override
    public void setDisplay(IEngineControl engine, SurfaceHolder surfaceHolder) {
        try {
            // A released surface is only logged, and the state does not change.
            engine.getMediaPlayer().setDisplay(surfaceHolder);
        } catch (IllegalArgumentException e) {
            Logger.e("The surface has been released");
        }
    }

    @Override
    public void setSubtitleDisplay(IEngineControl engine, SurfaceHolder surfaceHolder) {
        try {
            engine.getMediaPlayer().setSubtitleSurfaceHolder(surfaceHolder);
        } catch (IllegalStateException e) {
            // Unlike setDisplay, a failure here moves the engine to ERROR.
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void setVideoScalingMode(IEngineControl engine, int mode) {
        try {
            // Both failures are only logged, and the state does not change.
            engine.getMediaPlayer().setVideoScalingMode(mode);
        } catch (IllegalArgumentException e) {
            Logger.e("setVideoScalingMode() parameter would be wrong. mode = " + mode);
        } catch (IllegalStateException e) {
            Logger.e("setVideoScalingMode() in unsupported state.");
        }
    }
}

/*
 * Handles engine requests while fast forwarding that began from a paused player. Each method
 * forwards to the engine's media player and, where the play mode changes, passes the next state
 * type to the engine through createState. Speed and mute are set on the player before the new
 * state type is passed. An IllegalStateException from the player in duration, seek, stop, subtitle
 * or pause calls leads to the ERROR state with the general ILLEGAL_STATE code. Stopping the wind
 * or pausing restores normal speed and the engine's own mute setting and then pauses, so the
 * player returns to PAUSED rather than PLAYING.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.TrackInfo;

/**
 * State type 14: fast forwarding started from pause; it pauses again when winding stops. One instance is shared by all callers of createState().
 */
public class PausedFastForwardingState extends State {

    /**
     * Holds the one shared instance; it is set on the first createState call and is never cleared
     * here.
     */
    private static PausedFastForwardingState sState;

    /**
     * Private so that instances come only from createState.
     */
    private PausedFastForwardingState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static PausedFastForwardingState createState() {
        if (sState == null) {
            sState = new PausedFastForwardingState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        // This constant is also what fastforward passes back to createState when the speed changes
        // but the direction does not.
        return State.PAUSEDFASTFORWARDING;
    }

    @Override
    public int getCurrentPosition(IEngineControl engine) {
        return engine.getMediaPlayer().getCurrentPosition();
    }

    @Override
    public int getDuration(IEngineControl engine) {
        // On an IllegalStateException the engine is moved to ERROR with sub-code 1 and
        // ILLEGAL_STATE, and the caller gets VALUE_UNSET instead of a duration.
        try {
            return engine.getMediaPlayer().getDuration();
        } catch (IllegalStateException e) {
            Logger.e("getDuration() receives illegal state exception", e);
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
        return State.VALUE_UNSET;
    }

    @Override
    public TrackInfo[] getTrackInfo(IEngineControl engine) {
        return engine.getMediaPlayer().getTrackInfo();
    }

    @Override
    public void selectTrack(IEngineControl engine, int index) {
        engine.getMediaPlayer().selectTrack(index);
    }

    @Override
    public void deselectTrack(IEngineControl engine, int index) {
        engine.getMediaPlayer().deselectTrack(index);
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
    public SemcMetaData getMetaData(IEngineControl engine) {
        return SemcMetadataRetriever.getMetaData(engine);
    }

    @Override
    public void seekTo(IEngineControl engine, int msec) {
        try {
            // A seek during the wind keeps the state type unchanged; only a failure moves the
            // engine to ERROR.
            engine.getMediaPlayer().seekTo(msec);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void stop(IEngineControl engine) {
        try {
            // STOPPED is entered only after the player's stop returns; if stop throws, that step
            // is skipped and ERROR is entered instead.
            engine.getMediaPlayer().stop();
            engine.createState(State.STOPPED);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void setDisplay(IEngineControl engine, SurfaceHolder surfaceHolder) {
        try {
            // An IllegalArgumentException is logged as a released surface and swallowed, so the
            // state stays as it is.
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
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void setVideoScalingMode(IEngineControl engine, int mode) {
        try {
            // Neither exception changes the state here; both are only logged, unlike the
            // IllegalStateException cases in other methods.
            engine.getMediaPlayer().setVideoScalingMode(mode);
        } catch (IllegalArgumentException e) {
            Logger.e("setVideoScalingMode() parameter would be wrong. mode = " + mode);
        } catch (IllegalStateException e) {
            Logger.e("setVideoScalingMode() in unsupported state.");
        }
    }

    @Override
    public void stopwinding(IEngineControl engine) {
        // This wind began from a paused player, so ending it goes back to pause rather than to
        // playback.
        pause(engine);
    }

    @Override
    public void pause(IEngineControl engine) {
        try {
            // Speed is reset and mute restored before pausing, because a scrubbing wind may have
            // muted the player and left it at the winding speed.
            engine.getMediaPlayer().setPlaySpeed(IPlayer.NORMAL_PLAY_SPEED);
            engine.getMediaPlayer().setMute(engine.isMute());
            engine.getMediaPlayer().pause();
            engine.createState(State.PAUSED);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void fastforward(IEngineControl engine, float multiplier, boolean scrubbing, boolean pauseLock) {
        // Only a positive multiplier is accepted. For example, 2.0 sets double speed and stays in
        // this state, while 0 or -2.0 is only logged and nothing changes.
        if (multiplier > 0) {
            // Audio is muted while scrubbing and unmuted otherwise; pauseLock is not read here.
            engine.getMediaPlayer().setMute(scrubbing);
            engine.getMediaPlayer().setPlaySpeed(multiplier);
            engine.createState(State.PAUSEDFASTFORWARDING);
        } else {
            Logger.e("fastforward() speed must be positive. speed=" + multiplier);
        }
    }

    @Override
    public void rewind(IEngineControl engine, float multiplier, boolean scrubbing, boolean pauseLock) {
        // A negative multiplier such as -2.0 reverses direction and moves to PAUSEDREWINDING. No
        // start call is made, because the paused state calls start when winding first begins.
        if (multiplier < 0) {
            engine.getMediaPlayer().setMute(scrubbing);
            engine.getMediaPlayer().setPlaySpeed(multiplier);
            engine.createState(State.PAUSEDREWINDING);
        } else {
            Logger.e("rewind() speed must be negative. speed=" + multiplier);
        }
    }
}

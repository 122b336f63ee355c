/*
 * Gives the buffering states a shared set of handlers that forward most calls to the IPlayer from
 * engineControl and change state through engineControl.createState. An IllegalStateException from
 * a player call mostly requests the ERROR state with 1 and ILLEGAL_STATE, while display and
 * scaling failures are only logged. The size, track, mute and stream-type calls catch nothing, so
 * their exceptions reach the caller. Leaving buffering goes to PLAYING, pausing to PAUSED or
 * RESETED_PAUSED, stopping to STOPPED and seeking to PLAYINGSEEKING.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.TrackInfo;

/**
 * This class is base class for BufferingState.
 */
public abstract class BufferingStateBase extends State {

    @Override
    public int getVideoHeight(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getVideoHeight();
    }

    @Override
    public int getVideoWidth(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getVideoWidth();
    }

    @Override
    public void setAudioStreamType(IEngineControl engineControl, int streamType) {
        engineControl.getMediaPlayer().setAudioStreamType(streamType);
    }

    @Override
    public void setMute(IEngineControl engineControl, boolean mute) {
        engineControl.getMediaPlayer().setMute(mute);
    }

    @Override
    public int getCurrentPosition(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getCurrentPosition();
    }

    @Override
    public int getDuration(IEngineControl engineControl) {
        try {
            return engineControl.getMediaPlayer().getDuration();
        } catch (IllegalStateException ex) {
            Logger.e("getDuration() receives illegal state exception", ex);
            // ERROR is requested before falling through to return VALUE_UNSET, so the caller gets
            // the sentinel after the engine has already been asked to move to ERROR.
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
        return State.VALUE_UNSET;
    }

    @Override
    public TrackInfo[] getTrackInfo(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getTrackInfo();
    }

    @Override
    public void seekTo(IEngineControl engineControl, int msec) {
        try {
            engineControl.getMediaPlayer().seekTo(msec);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void stop(IEngineControl engineControl) {
        try {
            engineControl.getMediaPlayer().stop();
            // STOPPED is requested only after stop() returns; if it throws, the catch asks for
            // ERROR instead and STOPPED is never requested.
            engineControl.createState(State.STOPPED);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void pause(IEngineControl engineControl) {
        try {
            // The metadata lookup sits inside the try, so an IllegalStateException from it also
            // leads to ERROR. When the content cannot be paused, the player is reset and the state
            // becomes RESETED_PAUSED instead of PAUSED.
            if (getMetaData(engineControl).isPauseAvailable()) {
                // Re-applies the engine's own mute flag before pausing, since fast-forward and
                // rewind set the player's mute from their own argument.
                engineControl.getMediaPlayer().setMute(engineControl.isMute());
                // To make sure stop fast forward state.
                engineControl.getMediaPlayer().setPlaySpeed(IPlayer.NORMAL_PLAY_SPEED);
                engineControl.getMediaPlayer().pause();
                engineControl.createState(State.PAUSED);
            } else {
                engineControl.getMediaPlayer().reset();
                engineControl.createState(State.RESETED_PAUSED);
            }
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void startSeek(IEngineControl engineControl) {
        if (engineControl.isPauseBeforeSeek()) {
            // Unlike PlayingState, this goes through this class's pause, so PAUSED, RESETED_PAUSED
            // or ERROR is requested first, and PLAYINGSEEKING is then requested whatever that
            // outcome was.
            pause(engineControl);
        }
        engineControl.createState(State.PLAYINGSEEKING);
    }

    @Override
    public void setSubtitleDisplay(IEngineControl engineControl, SurfaceHolder surfaceHolder) {
        try {
            engineControl.getMediaPlayer().setSubtitleSurfaceHolder(surfaceHolder);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public SemcMetaData getMetaData(IEngineControl engineControl) {
        return SemcMetadataRetriever.getMetaData(engineControl);
    }

    @Override
    public void stopBuffering(IEngineControl engineControl) {
        // No player call is made; only the state changes back to PLAYING.
        engineControl.createState(State.PLAYING);
    }

    @Override
    public void setDisplay(IEngineControl engineControl, SurfaceHolder sh) {
       try {
            engineControl.getMediaPlayer().setDisplay(sh);
        } catch (IllegalArgumentException ex) {
            Logger.e("The surface has been released");
        }
    }

    @Override
    public void setVideoScalingMode(IEngineControl engineControl, int mode) {
        // Neither failure changes state: a rejected mode or an unsupported player state is logged
        // and ignored.
        try {
            engineControl.getMediaPlayer().setVideoScalingMode(mode);
        } catch (IllegalArgumentException ex) {
            Logger.e("setVideoScalingMode() parameter would be wrong. mode = " + mode);
        } catch (IllegalStateException ex) {
            Logger.e("setVideoScalingMode() in unsupported state.");
        }
    }

}

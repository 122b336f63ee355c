/*
 * Handles engine calls while playback runs, mostly by forwarding to the IPlayer from engineControl
 * and requesting the next state through engineControl.createState. Pause, stop, seek, trick-play
 * and buffering requests lead to PAUSED or RESETED_PAUSED, STOPPED, PLAYINGSEEKING,
 * FASTFORWARDING, REWINDING and BUFFERING. An IllegalStateException in seek, stop, pause, duration
 * or subtitle calls requests ERROR with 1 and ILLEGAL_STATE, while track, size, mute and
 * stream-type calls catch nothing, so their exceptions reach the caller. createState hands out one
 * shared instance, which keeps no per-playback fields.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.mediaproxy.player.TrackInfo;

public class PlayingState extends State {

    private PlayingState() {

    }

    private static PlayingState mState;

    /**
     * Create PlayingState.
     * @return PlayingState
     */
    public static final PlayingState createState() {
        // Lazily builds the instance on the first call; later calls return the same object.
        if (mState == null) {
            mState = new PlayingState();
        }
        return mState;
    }

    @Override
    public int getStateType() {
        return State.PLAYING;
    }

    /**
     * Play does nothing here and requests no state change.
     */
    @Override
    public void play(IEngineControl engineControl) {
    }

    @Override
    public void seekTo(IEngineControl engineControl, int msec) {
        try {
            // A failed seek requests ERROR; a successful one requests no state change.
            engineControl.getMediaPlayer().seekTo(msec);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void stop(IEngineControl engineControl) {
        try {
            engineControl.getMediaPlayer().stop();
            // STOPPED follows only a stop() that returns; a throwing stop leads to ERROR instead.
            engineControl.createState(State.STOPPED);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void pause(IEngineControl engineControl) {
        try {
            // The metadata lookup is inside the try, so its IllegalStateException also ends in
            // ERROR. Content that cannot pause is reset instead and reaches RESETED_PAUSED rather
            // than PAUSED.
            if (getMetaData(engineControl).isPauseAvailable()) {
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
    public int getCurrentPosition(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getCurrentPosition();
    }

    @Override
    public int getDuration(IEngineControl engineControl) {
        try {
            return engineControl.getMediaPlayer().getDuration();
        } catch (IllegalStateException ex) {
            Logger.e("getDuration() receives illegal state exception", ex);
            // ERROR is requested first, then VALUE_UNSET is returned, so the caller gets the
            // sentinel after the state change has been requested.
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
        return State.VALUE_UNSET;
    }

    @Override
    public void selectTrack(IEngineControl engineControl, int index) {
        engineControl.getMediaPlayer().selectTrack(index);
    }

    @Override
    public void deselectTrack(IEngineControl engineControl, int index) {
        engineControl.getMediaPlayer().deselectTrack(index);
    }

    @Override
    public TrackInfo[] getTrackInfo(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getTrackInfo();
    }

    @Override
    public int getVideoHeight(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getVideoHeight();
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
    public int getVideoWidth(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getVideoWidth();
    }

    @Override
    public void setMute(IEngineControl engineControl, boolean isMute) {
        engineControl.getMediaPlayer().setMute(isMute);
    }

    @Override
    public void setAudioStreamType(IEngineControl engineControl, int stream) {
        engineControl.getMediaPlayer().setAudioStreamType(stream);
    }

    @Override
    public void fastforward(IEngineControl engineControl, float speed, boolean mute, boolean isVideo) {
        // Only a positive speed is accepted: with 2.0 the player's mute is set from the argument,
        // its speed becomes 2.0 and FASTFORWARDING is requested; 0 or -1.5 is only logged with no
        // state change. Mute is set before the speed change.
        if (speed > 0) {
            engineControl.getMediaPlayer().setMute(mute);
            engineControl.getMediaPlayer().setPlaySpeed(speed);
            engineControl.createState(State.FASTFORWARDING);
        } else {
            Logger.e("fastforward() speed must be positive. speed=" + speed);
        }
    }

    @Override
    public void rewind(IEngineControl engineControl, float speed, boolean mute, boolean isVideo) {
        // Mirror of fastforward with the sign reversed: -2.0 sets mute and speed -2.0 and requests
        // REWINDING, while 0 or 1.0 is only logged.
        if (speed < 0) {
            engineControl.getMediaPlayer().setMute(mute);
            engineControl.getMediaPlayer().setPlaySpeed(speed);
            engineControl.createState(State.REWINDING);
        } else {
            Logger.e("rewind() speed must be negative. speed=" + speed);
        }
    }

    @Override
    public void startSeek(IEngineControl engineControl) {
        if (engineControl.isPauseBeforeSeek()) {
            // Pauses the player directly rather than through this class's pause, so no PAUSED
            // state is requested and no reset can happen; PLAYINGSEEKING follows either way.
            engineControl.getMediaPlayer().pause();
        }
        engineControl.createState(State.PLAYINGSEEKING);
    }

    @Override
    public void startBuffering(IEngineControl engineControl) {
        // Only the state changes; the player is not called.
        engineControl.createState(State.BUFFERING);
    }

    @Override
    public SemcMetaData getMetaData(IEngineControl engineControl) {
        return SemcMetadataRetriever.getMetaData(engineControl);
    }

    @Override
    public void setDisplay(IEngineControl engineControl, SurfaceHolder sh) {
        try {
            // A released surface is logged and otherwise ignored.
            engineControl.getMediaPlayer().setDisplay(sh);
        } catch (IllegalArgumentException ex) {
            Logger.e("The surface has been released");
        }
    }

    @Override
    public void setVideoScalingMode(IEngineControl engineControl, int mode) {
        try {
            // Both failures are logged only and no state change is requested.
            engineControl.getMediaPlayer().setVideoScalingMode(mode);
        } catch (IllegalArgumentException ex) {
            Logger.e("setVideoScalingMode() parameter would be wrong. mode = " + mode);
        } catch (IllegalStateException ex) {
            Logger.e("setVideoScalingMode() in unsupported state.");
        }
    }
}

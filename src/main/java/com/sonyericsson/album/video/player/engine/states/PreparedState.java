/*
 * Handles engine requests while the media player is prepared, mostly by forwarding each call to
 * engine.getMediaPlayer(). Where the player rejects a call with IllegalStateException, the engine
 * switches to ERROR with code 1 and ILLEGAL_STATE. The single shared instance holds no fields of
 * its own; everything it touches comes from the engine argument. Transitions go through
 * engine.createState: play leads to PLAYING (then BUFFERING), pause to PAUSED and stop to STOPPED.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.album.video.common.VideoPerformanceReporter;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;

/**
 * Represents PreparedState of the engine.
 */
public class PreparedState extends State {

    /**
     * Created lazily by createState and then reused for every engine, which works because the
     * class keeps no per-engine data.
     */
    private static PreparedState mState;

    private PreparedState() {
    }

    public static final PreparedState createState() {
        if (mState == null) {
            mState = new PreparedState();
        }
        return mState;
    }

    @Override
    public void seekTo(IEngineControl engine, int position) {
        try {
            // Only the seek request is issued here, so the state stays PREPARED; only a rejected
            // call moves the engine to ERROR.
            VideoPerformanceReporter.printElapsedTime(VideoPerformanceReporter.Trace.CALL_SEEK_TO);
            engine.getMediaPlayer().seekTo(position);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void pause(IEngineControl engine) {
        // On Lollipop or later, and only when the player supports SetMute, the player is briefly
        // started and immediately paused while muted. The underlying player therefore also moves
        // to paused rather than staying prepared, with no sound during the start. Otherwise only
        // the engine state changes.
        if (DeviceProperty.isLollipopOrLater()) {
            if (engine.getMediaPlayer().isMethodSupported(Method.SetMute)) {
                boolean muteOn = engine.isMute();
                engine.getMediaPlayer().setMute(true);
                engine.getMediaPlayer().start();
                engine.getMediaPlayer().pause();
                // Mute is restored only when it was off before, so an engine that was already
                // muted keeps its player muted.
                if (!muteOn) {
                    engine.getMediaPlayer().setMute(false);
                }
            }
        }
        engine.createState(State.PAUSED);
    }

    @Override
    public int getDuration(IEngineControl engine) {
        // Starts as VALUE_UNSET (-9999) so that this value comes back when the player throws; the
        // exception also moves the engine to ERROR.
        int duration = State.VALUE_UNSET;
        try {
            duration = engine.getMediaPlayer().getDuration();
        } catch (IllegalStateException e) {
            // Return VALUE_UNSET if the duration is unknown.
            Logger.e("getDuration() receives illegal state exception", e);
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
        return duration;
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
    public void play(IEngineControl engine) {
        try {
            VideoPerformanceReporter.printElapsedTime(VideoPerformanceReporter.Trace.CALL_PLAY);
            engine.getMediaPlayer().start();
            // When buffering has already started, the engine passes through PLAYING and ends in
            // BUFFERING; otherwise it stays in PLAYING. A failed start skips both changes.
            if (engine.isBufferingStarted()) {
                engine.createState(State.PLAYING);
                engine.createState(State.BUFFERING);
            } else {
                engine.createState(State.PLAYING);
            }
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public SemcMetaData getMetaData(IEngineControl engine) {
        return SemcMetadataRetriever.getMetaData(engine);
    }

    @Override
    public void stop(IEngineControl engine) {
        try {
            engine.getMediaPlayer().stop();
            // STOPPED is entered only after stop() returns; a rejection goes to ERROR instead.
            engine.createState(State.STOPPED);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public int getCurrentPosition(IEngineControl engine) {
        return engine.getMediaPlayer().getCurrentPosition();
    }

    @Override
    public int getStateType() {
        return State.PREPARED;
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
    public void setSubtitleDisplay(IEngineControl engine, SurfaceHolder holder) {
        try {
            // A subtitle surface rejected in this state sends the engine to ERROR, unlike
            // setDisplay, where a bad surface is only logged.
            engine.getMediaPlayer().setSubtitleSurfaceHolder(holder);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void setDisplay(IEngineControl engine, SurfaceHolder surfaceholder) {
        try {
            engine.getMediaPlayer().setDisplay(surfaceholder);
        } catch (IllegalArgumentException e1) {
            // The surface may already have been released; this is only logged.
            Logger.e("The surface has been released");
        }
    }

    @Override
    public void setVideoScalingMode(IEngineControl engine, int mode) {
        // Both rejections are only logged, so the engine stays PREPARED whatever mode is passed.
        try {
            engine.getMediaPlayer().setVideoScalingMode(mode);
        } catch (IllegalArgumentException e) {
            Logger.e("setVideoScalingMode() parameter would be wrong. mode = " + mode);
        } catch (IllegalStateException e) {
            Logger.e("setVideoScalingMode() in unsupported state.");
        }
    }
}

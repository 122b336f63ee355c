package com.sonyericsson.album.video.player.engine.states;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.player.engine.TrackSelectionCallback;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;

/**
 * Base class for all states in the MediaPlayer.
 */
public abstract class State {

    /**
     * An unset value.
     */
    public static final int VALUE_UNSET = -9999;

    /**
     * The engine in the idle state.
     */
    public static final int IDLE = 0;

    /**
     * The engine in the initialized state.
     */
    public static final int INITIALIZED = 1;

    /**
     * The engine in the prepared state.
     */
    public static final int PREPARED = 2;

    /**
     * The engine in the playing state.
     */
    public static final int PLAYING = 3;

    /**
     * The engine in the paused state.
     */
    public static final int PAUSED = 4;

    /**
     * The engine in the completed state.
     */
    public static final int PLAYBACK_COMPLETED = 5;

    /**
     * The engine in the stopped state.
     */
    public static final int STOPPED = 6;

    /**
     * The engine in the error state.
     */
    public static final int ERROR = 7;

    /**
     * The engine in the released state.
     */
    public static final int RELEASED = 8;

    /**
     * The engine in the buffering state.
     */
    public static final int BUFFERING = 9;

    /**
     * The engine in the fast forward buffering state.
     */
    public static final int FASTFORWARD_BUFFERING = 10;

    /**
     * The engine in the rewind buffering state.
     */
    public static final int REWIND_BUFFERING = 11;

    /**
     * The engine in the fast forward state.
     */
    public static final int FASTFORWARDING = 12;

    /**
     * The engine in the rewind state.
     */
    public static final int REWINDING = 13;

    /**
     * The engine in the paused fast forwarding state.
     */
    public static final int PAUSEDFASTFORWARDING = 14;

    /**
     * The engine in the paused rewinding state.
     */
    public static final int PAUSEDREWINDING = 15;

    /**
     * The engine in the paused seeking state.
     */
    public static final int PAUSEDSEEKING = 16;

    /**
     * The engine in the playing seeking state.
     */
    public static final int PLAYINGSEEKING = 17;

    /**
     * The engine in the reset state
     */
    public static final int RESETED = 18;

    /**
     * The engine in the initialization error state.
     */
    public static final int INITIALIZATION_ERROR = 19;

    /**
     * The engine in the reseted.paused state.
     */
    public static final int RESETED_PAUSED = 20;

    /**
     * The engine in the reseted.buffering state.
     */
    public static final int RESETED_BUFFERING = 21;

    /**
     * The engine in the prepareAsync state.
     */
    public static final int PREPARING = 22;

    /**
     * Start playing the video.
     *
     * @param engine The engine.
     */
    public void play(IEngineControl engine) {
    }

    /**
     * Release the resources used for the mediaplayer.
     *
     * @param engine The engine.
     */
    public void release(IEngineControl engine) {
        // Most operations in this class default to doing nothing. release, reset,
        // getAudioSessionId and setScreenOnWhilePlaying instead act on the player in every state
        // that does not override them. Each step here calls getMediaPlayer() again, so it must
        // keep returning a player until releaseMediaPlayer() runs.
        engine.getMediaPlayer().release();
        // All ten player listeners are cleared here. A listener that is newly registered on the
        // player needs a matching line in this list.
        engine.getMediaPlayer().setOnErrorListener(null);
        engine.getMediaPlayer().setOnCompletionListener(null);
        engine.getMediaPlayer().setOnBufferingUpdateListener(null);
        engine.getMediaPlayer().setOnInfoListener(null);
        engine.getMediaPlayer().setOnSeekCompleteListener(null);
        engine.getMediaPlayer().setOnVideoSizeChangedListener(null);
        engine.getMediaPlayer().setOnPreparedListener(null);
        engine.getMediaPlayer().setOnAutoPausedListener(null);
        engine.getMediaPlayer().setOnAutoStartedListener(null);
        engine.getMediaPlayer().setOnDurationChangedListener(null);
        // The engine drops its player only after the listener calls above, since those calls still
        // go through getMediaPlayer().
        engine.releaseMediaPlayer();
        // RELEASED is entered last, once the engine no longer holds a player.
        engine.createState(State.RELEASED);
    }

    /**
     * Set the state of the mediaplayer back to idle.
     *
     * @param engine The engine.
     */
    public void reset(IEngineControl engine) {
        // No exception is caught here, so an IllegalStateException from reset() reaches the caller
        // and RESETED is not entered.
        engine.getMediaPlayer().reset();
        engine.createState(State.RESETED);
    }

    /**
     * Stop the mediaplayer.
     *
     * @param engine The engine.
     */
    public void stop(IEngineControl engine) {
    }

    /**
     * Pause the current playback.
     *
     * @param engine The engine.
     */
    public void pause(IEngineControl engine) {
    }

    /**
     * Get the state type.
     *
     * @return The state type.
     */
    public abstract int getStateType();

    /**
     * Get the current playback position.
     *
     * @param engine The engine.
     * @return The current playback position. {@link #VALUE_UNSET} if unknown.
     */
    public int getCurrentPosition(IEngineControl engine) {
        // States that do not query the player report VALUE_UNSET (-9999). Callers must test for it
        // before treating the result as a position in milliseconds.
        return VALUE_UNSET;
    }

    /**
     * Get the duration of the playback.
     *
     * @param engine The engine.
     * @return The duration of the playback. {@link #VALUE_UNSET} if unknown.
     */
    public int getDuration(IEngineControl engine) {
        // VALUE_UNSET here is negative, so it must not be used as a length in arithmetic or
        // progress calculations.
        return VALUE_UNSET;
    }

    /**
     * Get the metadata from the playback.
     *
     * @param engine The engine.
     * @return The metadata from the playback.
     */
    public SemcMetaData getMetaData(IEngineControl engine) {
        // Unlike SemcMetadataRetriever, which never returns null, the default is null. Callers
        // must check for it.
        return null;
    }

    /**
     * Get the {@link TrackInfo}s
     *
     * @param engine The engine.
     * @return The TrackInfos.
     */
    public TrackInfo[] getTrackInfo(IEngineControl engine) {
        // Returns the shared EMPTY_ARRAY rather than null, so callers can loop over the result
        // without a null check.
        return TrackInfo.EMPTY_ARRAY;
    }

    /**
     * Sets the data source (MediaFile) to use.
     *
     * @param engine The engine.
     * @param source The data source.
     */
    public void setDataSource(IEngineControl engine, DataSource source) {
    }

    /**
     * Seeks to specified time position. Note: This method does the actual seeking. If you only
     * calls startSeek that will not make the engine seek.
     *
     * @param engine The engine.
     * @param msec Time in milliseconds.
     */
    public void seekTo(IEngineControl engine, int msec) {
    }

    /**
     * Get the height of the video frame.
     *
     * @param engine The engine.
     * @return The height.
     */
    public int getVideoHeight(IEngineControl engine) {
        // Both frame dimensions default to VALUE_UNSET (-9999), never 0, so a size check must test
        // for the sentinel.
        return VALUE_UNSET;
    }

    /**
     * Get the width of the video frame.
     *
     * @param engine The engine.
     * @return The width.
     */
    public int getVideoWidth(IEngineControl engine) {
        return VALUE_UNSET;
    }

    /**
     * Start fast forwarding.
     *
     * @param engine The engine.
     * @param multiplier The speed multiplier.
     * @param scrubbing Indicates if scrubbing is used.
     * @param pauseLock True if player should enter pause-lock state.
     */
    public void fastforward(final IEngineControl engine, final float multiplier, boolean scrubbing,
            final boolean pauseLock) {
    }

    /**
     * Start rewinding.
     *
     * @param engine The engine.
     * @param multiplier the speed multiplier.
     * @param scrubbing Indicates if scrubbing is used.
     * @param pauseLock True if player should enter pause-lock state.
     */
    public void rewind(final IEngineControl engine, final float multiplier, boolean scrubbing,
            final boolean pauseLock) {
    }

    /**
     * Stops forwarding or rewinding.
     *
     * @param engine The engine.
     */
    public void stopwinding(IEngineControl engine) {
    }

    /**
     * Start seeking. This method does not perform the actual seek.
     *
     * @param engine The engine.
     */
    public void startSeek(IEngineControl engine) {
    }

    /**
     * Stop seeking. This call stops the seeking. Note: prior to this call you need to call seekTo()
     * for the seek to perform.
     *
     * @param engine The engine.
     */
    public void stopSeek(IEngineControl engine) {
    }

    /**
     * Set the wake mode for this MediaPlayer.
     *
     * @param engine The engine.
     * @param context The context.
     * @param mode The wake mode.
     * @see PowerManager
     */
    public void setWakeMode(IEngineControl engine, Context context, int mode) {
    }

    /**
     * Set the audio session id.
     *
     * @param engine The engine.
     * @param sessionId The session id.
     */
    public void setAudioSessionId(IEngineControl engine, int sessionId) {
    }

    /**
     * Get the audio session id.
     *
     * @param engine The engine.
     * @return The session id.
     */
    public int getAudioSessionId(IEngineControl engine) {
        // Asks the player directly in every state that does not override this, so a player must be
        // present.
        return engine.getMediaPlayer().getAudioSessionId();
    }

    /**
     * Sets the auxiliary effect.
     *
     * @param engine The engine.
     * @param effectId The effect id.
     */
    public void attachAuxEffect(IEngineControl engine, int effectId) {
    }

    /**
     * Set the auxiliary effect level.
     *
     * @param engine The engine.
     * @param level The level.
     */
    public void setAuxEffectSendLevel(IEngineControl engine, float level) {
    }

    /**
     * Sets if the screen is on while playing.
     *
     * @param engine The engine.
     * @param screenOn True if the screen should be on.
     */
    public void setScreenOnWhilePlaying(IEngineControl engine, boolean screenOn) {
        // Forwarded to the player in every state that does not override this, with no state check.
        engine.getMediaPlayer().setScreenOnWhilePlaying(screenOn);
    }

    /**
     * Starts the video rendering.
     *
     * @param engine The engine.
     */
    public void startVideoRendering(IEngineControl engine) {
    }

    /**
     * Starts the buffering.
     *
     * @param engine The engine.
     */
    public void startBuffering(IEngineControl engine) {
    }

    /**
     * Stops the buffering.
     *
     * @param engine The engine.
     */
    public void stopBuffering(IEngineControl engine) {
    }

    /**
     * Deselect the track with specified index.
     *
     * @param engine The engine.
     * @param trackIndex Index of the track.
     */
    public void deselectTrack(IEngineControl engine, int trackIndex) {
    }

    /**
     * Select the track with specified index.
     *
     * @param engine The engine.
     * @param trackIndex Index of the track.
     */
    public void selectTrack(IEngineControl engine, int trackIndex) {
    }

    /**
     * Called when the player is prepared.
     *
     * @param engine The engine.
     * @param tracks The selected tracks.
     * @param playWhenReady The listener to notify about the completion of tracks selection.
     */
    public void onPrepared(final IEngineControl engine, final SelectedTrack[] tracks,
            final TrackSelectionCallback playWhenReady) {
    }

    /**
     * Sets the subtitle display.
     *
     * @param engine The engine.
     * @param surfaceHolder The holder of the surface.
     */
    public void setSubtitleDisplay(IEngineControl engine, SurfaceHolder surfaceHolder) {
    }

    /**
     * Set the parameter to activate or deactivate the mute.
     *
     * @param engine The engine.
     * @param mute True to activate the mute.
     */
    public void setMute(IEngineControl engine, boolean mute) {
    }

    /**
     * Sets the display of the MediaPlayer.
     * @param engine The engine.
     * @param surfaceHolder The holder of the surface.
     */
    public void setDisplay(IEngineControl engine, SurfaceHolder surfaceHolder) {
    }

    /**
     * Gets the bundle object for extra data from the engine.
     * @return the bundle for extra data from the engine.
     */
    public Bundle getBundle() {
        // By default no extra data is offered; callers must handle null.
        return null;
    }

    /**
     * Sets the audio stream type for the internal mediaplayer.
     *
     * @param engine The engine.
     * @param streamType the audio stream type.
     * @see AudioManager
     */
    public void setAudioStreamType(IEngineControl engine, int streamType) {
    }

    /**
     * Prepares and start playing the media with synchronous method call for prepare().
     *
     * @param engine The engine.
     */
    public void prepare(IEngineControl engine) {
    }

    /**
     * Prepares and start playing the media with asynchronous method call for prepareAsync().
     *
     * @param engine The engine.
     */
    public void prepareAsync(IEngineControl engine, IPlayer.OnPreparedListener callback) {
    }

    /**
     * Prepares and start playing the media with synchronous method call for prepare().
     *
     * @param engine The engine.
     * @param audioTrack The audio track to enable.
     * @param subtitleTrack The subtitle track to enable.
     * @param playWhenReady The listener to notify about the completion of tracks selection.
     */
    public void prepare(final IEngineControl engine, final SelectedTrack audioTrack,
            final SelectedTrack subtitleTrack, final TrackSelectionCallback playWhenReady) {
    }

    /**
     * Prepare and seek in the provided source.
     *
     * @param engine The engine.
     * @param seekTimeMs start seek position.
     * @param audioTrackSelection audio track selection object.
     * @param subtitleTrackSelection subtitle track selection object.
     * @param playWhenReady A callback for completion of track selection.
     */
    public void prepareAndSeek(IEngineControl engine, int seekTimeMs,
            SelectedTrack audioTrackSelection, SelectedTrack subtitleTrackSelection,
            TrackSelectionCallback playWhenReady) {
    }

    /**
     * Prepares and start playing the media with asynchronous method call for prepareAsync().
     *
     * @param engine The engine.
     * @param audioTrack The audio track to enable.
     * @param subtitleTrack The subtitle track to enable.
     * @param playWhenReady callback to notify when tracks change completed
     *            {@link IPlayer.OnPreparedListener#onPrepared()} method.
     */
    public void prepareAsync(final IEngineControl engine, final SelectedTrack audioTrack,
            final SelectedTrack subtitleTrack, final IPlayer.OnPreparedListener playWhenReady) {
    }
    /**
     * Set preferred video scaling method.
     *
     * @param engine The engine.
     * @param scalingMode The scaling method to use.
     */
    public void setVideoScalingMode(IEngineControl engine, int scalingMode) {
    }
}

package com.sonyericsson.album.video.player.engine;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.player.engine.states.DataSource;
import com.sonyericsson.album.video.player.engine.states.SemcMetaData;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;

/**
 * MediaPlayerEngine Interface.
 */
public interface IMediaPlayerEngine {
    /**
     * Key value of a {@code Bundle} that holds an error title.
     */
    String KEY_BUNDLE_ERROR_TITLE = "error_title";

    /**
     * Key value of a {@code Bundle} that holds an error message.
     */
    String KEY_BUNDLE_ERROR_MESSAGE = "error_message";

    /**
     * Key value of a {@code Bundle} that holds the URI of the content.
     */
    String KEY_BUNDLE_CONTENT_URI = "content_uri";

    /**
     * Key value of a {@code Bundle} that holds the repeat playable state of the video.
     */
    String KEY_BUNDLE_REPEAT_PLAYABLE = "repeat_playable";

    /**
     * Key value for the DRM rights error.
     */
    String KEY_BUNDLE_DRM_RIGHTS_ERROR = "drm_rights";

    /**
     * Sets an error state in the MediaPlayer engine.
     *
     * @param what The type of error to set.
     * @param extra An extra error code.
     * @param extraErrorData Extra error data.
     */
    void setError(int what, int extra, Bundle extraErrorData);

    /**
     * Adds a listener to the listener list.
     *
     * @param listener The listener to add.
     */
    void addListener(IMediaPlayerEngineListener listener);

    /**
     * Adds a listener to the listener list.
     *
     * @param immidiateNotification Flag to indicate the need for the listener to be notified of the current state
     * immediately.
     * @param listener The listener to add.
     */
    void addListener(IMediaPlayerEngineListener listener, boolean immidiateNotification);

    /**
     * Removes a listener from the listener list.
     *
     * @param listener The listener to remove.
     */
    void removeListener(IMediaPlayerEngineListener listener);

    /**
     * Sets the interval of the periodic refresh intervals in milliseconds.
     *
     * @param interval The refresh period in milliseconds.
     */
    void setProgressRefreshInterval(int interval);

    /**
     * Sets the data source of the engine.
     *
     * @param ds the {@link DataSource} to use
     * @see DataSource
     */
    void setDataSource(DataSource ds);

    /**
     * Selects the track to use.
     *
     * @param trackIndex The index to use.
     */
    void selectTrack(int trackIndex);

    /**
     * Deselects a track.
     *
     * @param type The track to deselect.
     *
     * @see com.sonyericsson.album.video.player.engine.IMediaPlayerEngine#selectTrack(int)
     */
    void deselectTrack(int type);

    /**
     * Gets the TrackInfo array describing all the available tracks.
     *
     * @return A TrackInfo array.
     */
    TrackInfo[] getTrackInfo();

    /**
     * Gets a metadata object.
     *
     * @return A metadata object from the engine.
     */
    SemcMetaData getMetaData();

    /**
     * Sets a display for rendering subtitles.
     *
     * @param sh The holder of the surface we use to show the subtitle.
     */
    void setSubtitleDisplay(SurfaceHolder sh);

    /**
     * Sets the display that the engine will use.
     *
     * @param sh The surface holder interface that can be used to manipulate the surface.
     */
    void setDisplay(SurfaceHolder sh);

    /**
     * Gets the video width.
     *
     * @return Video width.
     */
    int getVideoWidth();

    /**
     * Gets the video height.
     *
     * @return Video height.
     */
    int getVideoHeight();

    /**
     * Retrieves the current play position.
     *
     * @return The current play position in milliseconds.
     */
    int getCurrentPosition();

    /**
     * Retrieves the current duration of the media file.
     *
     * @return The total duration of the media file in milliseconds.
     */
    int getDuration();

    /**
     * Gets the current engine state.
     *
     * @return The engine state.
     */
    int getCurrentState();

    /**
     * Makes it possible to retrieve more detailed engine state information in case {@link #getCurrentState()} is
     * not sufficient.
     *
     * @return engine state data
     */
    Bundle getStateBundle();

    /**
     * Works as MediaPlayer.setAudioStreamType()
     *
     * @param stream The audio stream type.
     */
    void setAudioStreamType(int stream);

    /**
     * Works as MediaPlayer.attachAuxEffect()
     *
     * @param effectId The effectId.
     */
    void attachAuxEffect(int effectId);

    /**
     * Works as MediaPlayer.setAuxEffectSendLevel()
     *
     * @param sendLevel The send level.
     */
    void setAuxEffectSendLevel(float sendLevel);

    /**
     * Works as MediaPlayer.setWakeMode()
     *
     * @param context The context to use.
     * @param mode The wake lock mode to use.
     */
    void setWakeMode(Context context, int mode);

    /**
     * Works as MediaPlayer.setScreenOnWhilePlaying()
     *
     * @param screenOn Whether the screen should stay on while playing.
     */
    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * Works as MediaPlayer.setAudioSessionId()
     *
     * @param sessionId The audio session ID to use.
     */
    void setAudioSessionId(int sessionId);

    /**
     * Works as MediaPlayer.getAudioSessionId()
     *
     * @return The session ID that this engine is using.
     */
    int getAudioSessionId();

    /**
     * Handles the starting of a seek bar dragging.
     */
    void startSeek();

    /**
     * Handles the ending of a seek bar dragging.
     */
    void stopSeek();

    /**
     * Works as MediaPlayer.setVideoScalingMode()
     *
     * @param mode The mode.
     */
    void setVideoScalingMode(int mode);

    /**
     * Works as MediaPlayer.prepareAsync()
     */
    void prepareAsync();

    /**
     * Works as MediaPlayer.prepare()
     */
    void prepare();

    /**
     * Prepares the engine asynchronously. Can be used to select tracks in the preparation state.
     *
     * @param audioTrackToSelect the audio track to select or null.
     * @param textTrackToSelect the subtitle track to select or null.
     * @param callback callback to notify of track selection results. May be null.
     */
    void prepareAsync(final SelectedTrack audioTrackToSelect, final SelectedTrack textTrackToSelect,
                      final TrackSelectionCallback callback);

    /**
     * Prepares the engine. Can be used to select tracks in the preparation state.
     *
     * @param audioTrackToSelect the audio track to select or null.
     * @param textTrackToSelect the subtitle track to select or null.
     * @param callback callback to notify of track selection results. May be null.
     */
    void prepare(final SelectedTrack audioTrackToSelect, final SelectedTrack textTrackToSelect,
                 final TrackSelectionCallback callback);

    /**
     * Prepares the engine and seeks to the given position. Can be used to select tracks in the
     * preparation state.
     *
     * @param audioTrackToSelect the audio track to select or null.
     * @param textTrackToSelect the subtitle track to select or null.
     * @param position the position to seek to.
     * @param callback callback to notify of track selection results. May be null.
     */
    void prepareAndSeek(final SelectedTrack audioTrackToSelect, final SelectedTrack textTrackToSelect,
                        final int position, final TrackSelectionCallback callback);

    /**
     * Works as MediaPlayer.start()
     */
    void play();

    /**
     * Starts fast forwarding at the engine.
     *
     * @param position The start position to start the fastforwarding mode.
     */
    void fastforward(float position, boolean delay, boolean showProgressIcon);

    /**
     * Starts rewinding at the engine.
     *
     * @param position The start position to start the rewinding mode.
     */
    void rewind(float position, boolean delay, boolean showProgressIcon);

    /**
     * Stops fast forwarding or rewinding.
     */
    void stopwinding();

    /**
     * Preseek at the engine.
     *
     * @param position The position to seek to.
     */
    void flash(int position);

    /**
     * Works as MediaPlayer.seekTo().
     *
     * @param position The position to perform the seek.
     */
    void seekTo(int position);

    /**
     * Works as MediaPlayer.pause()
     */
    void pause();

    /**
     * Works as MediaPlayer.stop()
     */
    void stop();

    /**
     * Works as MediaPlayer.reset()
     */
    void reset();

    /**
     * Works as MediaPlayer.release()
     */
    void release();

    /**
     * Mute or unmute audio.
     *
     * @param mute true to mute audio, false will enable audio and turn off the mute state.
     */
    void setMute(boolean mute);

    /**
     * Method for setting whether the activity will finish after playing finished.
     *
     * @param finishOnCompletion A boolean value indicating whether the activity will finish after
     * playing finished.
     */
    void setFinishOnCompletion(boolean finishOnCompletion);

    /**
     * Return whether if a {@link Method} is supported.
     *
     * @param method supported method.
     * @return true if supported; false otherwise.
     */
    boolean isMethodSupported(Method method);
}

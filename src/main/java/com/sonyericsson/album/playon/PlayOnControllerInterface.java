package com.sonyericsson.album.playon;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.sonyericsson.album.albumcommon.list.ItemInterface;

/**
 * Control surface for a playback session. CastControllerWrapper implements it by forwarding each
 * call to a remote service.
 */
public interface PlayOnControllerInterface {

    /** Requests showing, which means casting if flinging and normal playback if not flinging. */
    public abstract void show(ItemInterface item);

    /** Requests video playback */
    void playVideo(ItemInterface item);

    /**
     * Open video
     * @param uri video to load
     * @param mimeType of video for uri
     * @param absolutePosition milliseconds from start to start playback from.
     * @param autostart True for autostart, false will pause after load is done
     */
    public void open(Uri uri, String mimeType, int absolutePosition, boolean autostart);

    /**
     * Open video
     * @param bundle containing video data
     * @param absolutePosition milliseconds from start to start playback from.
     * @param autostart True for autostart, false will pause after load is done
     */
    void openBundle(Bundle bundle, int absolutePosition, boolean autostart);

    /**
     * Pauses video playback
     */
    public void pause();
    /**
     * Starts video playback
     */
    public void start();

    /**
     * Seeks to a presentation time. This used to be valid whilst casting. If non flinging; the
     * result is undefined.
     * @param absolutePosition milliseconds from start
     */
    public void seekTo(int absolutePosition);

    /**
     * Gets the presentation time for the media element. This used to be valid whilst casting. If
     * non flinging; the result is undefined.
     * @return the duration in milliseconds
     */
    public int getDuration();

    /**
     * Gets the current playback position.  This used to be valid whilst casting. If non flinging;
     * the result is undefined.
     * @return the current position in milliseconds
     */
    public int getCurrentPosition();

    /**
     * Releases the video playback resources.
     */
    public void release();

    /**
     * Returns TRUE if media is currently playing. False otherwise. This is valid in both
     * casting and normal playback.
     * @return true or false
     */
    public boolean isPlaying();

    /**
     * Registers a listener which will triggers corresponding events in this
     * PlayOnController.
     * @param listener to be registered.
     */
    public void registerListener(Listener listener);

    /**
     * Unregisters a registered listener if it exists in this PlayOnController.
     * @param listener to be unregistered.
     */
    public void unregisterListener(Listener listener);

    /**
     * Receives playback session events. The extras passed to onStateChange may be null.
     */
    public interface Listener {
        /**
         * Notify state change of Video playback.
         * @param state of video playback see STATE_*
         * @param extras extras containing named items listed below
         *               <p><ul>
         *                   <li>{@link #KEY_BUNDLE_REPEAT_PLAYABLE}</li>
         *               </ul><p>
         */
        public void onStateChange(int state, @Nullable Bundle extras);
        /** Notification called when seek is completed. */
        public void onSeekComplete();
        /** Notification called when there is an error with playon session. */
        public void onError(int code, String description, String uuid);
        /** Notification called when duration of playable has changed. */
        public void onDurationChanged(int duration);
        /** Notification called when successful opening a playable */
        public void onHandleOpened(Uri handle);
    }

    /**
     * Key looked up in the extras bundle passed to onStateChange.
     */
    String KEY_BUNDLE_REPEAT_PLAYABLE = "repeat_playable";

    // Notify state change of Video playback
    public static final int STATE_IDLE           = 1;  // The video playback is in the idle state.
    /**
     * States run from 1 to 4, so 0 matches none of them.
     */
    public static final int STATE_PLAYING        = 2;  // The video playback is in progress.
    public static final int STATE_PAUSED         = 3;  // The video playback is paused.
    public static final int STATE_FINISHED       = 4;  // The video playback reaches end.

}

package com.sonyericsson.album.video.player.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.ImageResource;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonEventReceiver;

import java.util.Locale;

/**
 * This class controls media playback.
 */
public abstract class MediaPlaybackController {
    /**
     * The numbering matches the STATE_ constants of PlaybackState. 8 has no constant here.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_FAST_FORWARDING = 4;
    public static final int STATE_REWINDING = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_SKIPPING_TO_PREVIOUS = 9;
    public static final int STATE_SKIPPING_TO_NEXT = 10;

    protected final ComponentName mReceiverComponentName;

    /**
     * The listener to notify that media playback control metadata is updated.
     */
    interface OnUpdateMetadataListener {
        public void onUpdateMediaPlaybackControlMetadata();
    }

    MediaPlaybackController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // The media button receiver is fixed to MediaButtonEventReceiver at construction.
        // getMediaButtonReceiverIntent targets it.
        mReceiverComponentName = new ComponentName(context, MediaButtonEventReceiver.class);
    }

    /**
     * Set current state of media.
     * @param state state of media playback.
     * @param pos Playback position.
     * @param playbackSpeed Playback speed.
     */
    public abstract void setPlaybackState(int state, int pos, float playbackSpeed);

    /**
     * Release this controller.
     */
    public abstract void release();

    /**
     * Register callbacks.
     * @param audioManager AudioManager used for setting callback to AudioManager.
     */
    public abstract void register(AudioManager audioManager);

    /**
     * Unregister callback set by {@link #register(AudioManager)}.
     * @param audioManager AudioManager used for setting callback to AudioManager.
     */
    public abstract void unregister(AudioManager audioManager);

    /**
     * Set playback position.
     * @param position The playback position.
     */
    public abstract void setCurrentPosition(int position);

    /**
     * Set playback position.
     * @param position The playback position.
     */
    abstract void updateCurrentPosition(int position);

    /**
     * Set video metadata.
     * @param context Context used for creating MediaMetadata.
     * @param data data containing metadata.
     * @param thumbnailLoader loader used to get a thumbnail from a video frame.
     */
    void updateMetadata(Context context, VideoMetadata data, PlaylistSeed playlistSeed, int position, long duration, ImageResource poster,
            VideoFrameThumbnailLoader thumbnailLoader) {
        // The position is updated even when no metadata follows.
        updateCurrentPosition(position);
        String title = getTitle(context, data, playlistSeed);
        // Without data or a title, the artwork load is skipped and no metadata update starts.
        if (data == null || TextUtils.isEmpty(title)) {
            return;
        }

        // Caching is off here. The callback carries the title and duration that it publishes with
        // the artwork.
        LoadThumbnailTask loadTask = new LoadThumbnailTask(
                context, createBitmapManagerCallback(title, duration), false);
        loadTask.setThumbnailLoader(thumbnailLoader);
        loadTask.execute(data.getUri(), poster);
    }

    /**
     * Callback for getting poster image of the video.
     * @param title The title of the video
     * @param duration The duration of the video
     */
    abstract BitmapManager.Callback createBitmapManagerCallback(final String title, final long duration);

    /**
     * Create PendingIntent of broadcast for media button event.
     * @param context Context used for creating PendingIntent.
     * @return PendingIntent
     */
    protected PendingIntent getMediaButtonReceiverIntent(Context context) {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mReceiverComponentName);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call.
        // The application context is used so it does not hold an activity.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mbrIntent;
    }

    private String getTitle(Context context, VideoMetadata data, PlaylistSeed playlistSeed) {
        String title = null;
        // A non-empty playlist title wins. getParams() is called whenever a seed is given.
        if (playlistSeed != null) {
            title = playlistSeed.getParams().getTitle();
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }

        if (data != null) {
            // Live content is checked before online content. Both get a fixed label uppercased in
            // the default locale, not the stream's own title.
            if (data.isLiveContent()) {
                title = context.getResources().getText(R.string.streaming_live).toString()
                        .toUpperCase(Locale.getDefault());
            } else if (VideoTypeChecker.isOnlineContent(context, data.getUri())) {
                title = context.getResources().getText(R.string.streaming).toString()
                        .toUpperCase(Locale.getDefault());
            } else {
                title = data.getTitle();
            }
        }
        return title;
    }

    /**
     * Returns null unless overridden.
     */
    public RemoteControlClient getRemoteControlClient() {
        return null;
    }

    /**
     * Returns null unless overridden.
     */
    public MediaSessionCompat getMediaSession() {
        return null;
    }

    /**
     * @param context may be application context or activity context.
     */
    public static MediaPlaybackController getController(Context context, VideoPlayerControllerHolder holder) {
        // Lollipop or later uses MediaSessionWrapper. Older releases use
        // RemoteControlClientWrapper.
        if (DeviceProperty.isLollipopOrLater()) {
            return new MediaSessionWrapper(context, holder);
        } else {
            return new RemoteControlClientWrapper(context, holder);
        }
    }
}

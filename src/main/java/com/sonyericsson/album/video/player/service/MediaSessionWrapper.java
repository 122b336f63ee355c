/*
 * Publishes video playback to the system through a MediaSessionCompat and turns the session's
 * input back into player commands. Hardware media buttons and play/pause transport requests become
 * local broadcasts aimed at MediaButtonEventReceiver, each carrying a key action and key code.
 * setPlaybackState maps the controller's own state constants onto PlaybackStateCompat states,
 * publishes them, and forwards the unmapped state to the VideoPlayerController held by the holder.
 * register must run before state updates take effect, because updatePlayState drops every change
 * while the session is inactive. A finished bitmap load writes the title, duration and art
 * metadata, then republishes the playing state.
 */
package com.sonyericsson.album.video.player.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.controller.MediaButtonEventReceiver;

/**
 * This class is MediaSession wrapper for video player by using {@link MediaSessionCompat}.
 *
 * @see MediaSessionCompat
 */
public class MediaSessionWrapper extends MediaPlaybackController {

    /**
     * Last published state. Each update copies it through a builder, so the action mask set in the
     * constructor carries into every later state.
     */
    private PlaybackStateCompat mPlaybackState;

    /**
     * Last position reported by the player. register and the metadata callback republish PLAYING
     * at this position.
     */
    private int mCurrentPosition;

    private final Context mContext;

    private final VideoPlayerControllerHolder mControlHolder;

    private final MediaSessionCompat mMediaSession;

    /**
     * Session callback that converts incoming session input into local broadcasts instead of
     * driving the player directly.
     */
    private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {

        // Returns false for a null intent, a non-media-button action or a missing KeyEvent, so the
        // event is reported as not consumed. Otherwise only the key's action and code are copied
        // into the broadcast.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String action = mediaButtonEvent == null ? null : mediaButtonEvent.getAction();
            boolean consumed = false;
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event =
                        (KeyEvent)mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return consumed;
                }

                Intent broadcast = new Intent(MediaButtonEventReceiver.ACTION_MEDIA_BUTTON);
                broadcast.putExtra("EXTRA_KEY_ACTION", event.getAction());
                broadcast.putExtra("EXTRA_KEY_CODE", event.getKeyCode());

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                consumed = true;
            }
            return consumed;
        }

        // Synthesizes a key-down for the play key so transport-control requests travel the same
        // broadcast path as hardware buttons. No matching key-up is sent.
        @Override
        public void onPlay() {
            Intent broadcast = new Intent(MediaButtonEventReceiver.ACTION_MEDIA_BUTTON);
            broadcast.putExtra("EXTRA_KEY_ACTION",
                    KeyEvent.ACTION_DOWN);
            broadcast.putExtra("EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_PLAY);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        }

        // Same as onPlay, but with the pause key code.
        @Override
        public void onPause() {
            Intent broadcast = new Intent(MediaButtonEventReceiver.ACTION_MEDIA_BUTTON);
            broadcast.putExtra("EXTRA_KEY_ACTION",
                    KeyEvent.ACTION_DOWN);
            broadcast.putExtra("EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_PAUSE);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        }
    };

    MediaSessionWrapper(Context context,
                        VideoPlayerControllerHolder controlHolder) {
        super(context);

        // Only the holder is checked here; it is read again on every notifyAction call.
        if (controlHolder == null) {
            throw new IllegalArgumentException("Null parameter is not allowed");
        }

        mContext = context;
        mControlHolder = controlHolder;

        // The package name is used as the session tag.
        mMediaSession = new MediaSessionCompat(context, context.getPackageName());

        // The starting state carries only an action mask and no playback state. Later updates keep
        // this mask because they build from the previous state.
        mPlaybackState = new PlaybackStateCompat.Builder()
                .setActions(638L)
                .build();
        mMediaSession.setPlaybackState(mPlaybackState);

        PendingIntent mediaButtonIntent = getMediaButtonReceiverIntent(context);
        mMediaSession.setMediaButtonReceiver(mediaButtonIntent);
        // These flags route both media buttons and transport controls to the session callback,
        // which is registered on the next step.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSession.setCallback(mCallback);
    }

    /**
     * Activation must come before updatePlayState, which ignores an inactive session. The state is
     * then published as PLAYING at normal speed from the last stored position.
     */
    @Override
    public void register(AudioManager audioManager) {
        mMediaSession.setActive(true);
        updatePlayState(PlaybackStateCompat.STATE_PLAYING, mCurrentPosition, 1.0f);
    }

    /**
     * Deactivates only when the session is active, so repeated calls do nothing further.
     */
    @Override
    public void unregister(AudioManager audioManager) {
        if (mMediaSession.isActive()) {
            mMediaSession.setActive(false);
        }
    }

    @Override
    public void updateCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    /**
     * Returns a callback that writes the title, duration and any loaded art to the session. It
     * then republishes PLAYING at the stored position once the metadata is set.
     */
    @Override
    BitmapManager.Callback createBitmapManagerCallback(String title, long duration) {
        return new BitmapLoadCallback(mMediaSession, title, duration,
                new OnUpdateMetadataListener() {
                    @Override
                    public void onUpdateMediaPlaybackControlMetadata() {
                        updatePlayState(PlaybackStateCompat.STATE_PLAYING, mCurrentPosition, 1.0f);
                    }
                });
    }

    /**
     * Example: STATE_PAUSED with position 5000 and speed 0 publishes
     * PlaybackStateCompat.STATE_PAUSED at 5000. A constant not listed here falls through as
     * STATE_NONE. The controller is notified with the original value in every case, even when the
     * session is inactive and nothing is published.
     */
    @Override
    public void setPlaybackState(int state, int position, float playSpeed) {
        int newState = PlaybackStateCompat.STATE_NONE;
        switch (state) {
            case STATE_STOPPED:
                newState = PlaybackStateCompat.STATE_STOPPED;
                break;

            case STATE_PAUSED:
                newState = PlaybackStateCompat.STATE_PAUSED;
                break;

            case STATE_PLAYING:
                newState = PlaybackStateCompat.STATE_PLAYING;
                break;

            case STATE_FAST_FORWARDING:
                newState = PlaybackStateCompat.STATE_FAST_FORWARDING;
                break;

            case STATE_REWINDING:
                newState = PlaybackStateCompat.STATE_REWINDING;
                break;

            case STATE_BUFFERING:
                newState = PlaybackStateCompat.STATE_BUFFERING;
                break;

            case STATE_ERROR:
                newState = PlaybackStateCompat.STATE_ERROR;
                break;
            case STATE_SKIPPING_TO_PREVIOUS:
                newState = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
                break;
            case STATE_SKIPPING_TO_NEXT:
                newState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
                break;
            default:
                break;
        }

        updatePlayState(newState, position, playSpeed);

        notifyAction(state);
    }

    /**
     * Same effect as updateCurrentPosition. Neither publishes anything until a later state update.
     */
    @Override
    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    @Override
    public void release() {
        mMediaSession.release();
    }

    /**
     * Builds from the previous state so the action mask survives. The lock keeps two concurrent
     * callers from interleaving the copy, build and publish of mPlaybackState.
     */
    private void updatePlayState(int state, int position, float playSpeed) {
        if (mMediaSession.isActive()) {
            synchronized (this) {
                mPlaybackState = new PlaybackStateCompat.Builder(mPlaybackState)
                        .setState(state, position, playSpeed)
                        .build();
                mMediaSession.setPlaybackState(mPlaybackState);
            }
        }
    }

    /**
     * Does nothing when the holder has no controller. A RemoteException from the controller is
     * logged and not rethrown, so it never reaches setPlaybackState's caller.
     */
    private void notifyAction(int state) {
        VideoPlayerController controller = mControlHolder.getPlayerController();
        if (controller != null) {
            try {
                controller.mediaPlaybackControlAction(state);
            } catch (RemoteException e) {
                Logger.e("failed to onAction. " + e.getMessage());
            }
        }
    }

    /**
     * Returns the same session object that this wrapper activates, deactivates and releases.
     */
    @Override
    public MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /**
     * The callback for BitmapManager which updates the metadata of the MediaSession.
     */
    private static class BitmapLoadCallback extends BitmapManager.Callback {

        private final MediaSessionCompat mMediaSession;

        private final String mTitle;

        private final long mDuration;

        private final OnUpdateMetadataListener mListener;

        BitmapLoadCallback(
                                        MediaSessionCompat mediaSession,
                                        String title,
                                        long duration,
                                        OnUpdateMetadataListener listener) {
            // Session, title and listener are required. A negative duration is clamped, e.g. -1
            // becomes 0, so the duration written to the metadata is never negative.
            if (mediaSession == null || title == null || listener == null) {
                throw new IllegalArgumentException("Null parameter is not allowed");
            }
            long adjustedDuration = duration;
            if (adjustedDuration < 0) {
                adjustedDuration = 0;
            }

            mMediaSession = mediaSession;
            mTitle = title;
            mDuration = adjustedDuration;
            mListener = listener;
        }

        /**
         * Metadata is written only while the session is active. Art is added only for a non-null
         * bitmap, while title and duration are always added. The listener runs in either case,
         * although its state update is itself skipped on an inactive session.
         */
        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            if (mMediaSession.isActive()) {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                if (bitmap != null) {
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                }
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle);
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mDuration);
                mMediaSession.setMetadata(builder.build());
            }
            mListener.onUpdateMediaPlaybackControlMetadata();
        }

    }
}

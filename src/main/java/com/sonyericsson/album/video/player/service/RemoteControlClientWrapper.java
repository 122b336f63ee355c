/*
 * Connects the video player to an Android RemoteControlClient. It publishes play state and
 * metadata to the client and routes seeks made on the client back to the player. Play states given
 * to setPlaybackState are mapped to RemoteControlClient constants and are also forwarded to the
 * player controller found through the holder. When the holder has no controller, those forwards
 * are skipped without error. mCurrentPosition is shared state: the position setters write it, and
 * it is read when metadata finishes loading and when a seek direction is chosen.
 * BitmapLoadCallback writes the title, duration and optional artwork once a bitmap is ready, then
 * calls back so the play state is pushed again.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.RemoteException;

import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.Logger;

/**
 * {@link RemoteControlClient} wrapper for Video App use.
 *
 */
public class RemoteControlClientWrapper extends MediaPlaybackController {
    private final RemoteControlClient mClient;
    private final VideoPlayerControllerHolder mControlHolder;
    /**
     * Last position passed to updateCurrentPosition or setCurrentPosition. Seeks from the client
     * do not change it, so the seek-direction check compares against the position the player last
     * reported.
     */
    private int mCurrentPosition;

    RemoteControlClientWrapper(Context context, VideoPlayerControllerHolder controlHolder) {
        super(context);
        // Checked first so that a null holder fails at construction rather than later in seekTo or
        // notifyAction.
        if (controlHolder == null) {
            throw new IllegalArgumentException("Null parameter is not allowed");
        }
        mControlHolder = controlHolder;
        // The client is built around the media-button intent that the base class supplies for this
        // context.
        mClient = new RemoteControlClient(getMediaButtonReceiverIntent(context));
        // The position listener is installed before any registration, so a seek that arrives as
        // soon as the client is registered is already handled.
        setPlaybackPositionUpdateListener();
        mClient.setTransportControlFlags(511);
    }

    @Override
    public void register(AudioManager audioManager) {
        // The media-button receiver is registered before the client, and unregister undoes the two
        // steps in reverse order.
        audioManager.registerMediaButtonEventReceiver(mReceiverComponentName);
        audioManager.registerRemoteControlClient(mClient);
    }

    @Override
    public void unregister(AudioManager audioManager) {
        audioManager.unregisterRemoteControlClient(mClient);
        audioManager.unregisterMediaButtonEventReceiver(mReceiverComponentName);
    }

    @Override
    public void release() {
        // Only detaches the position listener; the client stays registered until unregister is
        // called, so release does not replace unregister.
        mClient.setPlaybackPositionUpdateListener(null);
    }

    @Override
    public void updateCurrentPosition(int position) {
        mCurrentPosition = position;
    }

    @Override
    BitmapManager.Callback createBitmapManagerCallback(String title, long duration) {
        // Runs after BitmapLoadCallback has applied the metadata, and pushes PLAYING again at the
        // last known position with speed 1.0.
        OnUpdateMetadataListener listener = new OnUpdateMetadataListener() {
            @Override
            public void onUpdateMediaPlaybackControlMetadata() {
                updatePlayState(RemoteControlClient.PLAYSTATE_PLAYING, mCurrentPosition,
                        1.0F);
            }
        };
        return new BitmapLoadCallback(mClient, title, duration, listener);
    }

    @Override
    public void setPlaybackState(int state, int position, float speed) {
        int preStatus;
        // Maps the player state to a RemoteControlClient play state.
        switch (state) {
            case STATE_STOPPED:
                preStatus = RemoteControlClient.PLAYSTATE_STOPPED;
                break;
            case STATE_PAUSED:
                preStatus = RemoteControlClient.PLAYSTATE_PAUSED;
                break;
            case STATE_PLAYING:
                preStatus = RemoteControlClient.PLAYSTATE_PLAYING;
                break;
            case STATE_FAST_FORWARDING:
                preStatus = RemoteControlClient.PLAYSTATE_FAST_FORWARDING;
                break;
            case STATE_REWINDING:
                preStatus = RemoteControlClient.PLAYSTATE_REWINDING;
                break;
            case STATE_BUFFERING:
                preStatus = RemoteControlClient.PLAYSTATE_BUFFERING;
                break;
            case STATE_ERROR:
                preStatus = RemoteControlClient.PLAYSTATE_ERROR;
                break;
            // Any state not listed here is shown on the client as PLAYSTATE_NONE.
            default:
                preStatus = RemoteControlClient.PLAYSTATE_NONE;
                break;
        }
        // The client receives the mapped constant, but notifyAction receives the player's own
        // state value unchanged, so an unknown state still reaches the controller as is.
        updatePlayState(preStatus, position, speed);
        notifyAction(state);
    }

    @Override
    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
    }

    private void updatePlayState(int state, int position, float speed) {
        mClient.setPlaybackState(state, position, speed);
    }

    private void setPlaybackPositionUpdateListener() {
        mClient.setPlaybackPositionUpdateListener(
                new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onPlaybackPositionUpdate(long newPositionMs) {
                        // The player seeks first. The client is then told that playback is PLAYING
                        // at the new position, even if the player was paused or no controller was
                        // held.
                        seekTo(newPositionMs);
                        updatePlayState(RemoteControlClient.PLAYSTATE_PLAYING, (int)
                                newPositionMs, 1.0F);
                        // Direction is judged against mCurrentPosition. With a last position of
                        // 5000 ms, a seek to 8000 ms or to 5000 ms sends action 6, and a seek to
                        // 2000 ms sends action 7.
                        if (mCurrentPosition <= newPositionMs) {
                            notifyAction(6);
                        } else {
                            notifyAction(7);
                        }
                    }
                });
    }

    /**
     * Does nothing when the holder has no controller yet. A RemoteException from the player is
     * logged and not rethrown, so the position listener goes on to update the play state.
     */
    private void seekTo(long newPositionMs) {
        try {
            VideoPlayerController controller = mControlHolder.getPlayerController();
            if (controller != null) {
                // The millisecond value is narrowed to int, which keeps positions up to about 24.8
                // days intact.
                controller.seekTo((int) newPositionMs);
            }
        } catch (RemoteException e) {
            Logger.e("failed to execute seekTo. " + e.getMessage());
        }
    }

    /**
     * Forwards either a player state or a seek action code to the controller. A missing controller
     * is skipped, and a RemoteException is only logged.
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

    @Override
    public RemoteControlClient getRemoteControlClient() {
        return mClient;
    }

    /**
     * Created by createBitmapManagerCallback for each title, and holds everything needed to write
     * the client's metadata once BitmapManager delivers a bitmap.
     */
    private static class BitmapLoadCallback extends BitmapManager.Callback {
        private final MediaPlaybackController.OnUpdateMetadataListener mListener;
        private final RemoteControlClient mClient;
        private final String mTitle;
        private final long mDuration;

        BitmapLoadCallback(RemoteControlClient client, String title, long duration,
                OnUpdateMetadataListener listener) {
            if (client == null || title == null || listener == null) {
                throw new IllegalArgumentException("Null parameter is not allowed");
            }

            // A negative duration is stored as 0, so -1 becomes 0 while 90000 stays 90000.
            long duration2 = duration < 0 ? 0 : duration;

            mClient = client;
            mTitle = title;
            mDuration = duration2;
            mListener = listener;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            // Passing true starts from empty metadata, so fields from a previous video are not
            // kept.
            RemoteControlClient.MetadataEditor editor = mClient.editMetadata(true);
            // With a null bitmap, only the title and duration are written.
            if (bitmap != null) {
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        bitmap);
            }
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mTitle);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mDuration);
            // An IllegalArgumentException from apply is logged and dropped, so the listener below
            // still runs and the play state is still refreshed.
            try {
                editor.apply();
            } catch (IllegalArgumentException e) {
                Logger.w("Ignored Exception from RemoteControlClient");
            }

            mListener.onUpdateMediaPlaybackControlMetadata();
        }
    }
}

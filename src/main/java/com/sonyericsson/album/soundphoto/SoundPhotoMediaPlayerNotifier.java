/*
 * Passes player events to the listener on whatever looper it is given, and the player handler
 * gives it the main looper, so listener callbacks run there rather than on the background player
 * thread. Each notify code maps to exactly one listener method, and MSG_DESTROY ends delivery.
 */
package com.sonyericsson.album.soundphoto;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SoundPhotoMediaPlayerNotifier extends Handler {

    static final int MSG_NOTIFY_PLAYBACK_STARTED = 1;
    static final int MSG_NOTIFY_PLAYBACK_PAUSED = 2;
    static final int MSG_NOTIFY_PLAYBACK_STOPPED = 3;
    static final int MSG_NOTIFY_ERROR = 4;
    static final int MSG_DESTROY = 5;

    /**
     * Set once in the constructor and cleared only by MSG_DESTROY.
     */
    private SoundPhotoMediaPlayerListener mSoundPhotoMediaPlayerListener;

    SoundPhotoMediaPlayerNotifier(Looper looper, SoundPhotoMediaPlayerListener soundPhotoMediaPlayerListener) {
        super(looper);
        mSoundPhotoMediaPlayerListener = soundPhotoMediaPlayerListener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            case MSG_NOTIFY_PLAYBACK_STARTED:
                mSoundPhotoMediaPlayerListener.onSoundPhotoPlaybackStarted();
                break;

            case MSG_NOTIFY_PLAYBACK_PAUSED:
                mSoundPhotoMediaPlayerListener.onSoundPhotoPlaybackPaused();
                break;

            case MSG_NOTIFY_PLAYBACK_STOPPED:
                mSoundPhotoMediaPlayerListener.onSoundPhotoPlaybackStopped();
                break;

            case MSG_NOTIFY_ERROR:
                mSoundPhotoMediaPlayerListener.onSoundPhotoError();
                break;

            case MSG_DESTROY:
                // Drops any notifications still queued behind this one, so no callback reaches the
                // listener after destroy.
                removeCallbacksAndMessages(null);
                mSoundPhotoMediaPlayerListener = null;
                break;

        }
    }

}

/*
 * Turns play, pause, stop and destroy calls into messages for a handler that runs on its own
 * background thread, so that player work happens off the caller's thread. init must run before any
 * other method, because it starts that thread, builds the handler and registers a receiver that
 * stops playback when audio becomes noisy. destroy unregisters that receiver and then queues a
 * destroy message, which the handler processes later.
 */
package com.sonyericsson.album.soundphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.Message;

/**
 * SoundPhotoMediaPlayer for media files.
 */
public class SoundPhotoMediaPlayer {

    /**
     * Delay in milliseconds that play applies when delayStart is true.
     */
    private static final long DELAY_PLAYBACK = 1500L;

    private Context mContext;
    private BroadcastReceiver mAudioBecomingNoisyBroadcastReceiver;

    private SoundPhotoMediaPlayerHandler mMediaPlayerHandler;
    private HandlerThread mMediaPlayerHandlerThread;

    public void init(Context context, SoundPhotoMediaPlayerListener soundPhotoMediaPlayerListener) {
        mContext = context;
        mMediaPlayerHandlerThread = new HandlerThread("MediaPlayerThread");
        mMediaPlayerHandlerThread.start();
        mMediaPlayerHandler = new SoundPhotoMediaPlayerHandler(
                mMediaPlayerHandlerThread.getLooper(), mContext,
                soundPhotoMediaPlayerListener);
        mAudioBecomingNoisyBroadcastReceiver = new AudioBecomingNoisyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mContext.registerReceiver(mAudioBecomingNoisyBroadcastReceiver, filter);
    }

    public void play(String fileUri, boolean delayStart) {
        // Drops any play still waiting, so only the latest request survives; two quick delayed
        // plays start only the second file.
        mMediaPlayerHandler.removeMessages(SoundPhotoMediaPlayerHandler.MSG_PLAY);
        Message msg = mMediaPlayerHandler.obtainMessage(SoundPhotoMediaPlayerHandler.MSG_PLAY);
        msg.obj = fileUri;
        // A pause or stop sent during the 1500 ms wait is handled first and removes this queued
        // play.
        mMediaPlayerHandler.sendMessageDelayed(msg, delayStart ? DELAY_PLAYBACK : 0);
    }

    public void pause() {
        mMediaPlayerHandler.sendMessage(mMediaPlayerHandler
                .obtainMessage(SoundPhotoMediaPlayerHandler.MSG_PAUSE));
    }

    public void stop() {
        mMediaPlayerHandler.sendMessage(mMediaPlayerHandler
                .obtainMessage(SoundPhotoMediaPlayerHandler.MSG_STOP));
    }

    /**
     * Reads the handler's volatile state directly instead of waiting for a message round trip.
     */
    public boolean isPlaying() {
        return mMediaPlayerHandler.isPlaying();
    }

    public void destroy() {
        // Runs on the caller's thread; the handler's own cleanup happens only when MSG_DESTROY is
        // reached in its queue.
        mContext.unregisterReceiver(mAudioBecomingNoisyBroadcastReceiver);
        mMediaPlayerHandler.sendMessage(mMediaPlayerHandler
                .obtainMessage(SoundPhotoMediaPlayerHandler.MSG_DESTROY));
    }

    private final class AudioBecomingNoisyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // For example, unplugging headphones stops playback instead of switching it to the
                // speaker.
                stop();
            }
        }
    }
}

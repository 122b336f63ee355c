package com.sonyericsson.album.soundphoto;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Utils;
import com.velnenor.cameracommon.spflib.SpfEditor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handler to do all the heavy player work in another thread.
 */
class SoundPhotoMediaPlayerHandler extends Handler implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {

    // Time to fade out before EOF (ms)
    private static final int START_FADE_OUT_FROM_END = 800;
    // Time between fade adjustments (ms)
    private static final int FADE_INTERVAL = 60;
    // Fraction of the remaining volume difference applied per fade step
    private static final float ADJUST_SLOPE = .2f;
    // Threshold for fading
    private static final float VOLUME_MIN_STEP = .05f;
    private static final float TARGET_VOLUME_FADE_IN = 1.0f;
    private static final float TARGET_VOLUME_FADE_OUT = 0f;
    private static final int BUFFER_CACHE_SIZE = 1024;
    private static final String TEMP_FILE_NAME = "album_sound_photo";

    static final int MSG_PLAY = 0;
    static final int MSG_PAUSE = 1;
    static final int MSG_STOP = 2;
    static final int MSG_DESTROY = 3;
    private static final int MSG_FADE_IN = 4;
    private static final int MSG_FADE_OUT = 5;

    // Internal states
    private enum PlayerState {
        IDLE /* Default media player state */,
        INITIALIZED /* On data source assigned */,
        PREPARED /* On prepare finished */,
        STARTED /* On start */,
        PAUSED /* On pause */,
        STOPPED /* On stop */,
        COMPLETED /* On completion listener */,
        ERROR /* On error listener */,
        END
    }

    // Main Media Player
    private MediaPlayer mMediaPlayer;

    // Curent file uri
    private String mFileUri;

    // Current volume
    private float mCurrentVolume;

    private final AudioManager mAudioManager;
    /**
     * Volatile because isPlaying() reads it from other threads. END means no MediaPlayer exists
     * yet, or it has been released.
     */
    private volatile PlayerState mPlayerState = PlayerState.END;
    private final Context mContext;
    private SoundPhotoMediaPlayerNotifier mSoundPhotoMediaPlayerNotifier;

    public SoundPhotoMediaPlayerHandler(Looper looper, Context context,
            SoundPhotoMediaPlayerListener soundPhotoMediaPlayerListener) {
        super(looper);
        mSoundPhotoMediaPlayerNotifier = new SoundPhotoMediaPlayerNotifier(context
                .getMainLooper(),
                soundPhotoMediaPlayerListener);
        mContext = context;
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested here and again on each play, and given back only in destroy().
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            case MSG_PLAY:
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                createMediaPlayer();
                String newFileUri = (String)msg.obj;
                // Play media player on given state
                boolean sameFile = newFileUri.equals(mFileUri);
                mFileUri = newFileUri;
                // Playback resumes without preparing again only for the same file in PAUSED or
                // PREPARED. A repeat play while STARTED, or after STOPPED, COMPLETED or ERROR,
                // resets the player and restarts from the beginning.
                if (sameFile
                        && (mPlayerState == PlayerState.PAUSED || mPlayerState == PlayerState.PREPARED)) {
                    startMediaPlayer();
                } else {
                    // ...else reset, prepare and start the new file
                    resetMediaPlayer();
                    prepareMediaPlayer(newFileUri);
                    startMediaPlayer();
                }
                break;

            case MSG_PAUSE:
                removeMessages(MSG_PLAY);
                pauseMediaPlayer();
                break;

            case MSG_STOP:
                removeMessages(MSG_PLAY);
                stopMediaPlayer();
                break;

            case MSG_DESTROY:
                // Clears queued play and fade messages so none of them reach the player after it
                // is released.
                removeCallbacksAndMessages(null);
                destroy();
                break;

            case MSG_FADE_IN:
                scheduleVolume(TARGET_VOLUME_FADE_IN, MSG_FADE_IN);
                break;

            case MSG_FADE_OUT:
                scheduleVolume(TARGET_VOLUME_FADE_OUT, MSG_FADE_OUT);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayerState = PlayerState.COMPLETED;
        mSoundPhotoMediaPlayerNotifier
                .sendEmptyMessage(SoundPhotoMediaPlayerNotifier.MSG_NOTIFY_PLAYBACK_STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPlayerState = PlayerState.ERROR;
        mSoundPhotoMediaPlayerNotifier.sendEmptyMessage(
                SoundPhotoMediaPlayerNotifier.MSG_NOTIFY_PLAYBACK_STOPPED);
        mSoundPhotoMediaPlayerNotifier
                .sendEmptyMessage(SoundPhotoMediaPlayerNotifier.MSG_NOTIFY_ERROR);
        // Returning false makes MediaPlayer also call onCompletion, which leaves the state at
        // COMPLETED.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                removeMessages(MSG_PLAY);
                removeFadeMessages();
                sendEmptyMessage(MSG_STOP);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Queued plays and fades are discarded so that nothing restarts the sound. Other
                // focus changes are ignored.
                removeMessages(MSG_PLAY);
                removeFadeMessages();
                sendEmptyMessage(MSG_STOP);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * Returns true if the media player is playing otherwise false.
     *
     * @return True if playing.
     */
    public boolean isPlaying() {
        if (mPlayerState != PlayerState.STARTED) {
            return false;
        }
        return true;
    }

    /**
     * Prepares the media player.
     *
     * @param fileUri The file to prepare.
     */
    private void prepareMediaPlayer(final String fileUri) {
        // Only runs from IDLE, so callers reset first.
        if (mPlayerState != PlayerState.IDLE) {
            return;
        }

        SpfEditor spfEditor = null;
        File dstFile = null;
        BufferedOutputStream outStream = null;
        String fileDataSource = null;
        try {
            // Check the file scheme
            if (Utils.isHttpScheme(fileUri)) {
                // No Spf file.
                fileDataSource = fileUri;
            } else {

                // Non-http URIs must be SPF files. Their embedded sound is copied to a temp file,
                // which becomes the data source.
                spfEditor = new SpfEditor(fileUri);

                if (!spfEditor.isSpf()) {
                    // Leaves the state at IDLE, so the following startMediaPlayer() does nothing.
                    return;
                }

                // Get the sound data. This will return either a raw AAC stream or a WAV.
                byte[] soundData = spfEditor.getSoundData();

                // Create a temporary file
                dstFile = File.createTempFile(TEMP_FILE_NAME, null);

                // Write the sound data to the temporary file and use it as the data source
                outStream = new BufferedOutputStream(new FileOutputStream(
                        dstFile), BUFFER_CACHE_SIZE);
                outStream.write(soundData);

                fileDataSource = dstFile.getAbsolutePath();
            }

            if (fileDataSource != null) {
                mMediaPlayer.setDataSource(fileDataSource);
                // Set before prepare(). If prepare() throws, the state stays INITIALIZED and start
                // is refused.
                mPlayerState = PlayerState.INITIALIZED;
                mMediaPlayer.prepare();
                mPlayerState = PlayerState.PREPARED;
            }

        } catch (IOException e) {
            Logger.w(LogCat.SOUND_PHOTO + " Exception while preparing MediaPlayer.", e);
        } finally {
            try {
                // Close, delete and release run whether or not preparing succeeded.
                if (outStream != null) {
                    outStream.close();
                }
                if (dstFile != null && !dstFile.delete()) {
                    Logger.w(LogCat.SOUND_PHOTO + " Could not delete temporary file.");
                }
                if (spfEditor != null) {
                    spfEditor.release();
                }
            } catch (IOException ioe) {
                Logger.w(LogCat.SOUND_PHOTO + " Exception while closing streams " + ioe);
            }
        }
    }

    /**
     * Creates the media player if it has not already been created.
     */
    private void createMediaPlayer() {
        // The player is created only from END, then reused through reset() for later files.
        if (mPlayerState == PlayerState.END) {
            mPlayerState = PlayerState.IDLE;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Starts the media player.
     */
    private void startMediaPlayer() {
        // Starting is allowed only from PREPARED or PAUSED. Any other state is a silent no-op.
        if (mPlayerState != PlayerState.PREPARED && mPlayerState != PlayerState.PAUSED) {
            return;
        }

        // Starts at volume 0 so the fade-in begins from silence, including when resuming from
        // pause.
        updateVolume(TARGET_VOLUME_FADE_OUT);
        mMediaPlayer.start();
        mPlayerState = PlayerState.STARTED;
        Message msg = mSoundPhotoMediaPlayerNotifier
                .obtainMessage(SoundPhotoMediaPlayerNotifier.MSG_NOTIFY_PLAYBACK_STARTED);
        mSoundPhotoMediaPlayerNotifier.sendMessage(msg);

        // fade in
        setVolume(TARGET_VOLUME_FADE_IN, true, MSG_FADE_IN);

        // Total time - current time - start fade
        int timeToFadeOut =
                (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition()
                        - START_FADE_OUT_FROM_END);
        // With less than 800 ms left the delay is negative, and Handler treats that as zero, so
        // the fade-out begins at once.
        sendEmptyMessageDelayed(MSG_FADE_OUT, timeToFadeOut);
    }

    /**
     * Pauses the media player.
     */
    private void pauseMediaPlayer() {
        if (mPlayerState != PlayerState.STARTED) {
            return;
        }

        // Stop any in progress fading
        removeFadeMessages();

        mMediaPlayer.pause();
        mPlayerState = PlayerState.PAUSED;
        mSoundPhotoMediaPlayerNotifier
                .sendEmptyMessage(SoundPhotoMediaPlayerNotifier.MSG_NOTIFY_PLAYBACK_PAUSED);
    }

    /**
     * Stops the media player.
     */
    private void stopMediaPlayer() {
        // Any other state, such as IDLE, INITIALIZED or ERROR, is skipped without calling stop().
        if (mPlayerState != PlayerState.STARTED && mPlayerState != PlayerState.PAUSED
                && mPlayerState != PlayerState.PREPARED && mPlayerState != PlayerState.STOPPED
                && mPlayerState != PlayerState.COMPLETED) {
            return;
        }

        // Stop any in progress fading
        removeFadeMessages();

        mMediaPlayer.stop();
        mPlayerState = PlayerState.STOPPED;
        mSoundPhotoMediaPlayerNotifier
                .sendEmptyMessage(SoundPhotoMediaPlayerNotifier.MSG_NOTIFY_PLAYBACK_STOPPED);
    }

    /**
     * Resets the media player.
     */
    private void resetMediaPlayer() {
        // Stop any in progress fading
        removeFadeMessages();

        // reset() is accepted from any state and returns the player to IDLE, ready for a new data
        // source.
        mMediaPlayer.reset();
        mPlayerState = PlayerState.IDLE;
    }

    /**
     * Destroys the media player.
     */
    private void destroy() {
        // The notifier gets MSG_DESTROY after any notifications already queued, so those are still
        // delivered before it drops the listener.
        mAudioManager.abandonAudioFocus(this);
        mSoundPhotoMediaPlayerNotifier.sendEmptyMessage(
                SoundPhotoMediaPlayerNotifier.MSG_DESTROY);
        mSoundPhotoMediaPlayerNotifier = null;
        if (mPlayerState != PlayerState.END) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.release();
            mPlayerState = PlayerState.END;
            mMediaPlayer = null;
        }
        // Ends the handler thread. Messages sent to this handler afterwards are not handled.
        getLooper().quit();
    }

    private void setVolume(float volume, boolean scheduleFade, int message) {
        if (scheduleFade) {
            scheduleVolume(volume, message);
        } else {
            // Cancel pending volume messages first
            removeMessages(message);
            updateVolume(volume);
        }
    }

    /**
     * Each step moves 20% of the remaining gap. For example, a fade-in from 0 goes 0.2, 0.36,
     * 0.488 and so on. The 15th call sees a gap below 0.05 and snaps to 1.0, about 840 ms after
     * the start.
     */
    private void scheduleVolume(float targetVolume, int message) {
        // Remaining difference to the target volume
        float step = targetVolume - mCurrentVolume;
        if (Math.abs(step) < VOLUME_MIN_STEP) {
            removeMessages(message);
            updateVolume(targetVolume);
            return;
        }

        float newAdjustment = mCurrentVolume + (step * ADJUST_SLOPE);
        updateVolume(newAdjustment);

        // Ensure only one message is sent at a time
        removeMessages(message);
        // Send a volume message after the interval
        sendMessageDelayed(obtainMessage(message), FADE_INTERVAL);
    }

    /**
     * Keeps mCurrentVolume in step with the player, since fades compute from it.
     */
    private void updateVolume(float volume) {
        mMediaPlayer.setVolume(volume, volume);
        mCurrentVolume = volume;
    }

    private void removeFadeMessages() {
        removeMessages(MSG_FADE_IN);
        removeMessages(MSG_FADE_OUT);
    }
}

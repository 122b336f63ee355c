package com.sonyericsson.album.video.player.controller;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * This class controls Audio focus.
 */
public class AudioFocusController {

    /**
     * The results of asking for audio focus.
     */
    public enum SetResult {

        /**
         * Audio focus is denied because of failures.
         */
        SET_FAILED,

        /**
         * Got audio focus.
         */
        SET_OK,

        /**
         * Audio focus is denied, but response will arrive later (API >= 26 only).
         * If audio focus is acquired later, the listener should be notified.
         */
        SET_DELAYED,
    }

    private final AudioManager mAudioManager;

    private final AudioManager.OnAudioFocusChangeListener mListener;

    /**
     * Null below API 26; only the API 26+ branches use it.
     */
    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Updated only when handleAudioFocus returns SET_OK, so it holds the last accepted playing
     * state.
     */
    private boolean mIsPlaying;

    /**
     * Like mIsPlaying, this changes only on SET_OK.
     */
    private boolean mIsMute;

    /**
     * Once true, setPlaying and setMute fail without touching the AudioManager, and release does
     * nothing.
     */
    private boolean mIsReleased;

    /**
     * Constructor.
     *
     * @param audioManager The instance of {@link AudioManager}.
     * @param listener The callback to be notified when audio focus is changed.
     */
    public AudioFocusController(final AudioManager audioManager,
            final AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager == null || listener == null) {
            throw new IllegalArgumentException("invalid parameters");
        }
        mAudioManager = audioManager;
        mListener = listener;
        // Must run after mListener is assigned, because the request captures the listener when it
        // is built.
        mAudioFocusRequest = createAudioFocusRequest();
    }

    /**
     * Asks for audio focus when it is necessary.
     * If audio focus is acquired, or it is not necessary, returns {@link SetResult#SET_OK}.
     *
     * @param isPlaying Whether the video is playing or not.
     *                  This determines whether it is necessary or not.
     * @return The result.
     */
    public AudioFocusController.SetResult setPlaying(final boolean isPlaying) {
        if (mIsReleased) {
            return AudioFocusController.SetResult.SET_FAILED;
        }
        // The new playing flag is combined with the stored mute flag. Focus is requested only when
        // the result would be playing and unmuted.
        AudioFocusController.SetResult result = handleAudioFocus(isPlaying, mIsMute);
        // On SET_DELAYED or SET_FAILED mIsPlaying keeps its old value, so a later setMute is
        // evaluated against that old value.
        if (result == AudioFocusController.SetResult.SET_OK) {
            mIsPlaying = isPlaying;
        }
        return result;
    }

    /**
     * Mute or un-mute audio.
     *
     * @param isMute Must be {@code true} if set to mute, {@code false} otherwise.
     * @return {@code true} if audio focus is acquired successfully, or it is not necessary.
     *         {@code false} otherwise.
     *         Note that this implementation does not use {@link SetResult#SET_DELAYED}.
     */
    public boolean setMute(final boolean isMute) {
        if (mIsReleased) {
            return false;
        }
        // Only SET_OK counts as success here, so SET_DELAYED also returns false and leaves mIsMute
        // unchanged.
        AudioFocusController.SetResult result = handleAudioFocus(mIsPlaying, isMute);
        if (result == AudioFocusController.SetResult.SET_OK) {
            mIsMute = isMute;
            return true;
        }
        return false;
    }

    /**
     * Release this instance and do post-operation.
     * This abandons audio focus for any case.
     */
    public void release() {
        if (mIsReleased) {
            return;
        }
        abandonAudioFocus();
        // The flag is set after abandoning focus. A second release returns early and does not
        // abandon again.
        mIsReleased = true;
    }

    private AudioFocusController.SetResult handleAudioFocus(final boolean newIsPlaying,
            final boolean newIsMute) {
        // Paused or muted needs no focus, so SET_OK is returned without a request. Focus gained
        // earlier is not abandoned here.
        if (newIsPlaying && !newIsMute) {
            // Audio focus is requested again every time it is needed.
            return forceAudioFocus();
        }
        return AudioFocusController.SetResult.SET_OK;
    }

    private AudioFocusController.SetResult forceAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return forceAudioFocus(mAudioFocusRequest);
        } else {
            // The legacy call has no delayed result, so this path yields only SET_OK or
            // SET_FAILED.
            int result = mAudioManager.requestAudioFocus(
                    mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    ? AudioFocusController.SetResult.SET_OK
                    : AudioFocusController.SetResult.SET_FAILED;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private AudioFocusController.SetResult forceAudioFocus(final AudioFocusRequest request) {
        int result = mAudioManager.requestAudioFocus(request);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return AudioFocusController.SetResult.SET_OK;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            return AudioFocusController.SetResult.SET_DELAYED;
        } else {
            return AudioFocusController.SetResult.SET_FAILED;
        }
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passes the same request object that was used to request focus.
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private AudioFocusRequest createAudioFocusRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes atr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();

            // Because delayed gain is accepted, requestAudioFocus can return
            // AUDIOFOCUS_REQUEST_DELAYED. A later gain is then reported to mListener.
            return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(atr)
                    .setOnAudioFocusChangeListener(mListener)
                    .setAcceptsDelayedFocusGain(true)
                    .build();
        }
        // Below API 26 the request is not used, so mAudioFocusRequest stays null.
        return null;
    }
}

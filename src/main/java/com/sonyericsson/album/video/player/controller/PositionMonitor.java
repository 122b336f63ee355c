package com.sonyericsson.album.video.player.controller;

import android.os.Bundle;

import com.sonyericsson.album.video.player.engine.IMediaPlayerEngine;
import com.sonyericsson.album.video.player.engine.MediaPlayerEngineListenerWrapper;
import com.sonyericsson.album.video.player.engine.states.State;

/**
 * Monitor playback position and facilitate to know about the current position and duration.
 *
 */
class PositionMonitor {
    private final VideoConfig mVideoConfig;

    /**
     * -1 means no position has been reported yet; getBookMarkPosition returns -1 in that state.
     */
    private int mCurrentPosition = -1;

    /**
     * Stays 0 until the engine reports a duration.
     */
    private int mDuration;

    private boolean mIsPlaybackCompleted;

    private final EngineListener mListener = new EngineListener();

    /**
     * Class constructor.
     *
     * @param videoConfig The {@link VideoConfig} denotes the configuration to play content.
     */
    PositionMonitor(VideoConfig videoConfig) {
        if (videoConfig == null) {
            throw new IllegalArgumentException("videoConfig cannot be null.");
        }

        mVideoConfig = videoConfig;
    }

    /**
     * Get the current duration.
     * If return value is positive, it indicates the duration of the content.
     * If return value is zero, it indicates the current duration is not known or not ready.
     * Duration may change dynamically.
     *
     * @return The current duration of the content if positive.
     *          Zero indicates the duration has not been reported yet.
     */
    int getDuration() {
        return mDuration;
    }

    /**
     * Get the bookmark position.
     */
    int getBookMarkPosition() {
        int duration = mDuration;

        // Only when the current position is not more than the duration, bookmark is recorded.
        // -1 means that the current position is not known yet.
        if (mCurrentPosition > duration || mCurrentPosition == -1) {
            // -1 means no bookmark should be recorded. This is distinct from 0, which records the
            // start.
            return -1;
        }

        // A bookmark of 0 means restart from the beginning. For example, with a start constraint
        // of 5000, an end constraint of 10000 and a duration of 60000, positions 5000 to 50000 are
        // kept as they are, while 3000 or 55000 give 0.
        int bookmarkPosition = 0;

        // Playback is not completed.
        // Position is more than certain time from the beginning.
        // Position is less than certain time from the end.
        if (!mIsPlaybackCompleted // Excludes normal completion case
                && mCurrentPosition >= mVideoConfig.getConstraintForStart()
                && mCurrentPosition <= duration - mVideoConfig.getConstraintForEnd()) {
            bookmarkPosition = mCurrentPosition;
        }

        return bookmarkPosition;
    }

    /**
     * Start monitoring.
     *
     * @param mediaPlayerEngine The {@link IMediaPlayerEngine} for the monitoring.
     */
    void startMonitoring(IMediaPlayerEngine mediaPlayerEngine) {
        mediaPlayerEngine.addListener(mListener, false);
    }

    /**
     * Stop monitoring.
     *
     * @param mediaPlayerEngine The {@link IMediaPlayerEngine} for the monitoring.
     */
    void stopMonitoring(IMediaPlayerEngine mediaPlayerEngine) {
        mediaPlayerEngine.removeListener(mListener);
    }

    private class EngineListener extends MediaPlayerEngineListenerWrapper {

        @Override
        public void onStateChanged(int state, Bundle extra) {
            if (State.PLAYBACK_COMPLETED == state) {
                // Playback completed: the position is set to the end of the content.
                mCurrentPosition = mDuration;
                mIsPlaybackCompleted = true;
            } else {
                // Any other state clears the completed flag, so playing again after completion
                // allows a real bookmark.
                mIsPlaybackCompleted = false;
            }
        }

        @Override
        public void onDurationChanged(int duration) {
            mDuration = duration;
        }

        @Override
        public void onPositionChanged(int position) {
            mCurrentPosition = position;
        }
    }
}

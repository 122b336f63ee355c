package com.sonyericsson.mediaproxy.player.defaultplayer;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is the utility to seek-winding for media player.
 */
class SeekWindingUtil {
    /**
     * Subtracted from the base position in calcSeekPosition and added back through mSeekTime, so
     * at normal speed the two cancel out.
     */
    private static final int SEEK_WAIT_TIME = 200;
    public static final float NORMAL_SPEED = 1.0f;
    private final OnWindingSeekListener mListener;
    private final PlayerAdapter mPlayerAdapter;
    private float mSpeedInPlayer = NORMAL_SPEED;
    private float mCurrentSpeed = mSpeedInPlayer;
    private final ScheduledExecutorService mExecutorService =
            Executors.newSingleThreadScheduledExecutor();
    private Future<?> mCurrentSeekTask;
    private final Object mCurrentSeekTaskLock = new Object();
    /**
     * Defaults are both 500, so until setSeekUpdateTime is called the wait is not added into
     * mSeekTime.
     */
    private long mSeekUpdateTime = 500L;
    private long mSeekTime = 500L;
    private long mLastCallTime;
    private volatile boolean mIsStopped;
    private volatile boolean mIsPlayerPrepared;
    private long mLastTarget = -1;

    public static final int UPDATE_TIME_VIDEO = 800;

    /**
     * Check whether the player is suspended.
     *
     * @return True, if player is suspended.
     */
    boolean isPlayerSuspending() {
        // Always false, so whether playback is started depends only on isPlaying().
        return false;
    }

    /**
     * Interface to implement OnWindingSeekListener.
     */
    public interface OnWindingSeekListener {
        /**
         * Notify to seek to end of track. This means that track should be
         * ended.
         *
         * @param imeddiately
         *            If this seek must be evaluated immediately.
         */
        void onSeekToEnd(boolean imeddiately);

        /**
         * Notify to seek to head of track.
         */
        void onSeekToHead();
    }

    /**
     * A interface to wrap media player.
     */
    public interface PlayerAdapter {
        /**
         * Toggle play/pause of tracking-player.
         */
        void playPause();

        /**
         * Get elapsed-time of tracking-player.
         *
         * @return Current position.
         */
        long getElapsedTime();

        /**
         * Change elapsed-time of tracking-player.
         *
         * @param position
         *            Target position.
         */
        void changeElapsedTime(long position);

        /**
         * Get seekable time.
         *
         * @param target
         *            Target position.
         * @return The time of seekable. <code>target</code>, if
         *         <code>target</code> is seekable. Otherwise, return possible
         *         running point.
         */
        long getSeekableTime(long target);

        /**
         * Check whether media is playing.
         *
         * @return True, if playing.
         */
        boolean isPlaying();

        /**
         * Get duration of player.
         *
         * @return Duration of track.
         */
        long getDuration();
    }

    /**
     * Constructor of SeekWindingUtil.
     *
     * @param adapter
     *            The media-player's adapter.
     * @param listener
     *            The listener-receiver of seek-winding.
     */
    public SeekWindingUtil(PlayerAdapter adapter, OnWindingSeekListener listener) {
        if (adapter == null || listener == null) {
            throw new IllegalArgumentException("params cannot be null!");
        }
        mPlayerAdapter = adapter;
        mListener = listener;
    }

    /**
     * Get play-speed of seek-winding.
     *
     * @return The speed of seek-winding.
     */
    public synchronized float getPlaySpeed() {
        return mCurrentSpeed;
    }

    /**
     * Reset play-speed of player.
     */
    public void resetPlaySpeed() {
        setPlaySpeed(NORMAL_SPEED);
    }

    /**
     * Set play speed.
     *
     * @param speed
     *            the speed of transiting.
     */
    public synchronized void setPlaySpeed(float speed) {
        mIsStopped = false;
        if (mCurrentSpeed != speed) {
            // A new speed drops the last target, so the next position is worked out from the
            // player's real elapsed time.
            mLastTarget = -1;
        }
        mCurrentSpeed = speed;
        if (!mIsPlayerPrepared) {
            return;
        }
        // Only acts when the requested speed differs from the one already applied; repeating the
        // same speed does nothing.
        if (isSpeedDifferentBetweenCurrentAndPlayer()) {
            mSpeedInPlayer = mCurrentSpeed;
            // Returning to normal speed ends winding by cancelling the periodic seek.
            if (Float.compare(mSpeedInPlayer, NORMAL_SPEED) == 0) {
                stopTimer();
                return;
            }
            if (mIsStopped) {
                return;
            }
            // Throttle: the first call after stopTimer passes, and later calls within
            // mSeekUpdateTime are dropped.
            if (!isAllow()) {
                return;
            }
            // Winding needs the player running; playPause toggles, so it is only called when not
            // already playing.
            startIfNeeded();
            mLastCallTime = System.currentTimeMillis();
            seekToImpl(calcSeekPosition(mSpeedInPlayer, mLastTarget));
            startTimer();
        }
    }

    /**
     * Start playing if needed.
     */
    public void startIfNeeded() {
        if (isPlayerStartNeeded()) {
            start();
        }
    }

    /**
     * Set seek-interval of player.
     *
     * @param seekUpdateTime
     *            Seek time [millis]. e.g 300[millis], 1000[millis].
     */
    public void setSeekUpdateTime(long seekUpdateTime) {
        mSeekUpdateTime = seekUpdateTime;
        // Example: an update time of 500 gives mSeekTime 700, which the -200 in calcSeekPosition
        // offsets.
        mSeekTime = mSeekUpdateTime + SEEK_WAIT_TIME;
    }

    /**
     * Notify player has prepared.
     */
    public void onPlayerPrepared() {
        mIsPlayerPrepared = true;
    }

    /**
     * Close and clear resources.
     */
    public void close() {
        stopTimer();
        mExecutorService.shutdownNow();
        mIsPlayerPrepared = false;
    }

    /**
     * Stop timer-task. To start timer-task,
     * {@link #isSpeedDifferentBetweenCurrentAndPlayer()} must be satisfied.
     */
    public void stopTimer() {
        synchronized (mCurrentSeekTaskLock) {
            if (mCurrentSeekTask != null) {
                mCurrentSeekTask.cancel(true);
                mCurrentSeekTask = null;
            }
        }
        mIsStopped = true;
        // Zero makes the next isAllow() pass at once.
        mLastCallTime = 0L;
    }

    /**
     * Check out if the current speed differ from the previous speed.
     *
     * @return True, if speed has changed. Otherwise return false.
     */
    synchronized boolean isSpeedDifferentBetweenCurrentAndPlayer() {
        return Float.compare(mCurrentSpeed, mSpeedInPlayer) != 0;
    }

    /**
     * Check out if client can seek this track.
     *
     * @return True, if this track can be seeked.
     */
    public boolean isAllow() {
        if (mLastCallTime == 0) {
            mLastCallTime = System.currentTimeMillis();
            return true;
        } else {
            // The gap must be strictly greater than mSeekUpdateTime; a gap exactly equal to it is
            // still refused.
            return (System.currentTimeMillis() - mLastCallTime <= mSeekUpdateTime) ? false : true;
        }
    }

    /**
     * Seek to target.
     *
     * @param target
     *            Target time.
     */
    void seekTo(long target) {
        seekToImpl(target);
        long seekableTime = mPlayerAdapter.getSeekableTime(target);
        long duration = mPlayerAdapter.getDuration();
        // A target of 0 means rewinding reached the head, since calcSeekPosition clamps at 0;
        // resetting to normal speed then stops the timer.
        if (target == 0L) {
            mListener.onSeekToHead();
            resetPlaySpeed();
        } else if (seekableTime < duration && seekableTime < target) {
            mListener.onSeekToEnd(true);
        } else if (0 < duration && duration <= target) {
            mListener.onSeekToEnd(false);
        }
    }

    /**
     * Skips when the player is not prepared or the target is negative, so the -1 from
     * calcSeekPosition never seeks.
     */
    private void seekToImpl(long target) {
        if (!mIsPlayerPrepared) {
            return;
        }
        if (target < 0) {
            return;
        }
        long seekableTime = mPlayerAdapter.getSeekableTime(target);
        mPlayerAdapter.changeElapsedTime(seekableTime);
    }

    boolean isPlaying() {
        if (!mIsPlayerPrepared) {
            return false;
        }
        return mPlayerAdapter.isPlaying();
    }

    /**
     * Start timer task of seeking.
     */
    void startTimer() {
        if (!mIsPlayerPrepared) {
            return;
        }
        synchronized (mCurrentSeekTaskLock) {
            if (mCurrentSeekTask != null) {
                // Cancels the earlier task so only one periodic seek runs at a time.
                mCurrentSeekTask.cancel(true);
            }
            try {
                mCurrentSeekTask = mExecutorService.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        long target;
                        // Locks the same object as setPlaySpeed, so the speed and last target are
                        // read and updated together; seekTo then runs outside the lock.
                        synchronized (SeekWindingUtil.this) {
                            target = calcSeekPosition(mSpeedInPlayer, mLastTarget);
                            mLastTarget = target;
                        }
                        seekTo(target);
                    }
                }, mSeekUpdateTime, mSeekUpdateTime, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                Log.e("MediaProxyPlayer", "Fail to execute startTimer()! " + e.getMessage());
            }
        }
    }

    /**
     * Calculate target position.
     *
     * @param speed
     *            The speed of seek-winding.
     * @param target
     *            The last target position.
     * @return Target position.
     */
    long calcSeekPosition(float speed, long target) {
        if (!mIsPlayerPrepared) {
            return -1L;
        }
        long elapsed = mPlayerAdapter.getElapsedTime();
        long elapsedBase = elapsed;
        // Forward uses the later of elapsed and last target, and rewind the earlier, so a lagging
        // player does not pull the position back; -1 means there is no last target. At speed 0
        // elapsed is used as it is.
        if (speed > 0) {
            /*
             * Case of forward transit.
             */
            elapsedBase = (elapsedBase >= target) ? elapsedBase : target;
        } else if (speed < 0) {
            /*
             * Case of rewind transit.
             */
            elapsedBase = (target == -1 || elapsedBase <= target) ? elapsedBase : target;
        }
        // Example: base 10000, mSeekTime 700, speed 2.0 gives 10000 - 200 + 1400 = 11200; speed
        // -2.0 gives 8400, and results below 0 become 0.
        long targetPos = (long)(elapsedBase - SEEK_WAIT_TIME + (speed * mSeekTime));
        if (targetPos < 0) {
            targetPos = 0;
        }
        return targetPos;
    }

    /**
     * Start to track this player.
     */
    private void start() {
        if (!mIsPlayerPrepared) {
            return;
        }
        mPlayerAdapter.playPause();
    }

    private boolean isPlayerStartNeeded() {
        return !isPlayerSuspending() && !isPlaying();
    }
}

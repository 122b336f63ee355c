/*
 * Adapts a remote DLNA playback service to the IPlayer interface. setDataSource binds the service
 * and starts a handler thread, and on that thread a broadcast receiver takes state and position
 * callbacks, keeping only those that carry this instance's random player id. The blocking calls
 * start, pause, stop, prepare, reset and release send a remote command and then wait on a queue
 * that the receiver fills with reported states. PositionMgr estimates the playback position from a
 * stored base plus elapsed clock time. It tracks a seek until a reported position jumps far
 * enough, and a delayed handler message polls the renderer while a seek is pending. mState follows
 * a local state machine in which Error yields only to Idle or End, and many public calls first
 * check that their method is valid for the current state.
 */
package com.sonyericsson.mediaproxy.player.dlnaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.StreamInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;
import com.sonyericsson.mediaproxy.player.common.State;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.PlayerCallbacks;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class create dlna player and control dlna player.
 */
public class DlnaPlayer implements IPlayer {
    /**
     * Prefix of the per-instance player id; the service callbacks carry the id in EXTRA_PLAYER_ID,
     * and isMyPlayerId drops broadcasts that carry any other id.
     */
    private static final String DLNA_PLAYER_ID_PREFIX = "DlnaPlayer_";

    // Time-out [ms] to transition state by notification from DLNA player.
    private static final int TIMEOUT = 30000;
    // Time-out [ms] to transition state to 'released' after calling release() of the player
    private static final int RELEASE_TIMEOUT = 5000;

    // Interval [ms] to refresh current playback
    private static final int REFRESH_POSITION_PERIOD = 500;

    private static final boolean DOLOGGING = false;

    // Media player id
    private String mPlayerId;
    /**
     * Context the receiver was registered on and the service was released against; it is null
     * whenever no service is bound, and releasePlayerService uses it to unregister the receiver.
     */
    private Context mContext;
    // Interface to control player.
    private IPlayerService mPlayerService;

    // Handler that executes messages on the new thread.
    private Handler mHandler;
    /**
     * Thread that runs WorkHandler and the broadcast receiver, so callbacks and position polls are
     * handled off the caller's thread; it lives from setDataSource until release or reset.
     */
    private HandlerThread mThread;
    private static final String HANDLER_THREAD_NAME = "DlnaPlayerConnectionCtrl";

    // Flag for screen on while playing
    private boolean mScreenOnWhilePlaying;

    /**
     * Set by start() and cleared by any state change other than Started; together with
     * mScreenOnWhilePlaying it decides keep-screen-on.
     */
    private boolean mStayAwake;
    /**
     * Surface whose keep-screen-on flag is updated; while it is null the updates are skipped.
     */
    private SurfaceHolder mSurfaceHolder;

    // Notifier to notify application of player event
    private final PlayerNotifier mNotifier;

    // Current state.
    private State mState;

    // Synchronizer to synchronize The internal process.
    private final Synchronizer mSynchronizer;

    // PositionMgr to manage playback position;
    private final PositionMgr mPositionMgr;

    // URI data
    private Uri mUri;
    // Bundle data
    private Bundle mBundle;

    // Error Detail
    private ErrorDetail mErrorDetail;

    // A flag whether buffering is started or not.
    private boolean mIsBuffering;

    // A threshold to decide whether seeking is completed or not at a event of playback position
    // updating.
    private static final int SEEK_COMPLETE_THRESHOLD = 1000;

    /**
     * Runs on mThread and handles only the periodic position poll that detects when a pending seek
     * has landed.
     */
    private class WorkHandler extends Handler {
        // handled message is 1.
        private static final int MSG_REFRESH_POSITION = 1;

        private WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_POSITION:
                    handleMsgRefreshPosition();
                    break;
                default:
                    // nop
                    break;
            }
        }

        /**
         * Polls the renderer's real position while a seek is pending. If PositionMgr accepts the
         * position as the seek's landing, completion is reported; otherwise the poll repeats every
         * REFRESH_POSITION_PERIOD ms until the seek ends or pause, stop, error or release removes
         * the message.
         */
        private void handleMsgRefreshPosition() {
            if (mPositionMgr.isSeeking()) {
                int position = getRealPlaybackPosition();
                if (mPositionMgr.updatePosition(position)) {
                    // seeking completed
                    notifySeekComplete();
                } else {
                    // seeking
                    if (mPositionMgr.isSeeking()) {
                        refreshPositionDelayed();
                    }
                }
            }
        }

    }

    /**
     * Receives state and position callbacks on mThread. States that a blocked caller waits for are
     * queued to the Synchronizer, while unsolicited playing and paused changes are applied here
     * and not queued.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && isMyPlayerId(intent)) {
                String action = intent.getAction();
                if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"
                        .equals(action)) {
                    String state = intent.getStringExtra(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");
                    if (state == null) {
                        return;
                    }
                    // The renderer went idle at the end of playback, so the position estimate is
                    // frozen and completion is reported; the state is still queued below so that a
                    // waiter can see it.
                    if (state.equals(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE")) {
                        mPositionMgr.stop();
                        changeStateAndWakeMode(State.PlaybackCompleted);
                        mNotifier.notifyCompletion();
                    } else if (state.equals(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING")) {
                        // When the player is already Started, or start() or prepare() has raised
                        // the waiting flag, this branch is skipped and the state falls through to
                        // the queue for the waiter.
                        if (!mState.equals(State.Started)
                                && !mSynchronizer.isWaitForPlaying()) {
                            // Playing started without a pending start(), so nobody waits for
                            // this state.
                            mPositionMgr.start();
                            changeState(State.Started);
                            mNotifier.notifyStarted();
                            // A seek issued while not playing is still pending, so buffering is
                            // reported and polling starts; PositionMgr.start kept the seek target
                            // as the base.
                            if (mPositionMgr.isSeeking()) {
                                notifyBufferingStart();
                                refreshPositionDelayed();
                            }
                            return;
                        }
                    } else if (state.equals(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED")) {
                        // When the player is already Paused, or pause() or stop() is waiting, this
                        // branch is skipped and the state falls through to the queue. Otherwise
                        // the pause is handled here: the seek poll is cancelled and the estimate
                        // is frozen at the pause.
                        if (!mState.equals(State.Paused)
                                && !mSynchronizer.isWaitForPaused()) {
                            // Paused without a pending pause() or stop(), so nobody waits for
                            // this state.
                            mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
                            mPositionMgr.stop();
                            changeState(State.Paused);
                            mNotifier.notifyPaused();
                            return;
                        }
                    } else if (state.equals(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR")) {
                        // The error is also queued below, so a caller blocked in waitForState
                        // stops waiting.
                        int code = intent.getIntExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE",
                                0);
                        String msg = intent.getStringExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
                        Log.d("MediaProxyPlayer", "Received error error code = " + code
                                + " error message = " + msg);
                        mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
                        changeStateAndWakeMode(State.Error);
                        // Only the first error's title and message are kept, until release or
                        // reset clears mErrorDetail.
                        setErrorDetail(intent);
                        mNotifier.notifyError(convertErrorWhat(code), convertErrorExtra(code));
                    }
                    // Queued for waitForState; a state not handled above, such as OPENED or
                    // RELEASED, reaches a waiter only this way.
                    mSynchronizer.setState(state);
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO"
                        .equals(action)) {
                    // A missing extra yields -1, which is passed on unchanged.
                    int position = intent.getIntExtra(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED",
                            -1);
                    // The reported position rebases the estimate, or may complete a pending seek;
                    // in that case the poll is cancelled because the broadcast has already settled
                    // the seek.
                    if (mPositionMgr.updatePosition(position)) {
                        // seeking completed
                        notifySeekComplete();
                        mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
                    }
                }
            }
        }

        private boolean isMyPlayerId(Intent intent) {
            String id = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID");
            // A broadcast without an id is ignored, as is one addressed to another instance.
            return (id != null && mPlayerId.equals(id));
        }

        private void setErrorDetail(Intent intent) {
            if (mErrorDetail == null) {
                String title = intent.getStringExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
                String msg = intent.getStringExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
                mErrorDetail = new ErrorDetail(title, msg);
            }
        }

        /**
         * Convert errorCode to error what.
         * 
         * @param errorCode Error code of Player.
         * @return Error what of IPlayer.
         */
        private int convertErrorWhat(int errorCode) {
            // Every code maps to MEDIA_ERROR_UNKNOWN; any distinction is carried in the extra.
            switch (errorCode) {
                default:
                    return IPlayer.MEDIA_ERROR_UNKNOWN;
            }
        }

        /**
         * Convert errorCode to error extra.
         * 
         * @param errorCode Error code of Player.
         * @return Error extra of IPlayer.
         */
        private int convertErrorExtra(int errorCode) {
            // Only ERROR_UNSUPPORTED gets a specific extra; every other code yields
            // Integer.MIN_VALUE.
            switch (errorCode) {
                case PlayerCallbacks.ERROR_UNSUPPORTED:
                    return -1010;
                default:
                    return Integer.MIN_VALUE;
            }
        }
    };

    /**
     * Estimates the position locally so that getCurrentPosition needs no remote call. While
     * running it returns the base plus the time elapsed since mStartPlayTime; while stopped or
     * seeking it returns the base alone. All fields are guarded by this object's monitor, which
     * the receiver, the work handler and caller threads share.
     */
    private class PositionMgr {
        /**
         * Marks that no follow-up seek is queued in mNextSeek.
         */
        private static final int INVALID_TIME = -1;
        private long mStartPlayTime;
        private long mPlaybackPosition;
        private boolean mIsStopped;
        private boolean mIsSeeking;
        private int mNextSeek;

        /**
         * Real position read just before the last seek was sent; a later report far enough from it
         * counts as the seek landing.
         */
        private int mPrevPosition;

        private PositionMgr() {
            // Starts in the cleared state: stopped at position 0 with no seek pending.
            clear();
        }

        private synchronized void clear() {
            mStartPlayTime = 0;
            mPlaybackPosition = 0;
            mIsStopped = true;
            mIsSeeking = false;
            mNextSeek = -1;
            mPrevPosition = 0;
        }

        /**
         * Rebases the clock from the renderer's real position unless a seek is pending; in that
         * case the seek target stays the base, so the estimate does not jump back to the old
         * position.
         */
        private synchronized void start() {
            if (!mIsSeeking) {
                mStartPlayTime = SystemClock.elapsedRealtime();
                mPlaybackPosition = getRealPlaybackPosition();
            }
            mIsStopped = false;
        }

        /**
         * Folds the elapsed run time into the base. Example: base 10000 ms, started at clock
         * 500000 and stopped at 503500, gives base 13500. A second stop() does nothing.
         */
        private synchronized void stop() {
            if (!mIsStopped) {
                long stopTime = SystemClock.elapsedRealtime();
                mPlaybackPosition = mPlaybackPosition + stopTime - mStartPlayTime;
                mStartPlayTime = 0;
                mIsStopped = true;
            }
        }

        /**
         * Sends a seek to the renderer; it is reached only from seek and updatePosition, so the
         * caller already holds this object's lock. Buffering and polling start only when playing
         * and not already seeking, because a running poll keeps rescheduling itself. When the
         * player is paused they start later, from start() or from the receiver's playing branch.
         */
        private void seekActual(int msec) {
            mPrevPosition = getRealPlaybackPosition();
            try {
                mPlayerService.setPlaybackPosition(msec);
            } catch (RemoteException e) {
                // The remote failure is thrown before the base or the seeking flag change, so no
                // seek is marked pending.
                throw new IllegalStateException("RemoteException received.");
            }
            mPlaybackPosition = msec;
            if (mState.equals(State.Started)) {
                if (!mIsSeeking) {
                    // Seek actually occurred.
                    notifyBufferingStart();
                    refreshPositionDelayed();
                }
            }
            mIsSeeking = true;
        }

        /**
         * Coalesces requests: while a seek is pending, only the latest target is kept. Example:
         * seek(10000) is sent, then seek(20000) and seek(30000) arrive before it lands, so 30000
         * is sent next and 20000 never is.
         */
        private synchronized void seek(int msec) {
            if (mIsSeeking) {
                mNextSeek = msec;
            } else {
                seekActual(msec);
            }
        }

        /**
         * Example: a running estimate with base 10000 set at clock 500000, read at 503500, gives
         * 13500.
         */
        private synchronized int getCurrentPosition() {
            if (mIsStopped || mIsSeeking) {
                return (int) mPlaybackPosition;
            } else {
                long currentTime = SystemClock.elapsedRealtime();
                return (int) (currentTime - mStartPlayTime + mPlaybackPosition);
            }
        }

        /**
         * Returns true only when a pending seek is judged complete. When not seeking, the report
         * simply rebases the estimate. When seeking, a report at least SEEK_COMPLETE_THRESHOLD ms
         * from mPrevPosition means the renderer has moved, and a queued follow-up seek is then
         * sent instead of completing. Example: prev 5000, target 60000; a report of 5400 differs
         * by 400 and is ignored, while 60100 differs by 55100 and completes the seek.
         */
        private synchronized boolean updatePosition(int msec) {
            boolean result = false;
            if (!mIsSeeking) {
                mPlaybackPosition = msec;
                mStartPlayTime = SystemClock.elapsedRealtime();
            } else {
                if (Math.abs(msec - mPrevPosition) >= SEEK_COMPLETE_THRESHOLD) {
                    if (mNextSeek != INVALID_TIME) {
                        seekActual(mNextSeek);
                        mNextSeek = INVALID_TIME;
                    } else {
                        mPlaybackPosition = msec;
                        mStartPlayTime = SystemClock.elapsedRealtime();
                        mIsSeeking = false;
                        result = true;
                    }
                }
            }
            return result;
        }

        private synchronized boolean isSeeking() {
            return mIsSeeking;
        }
    }

    /**
     * Hands state strings from the receiver thread to a caller blocked in a public command. The
     * waiting flags tell the receiver to queue playing and paused states instead of handling them
     * as unsolicited.
     */
    private class Synchronizer {
        private static final int NUM_OF_QUEUE = 8;
        /**
         * Fair bounded queue holding up to NUM_OF_QUEUE states not yet consumed by a waiter.
         */
        private BlockingQueue<String> mQueue = new ArrayBlockingQueue<String>(NUM_OF_QUEUE, true);
        /**
         * Last state taken from the queue; it persists between waits, so a wait for the state last
         * seen returns at once without polling.
         */
        private String mDlnaState;

        private boolean mIsWaitForPlaying;
        private boolean mIsWaitForPaused;

        /**
         * Returns false only when interrupted while putting; the receiver ignores the result.
         */
        private boolean setState(String dlnaState) {
            boolean ret = true;
            try {
                mQueue.put(dlnaState);
            } catch (InterruptedException e) {
                ret = false;
            }
            return ret;
        }

        /**
         * Takes states in order until the wanted one appears, and the timeout applies to each
         * poll, so other states that keep arriving keep the wait going. Example: waiting for
         * PLAYING with PAUSED then PLAYING queued returns true after two polls. A timeout or
         * interrupt reports an error and returns false; an ERROR state ends the wait but returns
         * true.
         */
        private boolean waitForState(String dlnaState, long timeout) {
            boolean ret = true;
            while (!dlnaState.equals(mDlnaState)) {
                try {
                    mDlnaState = mQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    mNotifier.notifyError(IPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
                    ret = false;
                    break;
                }
                if (mDlnaState == null) {
                    // timed out
                    mNotifier.notifyError(IPlayer.MEDIA_ERROR_UNKNOWN, -1005);
                    ret = false;
                    break;
                }
                if (mDlnaState.equals(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR")) {
                    break;
                }
            }
            // The matching waiting flag is cleared whatever the outcome; a wait for OPENED or
            // RELEASED clears neither flag.
            if (dlnaState.equals(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING")) {
                synchronized (this) {
                    mIsWaitForPlaying = false;
                }
            } else if (dlnaState.equals(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED")) {
                synchronized (this) {
                    mIsWaitForPaused = false;
                }
            }
            return ret;
        }

        private synchronized void setWaitForPlaying() {
            mIsWaitForPlaying = true;
        }

        private synchronized void setWaitForPaused() {
            mIsWaitForPaused = true;
        }

        private synchronized boolean isWaitForPlaying() {
            return mIsWaitForPlaying;
        }

        private synchronized boolean isWaitForPaused() {
            return mIsWaitForPaused;
        }
    }

    /**
     * No service, thread or receiver exists yet; setDataSource creates them.
     */
    public DlnaPlayer(Context context, Bundle bundle) {
        mBundle = bundle;
        // Masking with Long.MAX_VALUE clears the sign bit, so the id suffix is a non-negative
        // decimal number.
        mPlayerId = DLNA_PLAYER_ID_PREFIX + (new SecureRandom().nextLong() & Long.MAX_VALUE);
        mSynchronizer = new Synchronizer();
        mNotifier = new PlayerNotifier(this);
        mState = State.Idle;
        mPositionMgr = new PositionMgr();
    }

    /**
     * mIsBuffering pairs the start and end notices, so each is sent once per buffering period.
     */
    private void notifyBufferingStart() {
        if (!mIsBuffering) {
            mNotifier.notifyInfo(IPlayer.MEDIA_INFO_BUFFERING_START, 0);
            mIsBuffering = true;
        }
    }

    private void notifyBufferingEnd() {
        if (mIsBuffering) {
            mNotifier.notifyInfo(IPlayer.MEDIA_INFO_BUFFERING_END, 0);
            mIsBuffering = false;
        }
    }

    /**
     * The buffering end notice is sent before the seek completion notice.
     */
    private void notifySeekComplete() {
        notifyBufferingEnd();
        mNotifier.notifySeekComplete();
    }

    /**
     * Posts a single poll to mThread after REFRESH_POSITION_PERIOD ms.
     */
    private void refreshPositionDelayed() {
        mHandler.sendEmptyMessageDelayed(WorkHandler.MSG_REFRESH_POSITION,
                REFRESH_POSITION_PERIOD);
    }

    @Override
    public void start() {
        // An invalid call first forces Error, and only reset or release lead out of that state.
        if (!mState.isValid(Method.Start)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("start() is not valid in this state.");
        }
        // Keep-screen-on is requested before the remote call; any later state change other than
        // Started drops it.
        stayAwake(true);

        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        try {
            // The flag is raised before play() so that a PLAYING broadcast arriving before the
            // wait begins is queued, rather than taken by the receiver as unsolicited.
            mSynchronizer.setWaitForPlaying();
            mPlayerService.play();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        // On timeout or interrupt nothing changes locally and an error has already been reported.
        // If an ERROR state ended the wait, changeState ignores Started because Error is sticky.
        if (mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING", TIMEOUT)) {
            // Captured before the state changes, because it decides whether a pending seek is
            // reported as buffering.
            boolean isPrepared = mState.equals(State.Prepared);
            mPositionMgr.start();
            changeStateAndWakeMode(State.Started);
            // Not done when starting from the prepared state.
            if (!isPrepared) {
                // When starting from Prepared, a pending seek (for example one from
                // prepareAndSeek) gets no buffering notice or poll here, so only PLAYBACK_INFO
                // broadcasts can complete it.
                if (mPositionMgr.isSeeking()) {
                    // A seek is still in progress, so report it as buffering.
                    notifyBufferingStart();
                    refreshPositionDelayed();
                }
            }
        }
    }

    public void prevChapter() throws IllegalStateException {
        if (!mState.isValid(Method.PrevChapter)) {
            throw new IllegalStateException("prevChapter() is not valid in this state.");
        }
        // Single-chapter model: the previous chapter is the start of the stream.
        seekTo(0);
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (!mState.isValid(Method.SeekTo)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("seekTo() is not valid in this state.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        // The state is left unchanged; PositionMgr makes the target the reported position at once.
        mPositionMgr.seek(msec);
    }

    @Override
    public void stop() throws IllegalStateException {
        if (!mState.isValid(Method.Stop)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("stop() is not valid in this state.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        try {
            // Implemented as a remote pause; only the local state distinguishes Stopped from
            // Paused.
            mSynchronizer.setWaitForPaused();
            mPlayerService.pause();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        // The pending seek poll is dropped, but a seek still in progress stays marked in
        // PositionMgr.
        mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
        if (mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED", TIMEOUT)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.Stopped);
        }
    }

    public void nextChapter() throws IllegalStateException {
        if (!mState.isValid(Method.NextChapter)) {
            throw new IllegalStateException("nextChapter() is not valid in this state.");
        }
        // The next chapter is the end of the stream, matching the single chapter that
        // getNumOfChapter reports.
        int duration = getDuration();
        seekTo(duration);
    }

    public int getCurrentChapter() throws IllegalStateException {
        return 0;
    }

    public int getNumOfChapter() throws IllegalStateException {
        return 1;
    }

    /**
     * Seeks relative to the estimated position, clamped to the range 0 to duration. Example:
     * duration 100000, position 95000 and span 10000 give 105000, so it seeks to 100000; span
     * -120000 gives -25000, so it seeks to 0.
     */
    public void flash(int span) throws IllegalStateException {
        if (!mState.isValid(Method.Flash)) {
            throw new IllegalStateException("flash() is not valid in this state.");
        }
        int duration = getDuration();
        int position = getCurrentPosition();
        int result = position + span;
        if (duration <= result) {
            seekTo(duration);
        } else if (result <= 0) {
            seekTo(0);
        } else {
            seekTo(result);
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (!mState.isValid(Method.Pause)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("pause() is not valid in this state.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        try {
            mSynchronizer.setWaitForPaused();
            mPlayerService.pause();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        // Same order as stop(): raise the flag, send the remote pause, cancel the poll, then wait.
        mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
        if (mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED", TIMEOUT)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.Paused);
        }
    }

    /**
     * Works even from Error, since changeState allows End from any state; clearing mErrorDetail
     * lets the next error record fresh detail.
     */
    @Override
    public void release() {
        releasePlayerService();
        changeStateAndWakeMode(State.End);
        mErrorDetail = null;
    }

    /**
     * Same teardown as release(), but the state returns to Idle so that setDataSource can bind a
     * new service.
     */
    @Override
    public void reset() {
        releasePlayerService();
        changeStateAndWakeMode(State.Idle);
        mErrorDetail = null;
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        if (!mState.isValid(Method.Prepare)) {
            throw new IllegalStateException("prepare() is not valid in this state.");
        }

        if (mUri == null) {
            throw new IllegalStateException("Data source is not set.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        try {
            // The playing flag is raised here too, so a renderer that starts playing during open
            // queues PLAYING instead of switching to Started. Waiting for OPENED does not clear
            // the flag, so it stays raised until a start() wait for PLAYING ends.
            mSynchronizer.setWaitForPlaying();
            mPlayerService.open(mUri, 0, 0, false, mBundle);
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }

        if (mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED", TIMEOUT)) {
            changeStateAndWakeMode(State.Prepared);
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // UnsupportedOperationException
        throw new UnsupportedOperationException("prepareAsync() is not supported");
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        updateSurfaceScreenOn();
    }

    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /**
     * The screen is kept on only while the caller's preference and the stay-awake flag are both
     * set.
     */
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }

    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException,
            SecurityException, IllegalStateException {
        // Each successful call binds a service and starts a thread and receiver, which release or
        // reset tear down.
        if (!mState.isValid(Method.SetDataSource)) {
            throw new IllegalStateException("setDataSource() is not valid in this state.");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (uri == null) {
            throw new IllegalArgumentException("Uri must not be null.");
        }

        // The service is bound before mUri is set and the state changes, so a creation failure
        // leaves both unchanged.
        createPlayerService(context);

        mUri = uri;
        changeStateAndWakeMode(State.Initialized);
    }

    public void setDataSourceDtcpIp(Context context, Uri uri, String host, int port,
            int duration, DtcpSeekType seekType, int position) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException,
            UnsupportedOperationException {

        // UnsupportedOperationException
        throw new UnsupportedOperationException("DlnaPlayer dose not support");
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setMute(boolean isMute) {
        // Unmuting is accepted and does nothing; only a request to mute is refused.
        if (isMute) {
            // UnsupportedOperationException
            throw new UnsupportedOperationException("Dlna player dose not support mute");
        }
    }

    public int getNumOfStreams(StreamType type) throws IllegalStateException {
        return 0;
    }

    @Override
    public int getDuration() {
        if (!mState.isValid(Method.GetDuration)) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("getDuration() is not valid in this state.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        int duration = 0;
        // A failed remote call throws IllegalStateException.
        try {
            duration = mPlayerService.getDuration();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        if (!mState.isValid(Method.GetCurrentPosition)) {
            throw new IllegalStateException("getCurrentPosition() is not valid in this state.");
        }
        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player is not created.");
        }
        // Answered from the local estimate with no remote call; during a seek it returns the seek
        // target.
        return mPositionMgr.getCurrentPosition();
    }

    public StreamInfo getStreamInfo(StreamType type, int index) throws IllegalStateException {
        return null;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    public void setLooping(boolean looping) {
    }

    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        if (!mState.isValid(Method.IsPlaying)) {
            throw new IllegalStateException("isPlaying() is not valid in this state.");
        }
        // Only Started counts as playing; PlaybackCompleted, for example, does not.
        return mState.equals(State.Started);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (!mState.isValid(Method.SetScreenOnWhilePlaying)) {
            throw new IllegalStateException(
                    "setScreenOnWhilePlaying() is not valid in this state.");
        }
        // Applied to the current surface at once.
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();

    }

    @Override
    public Object getMetadata(boolean update_only, boolean apply_filter) {
        return null;
    }

    @Override
    public ErrorDetail getErrorDetail() {
        if (!mState.isValid(Method.GetErrorDetail)) {
            throw new IllegalStateException("getErrorDetail() is not valid in this state.");
        }
        return mErrorDetail;
    }

    public void selectStream(StreamType type, int index) throws IllegalStateException {
    }

    public int getSelectedIndex(StreamType type) throws IllegalStateException {
        return 0;
    }

    /**
     * Reports true for the listed methods, some of which do nothing here; the chapter methods,
     * PrepareAsync and any other method report false.
     */
    @Override
    public boolean isMethodSupported(Method method) {
        boolean result;
        switch (method) {
            case Start:
            case SeekTo:
            case Stop:
            case Pause:
            case Release:
            case Reset:
            case Prepare:
            case SetDisplay:
            case SetDataSource:
            case SetPlaySpeed:
            case SetAudioStreamType:
            case SetMute:
            case GetDuration:
            case GetCurrentPosition:
            case GetVideoWidth:
            case GetVideoHeight:
            case GetAudioSessionId:
            case SetLooping:
            case IsLooping:
            case IsPlaying:
            case SetScreenOnWhilePlaying:
            case GetMetadata:
            case Flash:
            case GetErrorDetail:
                result = true;
                break;
            case PrepareAsync:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder holder) {
    }

    /**
     * Each listener setter hands the listener to mNotifier, through which this class raises all of
     * its notifications.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mNotifier.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mNotifier.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mNotifier.setOnInfoListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mNotifier.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mNotifier.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mNotifier.setOnErrorListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mNotifier.setOnPreparedListener(listener);
    }

    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        mNotifier.setOnAutoStartedListener(listener);
    }

    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        mNotifier.setOnAutoPausedListener(listener);
    }

    @Override
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        mNotifier.setOnDurationChangedListener(listener);
    }

    /**
     * The renderer plays the stream as a whole, so no track is selected.
     */
    @Override
    public SelectedTrack[] prepare(SelectedTrack track, SelectedTrack subtitle)
            throws IOException, IllegalStateException {
        prepare();
        return SelectedTrack.UNSELECTED;
    }

    @Override
    public SelectedTrack[] prepareAndSeek(SelectedTrack audioTrack, SelectedTrack subtitleTrack,
            int msec) throws IOException, IllegalStateException {
        // prepare waits for OPENED, so the seek is issued from Prepared and stays pending until a
        // later position report completes it; msec of 0 or less skips the seek.
        SelectedTrack[] selected = prepare(audioTrack, subtitleTrack);
        if (msec > 0) {
            seekTo(msec);
        }
        return selected;
    }

    @Override
    public void prepareAsync(SelectedTrack track, SelectedTrack subtitle)
            throws IllegalStateException {
        prepareAsync();
    }

    /**
     * The renderer exposes no streams (see getNumOfStreams), so there are no tracks.
     */
    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        return new TrackInfo[0];
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
        // Every index is rejected because getTrackInfo returns no tracks.
        throw new IllegalArgumentException("No track " + index + " on a DLNA renderer");
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
        throw new IllegalArgumentException("No track " + index + " on a DLNA renderer");
    }

    /**
     * The video is scaled by the renderer, so only the mode is checked.
     */
    @Override
    public void setVideoScalingMode(int mode) throws IllegalStateException,
            IllegalArgumentException {
        // Accepts the two MediaPlayer scaling constants and throws for any other value; an
        // accepted mode is neither stored nor sent.
        if (mode != android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
                && mode != android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            throw new IllegalArgumentException("Scaling mode " + mode + " is not supported");
        }
    }

    @Override
    public void setPlaySpeed(float speed) throws IllegalStateException {
    }

    private void createPlayerService(Context context) {
        // On disconnect the binding is released and cleared, so later commands fail their null
        // checks with IllegalStateException, and a server-died error is reported.
        DlnaPlayerServiceListener listener = new DlnaPlayerServiceListener() {
            @Override
            public void onPlayerDisconnected(IPlayerService playerService) {
                if (mPlayerService != null) {
                    DlnaPlayerServiceCreator.release(mContext, mPlayerService);
                    mPlayerService = null;
                }
                // notify Error as service unavailable
                mNotifier.notifyError(IPlayer.MEDIA_ERROR_SERVER_DIED, Integer.MIN_VALUE);
            }
        };
        mPlayerService = DlnaPlayerServiceCreator.create(context,
                mPlayerId, listener);
        // On failure nothing else has been created, so no thread or receiver is left running.
        if (mPlayerService == null) {
            throw new IllegalStateException("Dlna player creation failed.");
        }
        mThread = new HandlerThread(HANDLER_THREAD_NAME);
        mThread.start();
        mHandler = new WorkHandler(mThread.getLooper());
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
        iF.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO");
        // Registering with mHandler makes onReceive run on mThread, which keeps callbacks off the
        // caller thread that is blocked in waitForState.
        context.registerReceiver(mBroadcastReceiver, iF, null, mHandler);
        // Stored last; a non-null mContext is what tells releasePlayerService to unregister the
        // receiver.
        mContext = context;
    }

    /**
     * Order matters. The RELEASED state arrives on mThread, so the wait must finish before that
     * thread quits. The wait's result is ignored, and a timeout still reports an error. The
     * connection and receiver go after the thread, and the position is cleared last. With no
     * service the remote release and the wait are skipped.
     */
    private void releasePlayerService() {
        if (mPlayerService != null) {
            try {
                // A failed remote release is ignored so that local teardown always proceeds.
                mPlayerService.release();
            } catch (RemoteException e) {
                // do nothing
            }

            // waiting state changes to Released
            mSynchronizer.waitForState(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED",
                    RELEASE_TIMEOUT);
        }

        if (mHandler != null) {
            mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
            // Cleared after its pending poll is removed; the next setDataSource creates a new
            // handler.
            mHandler = null;
        }
        if (mThread != null) {
            mThread.quit();
            try {
                // join returns once the looper has finished the message or broadcast it was
                // handling.
                mThread.join();
            } catch (InterruptedException e) {
                // do nothing
            }
            mThread = null;
        }
        if (mPlayerService != null) {
            DlnaPlayerServiceCreator.release(mContext, mPlayerService);
            mPlayerService = null;
        }
        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mContext = null;
        }
        // Returns to the initial state: stopped at base 0 with no pending or queued seek.
        mPositionMgr.clear();
    }

    /**
     * Any target other than Started drops the stay-awake flag and so clears keep-screen-on;
     * entering Started leaves the flag as start() set it.
     */
    private void changeStateAndWakeMode(State state) {
        if (State.Started.equals(state) == false) {
            stayAwake(false);
        }
        changeState(state);
    }

    /**
     * Synchronized because the receiver thread and caller threads both change the state. Example:
     * in Error, a request for Paused returns without effect, while Idle or End is applied.
     */
    private synchronized void changeState(State state) {
        if (state == null) {
            throw new IllegalArgumentException("State must not be null.");
        }

        if (State.Error.equals(mState)) {
            switch (state) {
                case Idle:
                case End:
                    break;

                default:
                    // In case of Error, cannot change state other than Idle or
                    // End.
                    return;
            }
        }
        mState = state;
    }

    /**
     * Reads the renderer's position remotely; a RemoteException yields 0.
     */
    private int getRealPlaybackPosition() {
        int result = 0;
        try {
            result = mPlayerService.getPlaybackPosition();
        } catch (RemoteException e) {
            // do nothing
        }
        return result;
    }
}

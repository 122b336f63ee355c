/*
 * Adapts a media player interface to a remote player service: commands go over the IPlayerService
 * binder, and the service reports state and position back through broadcasts tagged with a
 * per-instance player id. The broadcast receiver runs on a private HandlerThread and feeds state
 * strings into Synchronizer's queue, so start, pause, stop, prepare and release block the calling
 * thread until the matching state arrives or a timeout passes. States nobody is waiting for, such
 * as a play or pause begun by the service itself, become local state changes and PlayerNotifier
 * callbacks directly. PositionMgr estimates the position from the last known one plus elapsed
 * clock time and tracks seeks until the reported position confirms them. setDataSource opens the
 * connection, prepare and start drive playback, and release or reset tear the connection, thread
 * and receiver down again.
 */
package com.sonyericsson.mediaproxy.player.serviceplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;
import com.sonyericsson.mediaproxy.player.common.State;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.PlayerCallbacks;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Each public command first checks mState.isValid for its Method; several commands move the player
 * to Error before throwing when that check fails.
 */
public class ServicePlayer implements IPlayer {
    private static final boolean DOLOGGING = false;

    private static final String LOG = "MediaProxyPlayer";
    private static final String SERVICE_PLAYER_ID_PREFIX = "ServicePlayer_";
    /**
     * Milliseconds each poll in start, pause, stop and prepare waits for the next state; a poll
     * that runs out makes waitForState return Error.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Shorter per-poll wait, in milliseconds, for the released state during release and reset; its
     * result is ignored, so teardown goes on either way.
     */
    private static final int RELEASE_TIMEOUT = 5000;
    private static final String HANDLER_THREAD_NAME = "ServicePlayerConnectionCtrl";
    /**
     * Interval in milliseconds between position polls while a seek is pending.
     */
    private static final int REFRESH_POSITION_PERIOD = 500;
    /**
     * Minimum distance in milliseconds the reported position must move from the pre-seek position
     * before a seek counts as finished.
     */
    private static final int SEEK_COMPLETE_THRESHOLD = 1000;
    /**
     * Context given to setDataSource, kept so releasePlayerService can release the connection and
     * unregister the receiver.
     */
    private Context mContext;
    /**
     * Unique per instance; broadcasts carrying another id are ignored, so several players can
     * receive the same service broadcasts.
     */
    private String mPlayerId;
    private IPlayerService mPlayerService;
    private final Synchronizer mSynchronizer;
    private final PlayerNotifier mNotifier;
    /**
     * Local mirror of the player state; once it is Error, changeState only lets it move to Idle or
     * End.
     */
    private State mState;
    private Uri mUri;
    private final Bundle mBundle;
    /**
     * Both are created in createPlayerService; the broadcast receiver and the refresh-position
     * messages run on this thread, apart from the thread that blocks in waitForState.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * First error detail received since the last release or reset.
     */
    private ErrorDetail mErrorDetail;
    /**
     * Explicit intent naming the service component, handed to the connection creator.
     */
    private final Intent mServiceStartIntent;

    /**
     * The surface screen is kept on only while both flags are true: the caller's preference and
     * the wake request made by start().
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    private SurfaceHolder mSurfaceHolder;
    private final PositionMgr mPositionMgr;
    /**
     * Records that BUFFERING_START was sent without its END, so a start is never sent twice
     * without an end between them, and an end never without a start.
     */
    private boolean mIsBuffering;

    /**
     * Runs on mThread and handles the periodic position poll used to detect when a seek has
     * finished.
     */
    private class WorkHandler extends Handler {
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
                    break;
            }
            super.handleMessage(msg);
        }

        /**
         * Polls the real position while a seek is pending. If updatePosition says the seek landed,
         * seek complete is notified and polling stops; otherwise, as long as a seek is still
         * pending, possibly a queued one just issued, the next poll is scheduled 500 ms later. A
         * message arriving after the seek has finished does nothing.
         */
        private void handleMsgRefreshPosition() {
            if (!mPositionMgr.isSeeking()) {
                return;
            }

            int pos = getRealPlaybackPosition();
            if (mPositionMgr.updatePosition(pos)) {
                notifySeekComplete();
                return;
            }
            if (mPositionMgr.isSeeking()) {
                refreshPositionDelayed();
            }
        }
    }

    /**
     * Outcome of waitForState. Timeout is returned when the wait is interrupted; a poll that runs
     * out of time yields Error instead.
     */
    private enum WaitResult {
        Success, /* State changed */
        AlreadyReleased, /* Player Service is already released. */
        Timeout,
        Error,
    }

    /**
     * Turns the asynchronous state broadcasts into blocking waits: the receiver thread pushes
     * state strings into a bounded queue and the command thread consumes them. The two wait flags
     * tell the receiver that a command is waiting for playing or paused, so it queues that state
     * instead of treating it as a change begun by the service.
     */
    private class Synchronizer {
        private static final int NUM_OF_QUEUE = 8; // Queue of states.
        /**
         * Last state taken from the queue; it persists between waits, so a wait for the state
         * already reached returns at once. Only releasePlayerService clears it.
         */
        private String mServiceState;
        private boolean mIsWaitForPlaying;
        private boolean mIsWaitForPaused;
        /**
         * Fair queue holding up to eight states; setState blocks the receiver thread while it is
         * full.
         */
        private BlockingQueue<String> mQueue = new ArrayBlockingQueue<String>(NUM_OF_QUEUE, true);

        /**
         * Called on the receiver thread. Returns false only if interrupted while blocked on a full
         * queue, in which case the state is dropped; the receiver ignores the result.
         */
        private boolean setState(String state) {
            boolean res = false;
            try {
                mQueue.put(state);
                res = true;
            } catch (InterruptedException e) {
                /* Nothing to do */
            }
            return res;
        }

        /**
         * Consumes states until wantState is seen, each poll waiting up to timeout ms afresh, so
         * the total wait can exceed timeout while other states keep arriving. States other than
         * the wanted, released or error ones are discarded. Example: waiting for PLAYING with
         * [OPENED, PLAYING] queued drops OPENED and returns Success on PLAYING.
         */
        private WaitResult waitForState(String wantState, long timeout) {
            WaitResult result = WaitResult.Success;

            while (true) {
                if (wantState.equals(mServiceState)) {
                    break;
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED"
                        .equals(mServiceState)) {
                    // A released service sends nothing more, so both wait flags are cleared and
                    // the caller is told to stop waiting.
                    synchronized (Synchronizer.this) {
                        mIsWaitForPlaying = false;
                        mIsWaitForPaused = false;
                    }
                    return WaitResult.AlreadyReleased;
                }
                try {
                    mServiceState =
                            mQueue.poll(timeout,
                                    TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Interrupted: reports error what 1, extra Integer.MIN_VALUE, and returns
                    // Timeout.
                    mNotifier.notifyError(
                            1,
                            Integer.MIN_VALUE);
                    result = WaitResult.Timeout;
                    break;
                }
                // No state within the timeout: reports error what 1, extra -1005, and returns
                // Error.
                if (mServiceState == null) {
                    mNotifier.notifyError(
                            1,
                            -1005);
                    result = WaitResult.Error;
                    break;
                } else if (mServiceState.equals(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR")) {
                    /* We dose not wait anymore */
                    result = WaitResult.Error;
                    break;
                }
                /* Attention here.
                 * If there are two or more methods uses the same queue,
                 * it occurs problem.
                 */
            }

            // Clears the flag the caller set before sending its command, so later broadcasts of
            // this state are again treated as begun by the service. Other wanted states, such as
            // OPENED, clear no flag.
            if (wantState.equals("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING")) {
                synchronized (Synchronizer.this) {
                    mIsWaitForPlaying = false;
                }
            } else if (wantState.equals("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED")) {
                synchronized (Synchronizer.this) {
                    mIsWaitForPaused = false;
                }
            }

            return result;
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
     * Runs on mThread because it is registered with mHandler. After filtering by player id, a
     * state broadcast is either handled locally as a service-initiated change and returned from,
     * or queued for a command blocked in waitForState.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !isMyPlayerId(intent)) {
                return;
            }
            String action = intent.getAction();

            if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE".equals(action)) {
                String state = getStateFromIntent(intent);
                // IDLE means playback finished: the player moves to PlaybackCompleted, listeners
                // are told, and the state is still queued afterwards.
                if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE".equals(state)) {
                    changeStateAndWakeMode(State.PlaybackCompleted);
                    mNotifier.notifyCompletion();
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING"
                        .equals(state)) {
                    // Playback started by the service itself, not by start().
                    if (!mState.equals(State.Started)
                            && !mSynchronizer.isWaitForPlaying()) {
                        // The service started on its own: position tracking restarts and, if a
                        // seek is pending, buffering and polling begin for it. Returning skips the
                        // queue, since no command waits for this state.
                        mPositionMgr.start();
                        changeState(State.Started);
                        mNotifier.notifyStarted();
                        if (mPositionMgr.isSeeking()) {
                            notifyBufferingStart();
                            refreshPositionDelayed();
                        }
                        return;
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED"
                        .equals(state)) {
                    // Playback paused by the service itself, not by pause() or stop().
                    if (!State.Paused.equals(mState)
                            && !mSynchronizer.isWaitForPaused()) {
                        // The service paused on its own: polling stops, the position estimate
                        // freezes and listeners are told; nothing is queued.
                        removeMsgRefreshPosition();
                        mPositionMgr.stop();
                        changeState(State.Paused);
                        mNotifier.notifyPaused();
                        return;
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR"
                        .equals(state)) {
                    // A broadcast without an error code gives 0.
                    int errorCode = intent
                            .getIntExtra(
                                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE",
                                    0);
                    String errorMsg = intent
                            .getStringExtra(
                                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
                    Log.d(LOG, "Received error error code = " + errorCode
                            + " error message = " + errorMsg);

                    // Only unsupported and fatal codes are acted on; any other code returns
                    // without changing state or reaching the queue.
                    switch (errorCode) {
                        case PlayerCallbacks.ERROR_UNSUPPORTED:
                            /* fall through */
                        case PlayerCallbacks.ERROR_FATAL:
                            // Polling stops and the state becomes Error, so later transitions
                            // other than Idle and End are ignored; ERROR is then queued so a
                            // blocked command stops waiting.
                            removeMsgRefreshPosition();
                            changeStateAndWakeMode(State.Error);
                            setErrorDetail(intent);
                            int what = convertErrorWhat(errorCode);
                            int extra = convertErrorExtra(errorCode);
                            mNotifier.notifyError(what, extra);
                            break;
                        default:
                            return;
                    }
                }

                // Reached for IDLE, OPENED, RELEASED, any other state string, a handled ERROR, and
                // PLAYING or PAUSED broadcasts the branches above did not treat as begun by the
                // service.
                mSynchronizer.setState(state);

            } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO"
                    .equals(action)) {
                // A broadcast without the position extra gives -1, which is passed to
                // updatePosition as is. When the position completes a seek, the pending poll is
                // removed.
                int position = intent.getIntExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED",
                        -1);
                if (mPositionMgr.updatePosition(position)) {
                    notifySeekComplete();
                    removeMsgRefreshPosition();
                }
            }
        }

        // A missing or empty state string is handled as ERROR.
        private String getStateFromIntent(Intent intent) {
            if (intent == null) {
                return "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR";
            }

            String state = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");
            if (TextUtils.isEmpty(state)) {
                state = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR";
            }

            return state;
        }

        // Broadcasts without an id, or with another instance's id, are rejected.
        private boolean isMyPlayerId(Intent intent) {
            String playerId = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID");
            return (playerId != null) && mPlayerId.equals(playerId);
        }

        // Keeps the first detail only; later errors do not overwrite it until release or reset set
        // it back to null.
        private void setErrorDetail(Intent intent) {
            if (mErrorDetail != null) {
                return;
            }

            String title = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
            String message = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
            mErrorDetail = new ErrorDetail(title, message);
        }

        // Unsupported maps to extra -1010; every other code, fatal included, maps to
        // Integer.MIN_VALUE.
        private int convertErrorExtra(int errorCode) {
            switch (errorCode) {
                case PlayerCallbacks.ERROR_UNSUPPORTED:
                    return -1010;
                case PlayerCallbacks.ERROR_FATAL:
                    return Integer.MIN_VALUE;
                default:
                    return Integer.MIN_VALUE;
            }
        }

        // Every code maps to MEDIA_ERROR_UNKNOWN.
        private int convertErrorWhat(int errorCode) {
            switch (errorCode) {
                case PlayerCallbacks.ERROR_UNSUPPORTED:
                case PlayerCallbacks.ERROR_FATAL:
                    return IPlayer.MEDIA_ERROR_UNKNOWN;
                default:
                    return IPlayer.MEDIA_ERROR_UNKNOWN;
            }
        }
    };

    /**
     * Only builds local state and the explicit service intent; no connection is made until
     * setDataSource. The id joins a fixed prefix and a random UUID.
     */
    public ServicePlayer(Context context, Bundle bundle, String serviceAction,
            String servicePkgName, String serviceClassName) {
        mBundle = bundle;
        mPlayerId = SERVICE_PLAYER_ID_PREFIX + UUID.randomUUID().toString();
        mSynchronizer = new Synchronizer();
        mNotifier = new PlayerNotifier(this);
        mState = State.Idle;
        mPositionMgr = new PositionMgr();
        mServiceStartIntent = new Intent(serviceAction);
        mServiceStartIntent.setComponent(new ComponentName(servicePkgName, serviceClassName));
    }

    private void notifyBufferingStart() {
        if (mIsBuffering) {
            return;
        }
        mNotifier.notifyInfo(IPlayer.MEDIA_INFO_BUFFERING_START, 0);
        mIsBuffering = true;
    }

    private void notifyBufferingEnd() {
        if (!mIsBuffering) {
            return;
        }
        mNotifier.notifyInfo(IPlayer.MEDIA_INFO_BUFFERING_END, 0);
        mIsBuffering = false;
    }

    /**
     * Any open buffering period ends first, so listeners see BUFFERING_END before seek complete.
     */
    private void notifySeekComplete() {
        notifyBufferingEnd();
        mNotifier.notifySeekComplete();
    }

    /**
     * Schedules one position poll 500 ms ahead; before setDataSource or after release there is no
     * handler and nothing is scheduled.
     */
    private void refreshPositionDelayed() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(
                    WorkHandler.MSG_REFRESH_POSITION, REFRESH_POSITION_PERIOD);
        }
    }

    /**
     * Sends play and blocks for PLAYING. An invalid state moves the player to Error before
     * throwing; a failed, timed-out or released wait throws without a state change here.
     */
    @Override
    public void start() {
        boolean valid = mState.isValid(Method.Start);
        if (!valid) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("start() is not valid in this state.");
        }

        // Wake mode is requested before the service check; changeStateAndWakeMode clears it again
        // for any state except Started.
        stayAwake(true);

        if (mPlayerService == null) {
            throw new IllegalStateException("player is not created.");
        }

        try {
            // The flag is set before play() so the PLAYING broadcast, which may arrive at once on
            // the receiver thread, is queued for this wait rather than handled as a start begun by
            // the service.
            mSynchronizer.setWaitForPlaying();
            mPlayerService.play();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }

        WaitResult result = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING", TIMEOUT);
        if (!result.equals(WaitResult.Success)) {
            throw new IllegalStateException("start() is not valid in this state.");
        }

        // Read before the state becomes Started. Coming from Prepared, a pending seek gets no
        // buffering notice or polling here and is completed by PLAYBACK_INFO broadcasts; from any
        // other state a pending seek starts both.
        boolean isPrepared = mState.equals(State.Prepared);
        mPositionMgr.start();
        changeStateAndWakeMode(State.Started);
        /* If media is not prepared, seek will be launched automatically. */
        if (!isPrepared && mPositionMgr.isSeeking()) {
            notifyBufferingStart();
            refreshPositionDelayed();
        }

    }

    /**
     * Returns without waiting; completion is reported later through the seek-complete listener. A
     * seek requested while another is pending is queued, replacing any target queued earlier.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        boolean valid = mState.isValid(Method.SeekTo);
        if (!valid) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("seekTo() is not valid in this state.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("player is not created.");
        }

        mPositionMgr.seek(msec);

    }

    /**
     * Stopping is done by pausing the service. Success moves to Stopped and a released service to
     * End; on timeout or error the state is left unchanged and nothing is thrown.
     */
    @Override
    public void stop() throws IllegalStateException {
        boolean valid = mState.isValid(Method.Stop);
        if (!valid) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("stop() is not valid in this state.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }

        try {
            mSynchronizer.setWaitForPaused();
            mPlayerService.pause();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }

        // Any scheduled position poll is dropped before blocking on the pause.
        removeMsgRefreshPosition();
        WaitResult result = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED", TIMEOUT);
        if (result.equals(WaitResult.Success)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.Stopped);
        } else if (result.equals(WaitResult.AlreadyReleased)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.End);
        }
    }

    /**
     * Same sequence as stop but ends in Paused; when already paused it returns at once without
     * contacting the service.
     */
    @Override
    public void pause() throws IllegalStateException {
        boolean valid = mState.isValid(Method.Pause);
        if (!valid) {
            changeStateAndWakeMode(State.Error);
            throw new IllegalStateException("pause() is not valid in this state.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }

        // Already paused, just return.
        if (State.Paused.equals(mState)) {
            return;
        }

        try {
            mSynchronizer.setWaitForPaused();
            mPlayerService.pause();
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }

        removeMsgRefreshPosition();
        WaitResult result = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED", TIMEOUT);
        if (result.equals(WaitResult.Success)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.Paused);
        } else if (result.equals(WaitResult.AlreadyReleased)) {
            mPositionMgr.stop();
            changeStateAndWakeMode(State.End);
        }
    }

    /**
     * Tears down the connection, then moves to End and drops all listeners, so no callbacks
     * follow. A repeated call finds nothing left to release.
     */
    @Override
    public void release() {
        releasePlayerService();
        changeStateAndWakeMode(State.End);
        mNotifier.clear();
        mErrorDetail = null;
    }

    /**
     * Like release but returns to Idle and keeps the registered listeners.
     */
    @Override
    public void reset() {
        releasePlayerService();
        changeStateAndWakeMode(State.Idle);
        mErrorDetail = null;
    }

    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException("prepareAsync is not supported.");
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        prepare(0);
    }

    /**
     * Shared by all synchronous prepare variants. Opens mUri on the service with msec as the third
     * argument and blocks for OPENED; success moves to Prepared and caches the duration in
     * PositionMgr for clamping positions. Example: prepareAndSeek(a, s, 30000) calls open(mUri, 0,
     * 30000, true, mBundle).
     */
    private void prepare(int msec) throws IOException, IllegalStateException {
        boolean valid = mState.isValid(Method.Prepare);
        if (!valid) {
            throw new IllegalStateException("prepare() is not valid in this state.");
        }

        if (mUri == null) {
            throw new IllegalStateException("Data source is not set.");
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }

        try {
            mSynchronizer.setWaitForPlaying();
            mPlayerService.open(mUri, 0, msec, true, mBundle);
        } catch (RemoteException e) {
            throw new IllegalStateException("RemoteException received.");
        }
        WaitResult result = mSynchronizer.waitForState(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED", TIMEOUT);
        if (result.equals(WaitResult.Success)) {
            changeStateAndWakeMode(State.Prepared);
            mPositionMgr.setDuration(getDuration());
        } else if (result.equals(WaitResult.AlreadyReleased)) {
            // A released service moves the player to End before throwing.
            changeStateAndWakeMode(State.End);
            throw new IllegalStateException("prepare() is not valid in this state.");
        } else {
            throw new IllegalStateException("prepare() is not valid in this state.");
        }
    }

    @Override
    public void prepareAsync(SelectedTrack audioTrack, SelectedTrack subtitleTrack)
            throws IOException, IllegalStateException {
        throw new UnsupportedOperationException("prepareAsync is not supported.");
    }

    /**
     * Track arguments are ignored and UNSELECTED is returned.
     */
    @Override
    public SelectedTrack[] prepare(SelectedTrack audioTrack, SelectedTrack subtitleTrack)
            throws IOException, IllegalStateException {
        prepare(0);
        return SelectedTrack.UNSELECTED;
    }

    @Override
    public SelectedTrack[] prepareAndSeek(SelectedTrack audioTrack, SelectedTrack subtitleTrack,
            int msec)
            throws IOException, IllegalStateException {
        prepare(msec);
        return SelectedTrack.UNSELECTED;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        updateSurfaceScreenOn();
    }

    /**
     * Only start() requests wake mode; every state change except to Started clears it.
     */
    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /**
     * Without a surface holder nothing happens; setDisplay applies the current flags once a holder
     * arrives.
     */
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Connects to the service before storing the uri, so if connecting throws, the uri and state
     * stay as they were.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        boolean valid = mState.isValid(Method.SetDataSource);
        if (!valid) {
            throw new IllegalStateException("setDataSource() is not valid in this state.");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        if (uri == null) {
            throw new IllegalArgumentException("Uri must not be null.");
        }

        createPlayerService(context);
        mUri = uri;
        changeStateAndWakeMode(State.Initialized);
    }

    /**
     * Any method not listed reports false.
     */
    @Override
    public boolean isMethodSupported(Method method) {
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
            case GetDuration:
            case GetCurrentPosition:
            case GetVideoWidth:
            case GetVideoHeight:
            case GetAudioSessionId:
            case IsPlaying:
            case SetScreenOnWhilePlaying:
            case GetMetadata:
            case GetErrorDetail:
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        return TrackInfo.EMPTY_ARRAY;
    }

    /**
     * Connects to the service, then starts the handler thread and registers the receiver on the
     * application context with mHandler, so broadcasts are delivered on that thread rather than
     * the caller's. That is what lets command methods block in waitForState while states keep
     * being queued. A disconnect releases the connection and reports error what 100, extra
     * Integer.MIN_VALUE.
     */
    private void createPlayerService(Context context) {
        ServicePlayerServiceListener listener = new ServicePlayerServiceListener() {
            @Override
            public void onPlayerDisconnected(IPlayerService playerService) {
                if (mPlayerService != null) {
                    ServicePlayerServiceCreator.release(mContext, mPlayerService);
                    mPlayerService = null;
                }
                mNotifier.notifyError(
                        100,
                        Integer.MIN_VALUE);
            }
        };
        mPlayerService = ServicePlayerServiceCreator.create(context, mPlayerId, listener,
                mServiceStartIntent);
        // A null service means the connection was not made; the thread and receiver are not set up
        // in that case.
        if (mPlayerService != null) {
            mThread = new HandlerThread(HANDLER_THREAD_NAME);
            mThread.start();
            Looper looper = mThread.getLooper();
            if (looper == null) {
                throw new IllegalStateException("looper cannot be gotten!");
            }
            mHandler = new WorkHandler(looper);
        } else {
            throw new IllegalStateException("Player creation failed.");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
        filter.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO");
        context.getApplicationContext().registerReceiver(
                mBroadcastReceiver, filter, null, mHandler);

        // Stored after registration; releasePlayerService uses it to release the connection and
        // unregister the receiver.
        mContext = context;
    }

    /**
     * The release request is sent and RELEASED awaited while the handler thread still runs,
     * because that thread delivers the broadcast that fills the queue. Only then are polls
     * removed, the thread quit and joined, the connection released and the receiver unregistered.
     */
    private void releasePlayerService() {
        // Makes release() and reset() repeatable; after the first call the service and thread
        // are already null.
        if (mPlayerService == null && mThread == null) {
            return;
        }

        if (mPlayerService != null) {
            try {
                mPlayerService.release();
            } catch (RemoteException e1) {
                /* do nothing */
            }

            mSynchronizer.waitForState(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED", RELEASE_TIMEOUT);
        }

        if (mHandler != null) {
            mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
            mHandler = null;
        }

        if (mThread != null) {
            mThread.quit();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            mThread = null;
        }

        if (mPlayerService != null) {
            ServicePlayerServiceCreator.release(mContext, mPlayerService);
        }
        mPlayerService = null;

        if (mContext != null) {
            mContext.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        }

        // Clearing the queue and the last consumed state keeps a stale RELEASED from making the
        // next waitForState return AlreadyReleased at once.
        mSynchronizer.mQueue.clear();
        mSynchronizer.mServiceState = null;

        // Resets position tracking but not the cached duration.
        mPositionMgr.clear();
    }

    /**
     * Muting throws; unmuting does nothing.
     */
    @Override
    public void setMute(boolean mute) {
        if (mute) {
            throw new UnsupportedOperationException("ServicePlayer dose not support mute");
        }
        // Unmute is ignored.

    }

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
    }

    /**
     * In an invalid state it moves to Error, reports error -1083 and returns 0 instead of
     * throwing; a remote failure also returns 0.
     */
    @Override
    public int getDuration() {
        boolean valid = mState.isValid(Method.GetDuration);
        if (!valid) {
            Log.w(LOG, "invalid state for getDuration() : " + mState.name());
            changeStateAndWakeMode(State.Error);
            mNotifier.notifyError(IPlayer.MEDIA_ERROR_UNKNOWN, -1083);
            return 0;
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }

        try {

            return mPlayerService.getDuration();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Answers from PositionMgr's estimate rather than asking the service. An invalid state reports
     * error -1083 and returns 0 but, unlike getDuration, does not move to Error.
     */
    @Override
    public int getCurrentPosition() {
        boolean valid = mState.isValid(Method.GetCurrentPosition);
        if (!valid) {
            Log.w(LOG, "invalid state for getCurrentPosition() : " + mState.name());
            mNotifier.notifyError(IPlayer.MEDIA_ERROR_UNKNOWN, -1083);
            return 0;
        }

        if (mPlayerService == null) {
            throw new IllegalStateException("ServicePlayer is not created.");
        }

        return mPositionMgr.getCurrentPosition();
    }

    @Override
    public int getAudioSessionId() {
        return 0;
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
    public Object getMetadata(boolean updateOnly, boolean applyFilter) {
        return null;
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder holder) {
    }

    @Override
    public void setVideoScalingMode(int mode) {
    }

    /**
     * Derived from the local state only; a pause begun by the service has already moved it away
     * from Started.
     */
    @Override
    public boolean isPlaying() {
        boolean valid = mState.isValid(Method.IsPlaying);
        if (!valid) {
            throw new IllegalStateException("isPlaying() is not valid in this state.");
        }

        return (mState.equals(State.Started));
    }

    @Override
    public void setPlaySpeed(float Speed) throws IllegalStateException {
    }

    /**
     * Takes effect at once on the current surface, if there is one.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        boolean valid = mState.isValid(Method.SetScreenOnWhilePlaying);
        if (!valid) {
            throw new IllegalStateException("setScreenOnWhilePlaying() is not valid in this state.");
        }
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    @Override
    public ErrorDetail getErrorDetail() {
        boolean valid = mState.isValid(Method.GetErrorDetail);
        if (!valid) {
            throw new IllegalStateException("getErrorDetail() is not valid in this state.");
        }

        return mErrorDetail;
    }

    /**
     * Any state except Started drops the wake request before the change.
     */
    private void changeStateAndWakeMode(State inp) {
        if (!State.Started.equals(inp)) {
            stayAwake(false);
        }
        changeState(inp);
    }

    /**
     * Synchronized because both the caller's thread and the receiver thread call it. In Error only
     * Idle and End are accepted and any other target is ignored without notice; for example a
     * pause begun by the service after a fatal error leaves the state at Error, though listeners
     * are still told.
     */
    private synchronized void changeState(State inp) {
        if (inp == null) {
            throw new IllegalArgumentException("State must not be null.");
        }
        if (State.Error.equals(mState)) {
            switch (inp) {
                case Idle:
                    /* fall through */
                case End:
                    break;
                default:
                    return;
            }
        }

        mState = inp;
    }

    /**
     * Returns 0 when there is no service or the remote call fails, which callers cannot tell from
     * a real position of 0.
     */
    private int getRealPlaybackPosition() {
        int position = 0;
        if (mPlayerService == null) {
            return position;
        }
        try {
            position = mPlayerService.getPlaybackPosition();
        } catch (RemoteException e) {
            // do nothing
        }
        return position;
    }

    private void removeMsgRefreshPosition() {
        if (mHandler != null) {
            mHandler.removeMessages(WorkHandler.MSG_REFRESH_POSITION);
        }
    }

    /**
     * Estimates the position without a remote call per query: mPlaybackPosition is the position at
     * time mStartPlayTime, and while running the estimate adds elapsed clock time. A seek sets
     * mIsSeeking until a reported position confirms the move, and a further seek meanwhile is
     * queued in mNextSeek. Every method except seekActual is synchronized, and seekActual is only
     * called from synchronized ones.
     */
    private class PositionMgr {
        private static final int INVALID_TIME = -1;
        private long mPlaybackPosition;
        private long mStartPlayTime;

        private boolean mIsStopped;
        private boolean mIsSeeking;
        /**
         * Set from prepare; starts at 0 and is not reset by clear.
         */
        private int mDuration;
        /**
         * Latest seek target requested while a seek is pending, or INVALID_TIME.
         */
        private int mNextSeek;
        /**
         * Real position read just before the last seek, used to tell when the reported position
         * has moved.
         */
        private int mPrevPosition;

        private PositionMgr() {
            clear();
        }

        private synchronized void clear() {
            mStartPlayTime = 0;
            mPlaybackPosition = 0;
            mIsStopped = true;
            mIsSeeking = false;
            mNextSeek = INVALID_TIME;
            mPrevPosition = 0;
        }

        /**
         * While a seek is pending the seek target stays as the base instead of re-reading the
         * service position.
         */
        private synchronized void start() {
            if (!mIsSeeking) {
                mStartPlayTime = SystemClock.elapsedRealtime();
                mPlaybackPosition = getRealPlaybackPosition();
            }
            mIsStopped = false;
        }

        /**
         * Folds the running time into the base so the estimate freezes at the pause point.
         * Example: base 5000 started 3000 ms ago becomes 8000.
         */
        private synchronized void stop() {
            if (!mIsStopped) {
                mPlaybackPosition +=
                        (SystemClock.elapsedRealtime() - mStartPlayTime);
                mStartPlayTime = 0;
                mIsStopped = true;
            }
        }

        /**
         * Records the pre-seek position, asks the service to move and sets the base to msec. In
         * Started with no seek pending it opens buffering and starts polling. In Paused the seek
         * is reported complete at once; otherwise it stays pending until updatePosition sees the
         * move. Without a service only mPrevPosition changes.
         */
        private void seekActual(int msec) {
            mPrevPosition = getRealPlaybackPosition();

            if (mPlayerService == null) {
                return;
            }
            try {
                mPlayerService.setPlaybackPosition(msec);
            } catch (RemoteException e) {
                throw new IllegalStateException("RemoteException received.");
            }
            mPlaybackPosition = msec;
            if (mState.equals(State.Started) && !mIsSeeking) {
                notifyBufferingStart();
                refreshPositionDelayed();
            }
            if (mState.equals(State.Paused)) {
                // If seek is required when the state is paused.
                notifySeekComplete();
            } else {
                // When Prepared or Started.
                mIsSeeking = true;
            }
        }

        /**
         * Example: with seek(10000) pending, seek(20000) then seek(30000) leave mNextSeek at
         * 30000, and 20000 is never sent.
         */
        private synchronized void seek(int msec) {
            if (mIsSeeking) {
                mNextSeek = msec;
                return;
            }

            seekActual(msec);
        }

        /**
         * Frozen at the base while stopped or seeking, otherwise base plus elapsed time, clamped
         * to the duration. Example: base 5000 started 2000 ms ago gives 7000, returned as 6000 if
         * the duration is 6000. A cached duration of INVALID_TIME is fetched again.
         */
        private synchronized int getCurrentPosition() {
            int position;

            if (mIsStopped || mIsSeeking) {
                position = (int)mPlaybackPosition;
            } else {
                position = (int)(mPlaybackPosition
                        + (SystemClock.elapsedRealtime() - mStartPlayTime));
            }

            if (mDuration == INVALID_TIME) {
                mDuration = getDuration();
            }

            if (mDuration != INVALID_TIME && mDuration < position) {
                return mDuration;
            }

            return position;
        }

        /**
         * Fed with positions from broadcasts and polls; returns true only when a pending seek has
         * just finished. With no seek pending it only resyncs the base and clock.
         */
        private synchronized boolean updatePosition(int position) {
            // Workaround for Seek
            if (!mIsSeeking) {
                mPlaybackPosition = position;
                mStartPlayTime = SystemClock.elapsedRealtime();
                return false;
            }

            // Still close to the pre-seek position, so the move has not shown yet. Example: prev
            // 12000, target 60000: a report of 12400 (off by 400) keeps waiting, 60050 (off by
            // 48050) goes on.
            if (Math.abs(position - mPrevPosition) < SEEK_COMPLETE_THRESHOLD) {
                return false;
            }

            // The first seek moved but a newer target is queued: it is issued now and the seek
            // stays pending, so no completion is reported for the superseded target.
            if (mNextSeek != INVALID_TIME) {
                seekActual(mNextSeek);
                mNextSeek = INVALID_TIME;
                return false;
            }

            mPlaybackPosition = position;
            mStartPlayTime = SystemClock.elapsedRealtime();
            mIsSeeking = false;
            return true;
        }

        private synchronized boolean isSeeking() {
            return mIsSeeking;
        }

        private synchronized void setDuration(int duration) {
            mDuration = duration;
        }
    }
}

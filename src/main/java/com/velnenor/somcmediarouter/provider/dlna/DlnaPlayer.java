/*
 * Wraps a bound remote player service as a DLNA player and reports its progress to a controller
 * through DlnaPlayerCallback. open, play, pause and release only post messages to a private
 * HandlerThread, where the current inner state object (idle, opening, opened or releasing) decides
 * what happens. Volume, seek and status calls go straight to the service under mPlayerServiceLock.
 * State and playback-info broadcasts from the service are filtered, copied into atomic fields and
 * forwarded to the same thread. Opens that arrive before the service is bound, or while a release
 * is running, are parked and replayed later.
 */
package com.velnenor.somcmediarouter.provider.dlna;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.velnenor.somcmediarouter.provider.dlna.playanywhereservice.PlayanywhereServiceCompat;
import com.velnenor.somcmediarouter.provider.playerservice.PlayerServiceCompat;
import com.velnenor.somcmediarouter.provider.utils.IdCreator;
import com.velnenor.somcmediarouter.provider.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Three threads touch an instance. The caller runs the public methods. The main thread runs the
 * service connections and the broadcast receiver. DlnaPlayerThread runs InnerThread, which alone
 * moves mState after setup.
 */
public class DlnaPlayer {

    private static final String TAG = DlnaPlayer.class.getSimpleName();

    /**
     * This callback is called when the player async state changed.
     */
    public interface DlnaPlayerCallback {

        /**
         * Called when player is connected.
         *
         * @param playerId The id of player ID
         */
        void onPlayerConnected(String playerId);

        /**
         * Called when player is disconnected.
         *
         * @param playerId The id of player ID
         */
        void onPlayerDisconnected(String playerId);

        /**
         * Called when volume change request.
         *
         * @param volume volume of DLNA player.
         */
        void onPlayerVolumeUpdate(int volume);

        /**
         * Called when updating current playback position.
         */
        void onPlayerUpdatePosition();

        /**
         * Called when idle playback state is entered.
         *
         * @param trackCompleted If true, track has completed.
         * @param nextAvailable If true, next skip is available.
         */
        void onPlayerIdled(boolean trackCompleted, boolean nextAvailable);

        /**
         * Called when playback is opened.
         *
         * @param itemId The id of open item.
         */
        void onPlayerOpened(String itemId);

        /**
         * Called when playback is started to play.
         *
         * @param itemId The id of playing item.
         */
        void onPlayerPlaying(String itemId);

        /**
         * Called when playback is paused.
         */
        void onPlayerPaused();

        /**
         * Called when skipped to next item.
         */
        void onPlayerSkipped();

        /**
         * Called when playback is released.
         */
        void onPlayerReleased();

        /**
         * Called when playback is buffering.
         */
        void onPlayerBuffering();

        /**
         * Called when error occurred.
         *
         * @param errTitle Error title
         * @param playerState Player state, one of PlayerServiceCompat.States
         * @param extras The bundle data has error information
         */
        void onPlayerError(String errTitle, int playerState, Bundle extras);

        /**
         * Called when playback info is received.
         */
        void onPlayerReceivePlaybackInfo();
    }

    /**
     * Callback to the controller.
     */
    private volatile DlnaPlayerCallback mControllerCallback;

    /**
     * Keys of the bundle built by getMediaItemStatus. All values are ints, and -1 stands for an
     * unknown position or duration.
     */
    public static final String EXTRA_DLNA_PLAYER_STATE = "KEY_DLNA_PLAYER_STATE";
    public static final String EXTRA_DLNA_POSITION = "KEY_DLNA_POSITION";
    public static final String EXTRA_DLNA_DURATION = "KEY_DLNA_DURATION";

    /**
     * createDmrInfo reads these keys from the data bundle given to open. It copies the UDN and
     * name under the service's own key names, and the resize flag under
     * EXTRA_PERFORMANCE_PREFERRED.
     */
    public static final String EXTRA_DLNA_UDN = "KEY_DLNA_UDN";

    public static final String EXTRA_DLNA_NAME = "KEY_DLNA_NAME";

    public static final String EXTRA_DLNA_ICON_URI = "KEY_DLNA_ICON_URI";

    public static final String EXTRA_DLNA_RESIZE_MODE = "KEY_DLNA_RESIZE_MODE";

    /**
     * Message of the RemoteException thrown by public calls while mPlayerService is null.
     */
    private static final String THROW_EXCEPTION_ERROR_MESSGAE_INVALID_SERVICE = "is not instance of player service.";

    /**
     * Created once in the constructor. It is handed to the player service and the PA player
     * through setPlayerId, and set to null when the player service disconnects.
     */
    private String mDlnaPlayerId = null;

    /**
     * Guarded by mPlayerServiceLock. It is non-null only from the player connection's
     * onServiceConnected until a disconnect or disposeDlnaPlayer. Most public calls throw
     * RemoteException while it is null.
     */
    private PlayerServiceCompat.Player mPlayerService = null;
    /**
     * Set by innerRelease and cleared by a successful innerOpen. When the player service
     * disconnects while it is true, the disconnect counts as expected and no dispose/setup restart
     * happens.
     */
    private boolean mIsReleaseCalled = false;

    /**
     * Holds an open request while the service is unbound or a release is in flight. It is volatile
     * because areServicesBound reads it on the connection thread while the handler thread writes
     * it.
     */
    private volatile PendingContentsInfo mPendingInfo = null;

    /**
     * Set when the handler thread starts MSG_PLAYER_INNER_INIT. innerInit posts that message only
     * while the flag is false, and innerDispose tears down only while it is true.
     */
    private AtomicBoolean mIsInnerInitialized = new AtomicBoolean(false);
    /**
     * Cached position in ms, -1 when unknown. It is written only through saveDlnaPlaybackPosition,
     * so the suppression rule always applies.
     */
    private AtomicInteger mDlnaPlaybackPosition = new AtomicInteger(-1);
    /**
     * Stays -1 until updateDuration reads a non-negative value after OPENED, and open and
     * resetInnerData set it back to -1. handleDlnaPlaybackInfo drops positions above it, and the
     * base onPlaying ignores PLAYING while it is negative.
     */
    private AtomicInteger mDlnaDuration = new AtomicInteger(-1);
    /**
     * The state reported by getState and getMediaItemStatus. Broadcasts and open() drive it,
     * separately from the inner state object mState.
     */
    private AtomicInteger mDlnaPlayerState = new AtomicInteger(PlayerServiceCompat.States.IDLE);
    /**
     * Gate for broadcasts. open, pendingOpen and OpenedState.play set it, and handling a RELEASED
     * notice clears it. While it is false, every state and info broadcast is dropped.
     */
    private boolean mIsOpen = false;
    /**
     * setPlaybackPosition sets it while the state value is 6, so the next playback-info broadcast
     * is skipped. That skip, open and pause clear it.
     */
    private boolean mIsSeek = false;
    /**
     * True while the handler thread blocks in waitServiceBound. During that time
     * getMediaItemStatus reports IDLE instead of throwing for the missing service.
     */
    private AtomicBoolean mIsDuringSetup = new AtomicBoolean(false);
    /**
     * While true, saveDlnaPlaybackPosition keeps the cached position unless the new value is
     * larger. innerOpen turns it on for a non-negative start position, so service readings below
     * the start are dropped.
     */
    private AtomicBoolean mIgnoreInvalidPlaybackPosition = new AtomicBoolean(false);

    /**
     * Guards mUriTrackingManager, whose save, clear and notified-URI checks run on the caller's,
     * main and handler threads.
     */
    private final Object mTrackingLock = new Object();

    /**
     * Keeps the receiver registered at most once between setupDlnaPlayer and disposeDlnaPlayer.
     */
    private boolean mRegistered;

    /**
     * The PA factories and mPaServiceFactoryCompat may be null. When either PA factory is null,
     * setupDlnaPlayer binds the player service directly and the PA chain is never used.
     */
    private final PlayerServiceCompat.Factory mPlayerFactoryCompat;
    private final PlayerServiceCompat.Factory mPaPlayerFactoryCompat;
    private final PlayerServiceCompat.Callbacks mPlayerCallbacksCompat;
    private final PlayerServiceCompat.Callbacks mPaPlayerCallbacksCompat;
    private final PlayanywhereServiceCompat.Factory mPaServiceFactoryCompat;
    /**
     * Posts MSG_PLAYER_UPDATE_POSITION through mPollingCalback while position polling is enabled.
     */
    private final PollingManager mPollingManager;
    /**
     * Remembers the path, URI and item id of the latest open. Notices about any other track can
     * then be recognised and ignored.
     */
    private final UriTrackingManager mUriTrackingManager;

    /**
     * One shared instance per inner state. Transitions only swap mState between these objects, so
     * a state carries no data of its own.
     */
    private final IdleState mIdleState = new IdleState();
    private final OpeningState mOpeningState = new OpeningState();
    private final OpenedState mOpenedState = new OpenedState();
    private final ReleasingState mReleasingState = new ReleasingState();
    private InnerDlnaPlayerState mState = mIdleState;

    /**
     * The Handler.Callback of the handler thread. It is also the monitor that waitServiceBound
     * waits on and areServicesBound notifies.
     */
    private InnerThread mInnerThread = new InnerThread();
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private Context mContext;
    /**
     * Each flag records an outstanding bindService call. This stops a connection from being bound
     * twice and lets disposeDlnaPlayer unbind only what is bound.
     */
    private boolean mBondForPlayerService = false;
    private boolean mBondForPlayAnywherePlayer = false;
    private boolean mBondForPlayAnywhereService = false;
    /**
     * Uptime in ms of the last accepted position save, or -1. calculateDlnaPlaybackPosition adds
     * the time elapsed since then while the state value is 6.
     */
    private AtomicLong mLastPlaybackPositionUpdatedTime = new AtomicLong(-1);
    private final Object mPlayerServiceLock = new Object();
    /**
     * Set by OpenedState.onPlaying. The onPlayerPlaying callback for mPendingItemId is held back
     * until the next position update or playback-info message.
     */
    private boolean mPendingCallbackPlaying = false;
    private String mPendingItemId = null;

    /**
     * How long the PA player connection waits after opening DUMMY_URI before it binds the regular
     * player service.
     */
    private static final long PA_PLAYER_OPENED_WAIT_TIME_MSEC = 1000;
    /**
     * Upper bound, in ms, on how long waitServiceBound blocks the handler thread while waiting for
     * the player service.
     */
    private static final long PENDING_WAIT_TIME_MSEC = 10000;
    /**
     * Delay before a RELEASED notice, from either player, is acted on through the handler.
     */
    private static final int DELAY_TIME_MILLIS_FOR_REQUEST_RELEASE = 100;
    /**
     * Placeholder opened on the PA player as soon as it connects.
     */
    private static final Uri DUMMY_URI = Uri.parse("dummy://content");
    private static final String EXTRA_IS_NEXT_AVAILABLE =
            "com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_IS_NEXT_AVAILABLE";
    private static final String EXTRA_PERFORMANCE_PREFERRED =
            "com.sonyericsson.dlna.intent.extra.PERFORMANCE_PREFERRED";

    /**
     * At most 300 tries, 100 ms apart, so updateDuration can block the handler thread for about 30
     * seconds.
     */
    private static final int UPDATE_DURATION_RETRY_CNT = 300;
    private static final int UPDATE_DURATION_RETRY_INTERVAL_MSEC = 100;

    /**
     * Connection to the regular player service. On connect it stores the player, calls init() and,
     * through areServicesBound, releases the handler thread from waitServiceBound.
     */
    private ServiceConnection mPlayerCompatConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "player : onServiceConnected()");
            }

            synchronized (mPlayerServiceLock) {
                mPlayerService = mPlayerFactoryCompat.getPlayer(service);
                if (mPlayerService != null) {
                    try {
                        // When no PA player is bound, the player takes our id and the PA player
                        // service is stopped. When a PA player is bound, that player already got
                        // the id on its own connection and keeps running.
                        if (!mBondForPlayAnywherePlayer) {
                            mPlayerService.setPlayerId(mDlnaPlayerId);
                            if (mPaPlayerFactoryCompat != null) {
                                Intent startIntent = mPaPlayerFactoryCompat.getPlayerServiceIntent();
                                mContext.stopService(startIntent);
                            }
                        }

                        mPlayerService.init();
                    } catch (RemoteException e) {
                        if (Log.LOG_ENABLE) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
            // Called after the lock block is left. It takes the lock again itself and does nothing
            // if getPlayer returned null.
            areServicesBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "player : onServiceDisconnected()");
            }

            synchronized (mPlayerServiceLock) {
                // An expected disconnect after a release only clears the flag. Otherwise the
                // player is rebuilt, but dispose() nulls mControllerCallback, so in that branch
                // the onPlayerDisconnected check below finds no callback.
                if (mIsReleaseCalled) {
                    mIsReleaseCalled = false;
                } else {
                    dispose();
                    setup();
                }
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerDisconnected(mDlnaPlayerId);
                }
                mPlayerService = null;
                mDlnaPlayerId = null;
            }
        }
    };

    /**
     * Once the PA player is bound, it takes our id and opens DUMMY_URI. The connection then sleeps
     * and only afterwards binds the regular player service, whose connection skips setPlayerId
     * because the PA player flag is set.
     */
    private ServiceConnection mPaPlayerCompatConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "PA player : onServiceConnected()");
            }

            mPaPlayer = mPaPlayerFactoryCompat.getPlayer(service);
            if (mPaPlayer != null) try {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "Competition evasion with playanywhere player.");
                }
                mPaPlayer.setPlayerId(mDlnaPlayerId);
                mPaPlayer.open(DUMMY_URI, 0, 0, false, null);
            } catch (RemoteException e) {
                // Do nothing
            }

            // The sleep runs inside the connection callback, so it blocks that thread and delays
            // the player-service bind by PA_PLAYER_OPENED_WAIT_TIME_MSEC.
            try {
                Thread.sleep(PA_PLAYER_OPENED_WAIT_TIME_MSEC);
            } catch (InterruptedException e) {
                // Do nothing.
            }

            if (!mBondForPlayerService) {
                Intent startIntent = mPlayerFactoryCompat.getPlayerServiceIntent();
                mContext.startService(startIntent);
                mContext.bindService(startIntent, mPlayerCompatConnection,
                        Context.BIND_AUTO_CREATE);
                mBondForPlayerService = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "PA player : onServiceDisconnected()");
            }

            // Losing the PA player also drops the PA service binding. A later setupDlnaPlayer then
            // starts the PA chain over from the service.
            mBondForPlayAnywherePlayer = false;
            if (mBondForPlayAnywhereService) {
                mContext.unbindService(mPaServiceConnection);
                mBondForPlayAnywhereService = false;
            }
            mPaPlayer = null;
        }
    };

    /**
     * Picks the binding path. If the service reports a PA connection, the PA player is bound, and
     * its connection binds the player service later. Otherwise the player service is bound
     * directly.
     */
    private ServiceConnection mPaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "PA service : onServiceConnected()");
            }

            if (mPaServiceFactoryCompat.isConnectPlayanywhere(service)) {
                if (!mBondForPlayAnywherePlayer) {
                    Intent startIntent = mPaPlayerFactoryCompat.getPlayerServiceIntent();
                    mContext.startService(startIntent);
                    mContext.bindService(startIntent, mPaPlayerCompatConnection,
                            Context.BIND_AUTO_CREATE);
                    mBondForPlayAnywherePlayer = true;
                }
            } else {
                if (!mBondForPlayerService) {
                    Intent startIntent = mPlayerFactoryCompat.getPlayerServiceIntent();
                    mContext.startService(startIntent);
                    mContext.bindService(startIntent, mPlayerCompatConnection,
                            Context.BIND_AUTO_CREATE);
                    mBondForPlayerService = true;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "PA service : onServiceDisconnected()");
            }

            // On disconnect the PA player is released and unbound as well, and the regular player
            // service binding is left alone.
            mBondForPlayAnywhereService = false;
            if (mBondForPlayAnywherePlayer) {
                if (mPaPlayer != null) {
                    try {
                        mPaPlayer.release();
                    } catch (RemoteException e) {
                        if (Log.LOG_ENABLE) {
                            Log.d(TAG, "PA service : release PA player failed");
                        }
                    }
                }
                mContext.unbindService(mPaPlayerCompatConnection);
                mBondForPlayAnywherePlayer = false;
            }
            mPaPlayer = null;
        }
    };

    /**
     * Runs on the main thread. It turns state and info broadcasts from both player services into
     * atomic-field updates and handler messages.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "onReceive action : " + intent.getAction());
            }

            // A PA RELEASED notice for our id is consumed here and never reaches the regular state
            // handling.
            if (isPlayanywhereReleased(intent)) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "Do not handle notice of released playanywhere player.");
                }
                return;
            }

            // An intent must carry a player id; here the value is only logged.
            String playerId = mPlayerCallbacksCompat.getStringExtra(intent, "extra_player_id");
            if (playerId == null) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "onReceive: player id is not set.");
                }
                return;
            }

            if (Log.LOG_ENABLE) {
                Log.d(TAG, "onReceive: player id = " + playerId);
            }

            if ("action_player_state".equals(mPlayerCallbacksCompat.getAction(intent))) {
                handleDlnaPlayerState(intent);
            } else if ("action_playback_info".equals(mPlayerCallbacksCompat.getAction(intent))) {
                handleDlnaPlaybackInfo(intent);
            }
        }

        // Returns true only for a PA state broadcast that carries our player id and the released
        // state, and then schedules the release handling. With no handler yet it returns false, so
        // the intent falls through to the regular handling.
        private boolean isPlayanywhereReleased(Intent intent) {
            boolean result = false;
            if (mPaPlayerCallbacksCompat != null
                    && mPaPlayerCallbacksCompat.getAction("action_player_state").equals(intent.getAction())) {
                String playerId = mPaPlayerCallbacksCompat.getStringExtra(intent, "extra_player_id");
                if ((playerId != null) && (playerId.equals(mDlnaPlayerId))) {
                    if (mPaPlayerCallbacksCompat.stateEquals(intent, "state_released")) {
                        if (mHandler == null) {
                            return false;
                        } else {
                            // Runs on the handler thread after the delay. mIsOpen is cleared
                            // there, and MSG_PLAYER_RELEASED is queued behind any messages already
                            // waiting.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsOpen = false;
                                    updateDlnaPlayerState(PlayerServiceCompat.States.RELEASED);
                                    try {
                                        sendMessage(
                                                InnerThread.MSG_PLAYER_RELEASED, intent);
                                    } catch (RemoteException e) {
                                        // Do nothing
                                    }
                                }
                            }, DELAY_TIME_MILLIS_FOR_REQUEST_RELEASE);
                        }

                        result = true;
                    }
                }
            }
            return result;
        }

        // A playback-info broadcast is accepted only after an open, outside OpeningState, and when
        // it is not the first one after a seek.
        private void handleDlnaPlaybackInfo(Intent intent) {
            if (!mIsOpen) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleDlnaPlaybackInfo() failed: Must not handle when there is not an OPEN request");
                }
                return;
            }

            if (mState.equals(mOpeningState)) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleDlnaPlaybackInfo() failed: Ignore this intent when the OPENING state.");
                }
                return;
            }

            if (mIsSeek) {
                mIsSeek = false;
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleDlnaPlaybackInfo() failed: Ignore this intent when receiving the first playback info after seek");
                }
                return;
            }

            // A missing extra gives -1. With duration -1, a notice of 5000 is dropped because 5000
            // > -1. With duration 240000, the same notice is stored.
            int position = mPlayerCallbacksCompat.getIntExtra(intent, "extra_playback_position_changed", -1);
            int duration = mDlnaDuration.get();
            if (position > duration) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleDlnaPlaybackInfo() failed: Ignore the position beyond the duration. duration = " +
                            duration + " : notice position = " + position);
                }
                return;
            }

            // Clearing suppression first lets a broadcast position overwrite the cache even when
            // it is smaller than the cached value.
            mIgnoreInvalidPlaybackPosition.set(false);
            saveDlnaPlaybackPosition(position);
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "ACTION_PLAYBACK_INFO: position=" + position);
            }

            try {
                sendMessage(InnerThread.MSG_PLAYBACK_INFO, intent);
            } catch (RemoteException e) {
                // Do nothing
            }

            mPollingManager.restartThread();
        }

        // Copies a state broadcast into mDlnaPlayerState, then queues the matching message so the
        // inner state handles it. State names not listed here are ignored.
        private void handleDlnaPlayerState(Intent intent) {
            if (!mIsOpen) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleDlnaPlayerState() failed: Must not handle when there is not an OPEN request");
                }
                return;
            }

            if (mPlayerCallbacksCompat.stateEquals(intent, "state_opened")) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "ACTION_PLAYER_STATE state=STATE_OPENED");
                }
                updateDlnaPlayerState(PlayerServiceCompat.States.OPENED);
                try {
                    sendMessage(InnerThread.MSG_PLAYER_OPENED, intent);
                } catch (RemoteException e) {
                    // Do nothing
                }
            } else if (mPlayerCallbacksCompat.stateEquals(intent, "state_playing")) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "ACTION_PLAYER_STATE state=STATE_PLAYING");
                }
                updateDlnaPlayerState(PlayerServiceCompat.States.PLAYING);
                try {
                    sendMessage(InnerThread.MSG_PLAYER_PLAYING, intent);
                } catch (RemoteException e) {
                    // Do nothing
                }
            } else if (mPlayerCallbacksCompat.stateEquals(intent, "state_released")) {
                // Without a handler, the RELEASED notice is dropped and mIsOpen stays set.
                if (mHandler == null) {
                    return;
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Log.LOG_ENABLE) {
                                Log.d(TAG, "ACTION_PLAYER_STATE state=STATE_RELEASED");
                            }
                            mIsOpen = false;
                            updateDlnaPlayerState(PlayerServiceCompat.States.RELEASED);
                            try {
                                sendMessage(InnerThread.MSG_PLAYER_RELEASED, intent);
                            } catch (RemoteException e) {
                                // Do nothing
                            }
                        }
                    }, DELAY_TIME_MILLIS_FOR_REQUEST_RELEASE);
                }
            } else if (mPlayerCallbacksCompat.stateEquals(intent, "state_paused")) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "ACTION_PLAYER_STATE state=STATE_PAUSED");
                }
                updateDlnaPlayerState(PlayerServiceCompat.States.PAUSED);
                try {
                    sendMessage(InnerThread.MSG_PLAYER_PAUSED, intent);
                } catch (RemoteException e) {
                    // Do nothing
                }
            } else if (mPlayerCallbacksCompat.stateEquals(intent, "state_error")) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "ACTION_PLAYER_STATE state=STATE_ERROR");
                }
                // The reported state becomes ERROR only when the broadcast carries an error code.
                // The message is queued either way, and onError then works out the state passed to
                // the controller.
                if (mPlayerCallbacksCompat.getIntExtra(intent, "extra_error_code", -1) != -1) {
                    updateDlnaPlayerState(PlayerServiceCompat.States.ERROR);
                }
                try {
                    sendMessage(InnerThread.MSG_PLAYER_ERROR, intent);
                } catch (RemoteException e) {
                    // Do nothing
                }
            } else if (mPlayerCallbacksCompat.stateEquals(intent, "state_idle")) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "ACTION_PLAYER_STATE state=STATE_IDLE");
                }
                updateDlnaPlayerState(PlayerServiceCompat.States.IDLE);
                try {
                    sendMessage(InnerThread.MSG_PLAYER_IDLE, intent);
                } catch (RemoteException e) {
                    // Do nothing
                }
            }
        }
    };

    /**
     * Event type to get the playback position
     *
     */
    public enum PositionGetType {
        /**
         * Cache value
         */
        CACHED,
        /**
         * Calculated from the cached position and the elapsed time
         */
        CALCULATED
    }

    private PlayerServiceCompat.Player mPaPlayer;

    /**
     * DlnaPlayer
     *
     * @param   context   Context
     */
    public DlnaPlayer(Context context) {
        // The PA factories may be null, and their callbacks are then null too. That turns off PA
        // handling in the receiver and in setupDlnaPlayer.
        mContext = context;
        mDlnaPlayerId = IdCreator.createDlnaPlayerId();
        mPlayerFactoryCompat = PlayerServiceCompat.getFactory(mContext);
        mPaPlayerFactoryCompat = PlayerServiceCompat.getFactory(mContext, PlayerServiceCompat.Type.PLAYANYWHERE);
        mPlayerCallbacksCompat = (mPlayerFactoryCompat == null) ? null : mPlayerFactoryCompat.getCallbacks();
        mPaPlayerCallbacksCompat = (mPaPlayerFactoryCompat == null) ? null : mPaPlayerFactoryCompat.getCallbacks();
        mPaServiceFactoryCompat = PlayanywhereServiceCompat.getFactory(mContext);
        mPollingManager = new PollingManager(mPollingCalback);
        mUriTrackingManager = new UriTrackingManager(mContext);
    }

    /**
     * Setup DlnaPlayer.
     */
    public void setup() {
        // A live handler thread means setup already ran. dispose() clears it, so setup can run
        // again after a dispose.
        if (mHandlerThread != null) {
            return;
        }

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setup() <in>");
        }

        // The thread must exist before innerInit, because innerInit posts MSG_PLAYER_INNER_INIT
        // and sendMessage throws when there is no handler.
        startThread();

        innerInit();

        // Polling starts disabled; OpenedState.onPlaying enables it later.
        mPollingManager.createThread();
        mPollingManager.disableGetPosition();

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setup() <out>");
        }
    }

    /**
     * Dispose DlnaPlayer.
     */
    public void dispose() {

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "dispose() <in>");
        }

        // The callback is dropped first, so no events reach the controller during teardown. A
        // caller must set it again after the next setup.
        mControllerCallback = null;

        // Quitting the looper discards any queued messages, and innerDispose then runs on the
        // caller's thread instead of the handler thread.
        finishThread();

        innerDispose();

        mPollingManager.stopThread();

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "dispose() <out>");
        }
    }

    /**
     * Set callback to this class
     *
     * @param callback callback object
     */
    public void setControllerCallback(DlnaPlayerCallback callback) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setControllerCallback()");
        }
        mControllerCallback = callback;
    }

    /**
     * Get the PlayerStatus
     */
    public int getState() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getState() PlayerState=" + mDlnaPlayerState.get());
        }

        return mDlnaPlayerState.get();
    }

    // //////// PlayerService ///////////////////////

    /**
     * Opens the specified Uri for playback.
     * The request is handled on the inner thread; when the player
     * service is not bound yet, it is kept pending.
     *
     * @param uri The data URI to load in this player.
     * @param playlistPos The position in the playlist to start from.
     * @param playbackPos The position in milliseconds to start from.
     * @param autoPlay If true, will automatically play the new item.
     * @param path The path of the item to track.
     * @param data DMR information (udn, name, icon uri, resize mode), or null.
     * @param itemId The id of the item to track.
     * @throws RemoteException Indicates that an error occurred communicating
     * with remote service.
     */
    public void open(Uri uri, int playlistPos, int playbackPos,
        boolean autoPlay, String path, Bundle data, String itemId) throws RemoteException {

        // Runs on the caller's thread before the request is queued. The reported state goes to
        // IDLE, the old duration is forgotten and broadcasts are let through, so status queries
        // reflect the new item at once.
        updateDlnaPlayerState(PlayerServiceCompat.States.IDLE);

        mIsOpen = true;
        mDlnaDuration.set(-1);
        mIsSeek = false;

        mPollingManager.cancelUpdateForOnShot();

        // Path, URI and item id go to the tracking manager and are not part of the queued message.
        // Later notices are matched against this latest open, even while it is still parked.
        synchronized (mTrackingLock) {
            mUriTrackingManager.save(path, uri.toString(), itemId);
        }

        // The order of these elements must match the casts in InnerThread.handleMessage for
        // MSG_PLAYER_OPEN.
        Object[] objects = new Object[5];
        objects[0] = uri;
        objects[1] = Integer.valueOf(playlistPos);
        objects[2] = Integer.valueOf(playbackPos);
        objects[3] = autoPlay;
        objects[4] = data;

        if (Log.LOG_ENABLE) {
            logOfRequest("open");
        }

        sendMessage(InnerThread.MSG_PLAYER_OPEN, objects);
    }

    /**
     * Start playing.
     *
     * @throws RemoteException Indicates that an error occurred
     * communicating with remote service.
     */
    public void play() throws RemoteException {
        // Only OpenedState acts on play; in any other inner state the queued message is dropped.
        if (Log.LOG_ENABLE) {
            logOfRequest("play");
        }
        sendMessage(InnerThread.MSG_PLAYER_PLAY);
    }

    /**
     * Pause player.
     *
     * @throws RemoteException Indicates that an error occurred
     * communicating with remote service.
     */
    public void pause() throws RemoteException {
        if (Log.LOG_ENABLE) {
            logOfRequest("pause");
        }
        // The seek skip and any pending one-shot update are cancelled on the caller's thread. Only
        // OpenedState then pauses the service.
        mIsSeek = false;
        mPollingManager.cancelUpdateForOnShot();
        sendMessage(InnerThread.MSG_PLAYER_PAUSE);
    }

    /**
     * Release player.
     *
     * @throws RemoteException Indicates that an error occurred
     * communicating with remote service.
     */
    public void release() throws RemoteException {
        if (Log.LOG_ENABLE) {
            logOfRequest("release");
        }
        // Only OpenedState overrides release. In the idle, opening or releasing state the message
        // does nothing.
        sendMessage(InnerThread.MSG_PLAYER_RELEASE);
    }

    /**
     * Set the current playback position.<br>
     *
     * @param   position   position to set (msec.)
     * @throws RemoteException Indicates that an error occurred communicating
     * with remote service.
     */
    public void setPlaybackPosition(int position) throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setPlaybackPosition() setPosition : " + position);
        }

        // Skips the handler thread. The seek goes straight to the service and the cache is
        // overwritten with the target, so a CALCULATED status right after a seek counts from the
        // new position.
        synchronized (mPlayerServiceLock) {
            if (mPlayerService == null) {
                throw new RemoteException(THROW_EXCEPTION_ERROR_MESSGAE_INVALID_SERVICE);
            }

            mPlayerService.setPlaybackPosition(position);
            if (Log.LOG_SEEK_PERFORMANCE_ENABLE) {
                Log.d(TAG, "[PERFORMANCE] start seeking set position = " + position);
            }
            mIgnoreInvalidPlaybackPosition.set(false);
            saveDlnaPlaybackPosition(position);

            // The state value 6 is compared directly. In any other state no one-shot update is
            // requested and no info notice is skipped.
            if (6 == mDlnaPlayerState.get()) {
                // While playing, request one position update and ignore the first playback info after the seek.
                mIsSeek = true;
                mPollingManager.requestUpdateForOnShot();
            }
        }
    }

    /**
     * Set the current volume.<br>
     *
     * @param   volume   volume to set
     * @throws RemoteException Indicates that an error occurred communicating
     * with remote service.
     */
    public void setVolume(int volume) throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setVolume() set volume : " + volume);
        }
        synchronized (mPlayerServiceLock) {
            if (mPlayerService == null) {
                throw new RemoteException(THROW_EXCEPTION_ERROR_MESSGAE_INVALID_SERVICE);
            }

            // The controller hears the requested volume straight after the remote call, not a
            // value read back from the service.
            mPlayerService.setVolume(volume);
            if (mControllerCallback != null) {
                mControllerCallback.onPlayerVolumeUpdate(volume);
            }
        }
    }

    /**
     * Get the current volume.<br>
     *
     * @throws RemoteException Indicates that an error occurred communicating
     * with remote service.
     */
    public int getVolume() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getVolume()");
        }
        synchronized (mPlayerServiceLock) {
            if (mPlayerService == null) {
                throw new RemoteException(THROW_EXCEPTION_ERROR_MESSGAE_INVALID_SERVICE);
            }

            return mPlayerService.getVolume();
        }
    }

    /**
     * Get the current state, position and duration.
     *
     * @param type how the position is obtained
     * @return status bundle of EXTRA_DLNA_PLAYER_STATE, EXTRA_DLNA_POSITION, EXTRA_DLNA_DURATION
     * @throws RemoteException Indicates that an error occurred communicating
     *            with remote service.
     */
    public Bundle getMediaItemStatus(PositionGetType type) throws RemoteException {
        synchronized (mPlayerServiceLock) {
            // During setup a missing service is tolerated, and the status reports IDLE.
            if ((mPlayerService == null) && (!mIsDuringSetup.get())) {
                throw new RemoteException(THROW_EXCEPTION_ERROR_MESSGAE_INVALID_SERVICE);
            }
        }

        int state;
        if (mIsDuringSetup.get()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "DlnaPlayer setup has not been completed.");
            }
            state = PlayerServiceCompat.States.IDLE;
        } else {
            state = mDlnaPlayerState.get();
        }

        // Example: right after open the duration is -1, so in OpeningState with IDLE any position
        // of -1 or more is swapped for the cached value, such as the start position innerOpen
        // saved.
        int position = getPlaybackPosition(type);
        int duration = mDlnaDuration.get();

        // While opening, return the cached position when the given one is not below the duration.
        if (state == PlayerServiceCompat.States.IDLE && position >= duration && mState.equals(mOpeningState)) {
            position = mDlnaPlaybackPosition.get();
        }

        Bundle status = new Bundle();
        status.putInt(EXTRA_DLNA_PLAYER_STATE, state);
        status.putInt(EXTRA_DLNA_POSITION, position);
        status.putInt(EXTRA_DLNA_DURATION, duration);

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getMediaItemStatus() PlayerID:" + mDlnaPlayerId +
                    " State:" + state + " Position:" + position +
                    " Duration:" + duration);
        }

        return status;
    }

    /**
     * Any other type, including null, yields -1.
     */
    private int getPlaybackPosition(final PositionGetType type) throws RemoteException {
        int position = -1;

        if (PositionGetType.CACHED.equals(type)) {

            position = mDlnaPlaybackPosition.get();
        } else if (PositionGetType.CALCULATED.equals(type)) {
            position = calculateDlnaPlaybackPosition();
        }

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getPlaybackPosition() type:" + type + " | position = " + position);
        }
        return position;
    }

    /**
     * Get uri of content being played.
     * @throws RemoteException Indicates that an error occurred communicating
     *            with remote service.
     */
    public String getTrackUri() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getTrackUri()");
        }
        synchronized (mPlayerServiceLock) {
            if (mPlayerService == null) {
                throw new RemoteException(THROW_EXCEPTION_ERROR_MESSGAE_INVALID_SERVICE);
            }

            // If the remote call fails or returns null, the URI that open last saved to the
            // tracking manager is returned.
            Uri uri = null;
            try {
                uri = mPlayerService.getTrackUri();
            } catch (RemoteException ex) {
                // Do nothing
            }
            return (uri == null) ? mUriTrackingManager.getLatestUri() : uri.toString();
        }
    }

    /**
     * Example: the cache holds 30000 and suppression is on. An input of 1200 is dropped. An input
     * of 30400 lifts suppression and is stored with the current uptime. A negative input stores
     * timestamp -1, so no elapsed time is added to it.
     */
    private void saveDlnaPlaybackPosition(int position) {
        if (position > mDlnaPlaybackPosition.get()) {
            // A forward position always lifts the suppression.
            mIgnoreInvalidPlaybackPosition.set(false);
        }

        if (mIgnoreInvalidPlaybackPosition.get()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "Saving DLNA position of local has been suppressed. input position = " + position +
                        " now position = " + mDlnaPlaybackPosition.get());
            }
        } else {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "Saving DLNA position to local. position = " + position);
            }
            mDlnaPlaybackPosition.set(position);
            mLastPlaybackPositionUpdatedTime.set((position < 0) ? -1 : SystemClock.uptimeMillis());
        }
    }

    /**
     * Example: 10000 cached at uptime 50000, state 6, now 52500 gives 12500. In any other state
     * the cached value comes back and the timestamp is cleared, so extrapolation resumes only
     * after the next save.
     */
    private int calculateDlnaPlaybackPosition() throws RemoteException {
        int position = mDlnaPlaybackPosition.get();
        if (position < 0) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "calculateDlnaPlaybackPosition() Position is not saved.");
            }
            return position;
        }

        if (6 != mDlnaPlayerState.get()) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "calculateDlnaPlaybackPosition() State other than PLAYING. return[" + position + "]");
            }
            mLastPlaybackPositionUpdatedTime.set(-1);
            return position;
        }

        long lastTime = mLastPlaybackPositionUpdatedTime.get();
        long nowTime = SystemClock.uptimeMillis();
        // A negative timestamp gives a delta of -1, which adds nothing to the position.
        int deltaTime = (lastTime < 0 || (nowTime < 0)) ? -1 : (int) (nowTime - lastTime);

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "calculateDlnaPlaybackPosition() Calculation parameters position = " + position +
                    " | last time = " + lastTime + " | now time = " + nowTime);
        }

        position += (0 < deltaTime) ? deltaTime : 0;
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "calculateDlnaPlaybackPosition() return[" + position + "]");
        }
        return position;
    }

    /**
     * Runs on the caller's thread from setup. It resets the inner state to idle and posts the init
     * message once per lifecycle, and clears the tracking data every time.
     */
    private void innerInit() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "innerInit()");
        }

        if (!mIsInnerInitialized.get()) {
            updateInnerDlnaPlayerState(mIdleState);
            try {
                sendMessage(InnerThread.MSG_PLAYER_INNER_INIT);
            } catch (RemoteException e) {
                // Do nothing.
            }
        }

        synchronized (mTrackingLock) {
            mUriTrackingManager.clear();
        }
    }

    /**
     * Releases the service and every binding only when init has run, then clears the tracking
     * data.
     */
    private void innerDispose() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "innerDispose()");
        }

        if (mIsInnerInitialized.get()) {
            disposeDlnaPlayer();
            mIsInnerInitialized.set(false);
        }

        synchronized (mTrackingLock) {
            mUriTrackingManager.clear();
        }
    }

    /**
     * Runs on DlnaPlayerThread and serialises every inner-state transition. Each message calls the
     * matching method on the current mState.
     */
    private class InnerThread implements Handler.Callback {

        // message id
        private static final int MSG_PLAYER_INNER_INIT = 0;
        private static final int MSG_PLAYER_OPEN = 3;
        private static final int MSG_PLAYER_PLAY = 4;
        private static final int MSG_PLAYER_PAUSE = 5;
        private static final int MSG_PLAYER_RELEASE = 10;
        private static final int MSG_PLAYER_IDLE = 11;
        private static final int MSG_PLAYER_OPENED = 12;
        private static final int MSG_PLAYER_PLAYING = 13;
        private static final int MSG_PLAYER_PAUSED = 14;
        private static final int MSG_PLAYER_SKIPPED = 15;
        private static final int MSG_PLAYER_RELEASED = 16;
        private static final int MSG_PLAYER_BUFFERING = 17;
        private static final int MSG_PLAYER_ERROR = 18;
        private static final int MSG_PLAYER_PENDING_OPEN = 19;
        private static final int MSG_PLAYER_UPDATE_POSITION = 20;
        private static final int MSG_PLAYBACK_INFO = 21;

        @Override
        public boolean handleMessage(Message msg) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "handleMessage msg.what : " + msg.what);
            }

            // Blocks this thread until the player service connects or PENDING_WAIT_TIME_MSEC
            // passes. Messages posted in the meantime, such as an early open, wait in the queue.
            if (msg.what == MSG_PLAYER_INNER_INIT) {
                mIsInnerInitialized.set(true);
                mIsDuringSetup.set(true);
                waitServiceBound();
                mIsDuringSetup.set(false);
            } else if (msg.what == MSG_PLAYER_OPEN) {
                // Elements are unboxed in the order open() packed them.
                Object[] objects = (Object[]) msg.obj;
                mState.open((Uri) objects[0],
                        (Integer) objects[1],
                        (Integer) objects[2],
                        (Boolean) objects[3],
                        (Bundle)  objects[4]);
            } else if (msg.what == MSG_PLAYER_PLAY) {
                mState.play();
            } else if (msg.what == MSG_PLAYER_PAUSE) {
                mState.pause();
            } else if (msg.what == MSG_PLAYER_RELEASE) {
                mState.release();
            } else if (msg.what == MSG_PLAYER_IDLE) {
                mState.onIdle((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_OPENED) {
                mState.onOpened((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_PLAYING) {
                mState.onPlaying((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_PAUSED) {
                mState.onPaused((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_SKIPPED) {
                mState.onSkipped((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_RELEASED) {
                mState.onReleased((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_BUFFERING) {
                mState.onBuffering((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_ERROR) {
                mState.onError((Intent)msg.obj);
            } else if (msg.what == MSG_PLAYER_PENDING_OPEN) {
                // Acts only in the idle and releasing states. In any other state the message is
                // dropped and mPendingInfo stays as it is.
                if (mState.equals(mReleasingState) || mState.equals(mIdleState)) {
                    mState.pendingOpen();
                }
            } else if (msg.what == MSG_PLAYER_UPDATE_POSITION) {
                // obj is the boxed otsMode from mPollingCalback. When true, suppression is
                // cleared, so the service's reading is stored even if it is smaller than the
                // cache.
                boolean isUpdate = (boolean) msg.obj;
                if (isUpdate) {
                    mIgnoreInvalidPlaybackPosition.set(false);
                }
                mState.updatePlaybackPosition();
                // A deferred PLAYING callback goes out only after this refresh, so the controller
                // sees a fresh position first.
                callbackPendingPlayerPlaying();
            } else if (msg.what == MSG_PLAYBACK_INFO) {
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerReceivePlaybackInfo();
                }
                callbackPendingPlayerPlaying();
            } else {
                return false;
            }

            return true;
        }

        /**
         * Fires at most once for each OpenedState.onPlaying, because the flag is cleared right
         * after the callback.
         */
        private void callbackPendingPlayerPlaying() {
            if (mPendingCallbackPlaying) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "callbackPendingPlayerPlaying");
                }
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerPlaying(mPendingItemId);
                }
                mPendingCallbackPlaying = false;
            }
        }

        /**
         * The wait is on this InnerThread instance, the same monitor areServicesBound notifies. It
         * ends on notify, timeout or interrupt. Only an interrupt reports a bind error; a timeout
         * continues silently without a service.
         */
        private void waitServiceBound() {
            setupDlnaPlayer();

            synchronized (this) {
                try {
                    wait(PENDING_WAIT_TIME_MSEC);
                } catch (InterruptedException e) {
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError("bind error", PlayerServiceCompat.States.ERROR, null);
                    }
                }
            }
        }
    }

    /**
     * Called from the player connection. With a service present it wakes the handler thread. Then,
     * only if a controller is set, it reports the connection, the current volume (-1 when the read
     * fails) and replays a parked open.
     */
    private void areServicesBound() {
        synchronized (mPlayerServiceLock) {
            if (mPlayerService == null) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "areServicesBound() failure: no service bound yet.");
                }
                return;
            }

            if (Log.LOG_ENABLE) {
                Log.d(TAG, "areServicesBound()");
            }

            synchronized (mInnerThread) {
                mInnerThread.notifyAll();
            }

            if (mControllerCallback == null) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "areServicesBound() failure: invalid callback.");
                }
                return;
            }

            int volume = -1;
            try {
                volume = mPlayerService.getVolume();
            } catch (RemoteException e) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "getVolume failure: " + e.getMessage());
                }
            }

            mControllerCallback.onPlayerConnected(mDlnaPlayerId);
            mControllerCallback.onPlayerVolumeUpdate(volume);

            // The replay goes through the handler, so it runs in order with other messages and
            // only in the idle or releasing state.
            if (mPendingInfo != null) {
                try {
                    sendMessage(InnerThread.MSG_PLAYER_PENDING_OPEN);
                } catch (RemoteException e) {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Runs on the handler thread during init. It registers the receiver and starts the first
     * binding, whose connections finish the chain.
     */
    private void setupDlnaPlayer() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setupDlnaPlayer()");
        }

        // The filter covers the player's state and info actions plus the PA state action, when
        // that exists. Registration happens once until disposeDlnaPlayer unregisters.
        if (!mRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mPlayerCallbacksCompat.getAction("action_player_state"));
            intentFilter.addAction(mPlayerCallbacksCompat.getAction("action_playback_info"));
            if (mPaPlayerCallbacksCompat != null) {
                intentFilter.addAction(mPaPlayerCallbacksCompat.getAction("action_player_state"));
            }
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            mRegistered = true;
        }

        // Without both PA factories, the player service is started and bound directly. Otherwise
        // only the PA service is bound here, and its connection picks the path.
        if (mPaServiceFactoryCompat == null || mPaPlayerFactoryCompat == null) {
            if (!mBondForPlayerService) {
                Intent startIntent = mPlayerFactoryCompat.getPlayerServiceIntent();
                mContext.startService(startIntent);
                mContext.bindService(startIntent, mPlayerCompatConnection, Context.BIND_AUTO_CREATE);
                mBondForPlayerService = true;
            }
        } else {
            Intent startIntent = mPaServiceFactoryCompat.getPlayanywhereServiceIntent();
            mContext.bindService(startIntent, mPaServiceConnection, Context.BIND_AUTO_CREATE);
            mBondForPlayAnywhereService = true;
        }
    }

    /**
     * Releases both players and then unbinds in a fixed order: PA service, PA player, then the
     * player service, which is also stopped. The receiver goes last. Each flag is reset, so a
     * repeated call skips the steps already done.
     */
    private void disposeDlnaPlayer() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "disposeDlnaPlayer()");
        }

        synchronized (mPlayerServiceLock) {
            if (mPlayerService != null) {
                try {
                    mPlayerService.release();
                } catch (RemoteException e) {
                    // Do nothing.
                }
                mPlayerService = null;
            }
        }

        if (mPaPlayer != null) {
            try {
                mPaPlayer.release();
            } catch (RemoteException e) {
                // Do nothing.
            }
            mPaPlayer = null;
        }

        if (mBondForPlayAnywhereService) {
            mContext.unbindService(mPaServiceConnection);
            mBondForPlayAnywhereService = false;
        }

        if (mBondForPlayAnywherePlayer) {
            mContext.unbindService(mPaPlayerCompatConnection);
            mBondForPlayAnywherePlayer = false;
        }
        if (mBondForPlayerService) {
            Intent stopIntent = mPlayerFactoryCompat.getPlayerServiceIntent();
            mContext.unbindService(mPlayerCompatConnection);
            mContext.stopService(stopIntent);
            mBondForPlayerService = false;
        }

        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * getLooper waits until the new thread's looper is ready. If it returns null, no handler is
     * created and every later sendMessage throws.
     */
    private void startThread() {
        mHandlerThread = new HandlerThread("DlnaPlayerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
            synchronized (mInnerThread) {
                mHandler = new Handler(looper, mInnerThread);
            }
        }

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "startThread() thread name : " + mHandlerThread.getName());
        }
    }

    /**
     * Clearing both references makes sendMessage throw and lets setup create a new thread.
     */
    private void finishThread() {
        if (mHandlerThread != null) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "finishThread() thread name : " + mHandlerThread.getName());
            }

            mHandler.getLooper().quit();
            mHandlerThread = null;
            mHandler = null;
        }
    }

    /**
     * Every public request and every broadcast passes through here. Before setup or after dispose
     * it throws RemoteException, which most internal callers swallow.
     */
    private void sendMessage(int what, Object obj) throws RemoteException {
        if (mHandler == null) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "sendMessage() failure : handler is null. (cancel sendMessage)");
            }
            throw new RemoteException("handler is null!");
        }

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "sendMessage() what : " + what +
                    " obj : " + obj);
        }
        mHandler.obtainMessage(what, obj).sendToTarget();
    }

    private void sendMessage(int what) throws RemoteException {
        sendMessage(what, null);
    }

    /**
     * Swaps the reported state atomically, since the caller's, main and handler threads all write
     * it. The previous value is used only for logging.
     */
    private void updateDlnaPlayerState(int playerState) {
        int previousState = mDlnaPlayerState.getAndSet(playerState);

        if (Log.LOG_ENABLE) {
            Log.d(TAG, "player state changed: [" +
                    PlayerServiceCompat.States.valueOf(previousState) + " -> " +
                    PlayerServiceCompat.States.valueOf(playerState) + "]");
        }
    }

    /**
     * Performs no checks; each caller decides the transition. After setup, only code running on
     * the handler thread calls it.
     */
    private void updateInnerDlnaPlayerState(InnerDlnaPlayerState playerState) {
        InnerDlnaPlayerState previousState = mState;
        mState = playerState;

        if (Log.LOG_ENABLE) {
            String preName = previousState != null ? previousState.getClass().getSimpleName() : null;
            String newName = previousState != null ? playerState.getClass().getSimpleName() : null;
            Log.d(TAG, "inner player state changed: [" + preName + " -> " + newName + "]");
        }
    }

    /**
     * Default behaviour for every inner state: requests are ignored, and notices are filtered by
     * the tracked URI and then passed to the controller. Subclasses override only what differs.
     */
    private abstract class InnerDlnaPlayerState {

        public void open(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) { }

        public void play() { }

        public void pause() { }

        public void release() { }

        public void onIdle(Intent intent) {
            boolean trackCompleted = mPlayerCallbacksCompat.getBooleanExtra(intent, "extra_track_completed");
            // When the next-available extra is missing, the controller is told that a next item is
            // available.
            boolean nextAvailable = intent.getBooleanExtra(EXTRA_IS_NEXT_AVAILABLE, true);

            if (mControllerCallback != null) {
                mControllerCallback.onPlayerIdled(trackCompleted, nextAvailable);
            }
        }

        /**
         * Used when OPENED arrives outside OpeningState: same URI check and callbacks, but no
         * state change.
         */
        public void onOpened(Intent intent) {
            String itemId;

            synchronized (mTrackingLock) {
                if (!isTrackingUri(intent)) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "Invalidate OPENED of non-tracking URI.");
                    }
                    return;
                }

                itemId = mUriTrackingManager.getNotifiedItemId();
            }

            // Volume and duration are refreshed before onPlayerOpened, so the controller sees the
            // duration. updateDuration may block this thread for up to about 30 seconds.
            updateVolume();
            updateDuration();
            if (mControllerCallback != null) {
                mControllerCallback.onPlayerOpened(itemId);
            }
        }

        /**
         * Outside OpenedState, a PLAYING notice is reported at once, but only for the tracked URI
         * and only once a duration is known.
         */
        public void onPlaying(Intent intent) {
            String itemId;

            synchronized (mTrackingLock) {
                if (!isTrackingUri(intent)) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "Invalidate PLAYING of non-tracking URI.");
                    }
                    return;
                }

                int duration = mDlnaDuration.get();
                if (duration < 0) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "Ignore this playing: Invalid dutation value");
                    }
                    return;
                }

                itemId = mUriTrackingManager.getNotifiedItemId();
            }

            if (mControllerCallback != null) {
                mControllerCallback.onPlayerPlaying(itemId);
            }
        }

        public void onPaused(Intent intent) {
            if (!isTrackingUri(intent)) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "Invalidate PAUSED of non-tracking URI.");
                }
                return;
            }

            if (mControllerCallback != null) {
                mControllerCallback.onPlayerPaused();
            }
        }

        public void onSkipped(Intent intent) {
            if (!isTrackingUri(intent)) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "Invalidate SKIPPED of non-tracking URI.");
                }
                return;
            }

            if (mControllerCallback != null) {
                mControllerCallback.onPlayerSkipped();
            }
        }

        /**
         * RELEASED is handled without any URI check. It clears the cached position and duration
         * before telling the controller.
         */
        public void onReleased(Intent intent) {
            resetInnerData();

            if (mControllerCallback != null) {
                mControllerCallback.onPlayerReleased();
            }
        }

        public void onBuffering(Intent intent) {
            if (!isTrackingUri(intent)) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "Invalidate BUFFERING of non-tracking URI.");
                }
                return;
            }

            if (mControllerCallback != null) {
                mControllerCallback.onPlayerBuffering();
            }
        }

        /**
         * With no controller, nothing is computed. A notice without an error code reports the
         * current broadcast state from getMediaItemStatus instead of ERROR; if that call throws,
         * ERROR is kept.
         */
        public void onError(Intent intent) {
            if (mControllerCallback == null) {
                return;
            }
            int errorCode = mPlayerCallbacksCompat.getIntExtra(intent, "extra_error_code", -1);
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "onError() errorCode=" + errorCode);
            }

            int state = PlayerServiceCompat.States.ERROR;
            if (errorCode == -1) {
                try {
                    Bundle status = DlnaPlayer.this.getMediaItemStatus(PositionGetType.CACHED);
                    state = status.getInt(EXTRA_DLNA_PLAYER_STATE);
                } catch (RemoteException e) {
                    // nop
                }
            }
            mControllerCallback.onPlayerError("DLNA Error", state, convertError(intent));
        }

        /**
         * Shared open path. A null URI is reported as an error. Without a service the request is
         * parked; otherwise the service is opened and the state moves to OpeningState. A failure
         * leaves the inner state unchanged.
         */
        protected void innerOpen(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
            if (uri == null) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "innerOpen() failure : Uri is not set.");
                }
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerError("open failure : Uri is not set.",
                            3, null);
                }
                return;
            }

            // Any older parked request is dropped in favour of this one.
            mPendingInfo = null;

            synchronized (mPlayerServiceLock) {
                if (mPlayerService == null) {
                    updatePendingInfo(uri, playlistPos, playbackPos, autoPlay, data);
                    return;
                }

                Bundle dmrInfo = createDmrInfo(data);

                if (mPaPlayer != null) {
                    try {
                        mPaPlayer.setPlayerId(mDlnaPlayerId);
                    } catch (RemoteException e) {
                        // nop
                    }
                }

                // The start position is cached before the service call and then protected. A start
                // of 30000 keeps the status at 30000 until the service reports 30000 or more, or a
                // broadcast or one-shot update arrives.
                try {
                    saveDlnaPlaybackPosition(playbackPos);
                    if (playbackPos >= 0) {
                        mIgnoreInvalidPlaybackPosition.set(true);
                    }

                    mPlayerService.open(uri, playlistPos, playbackPos, autoPlay, dmrInfo);
                    logOfDlnaPlayerOpen(uri, playlistPos, playbackPos, autoPlay, dmrInfo);
                    // After a fresh open, a later service disconnect counts as unexpected again.
                    mIsReleaseCalled = false;
                    updateInnerDlnaPlayerState(mOpeningState);
                } catch (RemoteException e) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "innerOpen() failure : " + e.getMessage());
                    }
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError("open failure",
                                3, null);
                    }
                }
            }
        }

        /**
         * mIsOpen is set again because RELEASED handling cleared it. innerOpen then clears
         * mPendingInfo, or parks the request again if the service is gone.
         */
        protected void pendingOpen() {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "pendingOpen()");
            }
            if (mPendingInfo != null) {
                mIsOpen = true;
                innerOpen(mPendingInfo.mUri, mPendingInfo.mPlaylistPosition,
                        mPendingInfo.mPlaybackPosition, mPendingInfo.mStart,
                        mPendingInfo.mBundle);
            }
        }

        /**
         * Without a service, the controller is told at once that release finished, yet the state
         * still moves to ReleasingState as in the normal path.
         */
        protected void innerRelease() {
            synchronized (mPlayerServiceLock) {
                if (mPlayerService == null && mControllerCallback != null) {
                    mControllerCallback.onPlayerReleased();
                }

                try {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "release()");
                    }

                    // The flag is set before the remote call, so a disconnect caused by the
                    // release counts as expected.
                    mIsReleaseCalled = true;

                    updateInnerDlnaPlayerState(mReleasingState);
                    if (mPlayerService != null) {
                        mPlayerService.release();
                        // Polling stops and one last position is read, so the cache holds the
                        // position at release time.
                        mPollingManager.disableGetPosition();
                        updatePlaybackPosition();
                    }
                } catch (RemoteException e) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "innerRelease() failure : " + e.getMessage());
                    }
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError(
                                "release failure", PlayerServiceCompat.States.ERROR, null);
                    }

                    // On failure the inner state returns to idle, so a new open runs directly
                    // instead of being parked.
                    updateInnerDlnaPlayerState(mIdleState);
                }
            }
        }

        protected void updatePendingInfo(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "updatePendingInfo()");
            }
            mPendingInfo = new PendingContentsInfo(uri, playlistPos, playbackPos, autoPlay, data);
        }

        /**
         * Null data means open passes no renderer information to the service.
         */
        private Bundle createDmrInfo(Bundle data) {
            if (data == null) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "createDmrInfo() failure : invalid parameter.");
                }
                return null;
            }

            String udn = data.getString(EXTRA_DLNA_UDN);
            String name = data.getString(EXTRA_DLNA_NAME);
            String icon = data.getString(EXTRA_DLNA_ICON_URI);
            boolean resizeMode = data.getBoolean(EXTRA_DLNA_RESIZE_MODE);

            if (Log.LOG_ENABLE) {
                Log.d(TAG, "createDmrInfo() create udn : " + udn + " name : " + name + " icon : " + icon + " resize mode : " + resizeMode);
            }
            Bundle restructData = new Bundle();
            restructData.putString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", udn);
            restructData.putString("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME", name);
            restructData.putBoolean(EXTRA_PERFORMANCE_PREFERRED, resizeMode);
            return restructData;
        }

        protected void updateVolume() {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "updateVolume()");
            }

            synchronized (mPlayerServiceLock) {
                if (mPlayerService == null) {
                    return;
                }

                // A local copy keeps the check and the call on the same object even if dispose
                // nulls the field in between.
                DlnaPlayerCallback dlnaLib = mControllerCallback;
                if (dlnaLib != null) {
                    int volume = -1;
                        try {
                            volume = mPlayerService.getVolume();
                        } catch (RemoteException e) {
                            // Do nothing
                        }

                    dlnaLib.onPlayerVolumeUpdate(volume);
                }
            }
        }

        /**
         * Example: the service answers -1 three times and then 245000. That costs three sleeps of
         * 100 ms, and 245000 is stored. After 300 failures -1 is stored. A RemoteException, or a
         * vanished service, keeps the old value.
         */
        protected void updateDuration() {
            int duration = -1;
            int retry = UPDATE_DURATION_RETRY_CNT;

            synchronized (mTrackingLock) {
                // With no tracked open, -1 is stored and the service is not asked.
                if (!mUriTrackingManager.isTracking()) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "updateDuration() failed: Not tracking data.");
                    }
                    mDlnaDuration.set(-1);
                    return;
                }
            }

            try {
                while (retry > 0) {
                    // The lock is taken for each try, so other threads can use the service during
                    // the sleeps.
                    synchronized (mPlayerServiceLock) {
                        if (mPlayerService == null) {
                            if (Log.LOG_ENABLE) {
                                Log.d(TAG, "updateDuration() failed: Invalid player service.");
                            }
                            return;
                        }

                        duration = mPlayerService.getDuration();
                    }

                    if (duration >= 0) {
                        break;
                    }

                    SystemClock.sleep(UPDATE_DURATION_RETRY_INTERVAL_MSEC);
                    retry--;
                }

                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "updateDuration() success: save duration = " + duration);
                }
                mDlnaDuration.set(duration);
            } catch (RemoteException e) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "updateDuration() failed: Internal RemoteException.");
                }
            }
        }

        /**
         * The error code is added only when present. Title and message are always put, even when
         * null.
         */
        protected Bundle convertError(Intent intent) {
            Bundle errorData = new Bundle();

            int errorCode = mPlayerCallbacksCompat.getIntExtra(intent, "extra_error_code", -1);
            if (errorCode != -1) {
                errorData.putInt("com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_CODE", errorCode);
            }

            String errorTitle = mPlayerCallbacksCompat.getStringExtra(intent, "extra_error_title");
            errorData.putString("com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_TITLE", errorTitle);

            String errorMessage = mPlayerCallbacksCompat.getStringExtra(intent, "extra_error_message");
            errorData.putString("com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_MESSAGE", errorMessage);

            return errorData;
        }

        /**
         * With state value 7 the read is skipped, but the controller still gets
         * onPlayerUpdatePosition. A RemoteException skips both.
         */
        protected void updatePlaybackPosition() {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "updatePlaybackPosition()");
            }

            synchronized (mPlayerServiceLock) {
                if (mPlayerService == null) {
                    return;
                }

                try {
                    if (7 != mDlnaPlayerState.get()) {
                        saveDlnaPlaybackPosition(mPlayerService.getPlaybackPosition());
                    }

                    if (Log.LOG_SEEK_PERFORMANCE_ENABLE) {
                        if (mIsSeek) {
                            Log.d(TAG, "[PERFORMANCE] after seeking get position = " + mDlnaPlaybackPosition.get());
                        }
                    }
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerUpdatePosition();
                    }
                } catch (RemoteException e) {
                    //Do nothing
                }
            }
        }

        /**
         * Suppression is cleared first, because -1 is never greater than the cache and would
         * otherwise be dropped.
         */
        protected void resetInnerData() {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "resetInnerData()");
            }

            mIgnoreInvalidPlaybackPosition.set(false);
            saveDlnaPlaybackPosition(-1);
            mDlnaDuration.set(-1);
        }

        /**
         * A null intent counts as tracked. Otherwise the notice's URI is recorded as the notified
         * one, which getNotifiedItemId then reads, so callers needing the item id hold
         * mTrackingLock around both calls.
         */
        protected boolean isTrackingUri(Intent intent) {
            if (intent == null) {
                return true;
            }

            String uri = mPlayerCallbacksCompat.getStringExtra(intent, "extra_track_uri");
            mUriTrackingManager.setNotifiedUri(uri);
            return mUriTrackingManager.isTracking();
        }
    }

    /**
     * Overrides only open, which opens the service directly or parks the request while it is
     * unbound.
     */
    private class IdleState extends InnerDlnaPlayerState {

        @Override
        public void open(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
            innerOpen(uri, playlistPos, playbackPos, autoPlay, data);
        }
    }

    /**
     * Waits for OPENED of the tracked URI. A repeated open issues a new service open and replaces
     * the tracked item.
     */
    private class OpeningState extends InnerDlnaPlayerState {

        @Override
        public void open(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
            innerOpen(uri, playlistPos, playbackPos, autoPlay, data);
        }

        @Override
        public void onOpened(Intent intent) {
            String itemId;

            synchronized (mTrackingLock) {
                if (!isTrackingUri(intent)) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "Invalidate OPENED of non-tracking URI.");
                    }
                    return;
                }

                itemId = mUriTrackingManager.getNotifiedItemId();
            }

            updateVolume();
            updateDuration();

            DlnaPlayerCallback controller = mControllerCallback;
            if (controller != null) {
                controller.onPlayerOpened(itemId);
            }
            // Only OPENED for the tracked URI reaches this transition; ignored notices leave the
            // state waiting.
            updateInnerDlnaPlayerState(mOpenedState);
        }

        @Override
        public void onError(Intent intent) {
            super.onError(intent);

            int errorCode = mPlayerCallbacksCompat.getIntExtra(intent, "extra_error_code", -1);
            // An error notice with a code returns to idle. One without a code keeps waiting for
            // OPENED.
            if (errorCode != -1) {
                updateInnerDlnaPlayerState(mIdleState);
            }
        }
    }

    /**
     * The only state that plays, pauses or releases. A new open restarts the opening cycle.
     */
    private class OpenedState extends InnerDlnaPlayerState {

        @Override
        public void open(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
            innerOpen(uri, playlistPos, playbackPos, autoPlay, data);
        }

        @Override
        public void play() {
            synchronized (mPlayerServiceLock) {
                if (mPlayerService == null) {
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError("play failure", PlayerServiceCompat.States.ERROR, null);
                    }
                    return;
                }

                try {
                    // Set again, so state and info notices are accepted for the play that follows.
                    mIsOpen = true;
                    mPlayerService.play();
                } catch (RemoteException e) {
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError("play failure", PlayerServiceCompat.States.ERROR, null);
                    }
                }
            }
        }

        @Override
        public void pause() {
            synchronized (mPlayerServiceLock) {
                if (mPlayerService == null) {
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError("pause failure", PlayerServiceCompat.States.ERROR, null);
                    }
                    return;
                }

                try {
                    mPlayerService.pause();
                    // Polling stops and one final read fixes the paused position in the cache.
                    mPollingManager.disableGetPosition();
                    updatePlaybackPosition();
                } catch (RemoteException e) {
                    if (mControllerCallback != null) {
                        mControllerCallback.onPlayerError("pause failure", PlayerServiceCompat.States.ERROR, null);
                    }
                }
            }
        }


        @Override
        public void release() {
            innerRelease();
        }

        /**
         * Unlike the base, PLAYING is not reported at once and no duration check is made. Polling
         * starts, and the callback waits for the next position update or info message.
         */
        @Override
        public void onPlaying(Intent intent) {
            synchronized (mTrackingLock) {
                if (!isTrackingUri(intent)) {
                    if (Log.LOG_ENABLE) {
                        Log.d(TAG, "Invalidate PLAYING of non-tracking URI.");
                    }
                    return;
                }

                mPendingItemId = mUriTrackingManager.getNotifiedItemId();
            }
            mPendingCallbackPlaying = true;

            mPollingManager.enableGetPosition();
            mPollingManager.startThread();
        }

        @Override
        public void onOpened(Intent intent) {
            if (mPaServiceFactoryCompat != null && mPaServiceFactoryCompat.isConnectPlayanywhere()) {
                // While connected to Playanywhere, ignore OPENED and return to the idle state.
                updateInnerDlnaPlayerState(mIdleState);
            } else {
                super.onOpened(intent);
            }
        }
    }

    /**
     * Covers the time between innerRelease and the RELEASED notice. Opens are parked, and the
     * notice either reports the release or replays the parked open.
     */
    private class ReleasingState extends InnerDlnaPlayerState {

        @Override
        public void open(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
            updatePendingInfo(uri, playlistPos, playbackPos, autoPlay, data);
        }

        @Override
        public void onReleased(Intent intent) {
            resetInnerData();

            if (mPendingInfo == null) {
                if (mControllerCallback != null) {
                    mControllerCallback.onPlayerReleased();
                }

                updateInnerDlnaPlayerState(mIdleState);
            } else {
                // Idle is set first, so innerOpen, called by pendingOpen, can move to
                // OpeningState. The controller gets no onPlayerReleased in this branch.
                updateInnerDlnaPlayerState(mIdleState);

                pendingOpen();
            }
        }
    }

    /**
     * Holds the open arguments except path and item id, which open already gave to the tracking
     * manager.
     */
    private static class PendingContentsInfo {
        public Uri mUri;
        public int mPlaylistPosition;
        public int mPlaybackPosition;
        public boolean mStart;
        public Bundle mBundle;

        PendingContentsInfo(Uri uri, int playlistPos, int playbackPos, boolean start, Bundle bundle) {
            mUri = uri;
            mPlaylistPosition = playlistPos;
            mPlaybackPosition = playbackPos;
            mStart = start;
            mBundle = bundle;
        }
    }

    /**
     * Called by the polling manager. It hops to the handler thread so the position read runs in
     * order with state messages. Send failures after dispose are ignored.
     */
    private PollingManager.Callback mPollingCalback = new PollingManager.Callback() {
        @Override
        public void requestUpdatePosition(boolean otsMode) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "requestUpdatePosition() isUpdate: " + otsMode);
            }

            try {
                sendMessage(InnerThread.MSG_PLAYER_UPDATE_POSITION, otsMode);
            } catch (RemoteException e) {
                // Do nothing
            }
        }
    };

    /**
     * Dumps the error extras to the log. It does nothing unless logging is on and the intent's
     * action equals the error action string.
     */
    private void logOfDlnaPlayerError(Intent intent) {
        if (!Log.LOG_ENABLE) {
            return;
        }
        if (null == intent) {
            return;
        }
        if (!"com.sonyericsson.dlna.playerservice.playercallbacks.STATE_ERROR".equals(intent.getAction())) {
            return;
        }

        String mediaItemUri = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_TRACK_URI");
        String dataUri = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_DATA_URI");
        String expiryDate = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_DATA_URI_EXPIRY_TIME");
        String playlistPos = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION");
        String errorCode = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_CODE");
        String message = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
        String title = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
        String playing = intent.getStringExtra("com.sonyericsson.dlna.playerservice.playercallbacks.EXTRA_ERROR_PLAYING");

        Log.d(TAG + " Player Error log", "============================================================");
        Log.d(TAG + " Player Error log", " DLNA Player Error, PlayerID : " + mDlnaPlayerId);
        Log.d(TAG + " Player Error log", "  - Track URI         : " + mediaItemUri);
        Log.d(TAG + " Player Error log", "  - DATA URI          : " + dataUri);
        Log.d(TAG + " Player Error log", "  - Expiry Time       : " + expiryDate);
        Log.d(TAG + " Player Error log", "  - Playlist Position : " + playlistPos);
        Log.d(TAG + " Player Error log", "------------------------------------------------------------");
        Log.d(TAG + " Player Error log", " Error Code    : " + errorCode);
        Log.d(TAG + " Player Error log", " Error Message : " + message);
        Log.d(TAG + " Player Error log", " Error Title   : " + title);
        Log.d(TAG + " Player Error log", " Error Playing : " + playing);
        Log.d(TAG + " Player Error log", "============================================================");
    }

    /**
     * Logs the requested command with the player id and current inner state.
     */
    private void logOfRequest(String command) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG + " Player request log", "============================================================");
            Log.d(TAG + " Player request log", " Request command [" + command + "]");
            Log.d(TAG + " Player request log", " player id  : " + mDlnaPlayerId);
            Log.d(TAG + " Player request log", " state      : " + mState.getClass().getSimpleName() );
            Log.d(TAG + " Player request log", "============================================================");
        }
    }

    /**
     * Logs the exact arguments passed to the service's open.
     */
    private void logOfDlnaPlayerOpen(Uri uri, int playlistPos, int playbackPos, boolean autoPlay, Bundle data) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG + " Open detailed log", "============================================================");
            Log.d(TAG + " Open detailed log", " uri              : " + uri);
            Log.d(TAG + " Open detailed log", " playlistPosition : " + playlistPos );
            Log.d(TAG + " Open detailed log", " playbackPosition : " + playbackPos );
            Log.d(TAG + " Open detailed log", " autoStart        : " + autoPlay );
            Log.d(TAG + " Open detailed log", " data             : " + data );
            Log.d(TAG + " Open detailed log", "============================================================");
        }
    }
}

/*
 * Adapts media-router remote-playback control requests and volume changes for one selected DLNA
 * route onto a DlnaPlayer, and reports playback progress back to the client. onControlRequest and
 * the volume hooks only queue messages; the queued requests run one at a time on a private
 * HandlerThread, which exists only between onSelect and onUnselect or onRelease. Player events
 * come back through mControllerCallback, and request results come through notifyResult and
 * notifyError. Both paths meet in handleItemStatusChange, which sends an item status to the
 * PendingIntent from the last play request only when the state really changes. The last reported
 * status is cached under mItemStatusLock, and the status before the last state change is kept so a
 * seek can restore it.
 */
package com.velnenor.somcmediarouter.provider.dlna;

import static com.velnenor.somcmediarouter.provider.utils.Log.LOG_ENABLE;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter.ControlRequestCallback;
import android.support.v7.media.MediaSessionStatus;

import com.velnenor.somcmediarouter.provider.playerservice.PlayerServiceCompat;
import com.velnenor.somcmediarouter.provider.utils.IdCreator;
import com.velnenor.somcmediarouter.provider.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A control class of out-of-device.
 */
public class DlnaMediaRouteController extends MediaRouteProvider.RouteController {

    private static final String TAG = DlnaMediaRouteController.class.getSimpleName();

    private static final String THREAD_NAME = "DlnaMediaRouteController";

    /**
     * Context used to build the player and to send the item-status PendingIntent.
     */
    private Context mContext;

    private DlnaPlayer mPlayer;

    /**
     * Status-update receiver taken from the most recent play request; it is replaced on every play
     * and may be null, in which case status changes are recorded but never sent.
     */
    private PendingIntent mItemReceiver;

    /**
     * Route data handed to the player on open; handlePlay writes the resize flag into this same
     * bundle, so the flag stays there for later plays.
     */
    private Bundle mSelectedDlnaData;

    private String mRouteId;

    /**
     * Session id echoed in every result and status intent; set by setSessionId on play and null
     * until the first play.
     */
    private String mSessionId;

    /**
     * Item id created fresh for each play request; used when a status has no entry id from the
     * player.
     */
    private String mItemId;

    /**
     * Status that was current before the most recent state change; after a seek it holds the
     * pre-seek state (for example PLAYING) so it can be restored.
     */
    private MediaItemStatus mOldItemStatus = null;

    /**
     * Last status passed through isItemStatusChanged; used to detect repeats and as the fallback
     * when notifyResult gets a null status.
     */
    private MediaItemStatus mCurrentItemStatus = null;

    /**
     * Guards mCurrentItemStatus and the write of mOldItemStatus, because player callbacks and
     * handler-thread requests both update them.
     */
    private final Object mItemStatusLock = new Object();

    private ProviderCallback mProviderCallback = null;

    /**
     * Last volume reported by the player, or -1 while none has arrived; handleUpdateVolume uses it
     * when the player cannot be queried.
     */
    private AtomicInteger mCurrentVolume = new AtomicInteger(-1);

    /**
     * True from a seek issued during playback until the player reports a new position, playback
     * info, open or play; while true, status queries report BUFFERING.
     */
    private AtomicBoolean mSeeking = new AtomicBoolean(false);

    /**
     * Turns player events into item-status notifications; connect, disconnect and skip events are
     * only logged.
     */
    private DlnaPlayer.DlnaPlayerCallback mControllerCallback = new DlnaPlayer.DlnaPlayerCallback() {
        @Override
        public void onPlayerConnected(String entryId) {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerConnected() player id : " + entryId);
        }

        @Override
        public void onPlayerDisconnected(String entryId) {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerDisconnected() player id : " + entryId);
        }

        @Override
        public void onPlayerIdled(boolean completed, boolean nextAvailable) {
            if (LOG_ENABLE) {
                Log.d(TAG, "onPlayerIdled() isCompleted = " + completed
                        + ", isNextAvailable = " + nextAvailable);
            }
            // Idle without completion sends nothing; on completion the next-available flag rides
            // in the extras, and non-null extras force the notification even when the state is
            // already FINISHED.
            if (completed) {
                Bundle remotePlaybackExtras = new Bundle();
                remotePlaybackExtras.putBoolean(
                        "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_IS_NEXT_AVAILABLE",
                        nextAvailable);
                handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_FINISHED,
                        remotePlaybackExtras, null);
            }
        }

        @Override
        public void onPlayerOpened(String entryId) {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerOpened()");
            // A newly opened item ends any seek in progress, so the seek flag is cleared before
            // reporting BUFFERING with the player's entry id.
            mSeeking.set(false);
            handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_BUFFERING, null, entryId);
        }

        @Override
        public void onPlayerPlaying(String entryId) {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerPlaying()");
            mSeeking.set(false);
            handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_PLAYING, null, entryId);
        }

        @Override
        public void onPlayerPaused() {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerPaused()");
            handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_PAUSED, null, null);
        }

        @Override
        public void onPlayerSkipped() {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerSkipped()");
        }

        @Override
        public void onPlayerReleased() {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerReleased()");
            handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_CANCELED, null, null);
        }

        @Override
        public void onPlayerBuffering() {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerBuffering()");
            handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_BUFFERING, null, null);
        }

        @Override
        public void onPlayerError(String error, int playerState, Bundle remotePlaybackExtras) {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerError() message:" + error);
            // The provider is asked to refresh its renderer list before the error state is
            // reported.
            mProviderCallback.onUpdateDmrList();
            // The player state goes through convertPlaybackState, so unknown states become ERROR.
            handleItemStatusChange(
                    convertPlaybackState(playerState), remotePlaybackExtras, null);
        }

        @Override
        public void onPlayerVolumeUpdate(int currentVolume) {
            // The value is kept so volume-delta requests still have a base when the player cannot
            // be queried.
            int previousVolume = mCurrentVolume.getAndSet(currentVolume);
            if (LOG_ENABLE) {
                Log.d(TAG, "onPlayerVolumeUpdate() change volume : "
                        + previousVolume + " -> " + currentVolume);
            }
            if (mProviderCallback != null) {
                mProviderCallback.onVolumeChanged(mRouteId, currentVolume);
            }
        }

        @Override
        public void onPlayerUpdatePosition() {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerUpdatePosition()");
            // getAndSet clears the flag in one step, so only the first position update after a
            // seek restores the saved state; for example PLAYING then seek gives BUFFERING, and
            // this brings PLAYING back.
            if (mSeeking.getAndSet(false)) {
                handleItemStatusChange(mOldItemStatus.getPlaybackState(),
                        mOldItemStatus.getExtras(), null);
            }
        }

        @Override
        public void onPlayerReceivePlaybackInfo() {
            if (LOG_ENABLE) Log.d(TAG, "onPlayerReceivePlaybackInfo()");
            // Same restore as a position update: whichever of the two events comes first after a
            // seek re-sends the pre-seek state and the other does nothing.
            if (mSeeking.getAndSet(false)) {
                handleItemStatusChange(mOldItemStatus.getPlaybackState(),
                        mOldItemStatus.getExtras(), null);
            }
        }
    };

    /**
     * Handler on mHandlerThread; null when the thread is stopped, and every send path checks it
     * under mHandlerLock so requests are dropped instead of queued.
     */
    private Handler mHandler = null;

    private HandlerThread mHandlerThread = null;

    private DlnaControllerHandler mThread = new DlnaControllerHandler();

    /**
     * Guards mHandler and mHandlerThread across start, stop and message sends.
     */
    private Object mHandlerLock = new Object();

    /**
     * Hooks back into the provider that owns this controller.
     */
    public interface ProviderCallback {
        public void onClearRouteId();
        public void onVolumeChanged(String routeId, int volume);
        public void onUpdateDmrList();
    }

    public DlnaMediaRouteController(Context context,
            String routeID,
            Bundle selectedDlnaData,
            ProviderCallback callback) {
        mContext = context;
        mRouteId = routeID;
        mSelectedDlnaData = selectedDlnaData;
        mSessionId = null;
        mItemId = null;
        mOldItemStatus = null;
        mCurrentItemStatus = null;
        mProviderCallback = callback;

        // The player is created once per controller and reports to mControllerCallback; it is only
        // set up when the route is selected.
        mPlayer = new DlnaPlayer(mContext);
        mPlayer.setControllerCallback(mControllerCallback);
    }

    @Override
    public void onRelease() {
        if (LOG_ENABLE) Log.d(TAG, "onRelease() routeID: " + mRouteId);
        // The thread stops before the player is disposed, and quitting its looper discards
        // requests still waiting in the queue.
        stopThread();
        mPlayer.dispose();
    }

    @Override
    public void onSelect() {
        if (LOG_ENABLE) Log.d(TAG, "onSelect() routeID: " + mRouteId);
        // The player is set up before the thread starts, so no queued request can reach a player
        // that is not set up yet.
        mPlayer.setup();
        startThread();
    }

    @Override
    public void onUnselect() {
        if (LOG_ENABLE) Log.d(TAG, "onUnselect() routeID: " + mRouteId);
        stopThread();
        mPlayer.dispose();
        // Beyond what release does, unselecting also tells the provider to forget this route id.
        mProviderCallback.onClearRouteId();
    }

    @Override
    public void onSetVolume(int volume) {

        // Only negative values are rejected; zero is a valid volume and is queued like any other.
        if (volume < 0) {
            if (LOG_ENABLE) Log.d(TAG, "onSetVolume() failure: value of unjust volume.");
            return;
        }
        sendVolumeControlMessage(volume);
    }

    /**
     * Queues a relative volume change; the message carries the delta in arg1 and is handled by
     * handleUpdateVolume on the controller thread.
     */
    private void sendVolumeSetMessage(int volume) {
        Message msg = new Message();
        msg.what = DlnaControllerHandler.MSG_REQUEST_UPDATE_VOLUME;
        msg.arg1 = volume;
        synchronized (mHandlerLock) {
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onUpdateVolume(int delta) {
        sendVolumeSetMessage(delta);
    }

    @Override
    public boolean onControlRequest(Intent intent, ControlRequestCallback callback) {
        if (LOG_ENABLE) {
            Log.d(TAG, "onControlRequest() routeID: " + mRouteId
                    + " callback:" + (callback != null));
        }
        // For a request without the remote-playback category, the callback, when present, gets an
        // error and true is returned; with no callback the request is refused with false.
        if (!isSupportedCategory(intent)) {
            return returnOnControlRequest(callback, null);
        }

        String action = intent.getAction();
        boolean isSuccess = false;
        // Only these six actions are queued; any other action returns false without answering the
        // callback.
        if (action.equals(MediaControlIntent.ACTION_PLAY)
                || action.equals(MediaControlIntent.ACTION_SEEK)
                || action.equals(MediaControlIntent.ACTION_GET_STATUS)
                || action.equals(MediaControlIntent.ACTION_PAUSE)
                || action.equals(MediaControlIntent.ACTION_RESUME)
                || action.equals(MediaControlIntent.ACTION_STOP)) {
            // False when there is no callback or the thread is not running, since the request then
            // cannot be answered.
            isSuccess = sendMediaControlMessage(intent, callback);
        }

        if (LOG_ENABLE) {
            Log.d(TAG, "onControlRequest() result: " + isSuccess + " action: " + action);
        }
        return isSuccess;
    }

    private boolean isSupportedCategory(Intent intent) {
        return intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
    }

    /**
     * The same id is a no-op; a null or empty id keeps the current session or creates one if none
     * exists; any other id replaces the current session.
     */
    private void setSessionId(String sessionId) {
        if (mSessionId != null && mSessionId.equals(sessionId)) {
            return;
        }

        if (sessionId == null || sessionId.isEmpty()) {
            if (mSessionId == null) {
                mSessionId = IdCreator.createSessionId();
            }
        } else {
            mSessionId = sessionId;
        }
        if (LOG_ENABLE) Log.d(TAG, "setSessionId() ID: " + mSessionId);
    }

    private void handlePlay(Intent intent, ControlRequestCallback callback) {
        // A play request without a data URI fails at once with an error and leaves the session and
        // item ids unchanged.
        Uri uri = intent.getData();
        if (uri == null) {
            if (LOG_ENABLE) Log.d(TAG, "play failure: invalid uri");
            notifyError(callback, "invalid uri");
            return;
        }

        setSessionId(intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID));

        String mime = intent.getType();
        long position = intent.getLongExtra(
                MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
        Bundle extraMetadata = intent
                .getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
        Bundle headers = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_HTTP_HEADERS);

        Bundle remotePlaybackExtras = intent.getExtras();
        boolean resume = false;
        if (remotePlaybackExtras != null) {
            resume = remotePlaybackExtras.getBoolean(
                    "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_RESIZE_MODE", false);
        }
        // Not a copy: the flag is written into the selected route bundle itself.
        Bundle newBundle = mSelectedDlnaData;
        newBundle.putBoolean("KEY_DLNA_RESIZE_MODE", resume);

        mItemReceiver = intent.getParcelableExtra(
                MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);

        if (LOG_ENABLE) {
            Log.d(TAG, "play request, uri=" + uri +
                    ", mime=" + mime +
                    ", sid=" + mSessionId +
                    ", playbackPos=" + position +
                    ", playqueuePos=0" +
                    ", metadata=" + extraMetadata +
                    ", headers=" + headers +
                    ", receiver=" + mItemReceiver);
        }
        try {
            // Every play gets a new item id, so statuses for the previous item are no longer tied
            // to the current one.
            mItemId = IdCreator.createItemId();
            // The item opens at queue position 0 with the requested start position cast to int, so
            // positions above Integer.MAX_VALUE milliseconds wrap.
            mPlayer.open(uri, 0, (int) position, true, mime,
                    newBundle, mItemId);
            // The result reports PENDING with the requested position; the real buffering and
            // playing states follow through player callbacks.
            notifyResult(callback, MediaItemStatus.PLAYBACK_STATE_PENDING,
                       position);
        } catch (RemoteException e) {
            notifyError(callback, e.getMessage());
        }
    }

    private void handleSeek(Intent intent, ControlRequestCallback callback) {
        long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
        if (LOG_ENABLE) Log.d(TAG, "seek request, position= " + position);

        try {
            // The cast to int limits positions as in handlePlay.
            mPlayer.setPlaybackPosition((int) position);
            // The state is read after the seek is issued; only a playing item goes into seek mode
            // and reports BUFFERING, any other state is reported unchanged.
            int state = getItemStatus().getPlaybackState();
            if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                mSeeking.set(true);
                notifyResult(callback, MediaItemStatus.PLAYBACK_STATE_BUFFERING);
            } else {
                notifyResult(callback, state);
            }
        } catch (RemoteException e) {
            notifyError(callback, e.getMessage());
        }
    }

    private void handleGetStatus(Intent intent, ControlRequestCallback callback) {
        try {
            // While seeking, the cached position is used instead of a calculated one, and the
            // state is forced to BUFFERING so clients do not see a stale PLAYING.
            Bundle status = mPlayer.getMediaItemStatus(mSeeking.get()
                    ? DlnaPlayer.PositionGetType.CACHED
                    : DlnaPlayer.PositionGetType.CALCULATED);

            MediaItemStatus result;
            if (mSeeking.get()) {
                result = createMediaItemStatus(status, MediaItemStatus.PLAYBACK_STATE_BUFFERING);
            } else {
                result = createMediaItemStatus(status);
            }
            notifyResult(callback, result);
        } catch (RemoteException e) {
            notifyError(callback, e.getMessage());
        }
    }

    private void handlePause(Intent intent, ControlRequestCallback callback) {
        try {
            mPlayer.pause();
            // A pause ends seek mode, so a later position update does not restore the pre-seek
            // state.
            mSeeking.set(false);
            // A null status makes notifyResult report the last cached status; PAUSED arrives later
            // through onPlayerPaused.
            notifyResult(callback, null);
        } catch (RemoteException e) {
            notifyError(callback, e.getMessage());
        }
    }

    private void handleResume(Intent intent, ControlRequestCallback callback) {
        try {
            mPlayer.play();
            // BUFFERING is reported right away; onPlayerPlaying later moves the state to PLAYING.
            notifyResult(callback, MediaItemStatus.PLAYBACK_STATE_BUFFERING);
        } catch (RemoteException e) {
            notifyError(callback, e.getMessage());
        }
    }

    private void handleStop(Intent intent, ControlRequestCallback callback) {
        try {
            // The result carries the cached status; the player's release event later reports
            // CANCELED.
            mPlayer.release();
            notifyResult(callback, null);
        } catch (RemoteException e) {
            notifyError(callback, e.getMessage());
        }
    }

    /**
     * The change check runs before the receiver check because it also updates the cached status,
     * so the cache stays current even when no receiver is registered.
     */
    private void handleItemStatusChange(MediaItemStatus status, String entryId) {
        if (!isItemStatusChanged(status)) {
            if (LOG_ENABLE) Log.d(TAG, "handleItemStatusChange() Status is not changed.");
            return;
        }

        if (mItemReceiver == null) {
            if (LOG_ENABLE) Log.d(TAG, "handleItemStatusChange() Invalid receiver.");
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        // A player-supplied entry id takes precedence over the item id made for the last play
        // request.
        if (entryId == null) {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mItemId);
        } else {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, entryId);
        }
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, status.asBundle());
        try {
            mItemReceiver.send(mContext, 0, intent);
            if (LOG_ENABLE) Log.d(TAG, "Success: send notice of onItemStatusChanged(). [" + status + "]");
        } catch (PendingIntent.CanceledException e) {
            if (LOG_ENABLE) Log.d(TAG, "Failure: Could not send notice. [" + status + "]");
        }
    }

    /**
     * Builds a status with the new state while keeping position, duration, timestamp and extras
     * from the player's cached status; supplied extras replace the copied ones.
     */
    private void handleItemStatusChange(int state, Bundle remotePlaybackExtras, String entryId) {
        MediaItemStatus oldStatus = getItemStatus();

        MediaItemStatus.Builder builder = new MediaItemStatus.Builder(state)
                .setContentPosition(oldStatus.getContentPosition())
                .setContentDuration(oldStatus.getContentDuration())
                .setTimestamp(oldStatus.getTimestamp())
                .setExtras(oldStatus.getExtras());
        if (remotePlaybackExtras != null) {
            builder.setExtras(remotePlaybackExtras);
        }
        MediaItemStatus itemStatus = builder.build();
        handleItemStatusChange(itemStatus, entryId);
    }

    private void handleSetVolume(int volume) {
        try {
            mPlayer.setVolume(volume);
        } catch (RemoteException e) {
            // do nothing
        }
    }

    /**
     * The base volume comes from the player, or from the last value it reported if the query
     * fails; a base still at -1 means no volume is known yet and the change is dropped.
     */
    private void handleUpdateVolume(int delta) {
        int current = 0;
        try {
            current = mPlayer.getVolume();
        } catch (RemoteException e) {
            current = mCurrentVolume.get();
        }

        if (current < 0) {
            if (LOG_ENABLE) Log.d(TAG, "onUpdateVolume() failure: value of unjust volume.");
            return;
        }

        // The result is clamped at 0; for example base 10 and delta -15 gives 0, which is then
        // queued as an absolute volume.
        current += delta;
        if (current < 0) {
            current = 0;
        }
        onSetVolume(current);
    }

    /**
     * Also records itemStatus as current. Returns true for the first status, for any ERROR, for
     * any status with extras, or when the state differs from the cached one; a repeat of the same
     * state without extras returns false.
     */
    boolean isItemStatusChanged(MediaItemStatus itemStatus) {
        if (itemStatus == null) {
            return false;
        }

        MediaItemStatus oldItemStatus = updateCurrentItemStatus(itemStatus);
        if (oldItemStatus == null) {
            return true;
        }

        if (itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_ERROR) {
            return true;
        }

        Bundle extras = itemStatus.getExtras();
        if (extras != null) {
            return true;
        }

        int oldState = oldItemStatus.getPlaybackState();
        int newState = itemStatus.getPlaybackState();
        return (oldState != newState);
    }

    /**
     * Rejects a request: with a callback, an error is sent and true is returned so the request
     * counts as handled; without one, false is returned.
     */
    private boolean returnOnControlRequest(ControlRequestCallback callback, String message) {
        if (callback == null) {
            return false;
        }
        callback.onError("Player Exception : " + message, null);
        return true;
    }

    /**
     * Used by play to report the requested start position instead of the player's cached one.
     */
    private void notifyResult(ControlRequestCallback callback, int state, long position) {

        MediaItemStatus oldStatus = getItemStatus();
        MediaItemStatus itemStatus = new MediaItemStatus.Builder(state)
                .setContentPosition(position)
                .setContentDuration(oldStatus.getContentDuration())
                .setTimestamp(oldStatus.getTimestamp())
                .setExtras(oldStatus.getExtras())
                .build();
        notifyResult(callback, itemStatus);
    }

    private void notifyResult(ControlRequestCallback callback, int state) {
        MediaItemStatus oldStatus = getItemStatus();
        MediaItemStatus itemStatus = new MediaItemStatus.Builder(state)
                .setContentPosition(oldStatus.getContentPosition())
                .setContentDuration(oldStatus.getContentDuration())
                .setTimestamp(oldStatus.getTimestamp())
                .setExtras(oldStatus.getExtras())
                .build();

        notifyResult(callback, itemStatus);
    }

    /**
     * A null status falls back to the cached current status. The client callback is answered
     * first, then the same status goes to the item receiver, which filters out repeats.
     */
    private void notifyResult(ControlRequestCallback callback, MediaItemStatus itemStatus) {
        MediaItemStatus status = itemStatus;
        if (status == null) {
            if (LOG_ENABLE) Log.d(TAG, "notifyResult(): Notify current status when invalid status");
            synchronized (mItemStatusLock) {
                status = mCurrentItemStatus;
            }
        }
        Bundle data = createDefalutResultBundle(status);
        if (callback != null && data != null) {
            if (LOG_ENABLE) Log.d(TAG, "Success: call for onResult(). Data[" + data + "]");
            callback.onResult(data);
        } else {
            if (LOG_ENABLE) Log.d(TAG, "Failure: could not call onResult(). Data[" + status + "] Callback[" + callback + "]");
        }

        if (status != null) {
            handleItemStatusChange(status, null);
        }
    }

    /**
     * Reports CANCELED to the item receiver and then fails the request callback.
     */
    private void notifyCanceled(ControlRequestCallback callback) {
        handleItemStatusChange(MediaItemStatus.PLAYBACK_STATE_CANCELED, null, null);
        if (callback != null) {
            if (LOG_ENABLE) Log.d(TAG, "Call for onError() in cancel factor.");
            callback.onError("Cancel this callback process", null);
        }
    }

    private void notifyError(ControlRequestCallback callback, String message) {
        notifyError(callback, message, MediaItemStatus.PLAYBACK_STATE_ERROR, null);
    }

    /**
     * The error state is pushed to the item receiver before the callback fails, so the receiver's
     * view is updated even when there is no callback.
     */
    private void notifyError(ControlRequestCallback callback,
                             String message,
                             int state,
                             Bundle remotePlaybackExtras) {
        handleItemStatusChange(state, remotePlaybackExtras, null);
        if (callback != null) {
            if (LOG_ENABLE) Log.d(TAG, "Call for onError() in cancel factor. Message[" + message + "] Data[" + remotePlaybackExtras + "]");
            callback.onError("Error Message : " + message, remotePlaybackExtras);
        }
    }

    @NonNull
    private MediaSessionStatus getSessionStatus(String sessionId) {

        boolean isActive = (sessionId != null && sessionId.equals(mSessionId));

        int state = isActive
                ? MediaSessionStatus.SESSION_STATE_ACTIVE
                : MediaSessionStatus.SESSION_STATE_INVALIDATED;

        return new MediaSessionStatus.Builder(state).build();
    }

    /**
     * Builds the standard result bundle from the current session and item ids; the item status
     * entry is null when no status is given.
     */
    private Bundle createDefalutResultBundle(MediaItemStatus itemStatus) {
        Bundle bundle = new Bundle();
        bundle.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        bundle.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                getSessionStatus(mSessionId).asBundle());
        bundle.putString(MediaControlIntent.EXTRA_ITEM_ID, mItemId);
        bundle.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                itemStatus != null ? itemStatus.asBundle() : null);

        return bundle;
    }

    private MediaItemStatus createMediaItemStatus(Bundle dlnaItemStatus) {
        return createMediaItemStatus(dlnaItemStatus, -1);
    }

    /**
     * A forceState of -1 maps the player state through convertPlaybackState; any other value is
     * used as the state as it is. A missing state key reads as the player ERROR state, and a
     * missing position or duration becomes -1.
     */
    private MediaItemStatus createMediaItemStatus(Bundle dlnaItemStatus, int forceState) {
        if (dlnaItemStatus == null) {
            return null;
        }

        int state = dlnaItemStatus.getInt("KEY_DLNA_PLAYER_STATE", PlayerServiceCompat.States.ERROR);
        if (forceState == -1) {
            state = convertPlaybackState(state);
        } else {
            state = forceState;
        }

        return new MediaItemStatus.Builder(state)
                .setContentPosition(dlnaItemStatus.getInt("KEY_DLNA_POSITION", -1))
                .setContentDuration(dlnaItemStatus.getInt("KEY_DLNA_DURATION", -1))
                .setTimestamp(SystemClock.elapsedRealtime())
                .build();
    }

    /**
     * Never returns null: with no player, a failed query or a null bundle, an ERROR status with no
     * position or duration is returned.
     */
    @NonNull
    private MediaItemStatus getItemStatus() {
        if (mPlayer == null) {
            return new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_ERROR).build();
        }

        MediaItemStatus mediaItemStatus = null;
        try {
            // The cached position is used, so reading the status does not ask the player for a
            // fresh position.
            mediaItemStatus = createMediaItemStatus(
                    mPlayer.getMediaItemStatus(DlnaPlayer.PositionGetType.CACHED));
        } catch (RemoteException e) {
            // do nothing
        }
        return mediaItemStatus != null ? mediaItemStatus
                : new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_ERROR).build();
    }

    /**
     * Returns the previous status, or null if there was none. For the same state only the current
     * status is replaced; for a new state the previous one also becomes mOldItemStatus.
     */
    private MediaItemStatus updateCurrentItemStatus(MediaItemStatus newStatus) {
        if (newStatus == null) {
            return null;
        }

        synchronized (mItemStatusLock) {
            MediaItemStatus oldStatus = mCurrentItemStatus;
            if (oldStatus != null && oldStatus.getPlaybackState() == newStatus.getPlaybackState()) {
                // update status texts
                if (LOG_ENABLE) Log.d(TAG, "Not update new status to old item for same state");
                mCurrentItemStatus = newStatus;
                return oldStatus;
            }

            mOldItemStatus = oldStatus;
            mCurrentItemStatus = newStatus;
            if (oldStatus == null) {
                if (LOG_ENABLE) Log.d(TAG, "media item new state = " + convertStateToString(newStatus.getPlaybackState()));
            } else {
                if (LOG_ENABLE) Log.d(TAG, "media item state changed: [" + convertStateToString(oldStatus.getPlaybackState()) + " -> " + convertStateToString(newStatus.getPlaybackState()) + "]");
            }
            return oldStatus;
        }
    }

    /**
     * Does nothing when the thread already runs. getLooper waits until the new thread has a
     * looper; if it returns null, mHandler stays null and later requests are refused.
     */
    private void startThread() {
        synchronized (mHandlerLock) {
            if (mHandlerThread != null) {
                return;
            }
            if (LOG_ENABLE) Log.d(TAG, "startThread()");
            mHandlerThread = new HandlerThread(THREAD_NAME);
            mHandlerThread.start();

            Looper looper = mHandlerThread.getLooper();
            if (looper != null) {
                synchronized (mThread) {
                    mHandler = new Handler(looper, mThread);
                }
            }
        }
    }

    /**
     * Quitting the looper discards queued messages; clearing both fields makes later sends return
     * without queuing.
     */
    private void stopThread() {
        synchronized (mHandlerLock) {
            if (mHandlerThread != null) {
                if (LOG_ENABLE) Log.d(TAG, "stopThread()");
                mHandler.getLooper().quit();
                mHandlerThread = null;
                mHandler = null;
            }
        }
    }

    /**
     * The intent and callback travel as a two-element array in msg.obj, which handleMessage
     * unpacks in the same order.
     */
    private boolean sendMediaControlMessage(Intent intent, ControlRequestCallback callback) {
        if (callback == null) {
            return false;
        }
        Object[] data = {intent, callback};
        Message msg = new Message();
        msg.what = DlnaControllerHandler.MSG_REQUEST_MEDIA_CONTROL;
        msg.obj = data;
        synchronized (mHandlerLock) {
            if(mHandler == null) {
                return false;
            }
            mHandler.sendMessage(msg);
        }
        return true;
    }

    private void sendVolumeControlMessage(int volume) {
        Message msg = new Message();
        msg.what = DlnaControllerHandler.MSG_REQUEST_SET_VOLUME;
        msg.arg1 = volume;
        synchronized (mHandlerLock) {
            if (mHandler != null) {
                // When sending a message of SET_VOLUME remove before sending message,
                // because to update only lately
                mHandler.removeMessages(DlnaControllerHandler.MSG_REQUEST_SET_VOLUME);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Readable state names for logging; unknown states appear as their number.
     */
    private String convertStateToString(int state) {
        String itemStatus;
        if (state == MediaItemStatus.PLAYBACK_STATE_PENDING) {
            itemStatus = "pending";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_BUFFERING) {
            itemStatus = "buffering";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
            itemStatus = "playing";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
            itemStatus = "paused";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_FINISHED) {
            itemStatus = "finished";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_CANCELED) {
            itemStatus = "canceled";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_INVALIDATED) {
            itemStatus = "invalidated";
        } else if (state == MediaItemStatus.PLAYBACK_STATE_ERROR) {
            itemStatus = "error";
        } else {
            itemStatus = Integer.toString(state);
        }
        return itemStatus;
    }

    // Maps a DLNA player state to a MediaItemStatus playback state.
    private int convertPlaybackState(int playerState) {
        int convertState;
        if (playerState == PlayerServiceCompat.States.IDLE) {
            convertState = MediaItemStatus.PLAYBACK_STATE_PENDING;
        } else if (playerState == PlayerServiceCompat.States.RELEASED) {
            convertState = MediaItemStatus.PLAYBACK_STATE_CANCELED;
        } else if (playerState == PlayerServiceCompat.States.OPENED) {
            convertState = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
        } else if (playerState == PlayerServiceCompat.States.SKIPPED
                || playerState == PlayerServiceCompat.States.PLAYING) {
            convertState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
        } else if (playerState == PlayerServiceCompat.States.PAUSED) {
            convertState = MediaItemStatus.PLAYBACK_STATE_PAUSED;
        } else {
            convertState = MediaItemStatus.PLAYBACK_STATE_ERROR;
        }
        return convertState;
    }

    /**
     * Runs every queued request on the controller thread, so requests take effect one after
     * another in the order they were sent.
     */
    private class DlnaControllerHandler implements Handler.Callback {

        private static final int MSG_REQUEST_MEDIA_CONTROL = 0;

        private static final int MSG_REQUEST_SET_VOLUME = 1;

        private static final int MSG_REQUEST_UPDATE_VOLUME = 2;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_REQUEST_MEDIA_CONTROL) {
                Object[] data = (Object[]) msg.obj;
                Intent intent = (Intent) data[0];
                ControlRequestCallback callback = (ControlRequestCallback) data[1];

                String action = intent != null ? intent.getAction() : null;
                if (LOG_ENABLE) Log.d(TAG, "handleMessage() action:" + action);

                // A missing or empty action is consumed without answering its callback.
                if (action == null || action.isEmpty()) {
                    return true;
                } else if (action.equals(MediaControlIntent.ACTION_PLAY)) {
                    handlePlay(intent, callback);
                } else if (action.equals(MediaControlIntent.ACTION_SEEK)) {
                    handleSeek(intent, callback);
                } else if (action.equals(MediaControlIntent.ACTION_GET_STATUS)) {
                    handleGetStatus(intent, callback);
                } else if (action.equals(MediaControlIntent.ACTION_PAUSE)) {
                    handlePause(intent, callback);
                } else if (action.equals(MediaControlIntent.ACTION_RESUME)) {
                    handleResume(intent, callback);
                } else if (action.equals(MediaControlIntent.ACTION_STOP)) {
                    handleStop(intent, callback);
                }
            } else if (msg.what == MSG_REQUEST_SET_VOLUME) {
                handleSetVolume(msg.arg1);
            } else if (msg.what == MSG_REQUEST_UPDATE_VOLUME) {
                handleUpdateVolume(msg.arg1);
            }
            // Every message is reported as handled, including unknown message codes.
            return true;
        }
    }
}

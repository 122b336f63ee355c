/*
 * Drives playback on a remote DLNA media route through RemotePlaybackClient, turning the base
 * controller's setup, open, start, pause and seek calls into client requests posted to the
 * main-thread handler. handleSetup must run first to create the client, and handleOpen must store
 * a content URI; validateConnection checks both before every request. A successful play records
 * the remote item id, which seeks, position queries and the status callback depend on.
 * mStatusCallback receives remote state updates, maps them through StateHolder to controller
 * states, and reports state changes and errors to the base class. The item id and duration are
 * shared between caller threads and main-thread callbacks, and writes to them take the
 * controller's monitor.
 */
package com.sonyericsson.album.playon.dlnacast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.support.v7.media.RemotePlaybackClient;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.idd.IddCastEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.playon.CastController;
import com.sonyericsson.album.playon.PlayOnErrorCode;
import com.sonyericsson.album.playon.cast.CastPrefs;
import com.sonyericsson.album.playon.googlecast.CastUtils;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.util.concurrent.CountDownLatch;

/**
 * RemotePlaybackClient で使用するコントローラ.
 */
public class DlnaCastController extends CastController {
    private static final boolean VERBOSE = false;

    private Handler mMainThreadHandler;

    private Uri mContentUri;

    private String mMimeType;

    /**
     * Start offset in milliseconds for the next play request, clamped to at least 0. A seek made
     * before the first play succeeds is stored here instead of being sent.
     */
    private int mPlaybackPosition;

    /**
     * -1 means unknown. handleOpen resets it, and the status callback fills it once, the first
     * time the mapped state becomes playing.
     */
    private int mDuration = -1;

    /**
     * Taken from this instance's toString(), so each controller has its own id. It is set on the
     * client and sent as EXTRA_SESSION_ID with every request.
     */
    private final String mSessionId;

    /**
     * Last raw MediaItemStatus playback state reported by the route. It starts as INVALIDATED,
     * which maps to STATE_IDLE.
     */
    private StateHolder mState = new StateHolder();

    /**
     * Null before handleSetup and after release. Every task rechecks it through
     * validateConnection, because release can run between posting a task and running it.
     */
    private RemotePlaybackClient mClient;

    /**
     * Kept so that a newer start can cancel the older task, whose late callback would otherwise
     * overwrite the item id or report an error.
     */
    private PlayTask mCurrentPlayTask;

    private PauseTask mCurrentPauseTask;

    /**
     * Remote item id from the last successful play, or null until then. A null id makes seeks
     * store the position locally and makes getCurrentPosition return -1.
     */
    private String mItemId;

    /**
     * Create an instance.
     *
     * @param context the context.
     */
    public DlnaCastController(Context context) {
        super(context);
        // All client calls and the client's creation are posted to this main-looper handler.
        mMainThreadHandler = new Handler(context.getMainLooper());
        mSessionId = toString();
    }

    /**
     * Seeks the current remote item. handleSeekTo posts this only once mItemId is set, and passes
     * the requested value without clamping.
     */
    private class SeekTask implements Runnable {

        private final int mSeekPosition;

        public SeekTask(int seekPosition) {
            mSeekPosition = seekPosition;
        }

        @Override
        public void run() {
            // Rechecked on the main thread because release may have cleared the client or URI
            // after this task was posted.
            if (!validateConnection()) {
                return;
            }
            try {
                Bundle extras = new Bundle();
                extras.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                mClient.seek(mItemId, mSeekPosition, extras,
                        new RemotePlaybackClient.ItemActionCallback() {
                            @Override
                            public void onResult(Bundle data, String sessionId,
                                    MediaSessionStatus sessionStatus,
                                    String itemId, MediaItemStatus itemStatus) {
                                Logger.d(LogCat.PLAY_ON, "onResult: seek success");

                                // Only a successful seek tells the base class the seek is
                                // complete; a callback error is reported as ERROR_UNKNOWN instead.
                                notifySeekComplete();
                            }

                            @Override
                            public void onError(String error, int code, Bundle data) {
                                Logger.d(LogCat.PLAY_ON, "onError: seek error: " + error);
                                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
                            }
                        });
            } catch (IllegalStateException e) {
                // A request the client rejects by throwing is reported the same way as a failed
                // callback.
                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
            }
        }
    }

    /**
     * 非同期処理を中止するために用いる Runnable の実装クラス.
     */
    private abstract static class CancelableRunnable implements Runnable {

        /**
         * Read and written under the task's own monitor. It is checked before the request is sent
         * and again in each callback, so a task cancelled after sending has its result dropped.
         */
        protected boolean mCanceled = false;

        /**
         * 実行中のスレッドを中止する.
         */
        public synchronized void cancel() {
            mCanceled = true;
        }

    }

    /**
     * Sends a play request for the stored URI, MIME type and start position. Its success is the
     * only place mItemId gets set.
     */
    private class PlayTask extends CancelableRunnable {

        @Override
        public void run() {
            // A task cancelled while still queued does nothing, so only the newest start request
            // reaches the route.
            synchronized (this) {
                if (mCanceled) {
                    Logger.d(LogCat.PLAY_ON, "already canceled.");
                    return;
                }
            }

            if (!validateConnection()) {
                return;
            }

            try {
                Logger.d(LogCat.PLAY_ON, "start: play: mPlaybackPosition=" + mPlaybackPosition);
                Bundle extras = new Bundle();
                extras.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                // Besides the session id, the request carries a resize-mode flag taken from the
                // user's image-performance preference in CastPrefs.
                extras.putBoolean(
                        "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_RESIZE_MODE",
                        CastPrefs.isImagePerformancePreferred(getContext()));
                // Sent with null metadata, starting at mPlaybackPosition.
                mClient.play(mContentUri, mMimeType, null, mPlaybackPosition,
                        extras, new RemotePlaybackClient.ItemActionCallback() {
                            @Override
                            public void onResult(Bundle data, String sessionId,
                                    MediaSessionStatus sessionStatus,
                                    String itemId, MediaItemStatus itemStatus) {
                                // A superseded play's success is ignored so that it cannot replace
                                // the newer item's id.
                                synchronized (PlayTask.this) {
                                    if (mCanceled) {
                                        Logger.d(LogCat.PLAY_ON,
                                                "onResult: play success but canceled.");
                                        return;
                                    }
                                }

                                Logger.d(LogCat.PLAY_ON, "onResult: play success");
                                IddCastEvent.trackEvent(IddCastEvent.CastType.DLNA, mMimeType, false);
                                synchronized (DlnaCastController.this) {
                                    // Written under the controller's monitor, matching
                                    // handleOpen's reset. From here on, seeks go to the route and
                                    // status updates for this item are accepted.
                                    mItemId = itemId;
                                }
                                Logger.d(LogCat.PLAY_ON, "sessionId="
                                        + sessionId + ", itemId=" + itemId);
                            }

                            @Override
                            public void onError(String error, int code, Bundle data) {
                                synchronized (PlayTask.this) {
                                    if (mCanceled) {
                                        Logger.d(LogCat.PLAY_ON,
                                                "onError: play error but canceled.");
                                        return;
                                    }
                                }
                                Logger.d(LogCat.PLAY_ON, "onError: play error: " + error);
                                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
                            }
                        });
            } catch (IllegalStateException e) {
                Logger.d(LogCat.PLAY_ON, "IllegalStateException in play: " + e);
                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
            } catch (UnsupportedOperationException e) {
                Logger.d(LogCat.PLAY_ON, "UnsupportedOperationException in play: " + e);
                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
            }
        }
    }

    /**
     * Method to register the route object.
     *
     * @param routeInfo the route for DLNA Cast
     */
    @Override
    protected void handleSetup(final MediaRouter.RouteInfo routeInfo) {
        Logger.d(LogCat.PLAY_ON, "setup: routeInfo=" + routeInfo.getName());

        // The client is created on the main-thread handler, and this latch keeps handleSetup from
        // returning until that has run. The caller must therefore not be on the main looper's
        // thread, since the posted runnable could never run while this thread waits.
        final CountDownLatch latch = new CountDownLatch(1);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A repeated setup keeps the existing client and route. Only the first setup
                // reports STATE_IDLE.
                if (mClient == null) {
                    mClient = new RemotePlaybackClient(getContext(), routeInfo);
                    mClient.setSessionId(mSessionId);
                    mClient.setStatusCallback(mStatusCallback);
                    notifyStateChange(STATE_IDLE);
                }
                latch.countDown();
            }
        });
        try {
            // An interrupt ends the wait early, so mClient may still be null when this returns.
            latch.await();
        } catch (InterruptedException e) {
            // Ignore.
            // CHECKSTYLE IGNORE EmptyBlock FOR NEXT 1 LINE
        }
    }

    /**
     * Open the selected video.
     *
     * @param bundle the item for DLNA Cast
     * @param playbackPosition the playback position of video
     * @param autoStart if true, autostart on.
     */
    @Override
    protected void handleOpen(final Bundle bundle, final int playbackPosition,
            final boolean autoStart) {

        // Opening before setup is ignored.
        if (mClient == null) {
            return;
        }

        final AlbumItem item = AlbumItem.fromBundle(bundle);
        final Uri throwableUri = Utils.createThrowableUri(item);
        Logger.d(LogCat.PLAY_ON, "show: throwableUri=" + throwableUri);

        final String mimeType = item.getMimeType();
        // A missing URI or MIME type returns silently, without reporting an error.
        if (throwableUri == null || mimeType == null) {
            return;
        }

        // Items with online metadata are refused unless the DLNA online-push dependency is
        // available. In that case error 101 is reported with a toast message.
        if (item.hasOnlineMetadata()
                && !DependencyManager.isAvailable(getContext(),
                AlbumDependency.DLNA_ONLINE_CONTENT_PUSH_SUPPORT)) {
            notifyError(101
                    , null, getContext().getResources()
                            .getString(R.string.cast_toast_cannot_play_online_contents_txt));
            return;
        }

        // Always opens from position 0 with autoStart on, whatever playbackPosition and autoStart
        // were passed in.
        handleOpen(throwableUri, mimeType, 0, true);
    }

    @Override
    public void playVideo(ItemInterface ii) {
        // nop
    }

    /**
     * Resumes the paused session. This acts on the session as a whole, so it needs no item id.
     */
    private class ResumeTask implements Runnable {
        @Override
        public void run() {
            if (!validateConnection()) {
                return;
            }
            try {
                Bundle extras = new Bundle();
                extras.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                mClient.resume(extras, new RemotePlaybackClient.SessionActionCallback() {
                    @Override
                    public void onResult(Bundle data, String sessionId,
                            MediaSessionStatus sessionStatus) {
                        Logger.d(LogCat.PLAY_ON, "onResult: resume success");
                    }

                    @Override
                    public void onError(String error, int code, Bundle data) {
                        Logger.d(LogCat.PLAY_ON, "onError: resume error: " + error);
                        notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
                    }
                });
            } catch (IllegalStateException e) {
                Logger.d(LogCat.PLAY_ON, "IllegalStateException in resume: " + e);
                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
            }
        }
    }

    @Override
    protected void handleSeekTo(int msec) {
        Logger.d(LogCat.PLAY_ON, "seek: playbackPosition=" + msec);

        if (!validateConnection()) {
            return;
        }

        // Before a play has succeeded, the position is stored for the coming PlayTask, with
        // negatives clamped to 0. For example, seeking to -50 before playback starts makes the
        // play start at 0.
        if (mItemId == null) {
            mPlaybackPosition = msec < 0 ? 0 : msec;
            return;
        }

        mMainThreadHandler.post(new SeekTask(msec));
    }

    @Override
    public synchronized int getDuration() {
        Logger.d(LogCat.PLAY_ON, "getDuration=" + mDuration);
        return mDuration;
    }

    @Override
    public int getCurrentPosition() {
        if (!validateConnection()) {
            return -1;
        }

        if (mItemId == null) {
            return -1;
        }

        // A one-element array lets the anonymous callback hand its result back to the waiting
        // thread.
        final int[] pos = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every early exit and failure path counts the latch down, so the caller is
                    // never left waiting for a reply that will not come.
                    if (!validateConnection()) {
                        latch.countDown();
                        return;
                    }

                    if (mItemId == null) {
                        latch.countDown();
                        return;
                    }

                    Bundle extras = new Bundle();
                    extras.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                    mClient.getStatus(mItemId, extras,
                            new RemotePlaybackClient.ItemActionCallback() {
                                @Override
                                public void onResult(Bundle data, String sessionId,
                                        MediaSessionStatus sessionStatus,
                                        String itemId, MediaItemStatus itemStatus) {
                                    if (itemStatus != null) {
                                        pos[0] = (int) itemStatus.getContentPosition();
                                    }
                                    latch.countDown();
                                }

                                @Override
                                public void onError(String error, int code, Bundle data) {
                                    latch.countDown();
                                }
                            });
                } catch (IllegalStateException e1) {
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Ignore
            // CHECKSTYLE IGNORE EmptyBlock FOR NEXT 1 LINE
        }

        // Stays 0 when no status arrived or the status was null.
        return pos[0];
    }

    @Override
    public boolean isPlaying() {
        // Counts both PLAYING and BUFFERING as playing, through StateHolder's mapping.
        boolean isPlaying = mState.isPlaying();
        Logger.d(LogCat.PLAY_ON, "isPlaying=" + isPlaying);
        return isPlaying;
    }

    @Override
    protected void handleOpen(Uri contentUri, String mimeType, int playbackPosition,
                              boolean autoStart) {
        Logger.d(LogCat.PLAY_ON, "open: contentUri=" + contentUri
                + ", autoStart=" + autoStart);
        mContentUri = contentUri;
        if (mimeType != null) {
            mMimeType = mimeType;
        } else {
            // If no MIME type is given, it is derived from the URI through CastUtils.
            mMimeType = CastUtils.getVideoMimeType(getContext(), contentUri);
        }
        mPlaybackPosition = (playbackPosition < 0) ? 0 : playbackPosition;
        // The item id and duration are cleared under the monitor, so status updates for the
        // previous item fail the id match and the duration is captured again.
        synchronized (this) {
            mItemId = null;
            mDuration = -1;
        }
        // With autoStart, the open is announced and a play is forced, so a paused previous session
        // is not resumed onto the new content.
        if (autoStart) {
            notifyHandleOpened(mContentUri);
            handleStart(true);
        }
    }

    @Override
    protected void handleStart() {
        handleStart(false);
    }

    private void handleStart(boolean force) {
        Logger.d(LogCat.PLAY_ON, "start: forceStart=" + force);

        if (!validateConnection()) {
            return;
        }

        // A start that is not forced resumes when the last raw state is PAUSED or CANCELED; any
        // other state sends a new play. For example, a pause followed by handleStart() posts a
        // ResumeTask, while an autoStart open always posts a PlayTask.
        if (!force && (mState.get() == MediaItemStatus.PLAYBACK_STATE_PAUSED
                || mState.get() == MediaItemStatus.PLAYBACK_STATE_CANCELED)) {
            // Resume video
            Logger.d(LogCat.PLAY_ON, "start: resume");
            mMainThreadHandler.post(new ResumeTask());
        } else {
            // Play video
            if (mCurrentPlayTask != null) {
                // The previous play is cancelled before its replacement is queued, so at most one
                // play result is acted on.
                mCurrentPlayTask.cancel();
            }
            mCurrentPlayTask = new PlayTask();
            mMainThreadHandler.post(mCurrentPlayTask);
        }
    }

    @Override
    protected void handlePause() {
        Logger.d(LogCat.PLAY_ON, "pause");

        if (!validateConnection()) {
            return;
        }

        // As with play, only the newest pause request can report its outcome.
        if (mCurrentPauseTask != null) {
            mCurrentPauseTask.cancel();
        }
        mCurrentPauseTask = new PauseTask();
        mMainThreadHandler.post(mCurrentPauseTask);
    }

    /**
     * A successful pause only logs. The new state arrives through mStatusCallback.
     */
    private class PauseTask extends CancelableRunnable {

        @Override
        public void run() {
            synchronized (this) {
                if (mCanceled) {
                    Logger.d(LogCat.PLAY_ON, "already canceled.");
                    return;
                }
            }

            if (!validateConnection()) {
                return;
            }

            try {
                Bundle extras = new Bundle();
                extras.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                mClient.pause(extras, new RemotePlaybackClient.SessionActionCallback() {
                    @Override
                    public void onResult(Bundle data, String sessionId,
                            MediaSessionStatus sessionStatus) {

                        synchronized (PauseTask.this) {
                            if (mCanceled) {
                                Logger.d(LogCat.PLAY_ON,
                                        "onResult: pause success but canceled.");
                                return;
                            }
                        }

                        Logger.d(LogCat.PLAY_ON, "onResult: pause success");
                    }

                    @Override
                    public void onError(String error, int code, Bundle data) {
                        synchronized (PauseTask.this) {
                            if (mCanceled) {
                                Logger.d(LogCat.PLAY_ON,
                                        "onError: pause error but canceled.");
                                return;
                            }
                        }

                        Logger.d(LogCat.PLAY_ON, "onError: pause error: " + error);
                        notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
                    }
                });
            } catch (IllegalStateException e) {
                notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
            }
        }
    }

    private RemotePlaybackClient.StatusCallback mStatusCallback =
            new RemotePlaybackClient.StatusCallback() {
                @Override
                public void onItemStatusChanged(Bundle data, String sessionId,
                        MediaSessionStatus sessionStatus,
                        String itemId, MediaItemStatus itemStatus) {

                    // Updates are ignored unless they belong to the current item. This includes
                    // every update before a play succeeds, because mItemId is then null.
                    if (itemId == null || !itemId.equals(mItemId)) {
                        return;
                    }

                    if (itemStatus == null) {
                        return;
                    }

                    int pbState = itemStatus.getPlaybackState();
                    if (pbState == MediaItemStatus.PLAYBACK_STATE_ERROR) {
                        int errorCode = getErrorCode(itemStatus);
                        Logger.d(LogCat.PLAY_ON, "PLAYBACK_STATE_ERROR: " + errorCode);

                        // The provider's error code extra picks the reported error: 0x0 becomes an
                        // unsupported-file error with a message, 0x2 becomes permission denied,
                        // and any other value, including a missing code (-1), becomes
                        // ERROR_UNKNOWN.
                        if (errorCode == 0x0) {
                            notifyError(PlayOnErrorCode.ERROR_UNSUPPORTED_FILE, null
                                    , getContext().getResources()
                                    .getString(R.string.album_msg_not_supported_message_txt));
                        } else if (errorCode == 0x2) {
                            notifyError(PlayOnErrorCode.ERROR_PERMISSION_DENIED, null, null);
                        } else {
                            notifyError(PlayOnErrorCode.ERROR_UNKNOWN, null, null);
                        }
                        return;
                    }

                    // Only a change in the mapped controller state is passed on. For example,
                    // PLAYING followed by BUFFERING maps to STATE_PLAYING both times, so nothing
                    // is notified.
                    boolean isStateChanged = mState.update(pbState);
                    if (!isStateChanged) {
                        return;
                    }

                    synchronized (DlnaCastController.this) {
                        // The duration is taken once, on the first change into playing while it is
                        // still -1, and narrowed from long to int.
                        if (mDuration == -1 && isPlaying()) {
                            mDuration = (int) itemStatus.getContentDuration();
                        }
                    }

                    if (itemStatus.getPlaybackState()
                            == MediaItemStatus.PLAYBACK_STATE_FINISHED) {
                        Bundle statusExtras = itemStatus.getExtras();
                        // Defaults to true when the status has no extras or lacks the key. It is
                        // passed on as "repeat_playable" with the finished state.
                        boolean isNextAvailable = statusExtras == null || statusExtras.getBoolean(
                                "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_IS_NEXT_AVAILABLE",
                                true);
                        Logger.d(LogCat.PLAY_ON, "PLAYBACK_STATE_FINISHED"
                                + " isNextAvailable = " + String.valueOf(isNextAvailable));

                        Bundle playbackFinishedExtra = new Bundle();
                        playbackFinishedExtra.putBoolean("repeat_playable",
                                isNextAvailable);
                        notifyStateChange(mState.getPlayOnControllerState(),
                                playbackFinishedExtra);
                    } else {
                        notifyStateChange(mState.getPlayOnControllerState());
                    }
                }

                private int getErrorCode(MediaItemStatus itemStatus) {
                    // -1 when the status carries no extras or no error code.
                    int errorCode = -1;
                    Bundle extras = itemStatus.getExtras();
                    if (extras != null) {
                        errorCode = extras.getInt(
                                "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_CODE",
                                -1);
                    }
                    return errorCode;
                }
            };

    @Override
    public void release() {
        Logger.d(LogCat.PLAY_ON, "release");

        mContentUri = null;
        mMimeType = null;

        if (mClient != null) {
            try {
                mClient.release();
            } catch (IllegalArgumentException e) {
                // Ignore.
            }
            mClient = null;
        }

        super.release();
    }

    /**
     * Requests need both a client (from setup) and a content URI (from open). Either being null
     * makes the caller skip the request.
     */
    private boolean validateConnection() {
        if (mClient == null) {
            Logger.d(LogCat.PLAY_ON, "No client is found.");
            return false;
        }

        if (mContentUri == null) {
            Logger.d(LogCat.PLAY_ON, "URI is null.");
            return false;
        }

        return true;
    }

    /**
     * Synchronized throughout because the status callback updates it on the main thread while
     * caller threads read it.
     */
    private static class StateHolder {
        private int mPlaybackState = MediaItemStatus.PLAYBACK_STATE_INVALIDATED;

        public synchronized int get() {
            return mPlaybackState;
        }

        @Override
        public synchronized String toString() {
            return playbackStateToString(mPlaybackState);
        }

        /**
         * The same raw state returns false without logging. A different raw state is always
         * stored, but returns true only if its mapped controller state differs. For example,
         * PENDING to INVALIDATED is stored but returns false, since both map to STATE_IDLE.
         */
        public synchronized boolean update(int newState) {
            boolean isStateChanged = false;
            if (mPlaybackState == newState) {
                return isStateChanged;
            }

            Logger.d(LogCat.PLAY_ON, "StateHolder: update: state=" + playbackStateToString(newState));

            if (convertToPlayOnControllerState(mPlaybackState)
                    != convertToPlayOnControllerState(newState)) {
                isStateChanged = true;
            }
            mPlaybackState = newState;
            return isStateChanged;
        }

        public synchronized int getPlayOnControllerState() {
            return convertToPlayOnControllerState(mPlaybackState);
        }

        public synchronized boolean isPlaying() {
            return convertToPlayOnControllerState(mPlaybackState)
                    == STATE_PLAYING;
        }

        /**
         * PENDING, CANCELED, INVALIDATED, ERROR and unknown values all map to STATE_IDLE.
         * handleStart checks the raw CANCELED value, not this mapping.
         */
        private int convertToPlayOnControllerState(int mediaItemStatusState) {
            switch (mediaItemStatusState) {
                case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                    return STATE_PLAYING;
                case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                    return STATE_PAUSED;
                case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                    return STATE_FINISHED;
                default:
                    return STATE_IDLE;
            }
        }

        /**
         * Used only for log output. Unrecognised values print as "(unknown)".
         */
        private String playbackStateToString(int playbackState) {
            final String stateString;

            switch (playbackState) {
                case MediaItemStatus.PLAYBACK_STATE_PENDING:
                    stateString = "PLAYBACK_STATE_PENDING";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                    stateString = "PLAYBACK_STATE_PLAYING";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                    stateString = "PLAYBACK_STATE_PAUSED";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                    stateString = "PLAYBACK_STATE_BUFFERING";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                    stateString = "PLAYBACK_STATE_FINISHED";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_CANCELED:
                    stateString = "PLAYBACK_STATE_CANCELED";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_INVALIDATED:
                    stateString = "PLAYBACK_STATE_INVALIDATED";
                    break;
                case MediaItemStatus.PLAYBACK_STATE_ERROR:
                    stateString = "PLAYBACK_STATE_ERROR";
                    break;
                default:
                    stateString = "(unknown)";
                    break;
            }
            return stateString;
        }
    }
}

/*
 * Runs cloud media sync, upload and delete requests for the album on one background HandlerThread.
 * onCreate builds the retriever, uploader, upload-state handler and deleter around a shared
 * handler, then queues an initialize message. Each start intent is queued the same way and
 * dispatched by action. onDestroy queues a finalize message, after which the handler ignores
 * further messages. Inner listener classes turn retriever, uploader and deleter callbacks into
 * upload-state transitions and notifications. Bound clients get the service through ListenerBinder
 * and receive sync results on the main thread and delete results under the mDeleter lock.
 */
package com.sonyericsson.album.amazon.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.service.UploadStateHandler.UploadState;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.settings.AmazonSettingsUtil;
import com.sonyericsson.album.amazon.sync.AmazonDriveContentDeleter;
import com.sonyericsson.album.amazon.sync.AmazonDriveContentRetriever;
import com.sonyericsson.album.amazon.sync.AmazonDriveContentUploader;
import com.sonyericsson.album.amazon.sync.SyncError;
import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler;
import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler.AmazonConnectivityState;
import com.sonyericsson.album.amazon.util.AmazonPrimePhotosSettingsAccessor;
import com.sonyericsson.album.settings.BackupSettings;
import com.sonyericsson.album.settings.BooleanValue;

import java.util.ArrayList;
import java.util.Objects;

public class AmazonDriveSyncService extends Service {

    private static final String TAG = AmazonDriveSyncService.class.getSimpleName();
    private static final String INTENT = "com.velnenor.album.amazon.intent";
    private static final String ACTION = INTENT + ".action";
    private static final String EXTRA = INTENT + ".extra";
    /**
     * Action and extra names are built from one prefix, so this resolves to
     * "com.velnenor.album.amazon.intent.action.SYNC".
     */
    public static final String ACTION_SYNC = ACTION + ".SYNC";
    /**
     * The intent action for uploading the given medias to Amazon cloud.
     */
    public static final String ACTION_UPLOAD_CONTENTS = ACTION + ".UPLOAD_CONTENTS";
    /**
     * Acted on only when the upload state is not NONE and the stored login flag is true; otherwise
     * it just cancels the notification shown for a background launch.
     */
    public static final String ACTION_UPLOAD_DELTA = ACTION + ".UPLOAD_DELTA";
    /**
     * Re-evaluates the auto-backup settings and restarts the upload state machine.
     */
    public static final String ACTION_ON_SIGNED_IN = ACTION + ".ON_SIGNED_IN";
    /**
     * Tears down upload and sync state and stops the service for the start ID that carried this
     * intent.
     */
    public static final String ACTION_ON_SIGNED_OUT = ACTION + ".ON_SIGNED_OUT";
    /**
     * While uploads are WAITING, this resumes only if the network is enabled; in any other state
     * it restarts uploading.
     */
    public static final String ACTION_RETRY_UPLOAD = ACTION + ".RETRY_UPLOAD";
    public static final String ACTION_PAUSE = ACTION + ".PAUSE";
    public static final String ACTION_RESUME = ACTION + ".RESUME";
    public static final String ACTION_RETRY_RESTRICT = ACTION + ".RETRY_RESTRICT";
    /**
     * The intent action for delete cloud nodes with specified ids.
     */
    public static final String ACTION_DELETE = ACTION + ".DELETE";
    /**
     * The intent extra flag indicating if the service is launched from background.
     */
    public static final String EXTRA_LAUNCHED_FROM_BACKGROUND = EXTRA + ".LAUNCHED_FROM_BACKGROUND";
    /**
     * Boolean read by both ACTION_SYNC and ACTION_UPLOAD_DELTA, defaulting to false when absent.
     */
    public static final String EXTRA_REFRESH_ALL = EXTRA + ".REFRESH_ALL";
    /**
     * Read only by ACTION_SYNC and passed to the retriever alongside the refresh flag.
     */
    public static final String EXTRA_CHECK_MOBILE_NETWORK_RESTRICTED = EXTRA + ".CHECK_MOBILE_NETWORK_RESTRICTED";
    /**
     * Parcelable ArrayList of content Uris whose last path segment must be a numeric media ID,
     * since each is passed through ContentUris.parseId.
     */
    public static final String EXTRA_UPLOADS = EXTRA + ".UPLOADS";
    /**
     * The intent extra containing a string ID array list.
     */
    public static final String EXTRA_NODE = EXTRA + ".NODE";

    /**
     * All intent work, initialization and teardown run in order on this thread's looper, and the
     * retriever and uploader are given the same handler.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final IBinder mBinder = new ListenerBinder();

    private AmazonDriveContentRetriever mRetriever;
    private AmazonDriveContentUploader mUploader;
    private UploadStateHandler mUploadStateHandler;
    private AmazonDriveContentDeleter mDeleter;
    private AmazonConnectivityHandler mAmazonConnectivityHandler;
    private AmazonSettings mSettings;
    private AmazonDriveSyncNotifications mNotifications;

    /**
     * Guarded by the mDeleter monitor, because registration comes from bound clients while
     * DeleteListener reads it from the deleter's callback thread.
     */
    private OnDeleteListener mDeleteListener;
    /**
     * Bound to the main looper in its own constructor, so sync callbacks reach clients on the main
     * thread no matter which thread finishes the sync.
     */
    private final SyncCallbackHandler mSyncCallbackHandler = new SyncCallbackHandler();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("#onCreate");

        // Created first so that onStartCommand can show the default notification as soon as it is
        // called.
        mNotifications = new AmazonDriveSyncNotifications(this);

        // Initialize handler thread
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        // Initialize handler
        mHandler = new ServiceHandler(mHandlerThread.getLooper());

        // Initialize content retriever
        mRetriever = new AmazonDriveContentRetriever(getApplicationContext(), mHandler);

        // Initialize content uploader
        mUploader = new AmazonDriveContentUploader(getApplicationContext(), mRetriever,
                new UploaderListener(), mHandler);

        // Upload start, pause, resume and error transitions all go through this wrapper around the
        // uploader rather than through the uploader directly.
        mUploadStateHandler = new UploadStateHandler(
                getApplicationContext(), mUploader);

        // Initialize content deleter
        mDeleter = new AmazonDriveContentDeleter(getApplicationContext(), mRetriever, new DeleteListener());

        // Init handler for Amazon connectivity
        mAmazonConnectivityHandler = AmazonConnectivityHandler.getInstance(getApplicationContext());

        mSettings = new AmazonSettings(getApplicationContext());

        // onStartCommand always follows onCreate and uses the same FIFO queue, so initialization
        // finishes before the first queued intent is handled.
        mHandler.sendEmptyMessage(ServiceHandler.MSG_INITIALIZE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the platform passes when it restarts a sticky service, is not
        // queued and produces no work.
        if(null != intent) {
            if (intent.getBooleanExtra(AmazonDriveSyncService.EXTRA_LAUNCHED_FROM_BACKGROUND, false)) {
                // Shown straight away on the calling thread, before the intent waits in the
                // background queue.
                mNotifications.showDefaultNotification();
            }
            // startId travels in arg1 so ACTION_ON_SIGNED_OUT can call stopSelf with the ID of its
            // own request.
            Message msg = mHandler.obtainMessage(ServiceHandler.MSG_HANDLE_INTENT, startId, 0, intent);
            msg.sendToTarget();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.d("#onDestroy");

        // Let the handler thread finalize properly before clean up whole process
        mHandler.sendEmptyMessage(ServiceHandler.MSG_FINALIZE);
        mHandlerThread.quitSafely();
        super.onDestroy();
    }

    public void registerDeleteListener(OnDeleteListener listener) {
        // Requires onCreate to have run, because mDeleter is the lock object and is assigned only
        // there.
        synchronized (mDeleter) {
            mDeleteListener = listener;
        }
    }

    /**
     * The listener is later called on the main thread by SyncCallbackHandler.
     */
    public void registerSyncListener(OnSyncListener listener) {
        mSyncCallbackHandler.setSyncListener(listener);
    }

    public void unregisterDeleteListener() {
        synchronized (mDeleter) {
            mDeleteListener = null;
        }
    }

    public void unregisterSyncListener() {
        mSyncCallbackHandler.setSyncListener(null);
    }

    private class ServiceHandler extends Handler {
        static final int MSG_INITIALIZE = 0; // First message sent to handler
        static final int MSG_HANDLE_INTENT = 1;
        static final int MSG_FINALIZE = 2;

        /**
         * Touched only on the handler thread; once it is set, every later message, including
         * intents still queued, is dropped.
         */
        private boolean mIsFinalized;

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mIsFinalized)
                return;

            switch (msg.what) {
            case MSG_INITIALIZE:
                Logger.d("#MSG_INITIALIZE");
                initInBackground();
                break;
            case MSG_HANDLE_INTENT: {
                Logger.d("#MSG_HANDLE_INTENT");
                doInBackground(msg.arg1, (Intent) msg.obj);
                break;
            }
            case MSG_FINALIZE:
                Logger.d("#MSG_FINALIZE");
                mIsFinalized = true;
                finalizeInBackground();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Restores the persisted upload state before the settings and network checks that call into
     * it, then registers for later connectivity and setting changes.
     */
    private void initInBackground() {
        Logger.d("#initInBackground");
        mUploadStateHandler.restoreState();
        evaluateAutoBackupSetting();
        evaluateNetworkState();
        mAmazonConnectivityHandler.register(mAmazonConnectivityListener);
        mSettings.register(new SettingChangeListener());
    }

    /**
     * Both registrations are removed before sync and upload are stopped, so no callback can
     * restart work during teardown.
     */
    private void finalizeInBackground() {
        Logger.d("#finalizeInBackground");
        mAmazonConnectivityHandler.unregister();
        mSettings.unregister();
        mRetriever.cancelSyncAllMedias();
        mUploader.stopMediaUpload();
    }

    private void doInBackground(int startId, Intent intent) {
        // Runs before every action, so an intent may first turn auto upload off when the accessor
        // reports auto-save as active.
        deactivateAutoBackupIfNeeded();
        // Switching on a null String throws NullPointerException, so a missing action is mapped to
        // "null", which matches no case and reaches default.
        switch (Objects.toString(intent.getAction(), "null")) {
        case ACTION_SYNC: {
            boolean refreshAll = intent.getBooleanExtra(EXTRA_REFRESH_ALL, false);
            boolean checkMobileRestricted = intent.getBooleanExtra(EXTRA_CHECK_MOBILE_NETWORK_RESTRICTED, false);
            Logger.d(ACTION_SYNC +
                    ":" + EXTRA_REFRESH_ALL + "=" + refreshAll +
                    ":" + EXTRA_CHECK_MOBILE_NETWORK_RESTRICTED + "=" + checkMobileRestricted);
            mRetriever.syncAllMediasAsync(refreshAll, checkMobileRestricted, new RetrieverListener());
            break;
        }
        case ACTION_UPLOAD_CONTENTS: {
            Logger.d(ACTION_UPLOAD_CONTENTS);
            ArrayList<Uri> uploads = intent
                    .getParcelableArrayListExtra(EXTRA_UPLOADS);
            if (null != uploads) {
                for (Uri uri : uploads) {
                    if (null != uri) {
                        try {
                            mUploader.addUploadMedia(ContentUris.parseId(uri));
                        } catch (UnsupportedOperationException | NumberFormatException e) {
                            Logger.w("Can not recognize the content uri.");
                        }
                    }
                }
            }
            // Called even when the extra is missing or no ID parsed, so the state machine starts
            // with whatever is already queued.
            mUploadStateHandler.start();
            break;
        }
        case ACTION_UPLOAD_DELTA: {
            boolean refreshAll = intent.getBooleanExtra(EXTRA_REFRESH_ALL, false);
            Logger.d(ACTION_UPLOAD_DELTA +
                    ":" + EXTRA_REFRESH_ALL + "=" + refreshAll);
            boolean loggedIn = mSettings.get("is_logged_in", new BooleanValue(false)).get();
            // The delta upload itself is queued later by DeltaRetrieverListener once the retrieval
            // ends.
            if(mUploadStateHandler.getState() != UploadStateHandler.UploadState.NONE && loggedIn) {
                mRetriever.syncAllMediasAsync(refreshAll, new DeltaRetrieverListener());
            } else {
                if (intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_BACKGROUND, false)) {
                    mNotifications.cancelNotification();
                }
            }
            break;
        }
        case ACTION_ON_SIGNED_IN: {
            Logger.d(ACTION_ON_SIGNED_IN);
            evaluateAutoBackupSetting();
            mUploadStateHandler.restart();
            break;
        }
        case ACTION_ON_SIGNED_OUT: {
            Logger.d(ACTION_ON_SIGNED_OUT);
            // Order matters: uploads stop and the sync is cancelled before cached cloud media is
            // cleared, and settings are re-evaluated before the client holder is reset.
            mUploadStateHandler.stop();
            mRetriever.cancelSyncAllMedias();
            mRetriever.clearCloudMedia();
            evaluateAutoBackupSetting();
            AmazonCloudDriveClientHolder.reset();
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(startId);
            break;
        }
        case ACTION_PAUSE: {
            Logger.d(ACTION_PAUSE);
            mUploadStateHandler.pause();
            break;
        }
        case ACTION_RESUME: {
            Logger.d(ACTION_RESUME);
            mUploadStateHandler.resume();
            break;
        }
        case ACTION_RETRY_UPLOAD: {
            Logger.d(ACTION_RETRY_UPLOAD);
            // In WAITING with the network still down, nothing happens and the state stays WAITING.
            if(mUploadStateHandler.getState() == UploadState.WAITING) {
                if (mAmazonConnectivityHandler.getDeviceState() == AmazonConnectivityState.NETWORK_ENABLED) {
                    mUploadStateHandler.networkingConnected();
                }
            } else {
                mUploadStateHandler.restart();
            }
            break;
        }
        case ACTION_RETRY_RESTRICT: {
            Logger.d(ACTION_RETRY_RESTRICT);
            mUploadStateHandler.updateRetryRestrict();
            break;
        }
        case ACTION_DELETE: {
            ArrayList<String> nodes = intent
                    .getStringArrayListExtra(EXTRA_NODE);
            // A missing ID list is ignored, and no delete callback is fired for it.
            if (null != nodes) {
                mDeleter.deleteMedia(nodes);
            }
            break;
        }
        default: {
            // Also reached for intents with no action, which were mapped to "null" above.
            Logger.w("Can not recognize the intent.");
        }
        }
    }

    /**
     * The two checks are independent. Logged in with auto upload on enables and schedules the job.
     * Logged in with it off enables, then cancels uploads, the notification and all jobs. Logged
     * out always disables and cancels everything.
     */
    private void evaluateAutoBackupSetting() {
        BooleanValue loggedInVal = new BooleanValue(false);
        boolean loggedIn = mSettings.get("is_logged_in", loggedInVal).get();

        if(loggedIn) {
            mUploadStateHandler.enable();
        } else {
            mUploadStateHandler.disable();
            mNotifications.cancelNotification();
        }

        BooleanValue autoUploadVal = new BooleanValue(false);
        boolean autoUpload = mSettings.get("auto_upload", autoUploadVal).get();
        if (autoUpload && loggedIn) {
            AmazonDriveSyncScheduler.scheduleJob(getApplicationContext());
        } else {
            mUploadStateHandler.cancel();
            mNotifications.cancelNotification();
            AmazonDriveSyncScheduler.cancelAllJobs(getApplicationContext());
        }
    }

    /**
     * Does nothing unless auto upload is on. It blocks the calling thread until the accessor
     * connects, returns early if it could not connect, and always disconnects in finally.
     */
    private void deactivateAutoBackupIfNeeded() {
        BooleanValue autoUploadVal = new BooleanValue(false);

        boolean autoUpload = mSettings.get("auto_upload", autoUploadVal).get();
        if (autoUpload) {
            AmazonPrimePhotosSettingsAccessor apps = new AmazonPrimePhotosSettingsAccessor(getApplicationContext());
            try {
                apps.connect(null);
                apps.awaitForConnection();
                if(!apps.isConnected()) {
                    return;
                }
                if(apps.isAutoSaveActivated()) {
                    // After marking auto upload as prevented, the settings are re-evaluated at
                    // once so scheduling and upload state follow the updated values.
                    AmazonSettingsUtil.setAutoUploadPrevented(mSettings, true, true);
                    evaluateAutoBackupSetting();
                }
            } finally {
                apps.disconnect();
            }
        }
    }

    /**
     * Used only for ACTION_SYNC. Start and progress are only logged, and each end state is posted
     * to the main thread through mSyncCallbackHandler.
     */
    private class RetrieverListener
            implements AmazonDriveContentRetriever.Listener {

        @Override
        public void onStarted() {
            Logger.d("RetrieverListener#onStarted");
        }

        @Override
        public void onProgress(int progressNum, int totalNum) {
            Logger.d("RetrieverListener#onProgress");
        }

        @Override
        public void onError(SyncError error) {
            Logger.d("RetrieverListener#onError(error=" + error + ")");
            mSyncCallbackHandler.sendErrorMessage(error);
        }

        @Override
        public void onFinished() {
            Logger.d("RetrieverListener#onFinished");
            mSyncCallbackHandler.sendFinishMessage();
        }

        @Override
        public void onCanceled() {
            Logger.d("RetrieverListener#onCanceled");
            mSyncCallbackHandler.sendCancelMessage();
        }

    }

    /**
     * Used only for ACTION_UPLOAD_DELTA. It shows the notification on start and, when retrieval
     * ends, queues only the media not yet uploaded.
     */
    private class DeltaRetrieverListener
            implements AmazonDriveContentRetriever.Listener {

        @Override
        public void onStarted() {
            Logger.d("DeltaRetrieverListener#onStarted");
            mNotifications.showDefaultNotification();
        }

        @Override
        public void onProgress(int progressNum, int totalNum) {
            Logger.d("DeltaRetrieverListener#onProgress");
        }

        @Override
        public void onError(SyncError error) {
            Logger.d("DeltaRetrieverListener#onError(error=" + error + ")");
            // An error still attempts the delta from what was retrieved. addUploadDelta returns
            // the count queued: a count above 0 starts uploading and 0 cancels the notification.
            if(mUploader.addUploadDelta() > 0) {
                mUploadStateHandler.start();
            } else {
                Logger.d("DeltaRetrieverListener#onFinished: No delta.");
                mNotifications.cancelNotification();
            }
        }

        @Override
        public void onFinished() {
            Logger.d("DeltaRetrieverListener#onFinished");
            if(mUploader.addUploadDelta() > 0) {
                mUploadStateHandler.start();
            } else {
                Logger.d("DeltaRetrieverListener#onFinished: No delta.");
                mNotifications.cancelNotification();
            }
        }

        @Override
        public void onCanceled() {
            Logger.d("DeltaRetrieverListener#onCanceled");
            // A cancelled retrieval queues nothing, so only the notification is cleared.
            mNotifications.cancelNotification();
        }

    }

    /**
     * Maps uploader progress and outcomes onto notification types and upload-state transitions.
     */
    private class UploaderListener
            implements AmazonDriveContentUploader.Listener {

        @Override
        public void onStarted() {
            Logger.d("UploaderListener#onStarted");
            // Re-checked at every upload start, so auto-save being active elsewhere can stop auto
            // upload mid-session.
            deactivateAutoBackupIfNeeded();
            mNotifications.showUploadNotification();
        }

        @Override
        public void onProgress(long transferred, int currentIndex, long total, int totalCount, int doneCount, int errorCount) {
            Logger.d("UploaderListener#onProgress(proceededSize = " + transferred + ",proceededNum = "
                    + currentIndex + " totalSize = " + total + ",totalNumber = " + totalCount
                    + " SuccessNum = " + doneCount + ",FailedNum = " + errorCount + ")");
            mNotifications.showProgressNotification(transferred, currentIndex, total, totalCount, doneCount, errorCount);
        }

        @Override
        public void onFinished() {
            Logger.d("UploaderListener#onFinished");
            mNotifications.showResultNotification();
            mUploadStateHandler.finish();
        }

        @Override
        public void onCanceled() {
            Logger.d("UploaderListener#onCanceled");
            // WAITING means uploads were paused for the network, so the state is kept and a pause
            // notification is shown instead of cancelling.
            if(mUploadStateHandler.getState() == UploadState.WAITING) {
                mNotifications.showPauseNotification();
            } else {
                mUploadStateHandler.cancel();
                mNotifications.cancelNotification();
            }
        }

        @Override
        public void onError(SyncError error) {
            Logger.d("UploaderListener#onError(error=" + error + ")");
            // Network loss becomes a pause that can resume later. Account, storage, permission and
            // service errors each get a dedicated state and an error notification.
            switch (error) {
            case AUTHORIZATION_FAILED:
                mUploadStateHandler.accountError();
                mNotifications.showErrorNotification(error);
                break;
            case STORAGE_FULL:
                mUploadStateHandler.storageFull();
                mNotifications.showErrorNotification(error);
                break;
            case NETWORK_UNAVAILABLE:
                mUploadStateHandler.networkingDisconnected();
                mNotifications.showPauseNotification();
                break;
            case NO_STORAGE_PERMISSION:
                mUploadStateHandler.noPermissionError();
                mNotifications.showErrorNotification(error);
                break;
            case SERVICE_UNAVAILABLE:
                mUploadStateHandler.serviceError();
                mNotifications.showErrorNotification(error);
                break;
            default:
                // For example, an unlisted error while the device is offline is handled like
                // NETWORK_UNAVAILABLE, but the same error while online becomes a generic error.
                if(mAmazonConnectivityHandler.getDeviceState() != AmazonConnectivityState.NETWORK_ENABLED) {
                    mUploadStateHandler.networkingDisconnected();
                    mNotifications.showPauseNotification();
                } else {
                    mUploadStateHandler.error();
                    mNotifications.showErrorNotification(error);
                }
            }
        }
    }

    /**
     * Registered in initInBackground and removed in finalizeInBackground; it runs on whatever
     * thread the connectivity handler delivers changes on.
     */
    private AmazonConnectivityHandler.AmazonConnectivityListener mAmazonConnectivityListener =
            new AmazonConnectivityHandler.AmazonConnectivityListener() {
        @Override
        public void onChanged(
                AmazonConnectivityState amazonConnectivityState) {
            evaluateNetworkState(amazonConnectivityState);
        }
    };

    private void evaluateNetworkState() {
        evaluateNetworkState(mAmazonConnectivityHandler.getDeviceState());
    }

    /**
     * Every state other than NETWORK_ENABLED counts as disconnected.
     */
    private void evaluateNetworkState(AmazonConnectivityState amazonConnectivityState) {
        Logger.d("evaluateNetworkState(): " + amazonConnectivityState);
        if(amazonConnectivityState == AmazonConnectivityState.NETWORK_ENABLED) {
            mUploadStateHandler.networkingConnected();
        } else {
            mUploadStateHandler.networkingDisconnected();
        }
    }

    /**
     * Returns the service object itself, so it works only for clients in the same process.
     */
    public class ListenerBinder extends Binder {
        public AmazonDriveSyncService getService() {
            return AmazonDriveSyncService.this;
        }
    }

    /**
     * Called from DeleteListener while the mDeleter monitor is held.
     */
    public interface OnDeleteListener {
        void onSucceeded();
        void onFailed(SyncError error);
    }

    /**
     * Each method is called on the main thread, and only if a listener is registered when the
     * message is handled.
     */
    public interface OnSyncListener {
        void onSyncFinish();
        void onSyncCancel();
        void onSyncError(SyncError error);
    }

    /**
     * Static so it holds no reference to the service; the listener is guarded by this handler's
     * own monitor.
     */
    private static class SyncCallbackHandler extends Handler {
        private static final int MESSAGE_FINISH = 0;
        private static final int MESSAGE_CANCEL = 1;
        private static final int MESSAGE_ERROR = 2;
        private OnSyncListener mSyncListener;

        private SyncCallbackHandler() {
            super(Looper.getMainLooper());
        }

        private void sendFinishMessage() {
            sendEmptyMessage(MESSAGE_FINISH);
        }

        private void sendCancelMessage() {
            sendEmptyMessage(MESSAGE_CANCEL);
        }

        /**
         * The SyncError travels in obj and is cast back in handleMessage.
         */
        private void sendErrorMessage(SyncError error) {
            Message msg = new Message();
            msg.what = MESSAGE_ERROR;
            msg.obj = error;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESSAGE_FINISH:
                // The lock is held during the callback, so setSyncListener from another thread
                // waits until the callback returns.
                synchronized (SyncCallbackHandler.this) {
                    if (null != mSyncListener) {
                        mSyncListener.onSyncFinish();
                    }
                }
                break;
            case MESSAGE_ERROR:
                synchronized (SyncCallbackHandler.this) {
                    if (null != mSyncListener) {
                        mSyncListener.onSyncError((SyncError) msg.obj);
                    }
                }
                break;
            case MESSAGE_CANCEL:
                synchronized (SyncCallbackHandler.this) {
                    if (null != mSyncListener) {
                        mSyncListener.onSyncCancel();
                    }
                }
                break;
            default:
                break;
            }
        }

        /**
         * Passing null unregisters; results that arrive with no listener are dropped.
         */
        void setSyncListener(OnSyncListener syncListener) {
            synchronized (SyncCallbackHandler.this) {
                mSyncListener = syncListener;
            }
        }
    }

    private class DeleteListener implements AmazonDriveContentDeleter.Listener {

        @Override
        public void onFinish() {
            // Shares the mDeleter lock with register and unregister, so a listener being removed
            // is never called after unregisterDeleteListener returns.
            synchronized (mDeleter) {
                if (null != mDeleteListener) {
                    mDeleteListener.onSucceeded();
                }
            }
        }

        @Override
        public void onError(SyncError error) {
            synchronized (mDeleter) {
                if (null != mDeleteListener) {
                    mDeleteListener.onFailed(error);
                }
            }
        }

    }

     /**
      * Reacts only to the auto_upload key, and posts the re-evaluation to the service thread so it
      * is serialized with intent handling.
      */
     private class SettingChangeListener implements BackupSettings.SettingChangeListener {
            @Override
            public void onChange(String key) {
                Logger.d("#onChange(key=" + key + ")");
                if ("auto_upload".equals(key)) {
                    // A posted Runnable is run by the handler's dispatch without going through
                    // handleMessage, so the mIsFinalized check does not apply to it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            evaluateAutoBackupSetting();
                        }
                    });
                }
            }
        }
}

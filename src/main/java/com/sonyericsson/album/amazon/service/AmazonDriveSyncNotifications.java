/*
 * Drives the foreground notification for an upload run: a preparing notification, a progress
 * notification refreshed in a loop, and then a pause, error or result summary. Progress is drawn
 * by a private HandlerThread loop. showProgressNotification stores the latest Progress, and the
 * loop re-posts itself every 2300 ms to redraw it. showResultNotification counts queue rows by
 * status, then posts a message that shows the final progress for 500 ms before swapping in a
 * completion notification carrying a dialog intent. The loop's thread, its handler and the
 * pending-result flag are shared between caller threads and the loop thread, and are guarded by
 * this object's monitor.
 */
package com.sonyericsson.album.amazon.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.dialog.NotificationDialogActivity;
import com.sonyericsson.album.amazon.dialog.RequestPermissionDialogActivity;
import com.sonyericsson.album.amazon.dialog.UploadResult;
import com.sonyericsson.album.amazon.dialog.UploadResult.UploadDialogType;
import com.sonyericsson.album.amazon.provider.UploadContract;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.sync.SyncError;
import com.sonyericsson.album.amazon.ui.AmazonUploadNotificationController;
import com.sonyericsson.album.amazon.ui.NotificationControllerBase;
import com.sonyericsson.album.amazon.ui.NotificationControllerBase.Progress;
import com.sonyericsson.album.settings.BooleanValue;

class AmazonDriveSyncNotifications {

    /**
     * Runs on the loop thread. Each message is handled while holding the outer monitor, so it
     * cannot interleave with the show and finish methods, which lock the same object.
     */
    private class ProgressStateHandler implements Handler.Callback {
        public static final int MSG_NOTIFY_PROGRESS_NOTIFICATION = 0;
        public static final int MSG_NOTIFY_MAX_PROGRESS_NOTIFICATION = 1;
        public static final int MSG_NOTIFY_COMPLETED_NOTIFICATION = 2;
        private static final int PROGRESS_UPDATE_INTERVAL_MILLIS = 2300;
        private static final int MAX_PROGRESS_DISPLAY_MILLIS = 500;

        /**
         * Written by caller threads and read by the loop thread, hence volatile. Each tick draws
         * whatever value is stored at that moment.
         */
        private volatile Progress mProgressStatus;

        @Override
        public boolean handleMessage(Message msg) {
            synchronized (AmazonDriveSyncNotifications.this) {
                // Messages of a loop that has already been finished are ignored.
                if (mHandler == null || mHandler.getLooper() != Looper.myLooper()) {
                    return true;
                }
                switch (msg.what) {
                    case MSG_NOTIFY_PROGRESS_NOTIFICATION: {
                        // The tick is re-posted before drawing so the loop keeps going, once every
                        // 2300 ms, until a max-progress message removes pending ticks or the
                        // looper is quit.
                        mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_PROGRESS_NOTIFICATION,
                                PROGRESS_UPDATE_INTERVAL_MILLIS);
                        mNotificationController.notifyProgress(mProgressStatus, null, null);
                    }
                    break;
                    case MSG_NOTIFY_MAX_PROGRESS_NOTIFICATION: {
                        // Queued ticks are dropped so that no ordinary refresh lands between the
                        // final progress and the completion notification.
                        mHandler.removeMessages(MSG_NOTIFY_PROGRESS_NOTIFICATION);
                        mNotificationController.notifyProgress(mProgressStatus, null, null);
                        Message completeMsg = Message.obtain();
                        completeMsg.what = MSG_NOTIFY_COMPLETED_NOTIFICATION;
                        // The completion PendingIntent built by showResultNotification is carried
                        // in obj to the completed message, which arrives 500 ms later.
                        completeMsg.obj = msg.obj;
                        mHandler.sendMessageDelayed(completeMsg, MAX_PROGRESS_DISPLAY_MILLIS);
                    }
                    break;
                    case MSG_NOTIFY_COMPLETED_NOTIFICATION: {
                        // Foreground is left and the progress notification cleared before
                        // completion is posted. finishProgressHandler then ends this loop and
                        // clears the pending-result flag.
                        mService.stopForeground(true);
                        mNotificationController.notifyCancel();
                        mNotificationController.notifyComplete(mProgressStatus, (PendingIntent)msg.obj);
                        finishProgressHandler();
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * Only stores the value; nothing is drawn until the next tick.
         */
        public void updateProgressStatus(Progress progress) {
            mProgressStatus = progress;
        }

    }

    /**
     * Maps a sync error to a dialog type with all counts zero. NO_STORAGE_PERMISSION alone returns
     * an intent for the permission-request activity. Every other case, with unlisted errors
     * treated as a general error, opens the notification dialog tied to this notification's id.
     */
    private PendingIntent createIntentForError(SyncError error) {
        UploadDialogType type;
        switch (error) {
            case SERVICE_UNAVAILABLE:
                type = UploadDialogType.UPLOAD_SERVER_ERROR;
                break;
            case AUTHORIZATION_FAILED:
                type = UploadDialogType.UPLOAD_ACCOUNT_ERROR;
                break;
            case STORAGE_FULL:
                type = UploadDialogType.SERVER_IS_FULL;
                break;
            case NO_STORAGE_PERMISSION:
                type = UploadDialogType.UPLOAD_STORAGE_PERMISSION;
                UploadResult result = new UploadResult(type, 0, 0, 0, 0);
                return RequestPermissionDialogActivity.createMainActivityIntent(mService, result);
            default:
                type = UploadDialogType.UPLOAD_GENERAL_ERROR;
                break;
        }
        UploadResult result = new UploadResult(type, 0, 0, 0, 0);
        return NotificationDialogActivity.createIntent(mService, result, mNotificationController.getNotificationId());
    }

    /**
     * The only caller in this class passes 0 for pauses.
     */
    private PendingIntent createIntentForComplete(long successes, long pauses, long errors, long cancels) {
        UploadDialogType type = UploadDialogType.UPLOAD_COMPLETED;
        UploadResult result = new UploadResult(type, successes, pauses, errors, cancels);
        return NotificationDialogActivity.createIntent(mService, result, mNotificationController.getNotificationId());
    }

    /**
     * A non-null thread means a progress loop exists. The thread and handler are set by
     * startProgressHandler and set back to null by finishProgressHandler.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    /** True while the running loop only waits to post its result. */
    private boolean mResultPending = false;
    /**
     * One callback instance is reused across loops, so the stored Progress carries over to a newly
     * started loop until it is replaced.
     */
    private ProgressStateHandler mProgressHandler = new ProgressStateHandler();
    private final Service mService;
    private final AmazonUploadNotificationController mNotificationController;

    AmazonDriveSyncNotifications(@NonNull Service service) {
        mService = service;
        mNotificationController = new AmazonUploadNotificationController(service);
    }

    /**
     * finishProgressHandler takes the monitor and stops the loop before foreground is left, so no
     * later tick redraws over the cancel.
     */
    void cancelNotification() {
        finishProgressHandler();
        mService.stopForeground(true);
        mNotificationController.notifyCancel();
    }

    /**
     * A loop that only awaits its result is stopped, so its completion cannot replace this
     * preparing notification; a normal progress loop keeps running. startForeground keeps the
     * service in the foreground under the controller's notification id.
     */
    synchronized void showDefaultNotification() {
        if (mResultPending) {
            finishProgressHandler();
        }
        mNotificationController.notifyCancel();
        mService.startForeground(
                mNotificationController.getNotificationId(),
                mNotificationController.createDefaultNotification(R.drawable.icon_album_status,
                        mService.getString(R.string.upload_progress_notification_preparing_txt),
                        null,
                        true));
    }

    void showUploadNotification() {
        showDefaultNotification();
    }

    /**
     * Clears the loop and the foreground notification first, so the error is posted on its own.
     */
    void showErrorNotification(SyncError error) {
        cancelNotification();
        mNotificationController.notifyError(null, createIntentForError(error));
    }

    /**
     * Reads upload_wifi_only with a default of true: true gives UPLOAD_WAITING and false gives
     * UPLOAD_NO_NETWORK. The count is carried into the dialog result.
     */
    private PendingIntent createIntentForPause(long count) {
        AmazonSettings settings = new AmazonSettings(mService.getApplicationContext());
        UploadDialogType type =
                settings.get("upload_wifi_only", new BooleanValue(true)).get()
                        ? UploadDialogType.UPLOAD_WAITING : UploadDialogType.UPLOAD_NO_NETWORK;
        UploadResult result = new UploadResult(type, count);
        return NotificationDialogActivity.createIntent(mService, result, mNotificationController.getNotificationId());
    }

    /**
     * Counts rows with status 0; a null cursor or no rows leaves count at 0. The loop is stopped
     * first, and the pause notification is drawn with progress freshly computed from the queue
     * rather than the stored value.
     */
    void showPauseNotification() {
        long count = 0;
        try (Cursor pendingCursor = mService.getContentResolver().query(
                UploadContract.UploadQueue.getContentUri(mService),
                null,
                "status=?",
                new String[] {String.valueOf(0)},
                null)) {
            if (pendingCursor != null && pendingCursor.getCount() != 0) {
                count = pendingCursor.getCount();
            }
        }
        finishProgressHandler();
        mNotificationController.notifyPause(getNotificationControllerProgress(), createIntentForPause(count), null);
    }

    /**
     * progressCount is taken as zero-based: 0 done of 10 shows as 1 of 10. The first call starts
     * the loop with an immediate tick, as does a call while a result is pending. Other calls only
     * replace the stored Progress, which the next tick shows.
     */
    synchronized void showProgressNotification(long progressFileSize, int progressCount,  long totalFileSize, int totalCount,
            int fileCount, int errorCount) {
        // fileCount and errorCount pass through unchanged; only progressCount is shifted.
        Progress progress = new Progress(progressCount + 1, totalCount, progressFileSize, totalFileSize, fileCount,
                errorCount);
        // Restarting a loop that has a pending result discards its queued completion message,
        // because the old looper is quit.
        if (mHandlerThread == null || mResultPending) {
            finishProgressHandler();
            startProgressHandler();
            mProgressHandler.updateProgressStatus(progress);
            // Progress is stored before this immediate tick, so the first draw shows the new value
            // and not the one left over from an earlier loop.
            mHandler.sendEmptyMessage(ProgressStateHandler.MSG_NOTIFY_PROGRESS_NOTIFICATION);
        } else {
            mProgressHandler.updateProgressStatus(progress);
        }
    }

    /**
     * With no loop running, the notification is simply removed. Otherwise rows with status 1, -2
     * and -4 are counted as successes, errors and cancels.
     */
    synchronized void showResultNotification() {
        if (mHandler == null) {
            mService.stopForeground(true);
            mNotificationController.notifyCancel();
            return;
        }
        long successes = 0;
        long errors = 0;
        long cancels = 0;
        ContentResolver resolver = mService.getContentResolver();
        Uri queueUri = UploadContract.UploadQueue.getContentUri(mService);
        try (Cursor successCursor = resolver.query(queueUri, null, "status=?",
                new String[]{String.valueOf(1)}, null)) {
            if (successCursor != null && successCursor.getCount() != 0) {
                successes = successCursor.getCount();
            }
        }
        try (Cursor errorCursor = resolver.query(queueUri, null, "status=?",
                new String[]{String.valueOf(-2)}, null)) {
            if (errorCursor != null && errorCursor.getCount() != 0) {
                errors = errorCursor.getCount();
            }
        }
        try (Cursor cancelCursor = resolver.query(queueUri, null, "status=?",
                new String[]{String.valueOf(-4)}, null)) {
            if (cancelCursor != null && cancelCursor.getCount() != 0) {
                cancels = cancelCursor.getCount();
            }
        }
        // For example, 5 successes and 1 error make the loop draw progress recomputed from the
        // queue, then 500 ms later the completion notification with those counts. If all three
        // counts are zero, everything is cancelled instead.
        if (successes > 0 || errors > 0 || cancels > 0) {
            Message msg = Message.obtain();
            msg.what = ProgressStateHandler.MSG_NOTIFY_MAX_PROGRESS_NOTIFICATION;
            msg.obj = createIntentForComplete(successes, 0, errors, cancels);
            mProgressHandler.updateProgressStatus(getNotificationControllerProgress());
            // Marks the loop as only awaiting its result, so a later progress or default
            // notification restarts or stops the loop instead of reusing it.
            mResultPending = true;
            mHandler.sendMessage(msg);
        } else {
            cancelNotification();
        }
    }

    /**
     * Quitting the looper ends the loop thread, and messages still in its queue are not handled. A
     * second call finds the thread null and only clears the flag.
     */
    private synchronized void finishProgressHandler() {
        mResultPending = false;
        if (mHandlerThread != null) {
            mHandler.getLooper().quit();
            mHandlerThread = null;
            mHandler = null;
        }
    }

    /**
     * Builds a Progress from four aggregate queries, where column 0 is SUM(size) and column 1 is
     * COUNT(*). Current is the rows whose status is not 0, total is all rows, completed is status
     * 1, and errors are status -1 or lower. For statuses 0, 1, 1 and -2, that gives current 3,
     * total 4, completed 2 and errors 1. A null cursor or empty result leaves that value at 0.
     */
    private NotificationControllerBase.Progress getNotificationControllerProgress() {
        ContentResolver resolver = mService.getContentResolver();
        Uri queueUri = UploadContract.UploadQueue.getContentUri(mService);
        long currentFileSize = 0;
        int currentFileCount = 0;
        long totalFileSize = 0;
        int totalFileCount = 0;
        int completedCount = 0;
        int errorCount = 0;

        try (Cursor cursor = resolver.query(queueUri, new String[] {" SUM (size)", " COUNT(*)"},
                "status<>?", new String[]{String.valueOf(0)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                currentFileSize = cursor.getLong(0);
                currentFileCount = cursor.getInt(1);
            }
        }
        try (Cursor cursor = resolver.query(queueUri, new String[] {" SUM (size)", " COUNT(*)"},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                totalFileSize = cursor.getLong(0);
                totalFileCount = cursor.getInt(1);
            }
        }
        try (Cursor cursor = resolver.query(queueUri, new String[] {" SUM (size)", " COUNT(*)"},
                "status=?", new String[]{String.valueOf(1)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                completedCount = cursor.getInt(1);
            }
        }
        try (Cursor cursor = resolver.query(queueUri, new String[] {" SUM (size)", " COUNT(*)"},
                "status<=?", new String[]{String.valueOf(-1)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                errorCount += cursor.getInt(1);
            }
        }
        return new Progress(currentFileCount, totalFileCount, currentFileSize, totalFileSize,
                completedCount, errorCount);
    }

    /**
     * getLooper waits until the started thread has prepared its looper, which is why start is
     * called first.
     */
    private void startProgressHandler() {
        mHandlerThread = new HandlerThread("AmazonUploadProgressHandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
            mHandler = new Handler(looper, mProgressHandler);
        }
    }

}

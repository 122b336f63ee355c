/*
 * Turns the counters of a DownloadProgressManager into download notifications. Each notify method
 * derives a NotificationControllerBase.Progress and a tap PendingIntent, then passes both, with
 * any action buttons, to the one notification controller kept for the helper's lifetime. Progress
 * and pause notifications carry a Cancel button that sends a cancel action to
 * AmazonDownloadService, and pause adds Resume for some connectivity states. Error, pause and
 * summary taps open NotificationDialogActivity with a DownloadResult built from the same counters,
 * while the Uri-based completion opens that Uri with ACTION_VIEW. The manager is only read here;
 * no setter is ever called on it.
 */
package com.sonyericsson.album.amazon.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.dialog.DownloadResult;
import com.sonyericsson.album.amazon.dialog.NotificationDialogActivity;
import com.sonyericsson.album.amazon.ui.AmazonDownloadNotificationController;
import com.sonyericsson.album.amazon.ui.AmazonDriveNotificationController;
import com.sonyericsson.album.amazon.ui.NotificationActionData;
import com.sonyericsson.album.amazon.ui.NotificationControllerBase;
import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler.AmazonConnectivityState;

import java.util.ArrayList;
import java.util.List;

class DownloadNotificationHelper {

    private static final boolean ENABLE_PAUSE_FUNCTION_IN_NOTIFICATION = false;

    private final Context mContext;

    /**
     * Every notify call goes through this controller. Its notification id is also the id given to
     * NotificationDialogActivity by the overloads that take no explicit id.
     */
    private final AmazonDriveNotificationController mNotificationController;

    /**
     * Constructor.
     *
     * @param context the context
     */
    DownloadNotificationHelper(Context context) {
        mContext = context;
        // Default wiring: the helper builds its own download notification controller from the same
        // context, while the other constructor takes one in.
        mNotificationController = new AmazonDownloadNotificationController(mContext);
    }

    /**
     * Constructor.
     *
     * @param context the context
     * @param controller notificationController
     */
    DownloadNotificationHelper(@NonNull Context context, @NonNull AmazonDownloadNotificationController controller) {
        mContext = context;
        mNotificationController = controller;
    }

    Notification createDefaultNotification() {
        // Cancels through the controller before asking it for the default notification with the
        // preparing text, so the cancel always comes before creation.
        notifyCancel();
        return mNotificationController.createDefaultNotification(R.drawable.icon_album_status,
                mContext.getString(R.string.download_notification_preparing_txt), null, true);
    }

    int getNotificationId() {
        return mNotificationController.getNotificationId();
    }

    void notifyCancel() {
        mNotificationController.notifyCancel();
    }

    void notifyComplete(int notificationId, String title, Uri uri) {
        // The caller's notification id is used both for the controller and as the PendingIntent
        // request code, so completions under different ids get separate tap intents.
        PendingIntent pendingIntent = createIntentForComplete(notificationId, uri);
        mNotificationController.notifyComplete(notificationId, title, pendingIntent);
    }

    void notifyCompleted(@NonNull DownloadProgressManager downloadProgressManager) {
        // Summary completion: the progress comes from the current counters, and the tap opens
        // NotificationDialogActivity with the completed, failed and total counts.
        NotificationControllerBase.Progress progressInfo = getCurrentProgress(downloadProgressManager);
        PendingIntent pendingIntent = createIntentForComplete(downloadProgressManager);
        mNotificationController.notifyComplete(progressInfo, pendingIntent);
    }

    void notifyError(int notificationId, @NonNull String title,
            @NonNull DownloadProgressManager downloadProgressManager,
            @NonNull ErrorMetadata errorMetadata) {
        // The dialog intent is keyed to the caller's notification id instead of the controller's
        // own.
        PendingIntent pendingIntent = createIntentForError(downloadProgressManager,
                errorMetadata, notificationId);
        mNotificationController.notifyError(notificationId, title, pendingIntent);
    }

    void notifyError(@NonNull DownloadProgressManager downloadProgressManager,
            @NonNull ErrorMetadata errorMetadata) {
        // Uses the controller's own notification, also carries the current progress, and derives
        // the dialog type from errorMetadata through createDownloadResult.
        NotificationControllerBase.Progress progressInfo = getCurrentProgress(downloadProgressManager);
        PendingIntent pendingIntent = createIntentForError(downloadProgressManager, errorMetadata);
        mNotificationController.notifyError(progressInfo, pendingIntent);
    }

    void notifyMaxProgress(@NonNull DownloadProgressManager downloadProgressManager) {
        // Shows the bar as full whatever bytes are still in flight. No tap intent is set and only
        // Cancel is offered.
        NotificationControllerBase.Progress progressInfo = getMaxProgress(downloadProgressManager);
        mNotificationController.notifyProgress(progressInfo, null,
                createNotificationActionForProgress());
    }

    void notifyProgress(@NonNull DownloadProgressManager downloadProgressManager) {
        // Regular progress update: current counters, no tap intent, and a single Cancel action.
        NotificationControllerBase.Progress progressInfo = getCurrentProgress(downloadProgressManager);
        mNotificationController.notifyProgress(progressInfo, null,
                createNotificationActionForProgress());
    }

    void notifySystemPause(@NonNull DownloadProgressManager downloadProgressManager,
            AmazonConnectivityState connectivityState) {
        // Both the tap dialog and the action buttons depend on connectivityState, which must be
        // non-null because createIntentForSystemPause switches on it.
        NotificationControllerBase.Progress progressInfo = getCurrentProgress(downloadProgressManager);
        PendingIntent pendingIntent = createIntentForSystemPause(downloadProgressManager,
                connectivityState);
        mNotificationController.notifyPause(progressInfo, pendingIntent,
                createNotificationActionForPause(connectivityState));
    }

    private PendingIntent createCancelActionIntent() {
        Intent intent = new Intent("com.sonyericsson.album.amazon.download.CANCEL_DOWNLOAD",
                null, mContext, AmazonDownloadService.class);
        // Request code 0 is shared with the pause and resume intents, which stay distinct because
        // their actions differ. FLAG_CANCEL_CURRENT cancels any earlier matching cancel
        // PendingIntent and makes a new one on each call.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createIntentForComplete(final int notificationId, final Uri uri) {
        Intent showFile = new Intent(Intent.ACTION_VIEW, uri);
        // Restricting the view intent to this app's package means only its own activities can
        // resolve the Uri.
        showFile.setPackage(mContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId,
                showFile, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private PendingIntent createIntentForComplete(@NonNull DownloadProgressManager downloadProgressManager) {
        // The dialog type here is DOWNLOAD_FAILED with the completed, failed and total counts.
        // Unlike the error path, no remaining byte count is passed.
        DownloadResult downloadResult = new DownloadResult(DownloadResult.DownloadDialogType.DOWNLOAD_FAILED,
                downloadProgressManager.getCompletedDownloadingContentsCount(),
                downloadProgressManager.getFailedDownloadingContentsCount(),
                downloadProgressManager.getTotalContentsCount());
        PendingIntent pendingIntent = NotificationDialogActivity.createIntent(mContext,
                downloadResult, mNotificationController.getNotificationId());
        return pendingIntent;
    }

    private DownloadResult createDownloadResult(@NonNull DownloadProgressManager downloadProgressManager,
            ErrorMetadata errorMetadata) {
        // errorMetadata and its reason must be non-null, since a switch on a null enum throws.
        // TIMEOUT and SERVER_CONNECT_ERROR share one dialog type, and any reason not listed falls
        // to DOWNLOAD_GENERAL_ERROR.
        ErrorMetadata.ErrorReason errorReason = errorMetadata.getErrorReason();
        DownloadResult.DownloadDialogType downloadDialogType;
        switch (errorReason) {
            case TIMEOUT:
            case SERVER_CONNECT_ERROR:
                downloadDialogType = DownloadResult.DownloadDialogType.DOWNLOAD_SERVER_CONNECT_ERROR;
                break;
            case STORAGE_FULL:
                downloadDialogType = DownloadResult.DownloadDialogType.STORAGE_FULL;
                break;
            case ACCOUNT_ERROR:
                downloadDialogType = DownloadResult.DownloadDialogType.DOWNLOAD_ACCOUNT_ERROR;
                break;
            case SERVER_ERROR:
                downloadDialogType = DownloadResult.DownloadDialogType.DOWNLOAD_SERVER_ERROR;
                break;
            case PERMISSION_DENIED:
                downloadDialogType = DownloadResult.DownloadDialogType.STORAGE_PERMISSION;
                break;
            default:
                downloadDialogType = DownloadResult.DownloadDialogType.DOWNLOAD_GENERAL_ERROR;
        }
        // The last argument is the bytes still missing: a total of 500 with 200 completed gives
        // 300. Partial bytes of files in flight are not subtracted.
        DownloadResult downloadResult = new DownloadResult(downloadDialogType,
                downloadProgressManager.getCompletedDownloadingContentsCount(),
                downloadProgressManager.getFailedDownloadingContentsCount(),
                downloadProgressManager.getTotalContentsCount(),
                downloadProgressManager.getTotalFileSize()
                        - downloadProgressManager.getCompletedDownloadingFileSize());
        return downloadResult;
    }

    private PendingIntent createIntentForError(@NonNull DownloadProgressManager downloadProgressManager,
            ErrorMetadata errorMetadata) {
        DownloadResult downloadResult = createDownloadResult(downloadProgressManager, errorMetadata);
        PendingIntent pendingIntent = NotificationDialogActivity
                .createIntent(mContext, downloadResult, mNotificationController.getNotificationId());
        return pendingIntent;
    }

    private PendingIntent createIntentForError(@NonNull DownloadProgressManager downloadProgressManager,
            ErrorMetadata errorMetadata, int notificationId) {
        // Same reason-to-dialog mapping as the other overload, but keyed to the given notification
        // id.
        DownloadResult downloadResult = createDownloadResult(downloadProgressManager, errorMetadata);
        PendingIntent pendingIntent = NotificationDialogActivity
                .createIntent(mContext, downloadResult, notificationId);
        return pendingIntent;
    }

    private PendingIntent createIntentForSystemPause(@NonNull DownloadProgressManager downloadProgressManager,
            AmazonConnectivityState connectivityState) {
        DownloadResult.DownloadDialogType downloadDialogType;
        // NETWORK_RESTRICTED is the only state that maps to NO_WIFI. Every other state, including
        // any not listed, maps to NO_NETWORK.
        switch (connectivityState) {
            case DATA_SAVER_ENABLED:
                downloadDialogType = DownloadResult.DownloadDialogType.NO_NETWORK;
                break;
            case NETWORK_RESTRICTED:
                downloadDialogType = DownloadResult.DownloadDialogType.NO_WIFI;
                break;
            case STAMINA_MODE_ENABLED:
                downloadDialogType = DownloadResult.DownloadDialogType.NO_NETWORK;
                break;
            case DOZE_MODE_ENABLED:
                downloadDialogType = DownloadResult.DownloadDialogType.NO_NETWORK;
                break;
            case NO_NETWORK:
            default:
                downloadDialogType = DownloadResult.DownloadDialogType.NO_NETWORK;
                break;
        }
        // No remaining byte count is passed for a pause, only the completed, failed and total
        // counts.
        DownloadResult downloadResult = new DownloadResult(downloadDialogType,
                downloadProgressManager.getCompletedDownloadingContentsCount(),
                downloadProgressManager.getFailedDownloadingContentsCount(),
                downloadProgressManager.getTotalContentsCount());
        PendingIntent pendingIntent = NotificationDialogActivity.createIntent(mContext,
                downloadResult, mNotificationController.getNotificationId());
        return pendingIntent;
    }

    private List<NotificationActionData> createNotificationActionForPause(AmazonConnectivityState connectivityState) {
        List<NotificationActionData> actions = new ArrayList<NotificationActionData>();
        // Cancel is always the first action.
        actions.add(new NotificationActionData(0, mContext.getResources().getString(R.string.gui_cancel_txt),
                createCancelActionIntent()));
        // Resume is added only for states other than NETWORK_ENABLED, NO_NETWORK and
        // NETWORK_RESTRICTED. For example, DOZE_MODE_ENABLED gives Cancel then Resume, while
        // NO_NETWORK gives Cancel alone.
        if (connectivityState != AmazonConnectivityState.NETWORK_ENABLED
                && connectivityState != AmazonConnectivityState.NO_NETWORK
                && connectivityState != AmazonConnectivityState.NETWORK_RESTRICTED) {
            actions.add(new NotificationActionData(0, mContext.getResources().getString(R.string.gui_resume_txt),
                    createResumeActionIntent()));
        }
        return actions;
    }

    private List<NotificationActionData> createNotificationActionForProgress() {
        // A fresh list and a fresh cancel PendingIntent are built on every progress update.
        List<NotificationActionData> actions = new ArrayList<NotificationActionData>();
        actions.add(new NotificationActionData(0, mContext.getResources().getString(R.string.gui_cancel_txt),
                createCancelActionIntent()));
        return actions;
    }

    private PendingIntent createPauseActionIntent() {
        Intent intent = new Intent("com.sonyericsson.album.amazon.download.PAUSE_DOWNLOAD",
                null, mContext, AmazonDownloadService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createResumeActionIntent() {
        // Same request code and flag as the cancel intent; the resume action keeps it a separate
        // PendingIntent.
        Intent intent = new Intent("com.sonyericsson.album.amazon.download.RESUME_DOWNLOAD",
                null, mContext, AmazonDownloadService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private long getCurrentItemNumber(DownloadProgressManager downloadProgressManager) {
        // One-based index of the item now downloading: finished items, counting failures, plus
        // one. With 3 completed and 1 failed it returns 5.
        long downloadedContent = downloadProgressManager.getCompletedDownloadingContentsCount()
                + downloadProgressManager.getFailedDownloadingContentsCount();
        long currentContent = downloadedContent + 1;
        return currentContent;
    }

    private NotificationControllerBase.Progress getCurrentProgress(DownloadProgressManager downloadProgressManager) {
        // The byte count includes partial bytes of files still downloading on top of finished
        // files. For example, 200 completed plus 50 in flight reports 250 of totalSize.
        long currentSize = downloadProgressManager.getInProgressDownloadedSize()
                + downloadProgressManager.getCompletedDownloadingFileSize();
        long totalSize = downloadProgressManager.getTotalFileSize();
        long totalCount = downloadProgressManager.getTotalContentsCount();
        long downloadedCount = downloadProgressManager.getCompletedDownloadingContentsCount();
        return new NotificationControllerBase.Progress(getCurrentItemNumber(downloadProgressManager),
                totalCount, currentSize, totalSize, downloadedCount,
                downloadProgressManager.getFailedDownloadingContentsCount());
    }

    private NotificationControllerBase.Progress getMaxProgress(DownloadProgressManager downloadProgressManager) {
        long totalSize = downloadProgressManager.getTotalFileSize();
        long totalCount = downloadProgressManager.getTotalContentsCount();
        long failedCount = downloadProgressManager.getFailedDownloadingContentsCount();
        // Reports everything as done: item number and size equal their totals, and the succeeded
        // count is total minus failed. So 10 items with 2 failures reports 8 downloaded and 2
        // failed.
        return new NotificationControllerBase.Progress(totalCount,
                totalCount, totalSize, totalSize, totalCount - failedCount, failedCount);
    }

}

/*
 * Builds and posts the one status notification for downloads. Each show method starts from a
 * shared builder with icon and title, sets progress and auto-cancel for its state, and attaches a
 * PendingIntent. It then posts through showNotification under the single DOWNLOADER id, so each
 * call replaces the previous download notification, and hideNotification removes it. The completed
 * notification opens the destination folder; the others open DownloadStatusDialogActivity with a
 * DownloaderStatus extra.
 */
package com.sonyericsson.album.online.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.albumcommon.NotificationUtil.NotificationType;

/**
 * Helper for showing notifications for the downloader.
 */
final class DownloaderNotificationHelper {

    private DownloaderNotificationHelper() {
    }

    static void showPrepare(final Context context) {
        Notification.Builder builder = createNotificationBuilder(context);
        // Indeterminate bar with zero max and progress; the status extra also carries zero counts.
        builder.setProgress(0, 0, true);
        // Auto-cancel stays off for in-flight states, so tapping to open the status dialog leaves
        // the notification in place.
        builder.setAutoCancel(false);
        builder.setContentIntent(createIntent(context, DownloaderStatus.createPrepare()));
        showNotification(context, builder, context.getString(R.string.album_downloading_txt));
    }

    static void showProgress(final Context context, final int totalCount,
                             final int completedCount) {
        Notification.Builder builder = createNotificationBuilder(context);
        // Determinate bar: with 10 items and 3 done it shows 3 of 10. This method takes (total,
        // completed), but DownloaderStatus.createProgress takes (completed, total).
        builder.setProgress(totalCount, completedCount, false);
        builder.setAutoCancel(false);
        builder.setContentIntent(createIntent(context, DownloaderStatus.createProgress(completedCount, totalCount)));
        showNotification(context, builder, context.getString(R.string.album_downloading_txt));
    }

    static void showPaused(final Context context, final int totalCount,
                           final int completedCount) {
        Notification.Builder builder = createNotificationBuilder(context);
        // The counts are passed but the bar is indeterminate, so it does not show how far the
        // download got; the counts still reach the dialog through the status extra.
        builder.setProgress(totalCount, completedCount, true);
        builder.setAutoCancel(false);
        builder.setContentIntent(createIntent(context, DownloaderStatus.createPaused(completedCount, totalCount)));
        showNotification(context, builder, context.getString(R.string.album_notification_download_paused_txt));
    }

    static void showCompleted(final Context context, final String destinationPath) {

        // The folder is identified by the decimal string of the lower-cased destination path's
        // hashCode.
        String bucketId = DownloaderStorageUtil.computeBucketValues(destinationPath);
        Notification.Builder builder = createNotificationBuilder(context);
        // Finished states auto-cancel, so one tap opens the target and dismisses the notification.
        builder.setAutoCancel(true);
        builder.setContentIntent(createCompleteIntent(context, bucketId));
        showNotification(context, builder, context.getString(R.string.album_toast_completed_download_txt));
    }

    private static PendingIntent createCompleteIntent(final Context context, final String bucketId) {
        Intent intent = IntentHelper.createLaunchFolderIntent(bucketId);
        // setFlags replaces any flags the launch intent already had with CLEAR_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With FLAG_CANCEL_CURRENT any existing matching PendingIntent is cancelled first, so a
        // stale one cannot fire with old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                NotificationType.DOWNLOADER.getId(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    static void showCanceled(final Context context) {
        Notification.Builder builder = createNotificationBuilder(context);
        builder.setAutoCancel(true);
        builder.setContentIntent(createIntent(context,
                DownloaderStatus.createStatusInfo(DownloaderStatus.Status.CANCELED)));
        showNotification(context, builder, context.getString(R.string.album_download_canceled_txt));
    }

    static void showError(final Context context, final DownloaderStatus.ErrorReason errorReason) {
        Notification.Builder builder = createNotificationBuilder(context);
        builder.setAutoCancel(true);
        builder.setContentIntent(createIntent(context,
                DownloaderStatus.createError(DownloaderStatus.Status.ERROR, errorReason)));
        showNotification(context, builder, context.getString(R.string.album_dialog_title_download_error_txt));
    }

    private static PendingIntent createIntent(final Context context, final DownloaderStatus progress) {
        // DownloaderStatus is Serializable, so it can be stored in the intent under
        // BUNDLE_KEY_DOWNLOADER_STATUS.
        Intent intent = new Intent(context, DownloadStatusDialogActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TASK makes the dialog start
        // in a fresh task each time.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(DownloaderStatus.BUNDLE_KEY_DOWNLOADER_STATUS, progress);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                NotificationType.DOWNLOADER.getId(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    static void hideNotification(final Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationType.DOWNLOADER.getId());
    }

    private static Notification.Builder createNotificationBuilder(final Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon_album_status);
        builder.setContentTitle(context.getString(R.string.album_dialog_title_pmo_online_content_download_txt));

        return builder;
    }

    private static void showNotification(final Context context, final Notification.Builder builder, final String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setContentText(text);
        // BigTextStyle lets the full text wrap when the notification is expanded; the collapsed
        // view uses the same content text.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder);
        style.bigText(text);
        Notification notification = style.build();
        // FLAG_NO_CLEAR keeps the user's clear-all action from removing it; auto-cancel on tap
        // still applies where it was set.
        notification.flags += Notification.FLAG_NO_CLEAR;

        notificationManager.notify(NotificationType.DOWNLOADER.getId(), notification);
    }
}

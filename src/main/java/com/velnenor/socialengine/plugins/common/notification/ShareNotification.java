/*
 * Builds and posts each notification state of a share upload, keyed by the data's instance id:
 * progress, success, failure with retry, cancelling, cancelled and hidden. Posting goes through
 * showNotification, so a new state replaces the previous one for that id. The image comes from the
 * data's bitmap or is decoded from notificationImage through ImageUtils. Failure notifications
 * pack the share fields into a retry intent whose extras follow NotificationConstants, the layout
 * RetryShareService.retryShare reads back.
 */
package com.velnenor.socialengine.plugins.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velnenor.socialengine.plugins.common.ImageUtils;
import com.velnenor.socialengine.plugins.common.log.L;

public class ShareNotification {

    /**
     * Show a progressing notification
     */
    public void showProgressNotification(NotificationData data, int progress, int maxProgress) {
        // Null data or a negative progress or maximum posts nothing.
        if (data != null && progress >= 0 && maxProgress >= 0) {
            L.v("showProgressNotification(" + data.instanceId + ") " + progress + "/" + maxProgress);

            Notification n;
            Bitmap b = data.notificationBitmap;
            // The decode can still return null, which leaves the notification without a large icon
            // or big picture.
            if (b == null && data.notificationImage != null) {
                b = ImageUtils.decodeResource(data.context, data.notificationImage);
            }

            Intent actionIntent = new Intent();
            PendingIntent pendingIntent = null;
            // Without both a package and a class name, the action gets no PendingIntent. Using the
            // instance id as request code keeps one PendingIntent per upload, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            if (data.notificationActionPackageName != null
                    && data.notificationActionClassName != null) {
                actionIntent.setClassName(data.notificationActionPackageName,
                        data.notificationActionClassName);
                actionIntent.putExtra(NotificationConstants.INSTANCE_ID, data.instanceId);
                pendingIntent = PendingIntent.getService(data.context, data.instanceId,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Scaled so the bar never shows zero progress.
            int progressInNotification = progress == 0 ? 1 : progress * 2 + 1;
            // The bar maximum is 2*max+2, so with max 3 a progress of 0, 1 and 3 reads as 1/8, 3/8
            // and 7/8 and never fills. A maximum of exactly 1 switches to an indeterminate bar.
            Notification.Builder builder =
                    new Notification.Builder(data.context)
                            .setContentTitle(data.notificationTitle)
                            .setContentText(data.progress)
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setLargeIcon(b)
                            .setOngoing(true)
                            .setProgress(maxProgress * 2 + 2, progressInNotification,
                                    maxProgress == 1 ? true : false);
            // The cancel action uses the caller's icon when it is positive, otherwise a platform
            // close icon, and is labelled with notificationMessage.
            if (data.showAction) {

                if (data.actionIconCancel > 0) {
                    builder.addAction(data.actionIconCancel, data.notificationMessage,
                            pendingIntent);
                } else {
                    builder.addAction(
                            android.R.drawable.ic_menu_close_clear_cancel,
                            data.notificationMessage, pendingIntent);
                }
            }

            n = new Notification.BigPictureStyle(builder).bigPicture(b).build();

            showNotification(data.context, n, data.instanceId);
        }
    }

    /**
     * Show notification that uploading has successfully completed
     */
    public void showSuccessNotification(NotificationData data, Intent intent) {
        if (data != null && intent != null) {
            L.v("showSuccessNotification(" + data.instanceId + ")");

            Notification n;
            Bitmap b = data.notificationBitmap;
            if (b == null && data.notificationImage != null) {
                b = ImageUtils.decodeResource(data.context, data.notificationImage);
            }

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the
            // caller's intent and its extras are the ones delivered on tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(data.context, data.instanceId,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Not marked ongoing, so the user can swipe it away; otherwise it stays until replaced
            // for the same id.
            n = new Notification.BigPictureStyle(
                    new Notification.Builder(data.context)
                            .setContentTitle(data.notificationTitle)
                            .setContentText(data.notificationMessage)
                            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                            .setLargeIcon(b)
                            .setContentIntent(pendingIntent))
                    .bigPicture(b)
                    .build();

            showNotification(data.context, n, data.instanceId);
        }
    }

    /**
     * Show a notification with information that uploading has failed.
     */
    public void showFailureNotification(NotificationData data) {
        if (data != null) {
            L.v("showFailureNotification(" + data.instanceId + ")");

            Notification n;
            Intent retryIntent;
            PendingIntent pendingIntent = null;
            Bitmap b = data.notificationBitmap;
            if (b == null && data.notificationImage != null) {
                b = ImageUtils.decodeResource(data.context, data.notificationImage);
            }

            retryIntent = new Intent();
            // The retry intent targets a service and carries the extras from buildRetryExtras. The
            // same PendingIntent serves as content intent and action, and it stays null when no
            // target class is set.
            if (data.notificationActionPackageName != null
                    && data.notificationActionClassName != null) {
                retryIntent.setClassName(data.notificationActionPackageName,
                        data.notificationActionClassName);
                Bundle retryExtras = buildRetryExtras(data);
                if (retryExtras != null) {
                    retryIntent.putExtras(retryExtras);
                }
                pendingIntent = PendingIntent.getService(data.context, data.instanceId, retryIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification.Builder builder = new Notification.Builder(data.context)
                    .setContentTitle(data.notificationTitle)
                    .setContentText(data.notificationMessage)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentIntent(pendingIntent);
            if (data.showAction) {

                // Uses actionIconRefresh when it is positive, otherwise the platform sync icon.
                if (data.actionIconRefresh > 0) {
                    builder.addAction(data.actionIconRefresh, data.notificationMessage,
                            pendingIntent);
                } else {
                    builder.addAction(
                            android.R.drawable.stat_notify_sync, data.notificationMessage,
                            pendingIntent);
                }
            }

            n = new Notification.BigPictureStyle(builder).bigPicture(b).build();

            showNotification(data.context, n, data.instanceId);
        }
    }

    /**
     * Show an indeterminate progress notification.
     */
    public void showProgressNotification(Context context, int instanceId, int actionIconCancel) {
        L.v("showProgressNotification(" + instanceId + ")");

        Notification n;
        // Posts only an indeterminate bar, with no title or text; the cancel icon argument becomes
        // the small icon.
        Notification.Builder builder = new Notification.Builder(context)
                .setProgress(100, 0, true);
        if (actionIconCancel > 0) {
            builder.setSmallIcon(actionIconCancel);
        } else {
            builder.setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }

        n = new Notification.BigPictureStyle(builder).build();

        showNotification(context, n, instanceId);
    }

    /**
     * Show a 'cancelling...' notification.
     */
    public void showCancellingNotification(Context context, String cancellingText, int instanceId) {
        // Marked ongoing, so it cannot be swiped away, and its content intent is a PendingIntent
        // for an empty intent with request code 0.
        L.v("showCancellingNotification(" + instanceId + ")");

        // Notification with intent to set as pending, so it can be cancelled.
        Notification n = new Notification.Builder(context)
                .setContentTitle(cancellingText)
                .setProgress(100, 0, true)
                .setOngoing(true)
                .setContentIntent(
                        PendingIntent.getActivity(context, 0, new Intent(), 0))
                .setAutoCancel(true).setSmallIcon(android.R.drawable.stat_sys_warning).build();

        this.showNotification(context, n, instanceId);
    }

    /**
     * Show a 'cancelled' notification.
     */
    public void showCancelledNotification(NotificationData data) {
        L.v("showCancelledNotification(" + data.instanceId + ")");

        Notification n;
        // Shows only the title with a warning icon, with no progress, image or actions.
        n = new Notification.BigTextStyle(
                new Notification.Builder(data.context)
                        .setContentTitle(data.notificationTitle)
                        .setAutoCancel(true)
                        .setSmallIcon(android.R.drawable.stat_sys_warning))
                .build();

        showNotification(data.context, n, data.instanceId);
    }

    /**
     * Hide notification.
     */
    public void hideNotification(Context context, int instanceId) {
        NotificationManager notifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes whatever state is showing for this id.
        notifManager.cancel(instanceId);
    }

    /**
     * Cancels any old notifications and creates a new one by the given ID.
     */
    protected void showNotification(Context context, Notification n, int instanceId) {
        NotificationManager notifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id for cancel and notify, so each upload shows at most one notification
        // from these methods.
        notifManager.cancel(instanceId);
        notifManager.notify(instanceId, n);
    }

    private Bundle buildRetryExtras(NotificationData data) {
        // Dispatches on the runtime type. Plain NotificationData gets null, which leaves the retry
        // intent without extras, and retryShare ignores such an intent.
        if (data instanceof ShareImageData) {
            return buildRetryExtras((ShareImageData) data);
        } else if (data instanceof ShareVideoData) {
            return buildRetryExtras((ShareVideoData) data);
        }
        return null;
    }

    /**
     * Tags the bundle TYPE_IMAGE and copies the image fields, including the derived uris, so
     * retryShare can rebuild the share.
     */
    private Bundle buildRetryExtras(ShareImageData data) {
        Bundle b = new Bundle();
        b.putInt(NotificationConstants.DATA_TYPE, NotificationConstants.TYPE_IMAGE);
        b.putString(NotificationConstants.ALBUM, data.album);
        b.putString(NotificationConstants.IMAGE_PATH, data.imagePath);
        b.putString(NotificationConstants.TITLE, data.title);
        b.putString(NotificationConstants.TAGS, data.tags);
        b.putString(NotificationConstants.LOCATION, data.location);
        b.putString(NotificationConstants.LATITUDE, data.latitude);
        b.putString(NotificationConstants.LONGITUDE, data.longitude);
        b.putStringArray(NotificationConstants.URIS, data.uris);
        b.putInt(NotificationConstants.INSTANCE_ID, data.instanceId);
        b.putInt(NotificationConstants.ACTION_ICON_REFRESH, data.actionIconRefresh);
        b.putInt(NotificationConstants.ACTION_ICON_CANCEL, data.actionIconCancel);
        return b;
    }

    /**
     * The video bundle holds TYPE_VIDEO plus video, title, tags, uris, instance id and icons; the
     * thumbnail is not carried.
     */
    private Bundle buildRetryExtras(ShareVideoData data) {
        Bundle b = new Bundle();
        b.putInt(NotificationConstants.DATA_TYPE, NotificationConstants.TYPE_VIDEO);
        b.putString(NotificationConstants.VIDEO, data.video);
        b.putString(NotificationConstants.TITLE, data.title);
        b.putString(NotificationConstants.TAGS, data.tags);
        b.putStringArray(NotificationConstants.URIS, data.uris);
        b.putInt(NotificationConstants.INSTANCE_ID, data.instanceId);
        b.putInt(NotificationConstants.ACTION_ICON_REFRESH, data.actionIconRefresh);
        b.putInt(NotificationConstants.ACTION_ICON_CANCEL, data.actionIconCancel);
        return b;
    }
}

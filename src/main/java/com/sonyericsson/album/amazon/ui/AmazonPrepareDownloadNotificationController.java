/*
 * Shows a per-download "preparing" notification under its own group. The summary ID comes from
 * AMAZON_DOWNLOAD_PREPARE and the child ID is given by the caller. notifyPrepare posts the summary
 * (API 24+) and then an indeterminate child. notifyCancel removes the child through the base class
 * and, on API 24+, also removes the summary once at most one notification of this group is still
 * active. notifyError reposts the same child ID through a select-download controller, replacing
 * the preparing notification in place.
 */
package com.sonyericsson.album.amazon.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.amazon.R;

/**
 * Notifies download status of Amazon Drive.
 */
public class AmazonPrepareDownloadNotificationController extends AmazonDownloadNotificationController {

    private static final String NOTIFICATION_BUNDLE_GROUP = "amazon_notification_bundle_prepare";
    /**
     * Per-instance child ID, so several prepares can be shown at once under the one shared
     * summary.
     */
    private int mNotificationId;

    /**
     * Constructor.<br>
     *
     * @param context the context
     * @param notificationId the id for notification
     */
    public AmazonPrepareDownloadNotificationController(Context context, int notificationId) {
        super(context);
        mNotificationId = notificationId;
    }

    @Override
    String getGroup() {
        return NOTIFICATION_BUNDLE_GROUP;
    }

    @Override
    public int getGroupNotificationId() {
        return NotificationUtil.NotificationType.AMAZON_DOWNLOAD_PREPARE.getId();
    }

    @Override
    public int getNotificationId() {
        return mNotificationId;
    }

    @Override
    String getSortKey() {
        return Integer.toString(NotificationUtil.NotificationType.AMAZON_DOWNLOAD_PREPARE.getId());
    }

    @Override
    public void notifyCancel() {
        super.notifyCancel();
        // The summary is only posted on API 24+, so the summary cleanup is limited to the same
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            int matching = 0;
            // With at most one active notification of this app left, there is nothing else to keep
            // the summary for, so it is cancelled without counting.
            if (notifications.length <= 1) {
                mNotificationManager.cancel(getGroupNotificationId());
                return;
            }
            for (StatusBarNotification statusBarNotification : notifications) {
                if (getGroup().equals(statusBarNotification.getNotification().getGroup())) {
                    matching++;
                }
            }
            // The count includes the summary itself, since it carries the same group. Example:
            // summary plus one other preparing child gives 2 and keeps the summary; summary alone
            // gives 1 and cancels it.
            if (matching <= 1) {
                mNotificationManager.cancel(getGroupNotificationId());
            }
        }
    }

    /**
     * Shows error notification.
     *
     * @param message notification message
     * @param intent a pending intent of this notification
     */
    public void notifyError(String message, @Nullable PendingIntent intent) {
        // A fresh controller is created on each call. Its notifyError posts under the download
        // group, using the ID this instance was built with.
        AmazonSelectDownloadNotificationController controller =
                new AmazonSelectDownloadNotificationController(mContext);
        controller.notifyError(getNotificationId(), message, intent);
    }

    /**
     * Shows preparing notification.
     */
    public void notifyPrepare() {
        final @DrawableRes int smallIcon = R.drawable.icon_album_status;
        final String text = getString(mContext, R.string.download_notification_preparing_txt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The summary is posted before the child, not ongoing and auto-cancelling.
            notify(getGroupNotificationId(), createNotificationGroup(smallIcon, false, true));
        }
        // The preparing string fills the title slot, with no body text. The notification is not
        // ongoing or auto-cancelling and shows an indeterminate bar.
        notify(getNotificationId(), createDefaultNotification(smallIcon, text, null, true));
    }
}

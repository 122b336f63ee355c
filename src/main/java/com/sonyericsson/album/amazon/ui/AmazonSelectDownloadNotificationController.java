/*
 * Posts completion and error notifications for single downloads under a shared download group,
 * each with a caller-given ID. Both methods post the group summary on API 24+ with the outcome
 * icon, then the child. The summary ID and the sort key both come from AMAZON_SELECT_DOWNLOAD. The
 * prepare controller routes its errors through notifyError so its notification is replaced in
 * place.
 */
package com.sonyericsson.album.amazon.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.amazon.R;

/**
 * Notifies select download status of Amazon Drive.
 */
public class AmazonSelectDownloadNotificationController extends AmazonDownloadNotificationController {

    private static final String NOTIFICATION_BUNDLE_GROUP = "amazon_notification_bundle_download";

    /**
     * Constructor.<br>
     *
     * @param context the context
     */
    public AmazonSelectDownloadNotificationController(Context context) {
        super(context);
    }

    @Override
    String getGroup() {
        return NOTIFICATION_BUNDLE_GROUP;
    }

    @Override
    public int getGroupNotificationId() {
        return NotificationUtil.NotificationType.AMAZON_SELECT_DOWNLOAD.getId();
    }

    @Override
    String getSortKey() {
        return Integer.toString(NotificationUtil.NotificationType.AMAZON_SELECT_DOWNLOAD.getId());
    }

    @Override
    public void notifyComplete(final int notificationId, String message,
            @Nullable final PendingIntent intent) {
        final @DrawableRes int smallIcon = R.drawable.icon_album_status_done;
        String title = getString(mContext, R.string.album_dialog_title_download_completed_txt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The summary is rebuilt with the outcome icon on each call, so it shows the icon of
            // the latest result.
            notify(getGroupNotificationId(), createNotificationGroup(smallIcon, false, true));
        }
        // createNotification takes title before text, so message fills the title slot and the
        // "download completed" string the text slot. The notification is auto-cancelling and not
        // ongoing. A null intent becomes the base class's empty content intent.
        notify(notificationId, createNotification(smallIcon, message, title, false, true, intent));
    }

    @Override
    public void notifyError(final int notificationId, String message,
            @Nullable final PendingIntent intent) {
        final @DrawableRes int smallIcon = R.drawable.ic_ab_bu_error;
        String title = getString(mContext, R.string.album_dialog_title_download_error_txt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notify(getGroupNotificationId(), createNotificationGroup(smallIcon, false, true));
        }
        // Same argument order as notifyComplete: message as title, the error string as text.
        notify(notificationId, createNotification(smallIcon, message, title, false, true, intent));
    }
}

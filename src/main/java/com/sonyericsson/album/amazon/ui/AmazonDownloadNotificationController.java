/*
 * Posts Amazon Drive download notifications by choosing an icon, a title string and flags for each
 * state, then handing them to the inherited createNotification or
 * createProgressNotificationWithAction and notify. Per-item completion and error are posted under
 * the caller's index, while the Progress-based completion and error go to a separate terminate id
 * with no body text. Pause and progress notifications are ongoing and carry a progress bar plus
 * action buttons, with values derived from the byte sizes in Progress. Group id, notification id
 * and sort key all come from the same AMAZON_DOWNLOAD type id.
 */
package com.sonyericsson.album.amazon.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.amazon.R;

import java.util.List;

/**
 * Controller class for Amazon Drive related notifications.
 * The notification that can be handled are for download only.
 */
public class AmazonDownloadNotificationController extends AmazonDriveNotificationController {
    /**
     * Constructor.
     *
     * @param context The current context.
     */
    public AmazonDownloadNotificationController(Context context) {
        super(context);
    }

    @Override
    NotificationCompat.Builder createBaseBuilder() {
        return NotificationUtil.getDownloadStatusNotification(mContext);
    }

    @Override
    public int getGroupNotificationId() {
        // The group id and the notification id are the same value here, so the group and the
        // single progress notification share one id.
        return NotificationUtil.NotificationType.AMAZON_DOWNLOAD.getId();
    }

    @Override
    public int getNotificationId() {
        return NotificationUtil.NotificationType.AMAZON_DOWNLOAD.getId();
    }

    @Override
    String getSortKey() {
        // The sort key is that same id as decimal text; an id of 5, for example, gives "5".
        return Integer.toString(NotificationUtil.NotificationType.AMAZON_DOWNLOAD.getId());
    }

    @Override
    public int getTerminateNotificationId() {
        // This id comes from AMAZON_DOWNLOAD_TERMINATE, so the final result of a whole run is kept
        // apart from the progress notification id.
        return NotificationUtil.NotificationType.AMAZON_DOWNLOAD_TERMINATE.getId();
    }

    @Override
    public void notifyComplete(final int index, final String data,
                               @Nullable final PendingIntent intent) {
        int icon = R.drawable.icon_album_status_done;
        String title = getString(mContext, R.string.album_dialog_title_download_completed_txt);
        boolean ongoing = false;
        boolean onlyUpdate = true;
        Notification notification = createNotification(icon, title, data, ongoing, onlyUpdate,
                intent);
        // The notification is posted under the caller's index rather than a fixed id, so distinct
        // indexes give distinct entries.
        notify(index, notification);
    }

    @Override
    public void notifyComplete(final Progress progress, final PendingIntent intent) {
        int icon = R.drawable.icon_album_status_done;
        String title = getString(mContext, R.string.album_dialog_title_download_completed_txt);
        boolean ongoing = false;
        boolean onlyUpdate = true;
        // The Progress argument is not read; the body is null, so only the icon and title show the
        // outcome.
        Notification notification = createNotification(icon, title, null, ongoing, onlyUpdate,
                intent);
        // The notification is posted under the terminate id instead of an item index, so it stands
        // for the run as a whole.
        notify(getTerminateNotificationId(), notification);
    }

    @Override
    public void notifyError(final int index, final String data,
                            @Nullable final PendingIntent intent) {
        int icon = R.drawable.ic_ab_bu_error;
        String title = getString(mContext, R.string.album_dialog_title_download_error_txt);
        boolean ongoing = false;
        boolean onlyUpdate = true;
        Notification notification = createNotification(icon, title, data, ongoing, onlyUpdate,
                intent);
        notify(index, notification);
    }

    @Override
    public void notifyError(final Progress progress, final PendingIntent intent) {
        int icon = R.drawable.ic_ab_bu_error;
        String title = getString(mContext, R.string.album_dialog_title_download_error_txt);
        boolean ongoing = false;
        boolean onlyUpdate = true;
        // As with completion, progress is ignored and no body text is set.
        Notification notification = createNotification(icon, title, null, ongoing, onlyUpdate,
                intent);
        notify(getTerminateNotificationId(), notification);
    }

    @Override
    public void notifyPause(final Progress progress, final PendingIntent intent,
                            final List<NotificationActionData> actions) {
        int icon = R.drawable.ic_ab_bu_waiting;
        String title = getString(mContext, R.string.album_notification_download_paused_txt);
        boolean ongoing = true;
        boolean onlyUpdate = false;
        // Total and current data sizes are reduced to a pair of ints, and first and second are
        // passed in that order as the two progress arguments.
        Pair<Integer, Integer> progressValues =
                getProgressIntegerValues(progress.mTotalDataSize, progress.mCurrentDataSize);
        // The paused state keeps the ongoing progress bar and the caller's actions and differs
        // from the running state only in icon and title.
        Notification notification = createProgressNotificationWithAction(icon, title, null, ongoing,
                onlyUpdate, progressValues.first, progressValues.second, intent, actions);
        // Posted without an explicit id, unlike the completion and error notifications.
        notify(notification);
    }

    @Override
    public void notifyProgress(final Progress progress, final PendingIntent intent,
                               final List<NotificationActionData> actions) {
        int icon = R.drawable.icon_album_status_down;
        // The title is formatted with the current item number and the total count; for example, 3
        // and 10 fill the two placeholders of the progress string.
        String title = getString(mContext, R.string.download_progress_notification_items_downloaded,
                progress.mCurrentItemNumber, progress.mTotalItemCount);
        boolean ongoing = true;
        boolean onlyUpdate = false;
        Pair<Integer, Integer> progressValues =
                getProgressIntegerValues(progress.mTotalDataSize, progress.mCurrentDataSize);
        Notification notification = createProgressNotificationWithAction(icon, title, null, ongoing,
                onlyUpdate, progressValues.first, progressValues.second, intent, actions);
        notify(notification);
    }
}

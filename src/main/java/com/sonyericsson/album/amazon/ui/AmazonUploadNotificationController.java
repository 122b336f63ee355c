/*
 * Reports overall upload progress as one notification with ID AMAZON_UPLOAD. Final results go
 * under a separate AMAZON_UPLOAD_TERMINATE ID, so the base notifyCancel clears both. Progress and
 * pause post ongoing progress bars scaled from byte counts. Complete and error post
 * auto-cancelling notifications. The ID-based notifyComplete and notifyError overloads do nothing;
 * only the Progress overloads show anything. No group summary is posted here.
 */
package com.sonyericsson.album.amazon.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.settings.BooleanValue;

import java.util.List;

/**
 * Notifies upload status of Amazon Drive.
 */
public class AmazonUploadNotificationController extends AmazonDriveNotificationController {

    /**
     * Constructor.<br>
     *
     * @param context the context
     */
    public AmazonUploadNotificationController(Context context) {
        super(context);
    }

    @Override
    NotificationCompat.Builder createBaseBuilder() {
        // Called twice from the base constructor after mContext is assigned, so mContext is usable
        // here even though this subclass's constructor has not finished.
        return NotificationUtil.getUploadStatusNotification(mContext);
    }

    @Override
    public int getGroupNotificationId() {
        return NotificationUtil.NotificationType.AMAZON_SELECT_UPLOAD.getId();
    }

    @Override
    public int getNotificationId() {
        return NotificationUtil.NotificationType.AMAZON_UPLOAD.getId();
    }

    @Override
    String getSortKey() {
        return Integer.toString(NotificationUtil.NotificationType.AMAZON_UPLOAD.getId());
    }

    @Override
    public int getTerminateNotificationId() {
        return NotificationUtil.NotificationType.AMAZON_UPLOAD_TERMINATE.getId();
    }

    @Override
    public void notifyComplete(int notificationId, String message,
            @Nullable PendingIntent intent) {
        // Do nothing.
    }

    @Override
    public void notifyComplete(final Progress progress, final PendingIntent intent) {
        final @DrawableRes int resId = R.drawable.icon_album_status_done;
        final String title = getString(mContext,
                R.string.album_notification_title_upload_completed_txt);
        final String message = getString(mContext,
                R.string.upload_progress_notification_result, progress.mSuccessItemCount,
                progress.mFailItemCount);
        // Counts are formatted in the default locale, e.g. 8 succeeded and 2 failed fill the
        // result string with 8 and 2. Posted under the terminate ID, so the progress notification
        // is not replaced by it.
        notify(getTerminateNotificationId(), createNotification(resId, title, message, false, true,
                intent));
    }

    @Override
    public void notifyError(final int notificationId, String message,
            @Nullable final PendingIntent intent) {
        // Do nothing.
    }

    @Override
    public void notifyError(final Progress progress, final PendingIntent intent) {
        final @DrawableRes int resId = R.drawable.ic_ab_bu_error;
        final String title = getString(mContext,
                R.string.album_notification_title_upload_error_txt);
        // Error result with a title only and no body, auto-cancelling, under the terminate ID.
        notify(getTerminateNotificationId(), createNotification(resId, title, null, false, true,
                intent));
    }

    @Override
    public void notifyPause(final Progress progress, final PendingIntent intent,
            @Nullable final List<NotificationActionData> actions) {
        final @DrawableRes int resId = R.drawable.ic_ab_bu_waiting;
        // The "upload_wifi_only" setting is read afresh on each pause, defaulting to false. Only
        // when it is on does the waiting-for-Wi-Fi subtext appear; otherwise the text stays null.
        final boolean isWifiOnly = new AmazonSettings(mContext).get("upload_wifi_only",
                new BooleanValue(false)).get();
        final String title = getString(mContext,
                R.string.album_notification_title_upload_paused_txt);
        String text = null;
        if (isWifiOnly) {
            final String suffix = getString(mContext, R.string.album_dialog_title_waiting_wifi_txt);
            text = getString(mContext, R.string.album_notification_subtext_waiting_wifi, suffix);
        }
        // Examples: total 200 and current 50 give max 200, progress 50. Current at or above total
        // gives 1/1. A total above Integer.MAX_VALUE is scaled, so twice MAX_VALUE at the halfway
        // point gives about MAX_VALUE/2.
        final Pair<Integer, Integer> integerValues =
                getProgressIntegerValues(progress.mTotalDataSize, progress.mCurrentDataSize);
        // notify without an ID uses getNotificationId, so pause and progress replace each other in
        // one notification. It is ongoing and not auto-cancelling.
        notify(createProgressNotification(resId, title, text, true, false, integerValues.first,
                integerValues.second, intent));
    }

    @Override
    public void notifyProgress(final Progress progress, final PendingIntent intent,
            @Nullable final List<NotificationActionData> actions) {
        final @DrawableRes int resId = R.drawable.icon_album_status_up;
        // The title is formatted with the current item and total count, e.g. 3 and 10; no body
        // text is set.
        final String title = getString(mContext,
                R.string.upload_progress_notification_title_uploaded,
                progress.mCurrentItemNumber, progress.mTotalItemCount);
        final Pair<Integer, Integer> integerValues =
                getProgressIntegerValues(progress.mTotalDataSize, progress.mCurrentDataSize);
        notify(createProgressNotification(resId, title, null, true, false, integerValues.first,
                integerValues.second, intent));
    }
}

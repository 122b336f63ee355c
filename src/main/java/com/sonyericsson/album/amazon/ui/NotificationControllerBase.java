package com.sonyericsson.album.amazon.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.sonyericsson.album.albumcommon.NotificationUtil;

import java.util.List;
import java.util.Locale;

/**
 * Handles notification events.
 */
public abstract class NotificationControllerBase {

    /**
     * Notification progress.
     *
     */
    public static class Progress {

        /**
         * Plain values with no validation. currentDataSize may reach or exceed totalDataSize,
         * which getProgressIntegerValues treats as complete.
         */
        final long mCurrentItemNumber;
        final long mTotalItemCount;
        final long mCurrentDataSize;
        final long mTotalDataSize;
        final long mSuccessItemCount;
        final long mFailItemCount;

        public Progress(final long currentItemNumber, final long totalItemCount,
                final long currentDataSize, final long totalDataSize, final long successItemCount,
                final long failItemCount) {
            mCurrentItemNumber = currentItemNumber;
            mTotalItemCount = totalItemCount;
            mCurrentDataSize = currentDataSize;
            mTotalDataSize = totalDataSize;
            mSuccessItemCount = successItemCount;
            mFailItemCount = failItemCount;
        }
    }

    protected final Context mContext;
    protected final NotificationManager mNotificationManager;
    private final NotificationCompat.Builder mNotificationBuilder;
    private final NotificationCompat.Builder mGroupNotificationBuilder;

    /**
     * Constructor.<br>
     *
     * @param context the context
     */
    public NotificationControllerBase(@NonNull final Context context) {
        // Must be assigned before createBaseBuilder runs, because subclass builders read mContext.
        mContext = context;
        mNotificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called from the constructor, so subclass implementations run before their own fields are
        // initialized.
        mNotificationBuilder = createBaseBuilder();
        // A separate builder keeps the summary's settings from leaking into child notifications
        // and vice versa.
        mGroupNotificationBuilder = createBaseBuilder();
    }

    private NotificationCompat.Builder resetBuilder(final @DrawableRes int smallIcon,
            final String title, final String text, final boolean ongoing,
            final boolean autoCancel, final PendingIntent intent,
            final List<NotificationActionData> actions) {
        // One builder is reused for every child notification, so each field below is set on every
        // call and none keep a previous value.
        final NotificationCompat.Builder builder = NotificationUtil.initialize(mNotificationBuilder);
        builder.setShowWhen(false);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setOngoing(ongoing);
        builder.setAutoCancel(autoCancel);
        // A null intent is replaced so that a notification never goes out without a content
        // intent.
        builder.setContentIntent((intent == null) ? getEmptyContentIntent() : intent);
        if (actions != null) {
            for (NotificationActionData data : actions) {
                builder.addAction(data.getIconResId(), data.getTitle(), data.getPendingIntent());
            }
        }
        builder.setColor(getColor());
        builder.setGroup(getGroup());
        builder.setSortKey(getSortKey());
        // Only ongoing notifications get the expanded text style.
        if (ongoing) {
            // Adopt Big Style notification.
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(text);
            builder.setStyle(bigStyle);
        }
        return builder;
    }

    private NotificationCompat.Builder resetGroupBuilder(final @DrawableRes int smallIcon,
                                                         final boolean ongoing,
                                                         final boolean autoCancel) {
        final NotificationCompat.Builder builder =
                NotificationUtil.initialize(mGroupNotificationBuilder);
        builder.setShowWhen(false);
        builder.setSmallIcon(smallIcon);
        builder.setOngoing(ongoing);
        builder.setAutoCancel(autoCancel);
        builder.setColor(getColor());
        builder.setGroup(getGroup());
        // Shares the children's group key, so children posted on N and above bundle under this
        // summary.
        builder.setGroupSummary(true);
        builder.setSortKey(getSortKey());
        return builder;
    }

    abstract NotificationCompat.Builder createBaseBuilder();

    /**
     * Creates default notification.
     *
     * @param smallIcon small icon of notification
     * @param title title of notification
     * @param text text of notification
     * @param indeterminate Whether to show progress bar.
     * @return the notification
     */
    public Notification createDefaultNotification(
            final @DrawableRes int smallIcon, final String title, final String text,
            final boolean indeterminate) {
        final NotificationCompat.Builder builder = resetBuilder(
                smallIcon, title, text, false, false, null, null);
        if (indeterminate) {
            // Zero max and progress with the indeterminate flag show a spinning bar, not a fill
            // level.
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    /**
     * Creates notification.
     *
     * @param smallIcon small icon of notification
     * @param title title of notification
     * @param text text of notification
     * @param ongoing whether is notification continues
     * @param autoCancel whether is auto canceled
     * @param intent pending intent when click on notificaion
     * @return the notification
     */
    protected Notification createNotification(
            final @DrawableRes int smallIcon, final String title, final String text,
            final boolean ongoing, final boolean autoCancel, final PendingIntent intent) {
        return createNotificationWithAction(
                smallIcon, title, text, ongoing, autoCancel, intent, null);
    }

    /**
     * Creates notification summary.
     *
     * @param smallIcon small icon of notification summary
     * @param ongoing whether is notification continues
     * @param autoCancel whether is auto canceled
     * @return the notification
     */
    protected Notification createNotificationGroup(final @DrawableRes int smallIcon,
                                                   final boolean ongoing,
                                                   final boolean autoCancel) {
        return resetGroupBuilder(smallIcon, ongoing, autoCancel).build();
    }

    /**
     * Creates notification with actions.
     *
     * @param smallIcon small icon of notification
     * @param title title of notification
     * @param text text of notification
     * @param ongoing whether is notification continues
     * @param autoCancel whether is auto canceled
     * @param intent pending intent when click on notificaion
     * @param actions list of actions of notification
     * @return the notification
     */
    protected Notification createNotificationWithAction(
            final @DrawableRes int smallIcon, final String title, final String text,
            final boolean ongoing, final boolean autoCancel, final PendingIntent intent,
            final List<NotificationActionData> actions) {
        return resetBuilder(smallIcon, title, text, ongoing, autoCancel, intent, actions).build();
    }

    /**
     * Creates progress notification.
     *
     * @param smallIcon small icon of notification
     * @param title title of notification
     * @param text text of notification
     * @param ongoing whether is notification continues
     * @param autoCancel whether is auto canceled
     * @param max maxium progress value
     * @param progress current progress value
     * @param intent pending intent when click on notification
     * @return the notification
     */
    protected Notification createProgressNotification(
            final @DrawableRes int smallIcon, final String title, final String text,
            final boolean ongoing, final boolean autoCancel, final int max, final int progress,
            final PendingIntent intent) {
        return createProgressNotificationWithAction(
                smallIcon, title, text, ongoing, autoCancel, max, progress, intent, null);
    }

    /**
     * Creates progress notification with actions.
     *
     * @param smallIcon small icon of notification
     * @param title title of notification
     * @param text text of notification
     * @param ongoing whether is notification continues
     * @param autoCancel whether is auto canceled
     * @param max maxium progress value
     * @param progress current progress value
     * @param intent pending intent when click on notificaion
     * @param actions list of actions of notification
     * @return the notification
     */
    protected Notification createProgressNotificationWithAction(
            final @DrawableRes int smallIcon, final String title, final String text,
            final boolean ongoing, final boolean autoCancel, final int max, final int progress,
            final PendingIntent intent, final List<NotificationActionData> actions) {
        final NotificationCompat.Builder builder = resetBuilder(
                smallIcon, title, text, ongoing, autoCancel, intent, actions);
        // Determinate bar. max and progress come from getProgressIntegerValues when sizes are
        // longs.
        builder.setProgress(max, progress, false);
        return builder.build();
    }

    abstract int getColor();

    protected PendingIntent getEmptyContentIntent() {
        // A blank intent with request code 0 and no flags, so every call refers to the same
        // PendingIntent.
        return PendingIntent.getActivity(mContext, 0, new Intent(), 0);
    }

    abstract String getGroup();

    public abstract int getGroupNotificationId();

    public abstract int getNotificationId();

    /**
     * Gets progress bar value and maximum.
     *
     * @param totalDataSize total data size
     * @param currentDataSize current data size
     * @return max value and progress value of progress bar
     */
    protected Pair<Integer, Integer> getProgressIntegerValues(final long totalDataSize,
            final long currentDataSize) {
        int progressMax;
        int progress;
        // Also covers totalDataSize of 0 or less, giving a full 1/1 bar instead of a zero maximum.
        if (currentDataSize >= totalDataSize) {
            progressMax = 1;
            progress = 1;
        } else if (totalDataSize <= Integer.MAX_VALUE) {
            // Both values fit in int here, since currentDataSize is below totalDataSize, e.g. 500
            // of 1000 stays 500/1000.
            progressMax = (int) totalDataSize;
            progress = (int) currentDataSize;
        } else {
            progressMax = Integer.MAX_VALUE;
            // Scales to the int range, e.g. 1 GiB of 4 GiB gives 0.25 × 2147483647, truncated to
            // 536870911.
            progress = (int) ((double) currentDataSize / (double) totalDataSize * progressMax);
        }

        return new Pair<>(progressMax, progress);
    }

    abstract String getSortKey();

    protected String getString(final Context context, final int resId) {
        return context.getString(resId);
    }

    protected String getString(final Context context, final int resId, final Object... formatArgs) {
        final Locale locale = Locale.getDefault();
        // The raw resource string is formatted with the default locale, so the resource must
        // contain format specifiers matching formatArgs.
        return String.format(locale, getString(context, resId), formatArgs);
    }

    public abstract int getTerminateNotificationId();

    /**
     * Shows notification.
     *
     * @param id notification id
     * @param notification the notification to be shown
     */
    protected void notify(int id, Notification notification) {
        mNotificationManager.notify(id, notification);
    }

    /**
     * Shows notification.
     *
     * @param notification the notification to be shown
     */
    protected void notify(Notification notification) {
        // Always targets getNotificationId(), so each new notification replaces this controller's
        // current one.
        mNotificationManager.notify(getNotificationId(), notification);
    }

    /**
     * Hides notification.
     */
    public void notifyCancel() {
        // The group summary is not cancelled here. Subclasses that post a summary remove it
        // themselves.
        mNotificationManager.cancel(getNotificationId());
        mNotificationManager.cancel(getTerminateNotificationId());
    }

    /**
     * Shows notification when the download process is completed.
     *
     * @param notificationId a notification id
     * @param message notification message
     * @param intent a pending intent of this notification
     */
    public abstract void notifyComplete(int notificationId, String message,
                                  @Nullable PendingIntent intent);

    /**
     * Shows notification when the upload (or download) process is completed.
     *
     * @param progress the process progress
     * @param intent a pending intent of this notification
     */
    public abstract void notifyComplete(Progress progress, @Nullable PendingIntent intent);

    /**
     * Shows notification when the process is failed.
     *
     * @param notificationId a notification id
     * @param message notification message
     * @param intent a pending intent of this notification
     */
    public abstract void notifyError(int notificationId, String message,
            @Nullable PendingIntent intent);

    /**
     * Shows notification when the process is failed.
     *
     * @param progress the process progress
     * @param intent a pending intent of this notification
     */
    public abstract void notifyError(Progress progress, @Nullable PendingIntent intent);

    /**
     * Shows notification when the upload process is paused.
     *
     * @param progress the process progress
     * @param intent a pending intent of this notification
     * @param actions actions if needed
     */
    public abstract void notifyPause(Progress progress, @Nullable PendingIntent intent,
                               @Nullable List<NotificationActionData> actions);

    /**
     * Shows notification to indicate progress.
     *
     * @param progress the process progress
     * @param intent a pending intent of this notification
     * @param actions actions if needed
     */
    public abstract void notifyProgress(Progress progress, @Nullable PendingIntent intent,
                                  @Nullable List<NotificationActionData> actions);
}

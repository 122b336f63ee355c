package com.sonyericsson.album.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.sonyericsson.album.online.notification.NotificationData;

/**
 * Static wrappers over platform view and notification calls.
 */
public final class SdkUtils {

    /** Private constructor, use static methods */
    private SdkUtils() {
    }

    /**
     * Sets the background of the view.
     *
     * @param view the target {@link View}
     * @param drawable the target {@link Drawable}
     */
    public static void setBackground(final View view, final Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Removes the specified <code>OnGlobalLayoutListener</code>.
     *
     * @param observer the target {@link ViewTreeObserver}
     * @param listener the {@link ViewTreeObserver.OnGlobalLayoutListener} to be removed
     */
    public static void removeOnGlobalLayoutListener(
            final ViewTreeObserver observer, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Builds a Notification for the specific strings & icon
     *
     * @param context
     * @param title
     * @param bigText
     *            - The text that will be shown the expanded view in the shade
     * @param text
     *            - The text that will be shown in the Ticker & shade.
     * @param icon
     *            - icon resID of the icon that will be shown the shade
     * @param pendingIntent
     *            - {@link PendingIntent} that will be fired when clicking the notification
     * @return A {@link Notification} object based on the params
     */
    @SuppressWarnings("deprecation")
    public static Notification getNotification(
            final Context context,
            final String title,
            final String bigText,
            final String text,
            final int icon,
            final PendingIntent pendingIntent) {

        // The Context-only Builder constructor is deprecated, hence the suppression. Auto-cancel
        // removes the notification when it is tapped.
        final Notification.Builder mBuilder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(bigText))
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        return mBuilder.build();
    }

    /**
     * Build an ongoing notification based on the notification data.
     *
     * @param notificationBuilder The builder used to build the notification.
     * @param data The data that is used to build the notification.
     * @param largeBitmapImage The large image to be displayed in the notification.
     * @param intent The intent to taken when the notification action is "clicked".
     * @param icon The small icon resource id.
     * @return The built notification.
     */
    public static Notification getOngoingNotification(
            final Notification.Builder notificationBuilder,
            final NotificationData data,
            final Bitmap largeBitmapImage,
            final PendingIntent intent,
            final int icon) {
        // Progress (0, 0, true) shows an indeterminate bar. setOnlyAlertOnce keeps later updates
        // through this builder from alerting again.
        notificationBuilder.setContentText(data.getProgress())
                .setContentTitle(data.getNotificationTitle())
                .setSmallIcon(icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .setLargeIcon(largeBitmapImage);
        clearActions(notificationBuilder);


        // The action is added to the caller's builder after any earlier actions were cleared
        // above (from API 24), so building again with the same builder keeps a single action.
        if (data.getActionVisibility()) {
            notificationBuilder.addAction(android.R.drawable.stat_notify_error,
                    data.getNotificationMessage(), intent);
        }

        return new Notification.BigPictureStyle(notificationBuilder)
                .bigPicture(largeBitmapImage)
                .build();
    }

    /**
     * Build a dismissable notification based on the notification data.
     *
     * @param notificationBuilder The builder used to build the notification.
     * @param data The data that is used to build the notification.
     * @param largeBitmapImage The large image to be displayed in the notification.
     * @param intent The intent to taken when notification is "clicked".
     * @param icon The small icon resource id.
     * @return The built notification.
     */
    public static Notification getDismissableNotification(
            final Notification.Builder notificationBuilder,
            final NotificationData data,
            final Bitmap largeBitmapImage,
            final PendingIntent intent,
            final int icon) {
        // Ongoing false and progress (0, 0, false) reset what getOngoingNotification set on a
        // reused builder. This hides the bar and makes the notification dismissable.
        notificationBuilder.setContentTitle(data.getNotificationTitle())
                .setContentText(data.getNotificationMessage())
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(intent)
                .setLargeIcon(largeBitmapImage)
                .setProgress(0, 0, false);
        clearActions(notificationBuilder);
        return new Notification.BigPictureStyle(notificationBuilder)
                .bigPicture(largeBitmapImage)
                .build();
    }

    /**
     * Removes the actions added by an earlier build with the same builder. Builder#setActions
     * exists from API 24; before that the earlier actions stay.
     */
    private static void clearActions(final Notification.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setActions();
        }
    }

    /**
     * Update an ongoing notification with information from the notification data.
     *
     * @param notificationBuilder The notification builder used to build the notification.
     * @param data The data that is used to update the notification.
     * @param largeBitmapImage The large image to be displayed, or null to keep the current one.
     * @param progress The progress of the current update.
     * @param maxProgress The maximum progress of the current update.
     * @return The built notification.
     */
    public static Notification updateOngoingNotification(
            final Notification.Builder notificationBuilder,
            final NotificationData data,
            final Bitmap largeBitmapImage,
            final int progress,
            final int maxProgress) {
        // setProgress takes the maximum first and the current progress second.
        notificationBuilder.setProgress(maxProgress, progress, false).setContentText(data.getProgress());
        // A null bitmap keeps the large icon already set on the builder.
        if (largeBitmapImage != null) {
            notificationBuilder.setLargeIcon(largeBitmapImage);
        }

        if (largeBitmapImage != null) {
            return new Notification.BigPictureStyle(notificationBuilder)
                    .bigPicture(largeBitmapImage)
                    .build();
        }
        // Without a new bitmap, no big picture is set on this style.
        return new Notification.BigPictureStyle(notificationBuilder)
                .build();
    }
}

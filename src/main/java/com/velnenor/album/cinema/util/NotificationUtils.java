package com.velnenor.album.cinema.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.velnenor.album.cinema.R;

public class NotificationUtils {

    /**
     * Notification ids must differ so that posting one does not replace the other.
     */
    public static final int NOTIFICATION_ID_CINEMA_CLIP_COMBINE_ERROR = 1;
    /**
     * The id used to show the notification required to run the CombineService as a
     * foreground service
     */
    public static final int NOTIFICATION_ID_VIDEO_COMBINE_SERVICE = 13;
    /**
     * The channel Id used for notification creation.
     */
    public static final String CHANNEL_ID_CINEMA_CLIP_COMBINE =
            "0600_cinema_clip_combine";

    /**
     * Builds the notification without posting it. On API 26 and later the channel must already
     * exist or the notification is not shown.
     */
    public static Notification create(Context context, String channelId, int icon,
            String content, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(content)
                .setContentIntent(pendingIntent)
                .build();
    }

    public static void notify(Context context, String channelId, int id, int icon,
            String content, PendingIntent pendingIntent) {
        NotificationManager mngr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // When the service is unavailable, nothing is posted and no error is reported.
        if (mngr != null) {
            mngr.notify(id, new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(content)
                    .setContentIntent(pendingIntent)
                    .build());
        }
    }

    public static void cancel(Context context, int id) {
        NotificationManager mngr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (mngr != null) {
            mngr.cancel(id);
        }
    }

    /**
     * Creates a notification channel if it does not exist yet.
     * The notification channel name will be displayed to the user at the
     * notification settings page.
     *
     * @param context The application context.
     * @return boolean result - true for successful creation, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean createNotificationChannel(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return false;
        }

        NotificationChannel mChannel = notificationManager
                .getNotificationChannel(CHANNEL_ID_CINEMA_CLIP_COMBINE);
        // An existing channel is left unchanged, so any importance set by the user is kept; the
        // name and LOW importance apply only on first creation.
        if (mChannel == null) {
            mChannel = new NotificationChannel(CHANNEL_ID_CINEMA_CLIP_COMBINE,
                    context.getString(R.string.notification_channel_cinema_clip_combine_txt),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Also true when the channel already existed.
        return true;
    }
}

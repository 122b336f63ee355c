package com.sonyericsson.album.albumcommon;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class providing notification channels and notification builders.
 */
public class NotificationUtil {

    /**
     * These are raw ids. The id registered with the system is the order prefix plus "_" plus this
     * value, e.g. "0100_video_player". Changing either part yields a different channel.
     */
    private static final String CHANNEL_ID_VIDEO_PLAYER = "video_player";
    private static final String CHANNEL_ID_DOWNLOAD_STATUS = "download_status";
    private static final String CHANNEL_ID_UPLOAD_STATUS = "upload_status";
    private static final String CHANNEL_ID_PROGRESS_STATUS = "progress_status";
    private static final String CHANNEL_ID_RELATED_APPS = "related_apps";
    private static final String CHANNEL_ID_CINEMA_CLIP_COMBINE = "cinema_clip_combine";

    /**
     * Notification Id for all notifications.
     */
    public static enum NotificationType {
        /**
         * Ids must stay distinct across types, since posting with an id that is already shown
         * replaces that notification.
         */
        RECOVERY(1),
        DOWNLOADER(2),
        AMAZON_UPLOAD(3),
        AMAZON_DOWNLOAD(4),
        AMAZON_UPLOAD_TERMINATE(5),
        AMAZON_DOWNLOAD_TERMINATE(6),
        VIDEO_PLAYER_SERVICE(7),
        RELATED_APPS(8),
        AMAZON_SELECT_DOWNLOAD(10),
        AMAZON_SELECT_UPLOAD(11),
        AMAZON_DOWNLOAD_PREPARE(12),
        CINEMA_CLIP_COMBINE(13);

        private final int mId;

        NotificationType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Each prefix becomes part of a channel id, so it must stay fixed for its channel.
     */
    private enum ChannelOrder {
        ORDER_0100("0100"),
        ORDER_0200("0200"),
        ORDER_0300("0300"),
        ORDER_0400("0400"),
        ORDER_0500("0500"),
        ORDER_0600("0600");

        private final String mOrder;

        ChannelOrder(String order) {
            mOrder = order;
        }

        String getOrder() {
            return mOrder;
        }
    }

    /**
     * Notification channels for all notifications.
     */
    @TargetApi(24)
    private enum Channel {
        /**
         * Every channel is created with IMPORTANCE_LOW.
         */
        VIDEO_PLAYER(
                CHANNEL_ID_VIDEO_PLAYER,
                R.string.album_notification_channel_upload_video_player_txt,
                NotificationManager.IMPORTANCE_LOW,
                ChannelOrder.ORDER_0100
        ),
        DOWNLOAD_STATUS(
                CHANNEL_ID_DOWNLOAD_STATUS,
                R.string.album_notification_channel_download_status_txt,
                NotificationManager.IMPORTANCE_LOW,
                ChannelOrder.ORDER_0200
        ),
        UPLOAD_STATUS(
                CHANNEL_ID_UPLOAD_STATUS,
                R.string.album_notification_channel_upload_status_txt,
                NotificationManager.IMPORTANCE_LOW,
                ChannelOrder.ORDER_0300
        ),
        PROGRESS_STATUS(
                CHANNEL_ID_PROGRESS_STATUS,
                R.string.album_notification_channel_progress_status_txt,
                NotificationManager.IMPORTANCE_LOW,
                ChannelOrder.ORDER_0400
        ),
        RELATED_APPS(
                CHANNEL_ID_RELATED_APPS,
                R.string.album_notification_channel_external_related_apps_txt,
                NotificationManager.IMPORTANCE_LOW,
                ChannelOrder.ORDER_0500
        ),
        CINEMA_CLIP_COMBINE(
                CHANNEL_ID_CINEMA_CLIP_COMBINE,
                R.string.notification_channel_cinema_clip_combine_txt,
                NotificationManager.IMPORTANCE_LOW,
                ChannelOrder.ORDER_0600
        );

        private final String mId;
        @StringRes
        private final int mName;
        private final int mImportance;
        private final String mOrderPrefix;

        /**
         * Notification channel
         *
         * @param id         channel id
         * @param name       name of channel id
         * @param importance importance of channel id
         * @param order      order number of channel id
         */
        Channel(String id, @StringRes int name, int importance, ChannelOrder order) {
            mId = id;
            mName = name;
            mImportance = importance;
            mOrderPrefix = order.getOrder();
        }

        /**
         * Get notification channel id
         * @return channel id
         */
        String getId() {
            // Returns the prefixed id, e.g. ORDER_0200 with "download_status" gives
            // "0200_download_status".
            return mOrderPrefix + "_" + mId;
        }
    }

    /**
     * Builds the wanted channel set from the two flags, removes present channels not in that set,
     * then creates or updates the rest.
     */
    @TargetApi(26)
    public static void createNotificationChannel(@NonNull Context context,
                                                  boolean isTransferEnable,
                                                  boolean isCinemaClipEnable) {
        // Notification channels exist only from API 26; on older versions this does nothing.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // Create a list of enum values
        List<Channel> channelList = new ArrayList<>(Arrays.asList(Channel.values()));
        // Drop the transfer channels when transfer is disabled
        if (!isTransferEnable) {
            channelList.remove(Channel.DOWNLOAD_STATUS);
            channelList.remove(Channel.UPLOAD_STATUS);
        }
        List<NotificationChannel> channelsToCreate = new ArrayList<>();
        for (Channel channel : channelList) {
            // The cinema clip channel is matched by its raw id, not its prefixed id.
            if (channel.mId.equals(CHANNEL_ID_CINEMA_CLIP_COMBINE) && !isCinemaClipEnable) {
                continue;
            }
            // The display name is read from string resources on every call.
            channelsToCreate.add(new NotificationChannel(channel.getId(), context.getString(channel.mName), channel.mImportance));
        }
        // Delete unused channels
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager, nothing is deleted or created.
        if (notificationManager == null) {
            return;
        }
        for (NotificationChannel presentChannel : notificationManager.getNotificationChannels()) {
            // channel is assumed orphaned until found among the channels to create
            boolean orphanedChannel = true;
            // Matching uses the full prefixed id, so a channel whose prefix or raw id changed
            // counts as orphaned.
            for (NotificationChannel channelToCreate : channelsToCreate) {
                if (channelToCreate.getId().equals(presentChannel.getId())) {
                    // channel shall exist and will get updated
                    orphanedChannel = false;
                }
            }

            if (orphanedChannel) {
                // Delete the channel as it's orphaned
                notificationManager.deleteNotificationChannel(presentChannel.getId());
            }
        }
        // Create or update the channels
        notificationManager.createNotificationChannels(channelsToCreate);
    }

    /**
     * Get a builder for the video player service notification.
     *
     * @param context the context using the notification, i.e. usually a Service.
     *
     * @return a notification builder for the video player service notification.
     */
    @NonNull
    public static NotificationCompat.Builder getVideoPlayerNotification(
            @NonNull Context context) {
        return new NotificationCompat.Builder(context, Channel.VIDEO_PLAYER.getId());
    }

    /**
     * Get a builder for the download status notification.
     *
     * @param context the context using the notification, i.e. usually a Service.
     *
     * @return a notification builder for the download status notification.
     */
    @NonNull
    public static NotificationCompat.Builder getDownloadStatusNotification(
            @NonNull Context context) {
        // This channel and the upload channel are only created when transfer is enabled.
        return new NotificationCompat.Builder(context, Channel.DOWNLOAD_STATUS.getId());
    }

    /**
     * Get a builder for the progress status notification.
     *
     * @param context the context using the notification, i.e. usually a Service.
     *
     * @return a notification builder for the progress status notification.
     */
    @NonNull
    public static NotificationCompat.Builder getProgressStatusNotification(
            @NonNull Context context) {
        return new NotificationCompat.Builder(context, Channel.PROGRESS_STATUS.getId());
    }

    /**
     * Get a builder for the upload status notification.
     *
     * @param context the context using the notification, i.e. usually a Service.
     *
     * @return a notification builder for the upload status notification.
     */
    @NonNull
    public static NotificationCompat.Builder getUploadStatusNotification(
        @NonNull Context context) {
        return new NotificationCompat.Builder(context, Channel.UPLOAD_STATUS.getId());
    }

    /**
     * Get a builder for the related apps service notification.
     *
     * @param context the context using the notification, i.e. usually a Service.
     *
     * @return a notification builder for the related apps service notification.
     */
    @NonNull
    public static NotificationCompat.Builder getRelatedAppsNotification(
        @NonNull Context context) {
        return new NotificationCompat.Builder(context, Channel.RELATED_APPS.getId());
    }

    /**
     * Resets all mutable state in a builder to it's initial state.
     *
     * @param builder the builder to initialize.
     *
     * @return an initialized builder.
     */
    @NonNull
    public static NotificationCompat.Builder initialize(@NonNull NotificationCompat.Builder builder) {
        // This lets one builder be reused for a new notification. The post time is restamped to
        // the time of this call.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(null);
        builder.setContentText(null);
        builder.setContentIntent(null);
        builder.setFullScreenIntent(null, false);
        builder.setTicker(null, null);
        builder.setLargeIcon(null);
        builder.setContentInfo(null);
        builder.setNumber(0);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setShowWhen(true);
        builder.setUsesChronometer(false);
        builder.setStyle(null);
        builder.setSubText(null);
        builder.setRemoteInputHistory(null);
        builder.setProgress(0, 0, false);
        builder.setGroup(null);
        builder.setGroupSummary(false);
        builder.setSortKey(null);
        // The action list is emptied in place, so actions added for an earlier notification are
        // not carried over.
        builder.mActions.clear();
        builder.setLocalOnly(false);
        builder.setColorized(false);
        builder.setCategory(null);
        builder.setExtras(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setCustomContentView(null);
        builder.setCustomBigContentView(null);
        builder.setCustomHeadsUpContentView(null);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
        // The people list is cleared the same way as the actions.
        builder.mPeople.clear();
        builder.setSmallIcon(0, 0);
        builder.setContent(null);
        builder.setDeleteIntent(null);
        builder.setSound(null, -1);
        builder.setVibrate(null);
        builder.setLights(Color.TRANSPARENT, 0, 0);
        builder.setDefaults(0);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(false);
        return builder;
    }

    /**
     * This function checks whether the notification channel exist or not.
     *
     * @param context The context using the notification.
     *
     * @return true if the channel exist otherwise false.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean existNotificationChannels(Context context) {
        // Returns true if the app has any channel at all, not a specific one.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        // A null list is treated the same as no channels.
        if (channels == null) {
            return false;
        }
        return !channels.isEmpty();
    }

}

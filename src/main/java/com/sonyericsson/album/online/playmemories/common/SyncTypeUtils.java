package com.sonyericsson.album.online.playmemories.common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.autoupload.receiver.NewPictureReceiver;
import com.sonyericsson.album.online.playmemories.autoupload.setting.SettingsActivity;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.AccountUserPersister;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.SdkUtils;

/**
 * Utility class for handling synchronization settings.
 * <p>
 * SYNC TYPES: auto, manual, undefined
 */
public final class SyncTypeUtils {

    /**
     * The ID is fixed, so a later sync-state notification replaces the earlier one instead of
     * adding a second.
     */
    private static final int SYNC_STATE_NOTIFICATION_ID = 1;

    /**
     * Private constructor.
     */
    private SyncTypeUtils() {
    }

    /**
     * Checks if provided sync type is enabled.
     *
     * @param syncType The sync type.
     * @return True if the sync type is enabled. False otherwise.
     */
    public static boolean isSyncTypeEnabled(final String syncType) {
        // Only the exact string "auto" counts as enabled. "manual", "undefined", null and any
        // other value give false.
        return "auto".equals(syncType);
    }

    /**
     * Checks if provided sync type is undefined.
     *
     * @param syncType The sync type.
     * @return True if the sync type is undefined. False otherwise.
     */
    public static boolean isSyncTypeUndefined(final String syncType) {
        return "undefined".equals(syncType);
    }

    /**
     * Gets the sync type of the signed in account.
     *
     * @param contentResolver The content resolver.
     * @return The sync type. Undefined if not set.
     */
    public static String getSyncType(final ContentResolver contentResolver) {
        AccountUser accountUser = QueryFacade.getAccountUser(contentResolver);
        String syncType = accountUser.getSyncType();
        // A missing value is reported as "undefined", so callers never get null from here.
        if (syncType == null) {
            syncType = "undefined";
        }
        return syncType;
    }

    /**
     * Sets the all sync type and enables/disables NewPictureReceiver accordingly.
     * <p>
     * The method returns immediately and the work is done in a background thread.
     *
     * @param context The Android context.
     * @param syncType The sync type.
     */
    public static void setAllSyncSettingInBackground(final Context context, final String syncType) {
        Runnable syncTask = new Runnable() {

            @Override
            public void run() {
                // This runs on a worker thread. A full sync starts only if persisting and queuing
                // both succeeded and the new type is "auto".
                if (updateSyncType(context, syncType)) {
                    if (isSyncTypeEnabled(syncType)) {
                        PlayMemoriesUtils.syncPlayMemories(context, true);
                    }
                }
            }
        };

        MultiThreadedExecutor.INSTANCE.execute(syncTask);
    }

    /**
     * Notifies the user if server sync type changes its value.
     *
     * @param context The Android context.
     * @param syncTypeServer The latest value of server sync type.
     * @param syncTypeLocal Current local value of sync type.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void notifyUserOnServerSyncTypeChange(final Context context,
            final String syncTypeServer, final String syncTypeLocal) {

        Resources resources = context.getResources();

        // Only a switch between "manual" and "auto" notifies the user. Changes involving
        // "undefined" or null, and unchanged values, stay silent.
        if ("manual".equals(syncTypeServer)
                && "auto".equals(syncTypeLocal)) {

            notifiySyncStateChanged(context,
                    resources.getString(R.string.album_msg_all_sync_turned_off_txt),
                    resources.getString(R.string.album_title_all_sync_turned_off_txt));
        } else if ("manual".equals(syncTypeLocal)
                && "auto".equals(syncTypeServer)) {

            notifiySyncStateChanged(context,
                    resources.getString(R.string.album_msg_all_sync_turned_on_txt),
                    resources.getString(R.string.album_title_all_sync_turned_on_txt));
        }
    }

    /**
     * A tap on the notification opens the settings screen.
     */
    private static void notifiySyncStateChanged(final Context context, final String message,
            final String ticker) {

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context.getApplicationContext(), SettingsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification syncStateChanged = SdkUtils.getNotification(context,
                context.getString(R.string.album_options_pmo_settings),
                message, ticker, android.R.drawable.stat_notify_sync, contentIntent);
        notificationManager.notify(SYNC_STATE_NOTIFICATION_ID, syncStateChanged);
    }

    private static boolean updateSyncType(final Context context, final String syncType) {
        ContentResolver contentResolver = context.getContentResolver();
        AccountUser accountUser = QueryFacade.getAccountUser(contentResolver);
        accountUser.setSyncType(syncType);

        AccountUserPersister persister = new AccountUserPersister(contentResolver, accountUser);
        boolean isSuccessful = persister.update().isOk();

        // Enable/disable new picture receiver
        NewPictureReceiver.enable(context, isSuccessful && isSyncTypeEnabled(syncType));

        if (isSuccessful) {
            // The setting is queued for the server. If queuing fails the method returns false,
            // although the local row and the receiver were already changed.
            isSuccessful = PlayMemoriesUtils.insertOrUpdateSyncSettingPendingTransaction(contentResolver,
                    syncType, 1, accountUser.getDbId());
            if (isSuccessful) {
                // Post the pending sync setting to the service.
                PlayMemoriesUtils.syncPlayMemoriesPendingTransactions(context);
            }
        }

        return isSuccessful;
    }
}

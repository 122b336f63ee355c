package com.sonyericsson.album.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.online.sync.OnlineSyncService;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.composer.PrefsManagedTimerLoaderFactory;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

/**
 * Online plugins utility class.
 */
public final class OnlineUtils {
    private static final String SYNC_PLUGIN_PREFS = "sync_plugin";

    private OnlineUtils() {
        // Prevent instantiation.
    }

    /**
     * Enables sync for given plugin of the application.
     * @param pluginId The online plugin id.
     * @param context The context.
     */
    public static void enableSync(String pluginId, Context context) {
        // commit() writes synchronously, so the flag is on disk when this returns. It blocks the
        // calling thread for the write.
        context.getSharedPreferences(SYNC_PLUGIN_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(pluginId, true)
                .commit();
    }

    /**
     * Disconnect from the application given by its service/plugin Id.
     *
     * Synchronous
     *
     * @param pluginId Id of the service that needs to deleted.
     * @param context The context.
     */
    public static void disconnectService(String pluginId, Context context) {
        // synchronous
        disableSyncState(pluginId, context);
    }

    /**
     * Disconnect from the application given by its service/plugin Id.
     *
     * Asynchronous
     *
     * @param pluginId Id of the service that needs to deleted.
     * @param context The context.
     */
    public static void disconnectServiceOnExecutor(final String pluginId,
            final Context context) {
        // asynchronous
        MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // Steps run in this order on one background task: the sync flag is cleared first,
                // then service data is deleted, then tokens and timer state are reset. An
                // exception in any step skips all steps after it.
                disableSyncState(pluginId, context);
                SocialCloudProviderFacade.deleteDataFromService(
                        context.getContentResolver(), pluginId);
                ServiceTokenHandler tokenHandler = ServiceTokenHandlerFactory.create(
                        pluginId, context);
                tokenHandler.resetToken();
                tokenHandler.invalidateAccountManagerToken();
                PrefsManagedTimerLoaderFactory.create(context, pluginId).reset();
            }
        });
    }

    /**
     * Checks if sync is enabled for given plugin.
     * @param pluginId The online plugin id.
     * @param context The context.
     * @return true if enabled, otherwise false.
     */
    public static boolean isSyncEnabled(String pluginId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SYNC_PLUGIN_PREFS,
                Context.MODE_PRIVATE);
        // A missing key reads as false, so removing the key in disableSyncState counts as
        // disabled.
        return preferences.getBoolean(pluginId, false);
    }

    /**
     * Checks if every online service is disabled: no plugin has sync enabled, Flickr is not
     * available and the device does not offer PlayMemories.
     *
     * @param context The context.
     * @return true if no online service is in use, otherwise false.
     */
    public static boolean isAllServiceDisabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SYNC_PLUGIN_PREFS,
                Context.MODE_PRIVATE);
        for (Object enabled : preferences.getAll().values()) {
            if (Boolean.TRUE.equals(enabled)) {
                return false;
            }
        }
        return !FlickrAvailability.isAvailable(context)
                && !DependencyManager.isAvailable(context, Dependency.PLAYMEMORIES_AVAILABILITY);
    }

    /**
     * Checks if a changed plugin should be synchronized: sync is enabled for it in the application
     * and the social engine reports the plugin as enabled.
     *
     * @param pluginId The online plugin id.
     * @param context The context.
     * @return true if the plugin should be synchronized, otherwise false.
     */
    public static boolean shouldPluginSync(String pluginId, Context context) {
        if (!isSyncEnabled(pluginId, context)) {
            return false;
        }
        boolean enabled = false;
        Cursor cursor = context.getContentResolver().query(
                SocialEngineUriBuilder.getPluginUri(pluginId), new String[] {"enabled"}, null, null,
                null);
        if (cursor != null) {
            try {
                enabled = cursor.moveToFirst() && cursor.getInt(0) == 1;
            } finally {
                cursor.close();
            }
        }
        return enabled;
    }

    /**
     * Starts a synchronization of one social engine plugin into the online database.
     *
     * @param pluginId The online plugin id.
     * @param context The context.
     * @param delay Time in milliseconds to wait before the sync starts, 0 to start at once.
     * @param force true to sync even if automatic sync is turned off.
     */
    public static void syncSocialPlugin(String pluginId, Context context, long delay,
            boolean force) {
        Uri pluginUri = SocialEngineUriBuilder.getPluginUri(pluginId);
        Intent intent = new Intent(IntentData.ACTION_SYNCHRONIZE, pluginUri);
        intent.setClass(context, OnlineSyncService.class);
        intent.putExtra("sync_plugins_uri", pluginUri);
        intent.putExtra("sync_plugins_id", pluginId);
        intent.putExtra(IntentData.EXTRA_FORCE_SYNC, force);
        if (delay <= 0) {
            context.startService(intent);
        } else {
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
    }

    /**
     * Connects the application to the social engine plugin and enables sync for it.
     *
     * Synchronous
     *
     * @param pluginId The online plugin id.
     * @param context The context.
     * @return true if the plugin accepted the connection, otherwise false.
     */
    public static boolean connectToService(String pluginId, Context context) {
        ContentValues values = new ContentValues();
        values.put("id", SocialEngineUriBuilder.CONNECT_DISCONNECT_ID);
        values.put("title", context.getApplicationInfo().loadLabel(
                context.getPackageManager()).toString());
        values.put("connected", true);
        int updated = context.getContentResolver().update(
                SocialEngineUriBuilder.getConnectDisconnectUri(pluginId), values, null, null);
        if (updated > 0) {
            enableSync(pluginId, context);
            return true;
        }
        return false;
    }

    /**
     * Checks if the online database already holds the plugin, that is if it has been synchronized.
     *
     * @param pluginId The online plugin id.
     * @param context The context.
     * @return true if the plugin is in the online database, otherwise false.
     */
    public static boolean onlineProviderHasPlugin(String pluginId, Context context) {
        boolean hasPlugin = false;
        Cursor cursor = context.getContentResolver().query(Plugins.URI,
                new String[] {Plugins.Columns._ID}, Plugins.Columns.ONLINE_ID + "=?",
                new String[] {pluginId}, null);
        if (cursor != null) {
            try {
                hasPlugin = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return hasPlugin;
    }

    /**
     * Disables the plugin id given by its service id.
     *
     * @param serviceId Id of the service.
     * @param context The context.
     */
    public static void disableSyncState(String serviceId, Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(SYNC_PLUGIN_PREFS, Context.MODE_PRIVATE);
        // Removes the key rather than writing false; isSyncEnabled treats both the same. commit()
        // blocks the caller until the write finishes.
        preferences.edit().remove(serviceId).commit();
    }

    /**
     * Disables the plugin id given by its service id. Asynchronous version.
     *
     * @param serviceId Id of the service.
     * @param context The context.
     */
    public static void disableSyncStateAsync(String serviceId, Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(SYNC_PLUGIN_PREFS, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isSyncEnabled already sees the change when this returns.
        preferences.edit().remove(serviceId).apply();
    }
}

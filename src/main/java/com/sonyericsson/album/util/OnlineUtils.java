package com.sonyericsson.album.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.composer.PrefsManagedTimerLoaderFactory;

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

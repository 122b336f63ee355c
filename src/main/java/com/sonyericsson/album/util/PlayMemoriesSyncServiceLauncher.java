package com.sonyericsson.album.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.online.sync.PlayMemoriesSyncService;

/**
 * Internal convenience class for launching service.
 *
 * @see InternalServiceLauncher
 */
public final class PlayMemoriesSyncServiceLauncher {
    /**
     * Every request here targets this one service. The action string tells it which work to do.
     */
    private static final Class<? extends Service> CLZ = PlayMemoriesSyncService.class;

    private PlayMemoriesSyncServiceLauncher() {
    }

    /**
     * Synchronize PlayMemories.
     *
     * @param context The application context.
     * @param force true to force an online synchronization.
     */
    public static void synchronizePlayMemories(Context context, boolean force) {
        // Built explicitly, unlike the other methods, because it carries the force_online_sync
        // extra.
        Intent intent = new Intent("com.sonyericsson.album.online.sync.SYNCHRONIZE_PLAYMEMORIES");
        intent.putExtra("force_online_sync", force);
        // Same launcher as the other methods, but passes the prepared intent instead of an action
        // string.
        InternalServiceLauncher.startService(context, intent, CLZ);
    }

    /**
     * Synchronize PlayMemories library.
     *
     * @param context The application context.
     */
    public static void synchronizePlayMemoriesLibrary(Context context) {
        InternalServiceLauncher.startService(context,
                "com.sonyericsson.album.online.sync.SYNCHRONIZE_LIBRARY", CLZ);
    }

    /**
     * Synchronize media's hash values.
     *
     * @param context The application context.
     */
    public static void synchronizeHashValues(Context context) {
        InternalServiceLauncher.startService(context,
                "com.sonyericsson.album.online.sync.SYNCHRONIZE_HASH_VALUES", CLZ);
    }

    /**
     * Synchronize pending delete transactions.
     *
     * @param context The application context.
     */
    public static void synchronizePendingDeleteTransactions(Context context) {
        InternalServiceLauncher.startService(context,
                "com.sonyericsson.album.online.sync.SYNCHRONIZE_PENDING_TRANSACTIONS", CLZ);
    }

    /**
     * Synchronizes PlayMemories Account User Information.
     *
     * @param context The application context.
     */
    public static void synchronizeAccountUser(Context context) {
        InternalServiceLauncher.startService(context,
                "com.sonyericsson.album.online.sync.SYNCHRONIZE_ACCOUNT_USER", CLZ);
    }

    /**
     * Clears PlayMemories database.
     *
     * @param context The application context.
     */
    public static void clearDatabase(Context context) {
        // Only sends a request. The database is cleared in the service after this call returns.
        InternalServiceLauncher.startService(context,
                "com.sonyericsson.album.online.sync.CLEAR_DATABASE", CLZ);
    }
}

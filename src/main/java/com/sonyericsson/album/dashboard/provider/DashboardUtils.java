package com.sonyericsson.album.dashboard.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.online.provider.IsSynching;
import com.sonyericsson.album.online.provider.Plugins;

import java.io.File;

/**
 * Utilities for dashboard providers.
 */
public class DashboardUtils {

    private static final String[] PROJECTION = new String[] {
            Dashboard.Columns.TYPE,
            Dashboard.Columns.TYPE_CHILD_NAME,
            Dashboard.Columns.SYNC_TIME_STAMP,
            Dashboard.Columns.ENABLED,
            Dashboard.Columns.TITLE
    };

    /**
     * Used with Types.SOCIAL when no plugin name is given, so an empty name means every social
     * card.
     */
    private static final String SELECTION = Dashboard.Columns.TYPE + "= ?";

    private static final String SELECTION_CHILD_NAME = Dashboard.Columns.TYPE_CHILD_NAME + "= ?";

    private DashboardUtils() {

    }

    /**
     * Check if a dashboard plugin is available or not
     * @param pluginPackageName The package name of the plugin you are interested to know if it is available
     * @param context The context
     * @return True if it is available, false otherwise
     */
    public static boolean isPluginAvailable(final String pluginPackageName, final Context context) {
        boolean retValue = false;
        Cursor cursor = context.getContentResolver().query(Dashboard.CONTENT_URI, PROJECTION,
                SELECTION_CHILD_NAME, new String[]{pluginPackageName}, null);
        if (cursor != null) {
            try {
                retValue = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }

        return retValue;
    }

    private static void updateDashboardPluginSyncTime(final long newTimeStamp,
            final String pluginToUpdate, final Context context) {
        ContentValues values = new ContentValues();
        values.put(Dashboard.Columns.SYNC_TIME_STAMP, newTimeStamp);

        // An empty name restamps every social card; otherwise only the rows with this child name
        // are restamped.
        if (TextUtils.isEmpty(pluginToUpdate)) {
            context.getContentResolver().update(Dashboard.CONTENT_URI, values, SELECTION,
                    new String[]{String.valueOf(Dashboard.Types.SOCIAL)});
        } else {
            context.getContentResolver().update(Dashboard.CONTENT_URI, values, SELECTION_CHILD_NAME,
                    new String[]{pluginToUpdate});
        }
    }

    private static long getOldestSyncTime(final String pluginName, final Context context) {
        //First get the oldest time for all the online dashboard items
        Cursor cursor = null;
        long retSyncTime = 0;
        if (TextUtils.isEmpty(pluginName)) {
            cursor = context.getContentResolver().query(Dashboard.CONTENT_URI, PROJECTION, SELECTION,
                    new String[]{String.valueOf(Dashboard.Types.SOCIAL)}, null);
        } else {
            cursor = context.getContentResolver().query(Dashboard.CONTENT_URI, PROJECTION, SELECTION_CHILD_NAME,
                    new String[]{pluginName}, null);
        }
        if (cursor != null) {
            long now = System.currentTimeMillis();
            long largestDiff = 0;
            try {
                while (cursor.moveToNext()) {
                    long syncTimeFromDB = cursor.getLong(cursor
                            .getColumnIndex(Dashboard.Columns.SYNC_TIME_STAMP));
                    // Picks the stored stamp furthest from now in either direction. With no rows
                    // it returns 0, so the caller's difference is the whole epoch time and a sync
                    // is due.
                    long tmpDiffTime = Math.abs(syncTimeFromDB - now);
                    if (tmpDiffTime > largestDiff) {
                        largestDiff = tmpDiffTime;
                        retSyncTime = syncTimeFromDB;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return retSyncTime;
    }

    /**
     * Check if a synchronization is in progress or not
     * @param context The context
     * @return True if a synchronization is in progress
     */
    public static boolean isSyncing(final Context context) {
        final Cursor cursor = context.getContentResolver().query(IsSynching.URI, new String[] { "is_synching" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int columnIndexOrThrow = cursor.getColumnIndexOrThrow("is_synching");
                    // Only the first row counts, and only the value 1 means syncing; no row or a
                    // null cursor returns false.
                    return cursor.getInt(columnIndexOrThrow) == 1;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Sync all the plugins.
     *
     * If the synchronization is not in progress and it's been more than
     * timeStamp time since the last synchronization, synchronize the dashboard.
     *
     * @param pluginPackageName The plugin to synchronize, or empty for all social items
     * @param context The context to perform the synch with, should not be null
     * @param timeStamp
     *            The amount of time in milliseconds since the last
     *            synchronization
     * @param userInitiated
     */
    public static void handleAlbumsProviderSync(final String pluginPackageName,
            final Context context, final long timeStamp, final boolean userInitiated) {
        long now = System.currentTimeMillis();
        long diffTime = Math.abs(now
                - getOldestSyncTime(pluginPackageName, context));
        // Fires only if that furthest stamp is more than timeStamp ms away and nothing is syncing.
        // Example: timeStamp 60000 with stamps 10 and 90 seconds old triggers a sync.
        if (diffTime > timeStamp && !isSyncing(context)) {
            Uri albumUri = SocialEngineUriBuilder.getAlbumUri();
            if (!TextUtils.isEmpty(pluginPackageName)) {
                albumUri = albumUri.buildUpon().appendPath(pluginPackageName).build();
            }
            // The new stamp is written before the service starts, so a repeat call within
            // timeStamp ms does nothing even if this sync has not yet run.
            updateDashboardPluginSyncTime(now, pluginPackageName, context);
            Intent synchIntent = new Intent("com.sonyericsson.album.data.online.SYNCHRONIZE", albumUri);
            synchIntent.putExtra("user_initiated_synchronize", userInitiated);
            context.startService(synchIntent);
        }
    }

    /**
     * Check if a dashboard identified by pluginPackageName is enabled
     * @param pluginPackageName The package name of the dashboard you are
     *            interested to know if it is enabled
     * @param context The context
     * @return true if it is enabled, false otherwise
     */
    public static boolean isDashboardPluginEnabled(final String pluginPackageName,
            final Context context) {
        boolean isEnabled = false;

        Cursor cursor = context.getContentResolver().query(Dashboard.CONTENT_URI, PROJECTION,
                SELECTION_CHILD_NAME, new String[]{pluginPackageName}, null);
        if (cursor != null) {
            try {
                int enabledIndex = cursor.getColumnIndexOrThrow(Dashboard.Columns.ENABLED);
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read; no match or a null cursor returns
                    // false.
                    isEnabled = cursor.getInt(enabledIndex) == 1;
                }
            } finally {
                cursor.close();
            }
        }
        return isEnabled;
    }

    /**
     * Check if a social dashboard identified by pluginPackageName is enabled
     * @param pluginPackageName The package name of the dashboard you are
     *            interested to know if it is enabled
     * @param context The context
     * @return true if it is enabled, false otherwise
     */
    public static boolean isSocialPluginEnabled(final String pluginPackageName,
            final Context context) {
        boolean isEnabled = false;

        Uri uri = SocialEngineUriBuilder.getAlbumUri().buildUpon().appendPath(pluginPackageName).build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                int enabledIndex = cursor.getColumnIndexOrThrow("enabled");
                if (cursor.moveToFirst()) {
                    isEnabled = cursor.getInt(enabledIndex) == 1;
                }
            } finally {
                cursor.close();
            }
        }
        return isEnabled;
    }

    /**
     * Disable a plugin identified by its package name
     * @param pluginPackageName The plugin you want to disable
     * @param context The context
     */
    public static void disableDashboardPlugin(final String pluginPackageName,
            final Context context) {
        enableOrDisableDashboardPlugin(pluginPackageName, context, false);
    }

    /**
     * Enable a plugin identified by its package name
     * @param pluginPackageName The plugin you want to make enable
     * @param context The context
     */
    public static void enableDashboardPlugin(final String pluginPackageName, final Context context) {
        enableOrDisableDashboardPlugin(pluginPackageName, context, true);
    }

    private static void enableOrDisableDashboardPlugin(final String pluginPackageName,
            final Context context, final boolean enable) {
        final ContentValues values = new ContentValues();
        // ENABLED holds 1 or 0; the readers in this class treat only 1 as enabled.
        values.put(Dashboard.Columns.ENABLED, enable ? 1 : 0);

        // If we are disabling the plug-in, reset the file URI to the plugin icon and clear
        // the subtitle, but don't touch them otherwise
        if (!enable) {
            // A disabled card points at the plugin's large icon instead of its last photo, and its
            // subtitle is blanked. Enabling leaves both unchanged.
            String dummyUri = SocialEngineUriBuilder.getAlbumUri().buildUpon()
                    .appendPath(pluginPackageName)
                    .appendQueryParameter("plugin_icon_dimen_key",
                            "plugin_icon_dimen_large")
                    .build().toString();
            values.put(Dashboard.Columns.FILE_URI, dummyUri);
            values.put(Dashboard.Columns.SUBTITLE, "");
        }

        context.getContentResolver().update(Dashboard.CONTENT_URI, values, SELECTION_CHILD_NAME,
                new String[]{pluginPackageName});
    }

    public static void enableSocialPlugin(final String packageName, final Context context) {
        enableOrDisableSocialPlugin(packageName, context, true);
    }

    private static void enableOrDisableSocialPlugin(final String packageName,
            final Context context, final boolean enable) {
        final Uri pluginUri = SocialEngineUriBuilder.getPluginUri(packageName);
        final ContentValues values = new ContentValues();
        values.put("enabled", enable ? 1 : 0);
        context.getContentResolver().update(pluginUri, values, null, null);
    }

    /**
     * Calculate the dashboard identity id from an album item identity, a title
     * and an optional subtitle.
     *
     * @param albumId Album item identity.
     * @param pluginId Title used in the hash.
     * @param origin Subtitle used in the hash, may be null.
     *
     * @return The calculated dashboard identity id.
     */
    public static long calculateDashboardIdentity(final long albumId, final String pluginId,
            final String origin) {

        long originHashCode = 1;

        if (origin != null) {
            originHashCode = origin.hashCode();
        }

        // The arithmetic is in long, so the product does not wrap at int range. A null origin uses
        // factor 1, and a null pluginId throws. Example: albumId 5, pluginId "a" (hash 97), origin
        // null gives 31*97 = 3007, and 5 ^ 3007 = 3002.
        final long fullHash = 31L * pluginId.hashCode() * originHashCode;
        return albumId ^ fullHash;
    }

    /**
     * Remove social plugin identified by its package name, when removing a
     * plugin from the dashboard the social image information must be removed
     * from the calling app and we must notify the system about this by removing
     * the plugin ID
     *
     * #See {@link Plugins}} for info about how the deletion needs to be done
     * @param packageName The package name of the plugin you want to remove
     * @param context The context
     */
    public static void removeSocialPluginData(String packageName, Context context) {
        if(!TextUtils.isEmpty(packageName)) {
            try{
                // The package name is quoted by sqlEscapeString before it is joined into the
                // clause. A failed delete is dropped here, so callers get no result.
                context.getContentResolver().delete(Plugins.URI, "online_id=" + DatabaseUtils.sqlEscapeString(packageName), null);
            }catch (SQLException e) {
            }
        }
    }

    /**
     * Retrieve the dashboard title by its package name.
     *
     * @param pluginPackageName The package name of the dashboard you are
     *            interested to know its title
     * @param context The context
     * @return The title of the plugin identified by pluginPackageName, empty if the dashboard doesn't exist, null if the title is null
     */
    public static String getDashboardTitle(final String pluginPackageName, final Context context) {
        String title = "";
        // Returns "" when no card has this name. When a card exists, its stored title is returned,
        // which can be null.
        if (isPluginAvailable(pluginPackageName,context)) {
            final Cursor cursor = context.getContentResolver().query(Dashboard.CONTENT_URI,
                    PROJECTION, SELECTION_CHILD_NAME, new String[]{pluginPackageName}, null);
            if (cursor != null) {
                try {
                    int titleIndex = cursor.getColumnIndexOrThrow(Dashboard.Columns.TITLE);
                    if (cursor.moveToFirst()) {
                        title = cursor.getString(titleIndex);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return title;
    }

    /**
     * Extracts the plugin name from the plugin uri.
     *
     * @param pluginUri to extract the plugin name from.
     * @return the plugin name, the text after the last path separator.
     */
    public static String extractPluginPackageNameFromUri(final String pluginUri) {
        final int length = pluginUri.length();
        int lastIndexOfPathSep = pluginUri.lastIndexOf(File.separatorChar);
        String pluginName = pluginUri.substring(lastIndexOfPathSep + 1, length);
        return pluginName;
    }

    /**
     * Handle removal of a plugin, it takes care of disabling the plugin and make the social information to be removed from the calling app
     * @param pluginPackageName The package name of the plugin
     * @param context The context
     */
    public static void handleRemovePlugin(final String pluginPackageName, final Context context) {
        // Do not block the UI thread
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Disable it first
                disableDashboardPlugin(pluginPackageName, context);
                // Remove the social stuff now
                removeSocialPluginData(pluginPackageName, context);
            }

        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

}

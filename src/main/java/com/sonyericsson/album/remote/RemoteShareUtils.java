/*
 * Helpers that start, connect and disconnect remote shares, and read a remote share host's status.
 * Plugin and settings checks go through DependencyManager, and the settings screen is opened with
 * an activity intent. Connect and disconnect send broadcasts with the host id as a long extra.
 * Status is read from the first row of a content provider query for one host.
 */
package com.sonyericsson.album.remote;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.velnenor.remotefileaccess.RemoteShareContract;

public class RemoteShareUtils {

    /**
     * These are the columns asked for when querying remote share items; "class" is also used as
     * the sort order by the list item that builds the query.
     */
    private static final String[] REMOTE_IMAGE_COLUMNS = new String[] {
            "_id",
            "modified_date",
            "mime_type",
            "title",
            "data",
            "class"
    };

    /**
     * Returns a copy of the array so that callers cannot change the shared column list.
     */
    public static String[] getRemoteImageColumns() {
        return REMOTE_IMAGE_COLUMNS.clone();
    }

    public static boolean isRemoteSharePluginAvailable(final Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.REMOTE_SHARE_PLUGIN);
    }

    public static boolean isRemoteShareSettingsAvailable(final Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.REMOTE_SHARE_SETTINGS);
    }

    /**
     * The intent carries only the action and no extras.
     */
    public static void startRemoteShareSettings(Context context) {
        Intent intent = new Intent("com.velnenor.remotefileaccess.intent.action.START");
        context.startActivity(intent);
    }

    /**
     * The host id must parse as a long, for example "42" becomes 42L. If it does not, for example
     * "abc" or null, the error is logged and nothing is sent.
     */
    public static void connectRemoteShare(final Context context, final String hostId) {
        try {
            long hostIdAsLong = Long.parseLong(hostId);
            Intent intent = new Intent("com.velnenor.remotefileaccess.intent.action.CONNECT");
            intent.putExtra("com.velnenor.remotefileaccess.intent.extra.HOST_ID", hostIdAsLong);
            // Only receivers that hold the CONNECT_RECEIVE permission get this broadcast.
            context.sendBroadcast(intent,
                    "com.velnenor.remotefileaccess.permission.CONNECT_RECEIVE");
        } catch (NumberFormatException e) {
            Logger.e("Could not convert " + hostId + " to long.");
        }
    }

    /**
     * Handles the host id exactly as connectRemoteShare does; only the intent action differs.
     */
    public static void disconnectRemoteShare(final Context context, final String hostId) {
        try {
            long hostIdAsLong = Long.parseLong(hostId);
            Intent intent = new Intent("com.velnenor.remotefileaccess.intent.action.DISCONNECT");
            intent.putExtra("com.velnenor.remotefileaccess.intent.extra.HOST_ID", hostIdAsLong);
            context.sendBroadcast(intent,
                    "com.velnenor.remotefileaccess.permission.CONNECT_RECEIVE");
        } catch (NumberFormatException e) {
            Logger.e("Could not convert " + hostId + " to long.");
        }
    }

    /**
     * Returns 0 when the cursor is null, has no rows or lacks a "status" column, so callers cannot
     * tell these cases apart from a stored status of 0.
     */
    public static int getRemoteShareStatus(final Context context, final String hostId) {
        int status = 0;
        final Cursor hostCursor = getHostCursor(context, hostId);
        if (hostCursor != null) {
            try {
                if (hostCursor.moveToFirst()) {
                    final int statusColumn = hostCursor.getColumnIndex("status");
                    if (statusColumn != -1) {
                        status = hostCursor.getInt(statusColumn);
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if a read throws.
                hostCursor.close();
            }
        }
        return status;
    }

    /**
     * Because a missing host gives status 0, an unknown host is reported as not connected.
     */
    public static boolean isRemoteShareConnected(final Context context, final String hostId) {
        // Status value 2 means connected
        return getRemoteShareStatus(
                context,
                hostId) == 2;
    }

    /**
     * Queries the host URI for this id; callers must handle a null cursor, as getRemoteShareStatus
     * does.
     */
    private static Cursor getHostCursor(final Context context, final String hostId) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor hostCursor = QueryWrapper.query(contentResolver,
                RemoteShareContract.Hosts.getUri(hostId));
        return hostCursor;
    }
}

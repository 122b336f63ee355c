/*
 * Defines the content URIs and MIME types for the Amazon Drive tables, all built on the album
 * media store's authority and base content URI. Each nested class names one table and takes its
 * column names from the interface it implements. Its URI helpers append the table name to the
 * shared base URI, then optionally one more segment such as a node id or a preference name. Prefs
 * also reads and writes single name/value rows through the content resolver, so it depends on a
 * provider that answers queries and inserts at these URIs.
 */
package com.sonyericsson.album.amazon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.media.AlbumMediaStore;

public class AmazonDriveContract {
    /**
     * Vendor MIME types for rows and directories under the shared base URI; each table class below
     * declares its own pair with the table name appended.
     */
    public static final String CURSOR_DIR_TYPE =
            "vnd.android.cursor.dir/vnd.com.sonymobile.album.media";
    public static final String CURSOR_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.sonymobile.album.media";

    /**
     * Delegates to AlbumMediaStore, so every URI built in this contract and in UploadContract uses
     * that store's authority.
     */
    public static String getAuthority(Context context) {
        return AlbumMediaStore.getAuthority(context);
    }

    public static Uri getContentUri(Context context) {
        return AlbumMediaStore.getContentUri(context);
    }

    /**
     * Drive nodes, with URIs of the form base/nodes, base/nodes/<nodeId>,
     * base/nodes/<nodeId>/children and base/nodes/root.
     */
    public static final class Nodes implements AmazonNodeColumns {
        public static final String TABLE = "nodes";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;

        /**
         * Used as the id segment by getRootUri, so getContentUri(context, "root") yields the same
         * URI as getRootUri.
         */
        public static final String ROOT = "root";
        public static final String PATH_CHILDREN = "children";

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDriveContract.getContentUri(context), TABLE);
        }

        public static Uri getContentUri(Context context, String nodeId) {
            return Uri.withAppendedPath(getContentUri(context), nodeId);
        }

        public static Uri getChildrenUri(Context context, String nodeId) {
            // Uri.withAppendedPath appends the segment without encoding it, so the slash stays a
            // path separator: nodeId "abc" gives base/nodes/abc/children rather than one encoded
            // segment.
            return Uri.withAppendedPath(getContentUri(context), nodeId + "/" + PATH_CHILDREN);
        }

        public static Uri getRootUri(Context context) {
            return Uri.withAppendedPath(getContentUri(context), ROOT);
        }
    }

    public static final class Props implements AmazonPropertyColumns {
        public static final String TABLE = "props";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDriveContract.getContentUri(context), TABLE);
        }

        public static Uri getContentUri(Context context, String id) {
            return Uri.withAppendedPath(getContentUri(context), id);
        }
    }

    /**
     * Labels attached to nodes; only a directory type and a table URI are declared here, with no
     * per-item URI.
     */
    public static final class Labels implements AmazonLabelColumns {
        public static final String TABLE = "labels";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDriveContract.getContentUri(context), TABLE);
        }
    }

    /**
     * Parent/child links between nodes, one row per pair of node ids.
     */
    public static final class Edges implements AmazonEdgeColumns {
        public static final String TABLE = "edges";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDriveContract.getContentUri(context), TABLE);
        }
    }


    /**
     * Name/value preference rows, addressed by name through getContentUri(context, name).
     */
    public static final class Prefs implements AmazonPrefColumns {
        public static final String TABLE = "prefs";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;

        /**
         * Preference name used as a key with getStringValue and setStringValue.
         */
        public static final String GET_CHANGES_CHECKPOINT = "get_changes_checkpoint";

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDriveContract.getContentUri(context), TABLE);
        }

        public static Uri getContentUri(Context context, String name) {
            return Uri.withAppendedPath(getContentUri(context), name);
        }

        /**
         * Queries the row URI for this name, projecting only the value column, and returns the
         * first row's value. It returns null when the resolver gives no cursor or the cursor is
         * empty; try-with-resources closes the cursor on every path.
         */
        public static String getStringValue(Context context, String name) {
            String value = null;
            try (Cursor cursor = context.getContentResolver().query(getContentUri(context, name),
                    new String[] {AmazonPrefColumns.VALUE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
            }
            return value;
        }

        /**
         * Inserts into the table URI, not the per-name URI, carrying the name inside the values;
         * whether an existing row is replaced is up to the provider.
         */
        public static void setStringValue(Context context, String name, String value) {
            ContentValues values = new ContentValues();
            values.put(NAME, name);
            values.put(VALUE, value);
            context.getContentResolver().insert(getContentUri(context), values);
        }

    }

    /**
     * Storage quota rows, exposed only as a table URI.
     */
    public static final class Quota implements AmazonQuotaColumns {
        public static final String TABLE = "quota";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDriveContract.getContentUri(context), TABLE);
        }
    }

}

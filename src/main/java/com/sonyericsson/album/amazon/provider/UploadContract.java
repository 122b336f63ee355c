/*
 * Defines the content URIs and MIME types for the upload queue, upload status and upload black
 * list tables. It delegates authority and base URI to AmazonDriveContract, so these tables sit
 * beside the Drive tables under the same provider. Each nested class appends its table name to
 * that base URI and takes its column names from the interface it implements.
 */
package com.sonyericsson.album.amazon.provider;

import android.content.Context;
import android.net.Uri;

public class UploadContract {
    public static String getAuthority(Context context) {
        return AmazonDriveContract.getAuthority(context);
    }

    public static Uri getContentUri(Context context) {
        return AmazonDriveContract.getContentUri(context);
    }

    /**
     * Upload queue table at base/upload_queue, with per-item size, auto flag and upload status.
     */
    public static final class UploadQueue implements UploadQueueColumns {
        public static final String TABLE = "upload_queue";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(UploadContract.getContentUri(context), TABLE);
        }
    }

    /**
     * Upload status table at base/upload_status, whose status column holds one of the string
     * states from UploadStatusColumns.
     */
    public static final class UploadStatus implements UploadStatusColumns {
        public static final String TABLE = "upload_status";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(UploadContract.getContentUri(context), TABLE);
        }
    }

    /**
     * Black list table at base/upload_black_list, linking an upload queue id to a local media id.
     */
    public static final class UploadBlackList implements UploadBlackListColumns {
        public static final String TABLE = "upload_black_list";
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonymobile.album." + TABLE;
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonymobile.album." + TABLE;
        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(UploadContract.getContentUri(context), TABLE);
        }
    }
}

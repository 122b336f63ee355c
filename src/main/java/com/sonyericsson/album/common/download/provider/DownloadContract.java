package com.sonyericsson.album.common.download.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Class for defining download provider URIs.
 */
public class DownloadContract {
    /**
     * Shared vendor part of both MIME types. Each table appends its name, e.g.
     * "vnd.android.cursor.dir/vnd.com.sonyericsson.album.download.reserved_metadata".
     */
    private static final String VENDOR_CURSOR_TYPE = "vnd.com.sonyericsson.album.download";
    private static final String BASE_ITEM_TYPE = "vnd.android.cursor.item/" + VENDOR_CURSOR_TYPE;
    private static final String BASE_DIR_TYPE = "vnd.android.cursor.dir/" + VENDOR_CURSOR_TYPE;

    /**
     * Gets the base URI for content access.
     *
     * @param context The call context.
     * @return The base URI.
     */
    public static Uri getBaseUri(Context context) {
        return Uri.EMPTY.buildUpon()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context))
                .build();
    }

    /**
     * Gets the authority string for the download provider.
     *
     * @param context The call context.
     * @return The authority string.
     */
    public static String getAuthority(Context context) {
        // The authority follows the package name, e.g. "com.example.app" gives
        // "com.example.app.downloads". DownloadsProvider matches URIs against the authority it was
        // registered with, so the two must agree.
        return context.getPackageName() + ".downloads";
    }

    /**
     * The reserved download info table.
     */
    public static final class ReservedDownloadContentInfo implements
            ReservedDownloadContentInfoColumns {

        /**
         * The table name.
         */
        public static final String TABLE = "reserved_metadata";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a
         * directory of items.
         */
        public static final String CONTENT_DIR_TYPE = BASE_DIR_TYPE + "." + TABLE;

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a
         * single item.
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "." + TABLE;

        /**
         * Gets the content URI for the reserved metadata table.
         *
         * @param context The call context.
         * @return The content URI for the table.
         */
        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(getBaseUri(context), TABLE);
        }
    }
}

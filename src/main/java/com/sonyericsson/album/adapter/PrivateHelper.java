package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.scenic.util.Logger;

/**
 * Helper class for private mode.
 */
public final class PrivateHelper {
    /**
     * Selection string for SELECTION_ARGS in
     * {@link #privateItemExists(android.content.ContentResolver)}.
     */
    private static final String SELECTION_MEDIASTORE_IS_PRIVATE =
            "(" + FileColumns.MEDIA_TYPE + " = ? OR " + FileColumns.MEDIA_TYPE + " = ?) AND "
                            + "isprivate" + " = ?";

    /**
     * Order parameters for {@link #privateItemExists(android.content.ContentResolver)}.
     */
    private static final String LOCAL_SORT_ORDER = FileColumns._ID + " DESC LIMIT 1";

    /**
     * SQL query for private items with local query.
     */
    public static final String IS_PRIVATE_LOCAL =
            "(" + "isprivate" + " == " + Utils.booleanToInt(true) + ")";

    /**
     * SQL query for private items with MediaStore.
     */
    public static final String IS_PRIVATE =
            "(" + "isprivate" + " == " + Utils.booleanToInt(true) + ")";

    /**
     * SQL query for non private items with local query.
     */
    public static final String IS_NOT_PRIVATE_LOCAL =
            "(" + "isprivate" + " != " + Utils.booleanToInt(true) + " OR "
                            + "isprivate" + " IS NULL)";

    /**
     * SQL query for private items of the online photo service's provider.
     */
    public static final String IS_PRIVATE_PMO =
            "(" + "is_private" + " == " + Utils.booleanToInt(true) + ")";

    /**
     * SQL query for non private items of the online photo service's provider.
     */
    public static final String IS_NOT_PRIVATE_PMO =
            "(" + "is_private" + " != " + Utils.booleanToInt(true) + ")";

    /**
     * Projection parameters for {@link #privateItemExists(android.content.ContentResolver)}.
     */
    private static final String[] PROJECTION_MEDIASTORE = {
            FileColumns._ID,
    };

    /**
     * Contains possible values that needs to be present in SELECTION_MEDIASTORE_IS_PRIVATE.
     */
    private static final String[] SELECTION_ARGS = {
            String.valueOf(FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(FileColumns.MEDIA_TYPE_VIDEO),
            String.valueOf(Utils.booleanToInt(true))
    };

    /**
     * Checks if any private item exists in MediaStore.
     *
     * @param contentResolver The content resolver to use.
     * @return True if a private item exists in MediaStore.
     */
    public static boolean privateItemExists(ContentResolver contentResolver) {
        Uri baseUri = SomcMediaStoreHelper.getContentUri();
        Cursor cursor = null;
        try {
            // The sort order carries "LIMIT 1", so at most one row comes back; only whether any
            // row exists matters.
            cursor = QueryWrapper.query(contentResolver, baseUri,
                    PROJECTION_MEDIASTORE, SELECTION_MEDIASTORE_IS_PRIVATE, SELECTION_ARGS,
                    LOCAL_SORT_ORDER);
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught and is treated as no private item; other
            // exceptions propagate.
            Logger.e("Got exception querying database. Uri: " + baseUri, e);
        }
        // A null cursor means no private item.
        if (null != cursor) {
            try {
                if (cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                // Closed on both the true and the false path.
                cursor.close();
            }
        }
        return false;
    }
}

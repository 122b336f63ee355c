package com.sonyericsson.album.online.socialengine.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.Items;

/**
 * Util class for content provider related utils.
 */
public final class OnlineProviderUtils {

    private OnlineProviderUtils() {
        // Not instantiable
    }

    private static final String ITEMS_HASH_CODE_WHERE = "hash_code = ?";

    private static final String[] PROJECTION_ITEMS_ID = {
        "_id",
    };

    /**
     * Check if hash code is in database
     *
     * @param contentResolver resolver to query
     * @param hashCode hashCode to query
     * @return true if hashCode exists
     */
    public static boolean existsHashCode(ContentResolver contentResolver, String hashCode) {
        boolean exists = false;

        // A null or empty hash gives false without a query, and so does a null cursor.
        if (!TextUtils.isEmpty(hashCode)) {
            String[] selectionArgs = {hashCode};
            // The hash is bound as an argument for an exact match. Only the row count matters, so
            // just _id is fetched.
            Cursor c = contentResolver.query(Items.CONTENT_URI, PROJECTION_ITEMS_ID,
                    ITEMS_HASH_CODE_WHERE, selectionArgs, null);
            if (c != null) {
                try {
                    exists = c.getCount() > 0;
                } finally {
                    // Closed even if getCount throws.
                    c.close();
                }
            }
        }
        return exists;
    }
}

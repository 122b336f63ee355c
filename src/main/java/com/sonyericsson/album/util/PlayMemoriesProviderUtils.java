package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.Items;

/**
 * Utility class for playmemories provider.
 * This category provides a number of static methods for reading playmemories
 * provider values.
 */
public final class PlayMemoriesProviderUtils {
    /**
     * Only _id is fetched because the caller needs just the row count.
     */
    private static final String[] PROJECTION = new String[] {
            "_id"
    };

    private static final String ITEMS_HASH_CODE_SELECTION = "hash_code=?";
    /**
     * LIMIT 1 is appended through the sort order, so at most one row comes back. That is enough to
     * prove existence.
     */
    private static final String ITEMS_SORT_ORDER = "_id DESC LIMIT 1";

    private PlayMemoriesProviderUtils() {
    }

    /**
     * Check if hash database contains an entry with the specified hash code.
     *
     * @param cr The content resolver for access to the provider.
     * @param hashCode Hash code to look for..
     * @return True if hash code has been found in the database
     */
    public static boolean hashCodeExists(ContentResolver cr, String hashCode) {
        boolean result = false;
        // Null or empty hash codes are never looked up and report false.
        if (!TextUtils.isEmpty(hashCode)) {
            Cursor cursor = null;
            try {
                cursor = QueryWrapper.query(cr, Items.CONTENT_URI, PROJECTION,
                        ITEMS_HASH_CODE_SELECTION, new String[] {
                                hashCode
                        }, ITEMS_SORT_ORDER);
                // A null cursor from the query is treated as no match.
                if (cursor != null) {
                    result = cursor.getCount() > 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * It determines whether the uri is for PlayMemories Items or not.
     *
     * @param uri to be checked.
     * @return true if the uri is for PlayMemories Items, false otherwise.
     */
    public static boolean isItemUri(Uri uri) {
        // A prefix match, so Items URIs with an appended id or path also count. uri must not be
        // null.
        String uriString = uri.toString();
        return uriString.startsWith(Items.CONTENT_URI.toString());
    }
}

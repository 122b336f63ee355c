package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.Items;

/**
 * Utility class for querying the online provider.
 */
public final class OnlineProviderUtils {

    private static final String[] PROJECTION_ITEMS_ID = {
            "_id",
    };

    private static final String ITEMS_HASH_CODE_WHERE = "hash_code = ?";

    private OnlineProviderUtils() {
    }

    /**
     * Checks whether the given hash code exists on the item table.
     * @param resolver The {@link ContentResolver}
     * @param hashCode The hash code to check.
     * @return true if the hash code exists on the item table. False otherwise.
     */
    public static boolean existsHashCode(ContentResolver resolver, String hashCode) {
        // A null or empty hash code never reaches the provider and counts as absent.
        if (!TextUtils.isEmpty(hashCode)) {
            String[] selectionArgs = {hashCode};
            Cursor c = QueryWrapper.query(resolver, Items.CONTENT_URI,
                    PROJECTION_ITEMS_ID, ITEMS_HASH_CODE_WHERE, selectionArgs);
            // A null cursor is treated as no match.
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        return true;
                    }
                } finally {
                    // The finally block closes the cursor on the early return true as well.
                    c.close();
                }
            }
        }

        return false;
    }
}

package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.AccountUsers;
import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.Users;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * A class with util methods, used to make queries to the database.
 */
public final class QueryUtils {

    /**
     * Every lookup here returns -1 when there is no match or the query gives no cursor; isValid
     * tests for that value.
     */
    private static final String COLLECTION_ITEMS_SELECTION = "collection_id = ? AND item_id = ?";

    private static final String ONLINE_ID_SELECTION = "user_online_id = ?";

    private static final String ITEM_ONLINE_ID_WHERE = "item_online_id = ?";
    private static final String COLLECTION_ONLINE_ID_WHERE = "collection_online_id = ?";

    private static final String ITEM_FILE_HASH_SELECTION = "hash_code = ?";
    // Projection
    private static final String[] ACCOUNT_USER_ID_PROJECTION = {
        "user_id"
    };
    /**
     * Each projection holds the one column that the matching method reads back by name.
     */
    private static final String[] USER_ID_PROJECTION = {
        "_id"
    };
    private static final String[] ITEM_ID_PROJECTION = {
        "_id"
    };
    private static final String[] COLLECTION_ID_PROJECTION = {
        "_id"
    };
    private static final String[] ITEM_ORIENTATION_PROJECTION = {
        "orientation"
    };

    private QueryUtils() {
    }

    /**
     * Getting the user id for the currently logged in user in the account user table.
     * @param resolver the content resolver
     * @return the user id
     */
    public static long getAccountUserId(final ContentResolver resolver) {
        // Stays -1 if there is no cursor or the account user table is empty. Only the first row is
        // read.
        long userId = -1;
        Cursor cursor = QueryWrapper.query(resolver, AccountUsers.CONTENT_URI, ACCOUNT_USER_ID_PROJECTION);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int userColumn = cursor.getColumnIndex("user_id");
                    userId = cursor.getLong(userColumn);
                }
            } finally {
                cursor.close();
            }
        }
        return userId;
    }

    /**
     * Getting the id for the user that is defined in the user obj.
     * @param resolver the content resolver
     * @param user the user to look for
     * @return the user id
     */
    public static long getUserId(final ContentResolver resolver, final User user) {
        long userId;
        String onlineId = user.getOnlineId();
        // The online id is preferred. The email is used only when the online id is null or empty.
        if (!TextUtils.isEmpty(onlineId)) {
            userId = getUserId(resolver, onlineId);
        } else {
            String selection = "email=?";
            String[] selectionArgs = {
                    user.getEmail()
            };
            userId = getUserId(resolver, selection, selectionArgs);
        }
        return userId;
    }

    /**
     * Getting the user id for the user that matches the online id.
     * @param resolver the content resolver
     * @param onlineId the user online id
     * @return the user id
     */
    public static long getUserId(final ContentResolver resolver, final String onlineId) {
        String[] selectionArgs = {
                onlineId
        };
        return getUserId(resolver, ONLINE_ID_SELECTION, selectionArgs);
    }

    /**
     * Returns the _id of the first matching row, or -1 when nothing matches.
     */
    private static long getUserId(final ContentResolver resolver, final String selection, final String[] selectionArgs) {
        long userId = -1;
        Cursor cursor = QueryWrapper.query(resolver, Users.CONTENT_URI, USER_ID_PROJECTION, selection, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int userColumn = cursor.getColumnIndex("_id");
                    userId = cursor.getLong(userColumn);
                }
            } finally {
                cursor.close();
            }
        }
        return userId;
    }

    /**
     * Getting the item id that matches the item online id. Return -1 if not found.
     * @param resolver the content resolver
     * @param itemOnlineId the item online id to look for
     * @return the item id
     */
    public static long getItemIdFromOnlineId(final ContentResolver resolver, final String itemOnlineId) {
        long ret = -1;
        String[] selectionArgs = {
                itemOnlineId
        };
        Cursor cursor = QueryWrapper.query(resolver, Items.CONTENT_URI, ITEM_ID_PROJECTION, ITEM_ONLINE_ID_WHERE, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int itemIdColumnIndex = cursor.getColumnIndex("_id");
                    ret = cursor.getLong(itemIdColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Getting the item id that matches the item hash code. Return -1 if not found.
     * @param resolver the content resolver
     * @param hashCode the item hashcode to look for
     * @return the item id
     */
    public static long getItemIdFromHashCode(final ContentResolver resolver, final String hashCode) {
        long itemId = -1;
        String[] selectionArgs = {
                hashCode
        };
        Cursor cursor = QueryWrapper.query(
                resolver, Items.CONTENT_URI, ITEM_ID_PROJECTION, ITEM_FILE_HASH_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                // The cursor starts before the first row, so moveToNext lands on the first match.
                // With several items sharing a hash, the first row returned wins.
                final int idCol = cursor.getColumnIndex("_id");
                if (cursor.moveToNext()) {
                    itemId = cursor.getLong(idCol);
                }
            } finally {
                cursor.close();
            }
        }
        return itemId;
    }

    /**
     * Getting the collection id that matches the collection online id. Return -1 if not found.
     * @param resolver the content resolver
     * @param collectionOnlineId the collection online id to look for
     * @return the collection id
     */
    public static long getCollectionIdFromOnlineId(final ContentResolver resolver, final String collectionOnlineId) {
        long ret = -1;
        String[] selectionArgs = {
                collectionOnlineId
        };
        Cursor cursor = QueryWrapper.query(resolver, Collections.CONTENT_URI, COLLECTION_ID_PROJECTION, COLLECTION_ONLINE_ID_WHERE, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int collectionIdColumnIndex = cursor.getColumnIndex("_id");
                    ret = cursor.getLong(collectionIdColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Check if a collection item exists in the database.
     * @param resolver the content resolver
     * @param collectionId the collection id
     * @param itemId the item id
     * @return true if the CollectionItem exists, false otherwise
     */
    public static boolean existsCollectionItem(final ContentResolver resolver, final long collectionId, final long itemId) {
        boolean itemFound = false;
        String[] selectionArgs = {
                String.valueOf(collectionId), String.valueOf(itemId)
        };
        Cursor cursor = QueryWrapper.query(
                resolver, CollectionItems.CONTENT_URI, null, COLLECTION_ITEMS_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                itemFound = count > 0;
            } finally {
                cursor.close();
            }
        }
        return itemFound;
    }

    /**
     * Get the orientation of an item.
     * @param resolver a ContentResolver
     * @param url a uri to an item in the provider
     * @return the orientation of the item
     */
    public static int getSourceOrientation(final ContentResolver resolver, final Uri url) {
        // Defaults to 0 when the uri matches no row or the query gives no cursor.
        int orientation = 0;
        Cursor cu = QueryWrapper.query(resolver, url, ITEM_ORIENTATION_PROJECTION);
        if (cu != null) {
            try {
                if (cu.moveToFirst()) {
                    orientation = cu.getInt(cu.getColumnIndex("orientation"));
                }
            } finally {
                cu.close();
            }
        }
        return orientation;
    }

    /**
     * Checks if a database id is valid or not.
     * @param dbId a database id
     * @return true if the id is valid, false otherwise
     */
    public static boolean isValid(final long dbId) {
        return dbId != -1;
    }

}

package com.sonyericsson.album.online.playmemories.metadata.syncer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.provider.CursorIterator;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Syncer class for updating existsLocally state.
 */

public final class MediaStoreSyncer {

    /**
     * Used both as the page size when reading items and as the id count per update statement.
     */
    private static final int BATCH_SIZE = 2000;

    private static final String ITEMS_SELECTION = "user_id = 0 AND visibility = 1";

    private static final String SELECTION_MEDIA_STORE_ALL_HASH_VALUES = "somchash IS NOT NULL";

    private static final String[] ITEMS_PROJECTION = new String[] {
        "_id",
        "exists_locally",
        "hash_code"
    };

    private static final String[] MEDIASTORE_PROJECTION = new String[] {
        "_id",
        "somchash"
    };

    private MediaStoreSyncer() { }

    /**
     * Compares the hash codes of the online items with Android's MediaStore.
     * Where items exist - bulk update is performed to set the appropriate exists_locally value.
     *
     * @param contentResolver A {@link ContentResolver}.
     */
    public static void updateExistsLocally(final ContentResolver contentResolver) {

        // <hash_code, state>
        HashMap<String, OnlineItemHolder> onlineItems = new HashMap<String, OnlineItemHolder>();
        // Online items are read page by page. A hash seen twice replaces the earlier entry, so
        // only the last row with that hash is kept.
        Iterator<Cursor> i = new CursorIterator(contentResolver, Items.CONTENT_URI,
                ITEMS_PROJECTION, ITEMS_SELECTION, null, null, BATCH_SIZE);

        while (i.hasNext()) {
            Cursor itemsCursor = i.next();
            if (itemsCursor != null) {
                try {
                    int idIdx = itemsCursor.getColumnIndex("_id");
                    int existLocallyIdx = itemsCursor.getColumnIndex("exists_locally");
                    int hashCodeIdx = itemsCursor.getColumnIndex("hash_code");

                    while (itemsCursor.moveToNext()) {
                        String hash = itemsCursor.getString(hashCodeIdx);
                        // Empty or null hashes cannot match a MediaStore row and are not tracked.
                        if (!TextUtils.isEmpty(hash)) {
                            OnlineItemHolder onlineItemHolder = new OnlineItemHolder(itemsCursor.getLong(idIdx), itemsCursor
                                    .getInt(existLocallyIdx));
                            onlineItems.put(hash, onlineItemHolder);
                        }

                    }
                } finally {
                    itemsCursor.close();
                }
            }
        }

        // With nothing to compare, the MediaStore query is skipped.
        if (onlineItems.isEmpty()) {
            return;
        }

        ArrayList<Long> existsLocallyIds = new ArrayList<Long>();

        Uri uri = SomcMediaStoreHelper.getContentUri();

        String selection = SELECTION_MEDIA_STORE_ALL_HASH_VALUES;
        String[] selectionArgs = null;

        Cursor mediaStoreCursor = QueryWrapper.query(contentResolver, uri,
                MEDIASTORE_PROJECTION, selection, selectionArgs);

        // A null cursor leaves every entry in the map, so below every item flagged 1 is cleared.
        if (mediaStoreCursor != null) {
            try {
                int hashIdx = mediaStoreCursor.getColumnIndex("somchash");

                while (mediaStoreCursor.moveToNext()) {
                    String hash = mediaStoreCursor.getString(hashIdx);

                    // remove = faster checking
                    OnlineItemHolder onlineItemHolder = onlineItems.remove(hash);
                    // Only items not yet flagged are updated, which avoids rewriting rows that
                    // already hold 1. A hash repeated in MediaStore matches only once, since its
                    // entry is gone after the first hit.
                    if (null != onlineItemHolder && onlineItemHolder.mExistLocally == 0) {
                        existsLocallyIds.add(onlineItemHolder.mId);
                    }
                }
            } finally {
                mediaStoreCursor.close();
            }
        }

        if (!existsLocallyIds.isEmpty()) {
            updateExistsLocallyFlags(contentResolver, existsLocallyIds, 1);
        }

        // Remaining entries found no MediaStore match; only those still flagged 1 need resetting
        // to 0. An empty list leads to no update.
        if (!onlineItems.isEmpty()) {
            ArrayList<Long> values = new ArrayList<Long>();
            for (Map.Entry<String, OnlineItemHolder> entry : onlineItems.entrySet()) {
                OnlineItemHolder item = entry.getValue();
                if (item.mExistLocally == 1) {
                    values.add(item.mId);
                }
            }
            updateExistsLocallyFlags(contentResolver, values, 0);
        }
    }

    /**
     * Splits the list into batches of {@link MediaStoreSyncer#BATCH_SIZE} and updates items in {@link com.sonyericsson.album.online.playmemories.provider.Items#CONTENT_URI}
     *
     * Uses {@link MediaStoreSyncer#commitExistLocallyFlags(android.content.ContentResolver, java.util.List, int)} to do the real update
     *
     * @param contentResolver A {@link ContentResolver}.
     * @param ids {@link Long} list of ids to be updated
     * @param existsLocallyUpdateValue an integer value to apply to exists_locally
     */
    private static void updateExistsLocallyFlags(final ContentResolver contentResolver, final List<Long> ids,
            final int existsLocallyUpdateValue) {

        int count = ids.size();
        int loadedItems = 0;
        int nextBatchSize = 0;
        List<Long> array;

        // For example, 4500 ids go out as chunks of 2000, 2000 and 500. An empty list makes no
        // update.
        while (loadedItems < count) {
            // calculate remaining items to be updated
            nextBatchSize = Math.min(count - loadedItems, BATCH_SIZE);

            // subList is a view of ids, so ids must not be changed while the loop runs.
            array = ids.subList(loadedItems, loadedItems + nextBatchSize);

            // pass a chunk of the original list instead of copying it
            commitExistLocallyFlags(contentResolver, array, existsLocallyUpdateValue);
            loadedItems += nextBatchSize;
        }
    }

    /**
     * Batch update of exists_locally for {@link com.sonyericsson.album.online.playmemories.provider.Items} records
     *
     * @param contentResolver A {@link ContentResolver}.
     * @param ids {@link Long} list of ids to be updated
     * @param updateValue an integer value to apply to exists_locally
     */
    private static void commitExistLocallyFlags(final ContentResolver contentResolver, final List<Long> ids, final int updateValue) {
        ContentValues values = new ContentValues();
        values.put("exists_locally", updateValue);
        // Ids are longs joined into the statement, so no selection args are needed; [3, 7] gives
        // "_id IN (3,7)".
        contentResolver.update(Items.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", ids) + ")", null);
    }

    /**
     * Object used to hold the exists_locally state and the id of an online item.
     *
     */
    private static class OnlineItemHolder {
        /**
         * Row id in Items.CONTENT_URI, used in the exists_locally update.
         */
        final long mId;

        final int mExistLocally;

        /**
         * Constructor.
         * @param id long id from the DB item
         * @param existLocally kind of state from the DB tells if item exists in local storage
         */
        OnlineItemHolder(long id, int existLocally) {
            mId = id;
            mExistLocally = existLocally;
        }
    }
}

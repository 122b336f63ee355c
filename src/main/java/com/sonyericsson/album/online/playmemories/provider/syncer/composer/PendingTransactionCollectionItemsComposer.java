/*
 * Composes one delete-collection-items request per collection for pending item removals from
 * collections. The query joins pending collection-item transactions of type 1 with their
 * collections and orders the rows by collection id, so the rows of one collection are contiguous.
 * compose walks the cursor and gathers the item online ids of each run of rows. It hands them,
 * with the collection's ids, to the shared DeleteCollectionItemsOperation. Cancellation is checked
 * in both loops and stops the walk early.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.CollectionItemsPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.DeleteCollectionItemsOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes operations for items that are pending deletion transactions and are in a collection.
 * Compose operations for all items in a collection at once and clear the items list for each
 * new collection.
 */
public class PendingTransactionCollectionItemsComposer extends BaseComposer {

    /**
     * Reconfigured with each collection's ids and items before compose is called on it.
     */
    private DeleteCollectionItemsOperation mDeleteOperation;

    /**
     * Constructor
     *
     * @param context Context
     * @param deleteOperation The delete collection item operation
     */
    public PendingTransactionCollectionItemsComposer(Context context, DeleteCollectionItemsOperation deleteOperation) {
        super(context, null);
        mDeleteOperation = deleteOperation;
    }

    /**
     * Set delete collection item operation
     *
     * @param deleteOperation The delete item operation
     */
    public void setDeleteCollectionItemsOperation(DeleteCollectionItemsOperation deleteOperation) {
        mDeleteOperation = deleteOperation;
    }

    @Override
    public Result compose() {
        Result result = Result.newOk();
        Cursor cursor = getPendingDeleteTransactions();

        try {
            if (cursor != null) {
                int idxCollectionId = cursor.getColumnIndex("_id");
                int idxCollectionOnlineId = cursor.getColumnIndex("collection_online_id");
                int idxItemOnlineId = cursor.getColumnIndex("item_online_id");
                List<String> items = new ArrayList<>();
                // Starts at 0, so a first row with any nonzero collection id looks like a new
                // collection.
                long previousCollectionId = 0;

                /** For each collection */
                while (!cursor.isAfterLast()) {
                    if (mIsCancelled) {
                        break;
                    }

                    /** Add removed items to one delete collection item operation */
                    long collectionId = 0;
                    String collectionOnlineId = null;

                    // Example with collection ids 5, 5, 7: the first row differs from 0, so
                    // previous becomes 5, the cursor steps back before the first row and this pass
                    // ends with no items. The next pass reads both 5 rows, sees 7, steps back and
                    // composes for 5. The last pass reads the 7 row; moveToNext then fails and
                    // leaves the cursor after the last row, so 7 is composed and the outer loop
                    // ends.
                    while (cursor.moveToNext()) {
                        if (mIsCancelled) {
                            break;
                        }

                        long currentCollectionId = cursor.getLong(idxCollectionId);
                        String currentCollectionOnlineId = cursor.getString(idxCollectionOnlineId);

                        /** Proceed to next collection */
                        if (previousCollectionId != currentCollectionId) {
                            previousCollectionId = currentCollectionId;
                            // Stepping back makes the next moveToNext return this row again, so
                            // the first row of the new collection is not skipped.
                            cursor.moveToPrevious();
                            break;
                        }

                        collectionId = currentCollectionId;
                        collectionOnlineId = currentCollectionOnlineId;
                        items.add(cursor.getString(idxItemOnlineId));
                    }

                    if (items.size() > 0) {
                        mDeleteOperation.setCollectionId(collectionId)
                            .setCollectionOnlineId(collectionOnlineId)
                            .setOnlineIds(items);

                        // Each compose replaces result, so the value returned is that of the last
                        // composed collection.
                        result = mDeleteOperation.compose();
                        // The same list is reused for the next collection, so it is emptied after
                        // each compose.
                        items.clear();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A result with count 0, including the initial one when nothing was composed, is replaced
        // by a fresh OK result.
        if (result.getCount() == 0) {
            result = Result.newOk();
        }

        return result;
    }

    /**
     * Selects the collection row id, collection online id and item online id for transactions of
     * type 1, ordered by the collection id that compose groups on.
     */
    private Cursor getPendingDeleteTransactions() {
        return QueryWrapper.query(
                mContext.getContentResolver(),
                CollectionItemsPendingTransactions.CONTENT_URI_PENDING_COLLECTIONS_WITH_ITEMS,
                new String[] { Collections.withName("_id"),
                        "collection_online_id",
                        "item_online_id"},
                "transaction_type=1",
                null,
                Collections.withName("_id"));
    }
}

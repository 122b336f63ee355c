/*
 * Keeps the stored collection-item rows in line with the server while collection items are synced.
 * Each onCollectionItemsCreated call inserts the received rows and records, per collection
 * database id, the ids of the supported items. onFinish then queries each recorded collection and
 * deletes the stored rows whose item id was not recorded, so pages gathered over several calls are
 * compared as one set. onCollectionItemsRemoved empties a single collection at once. onFinish and
 * onCancel both clear the map and drop it, which ends this instance's bookkeeping.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.PersistUtils;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callback implementation for {@link CollectionItemComposer}.
 */
public class CollectionItemComposerCallback implements CollectionItemComposer.Callback {
    /**
     * Only item_id is read back, because getDelta compares stored item ids against the recorded
     * ones.
     */
    private static final String[] PROJECTION_COLLECTION_ITEMS = new String[] {
            "item_id",
    };

    private static final String SELECTION_COLLECTION_ID = "collection_id=?";
    /**
     * Matches one row by both ids, so each delete operation removes a single item from a single
     * collection and leaves that item's rows in other collections alone.
     */
    private static final String SELECTION_COLLECTION_ITEMS = "collection_id=? AND item_id=?";

    private final ContentResolver mResolver;

    /**
     * Maps a collection database id to the ids of the supported items the server returned for it,
     * across all create calls. A collection that is absent from the map is never pruned by
     * onFinish.
     */
    private Map<Long, List<Long>> mMap;

    /**
     * Creates a new CollectionItemComposerCallback instance.
     *
     * @param resolver the resolver.
     */
    public CollectionItemComposerCallback(ContentResolver resolver) {
        mResolver = resolver;
        mMap = new HashMap<Long, List<Long>>();
    }

    @Override
    public Result onCollectionItemsCreated(List<CollectionItem> collectionItems) {
        CollectionItemsPersister persister = new CollectionItemsPersister(mResolver, collectionItems);
        // The insert runs before the ids are recorded, and its result is returned unchanged; the
        // ids are recorded even when the insert fails.
        Result result = persister.insert();
        addToMap(collectionItems);
        return result;
    }

    @Override
    public Result onCollectionItemsRemoved(long collectionId) {
        // Comparing against an empty list puts every stored item of the collection into the
        // difference, so all of its rows are deleted. The delete count is dropped and Ok is
        // returned regardless.
        List<Long> difference = getDelta(collectionId, Collections.<Long> emptyList());
        if (!difference.isEmpty()) {
            delete(collectionId, difference);
        }
        return Result.newOk();
    }

    @Override
    public Result onFinish() {
        // An empty map means no create call happened in this pass, so no collection is queried.
        if (!mMap.isEmpty()) {
            deleteDelta();
        }
        reset();
        return Result.newOk();
    }

    @Override
    public void onCancel() {
        reset();
    }

    private void reset() {
        mMap.clear();
        mMap = null;
    }

    /**
     * Entries are appended to rather than replaced, so a collection whose items arrive over
     * several pages collects all of them. Unsupported items are left out, so their stored rows
     * count as stale at onFinish. A collection whose items are all unsupported still gets an empty
     * list and is emptied completely.
     */
    private void addToMap(List<CollectionItem> collectionItems) {
        for (CollectionItem collectionItem : collectionItems) {
            final long collectionId = collectionItem.getCollection().getDbId();

            if (!mMap.containsKey(collectionId)) {
                mMap.put(collectionId, new ArrayList<Long>());
            }
            List<Long> itemList = mMap.get(collectionId);

            for (Item item : collectionItem.getItems()) {
                if (PersistUtils.isItemSupported(item)) {
                    itemList.add(item.getDbId());
                }
            }
        }
    }

    private void deleteDelta() {
        for (Map.Entry<Long, List<Long>> entry : mMap.entrySet()) {
            long collectionId = entry.getKey();
            List<Long> difference = getDelta(collectionId, entry.getValue());

            if (!difference.isEmpty()) {
                delete(collectionId, difference);
            }
        }
    }

    /**
     * Returns the stored item ids of the collection that are absent from newItemList, in cursor
     * order. Example: stored rows 3, 5 and 7 with newItemList [5] give [3, 7]. A null or empty
     * cursor gives an empty list, and the cursor is closed on every path. List.contains scans the
     * whole list for each row.
     */
    private List<Long> getDelta(long collectionId, List<Long> newItemList) {
        final String[] selectionArgs = new String[] { String.valueOf(collectionId) };
        Cursor c = null;
        try {
            c = QueryWrapper.query(mResolver,
                    CollectionItems.CONTENT_URI,
                    PROJECTION_COLLECTION_ITEMS,
                    SELECTION_COLLECTION_ID,
                    selectionArgs);
            if (c != null && c.getCount() > 0) {
                List<Long> difference = new ArrayList<Long>();
                final int idIndex = c.getColumnIndexOrThrow("item_id");
                while (c.moveToNext()) {
                    long id = c.getLong(idIndex);
                    if (!newItemList.contains(id)) {
                        difference.add(id);
                    }
                }
                return difference;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds one delete per id and applies them as a single batch on the provider authority. The
     * applied count is logged against the number requested and returned, though both callers
     * ignore it.
     */
    private Result delete(long collectionId, List<Long> difference) {
        BatchApplyer batchApplyer = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);
        for (long id : difference) {
            batchApplyer.add(getDeleteOperation(collectionId, id));
        }

        int result = 0;
        if (!batchApplyer.isEmpty()) {
            result = batchApplyer.apply(mResolver);
        }
        ComposeUtils.printDeleteResults(result, difference.size(), "collection-items(s)");
        return Result.newOk(result);
    }

    private ContentProviderOperation getDeleteOperation(long collectionId, long itemId) {
        final String[] selectionArgs = new String[] {
                String.valueOf(collectionId), String.valueOf(itemId)
        };
        return ContentProviderOperation
                .newDelete(CollectionItems.CONTENT_URI)
                .withSelection(SELECTION_COLLECTION_ITEMS, selectionArgs)
                .build();
    }
}

/*
 * Writes the links between one collection and its items into the collection-items table as a
 * single provider batch. For each item, insert resolves the collection's and the item's database
 * ids from their online ids and stores the item id back on the Item. It queues an insert only when
 * that pair is not yet linked. Delete queues one delete per item, matched by collection id and
 * item id. Both send the queued operations through applyBatch on a BatchApplyer for the provider
 * authority. Update writes one row directly, selected by its own database id.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.CollectionItemsMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;

/**
 * Persist a {@link CollectionItem}.
 */
public class CollectionItemPersister extends Persister {

    /** where string for a collection id item. */
    private static final String COLLECTION_ITEMS_ID_WHERE = "_id = ?";

    /** where string for a collection id. */
    private static final String COLLECTION_ITEMS_COLLECTION_ID_WHERE = "collection_id = ?";

    /** where string for an item id. */
    private static final String COLLECTION_ITEMS_ITEM_ID_WHERE = "item_id = ?";

    private final CollectionItem mCollectionItem;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param collectionItem a CollectionItem
     */
    public CollectionItemPersister(final ContentResolver resolver, final CollectionItem collectionItem) {
        super(resolver);
        mCollectionItem = collectionItem;
    }

    /**
     * This method adds all new collection items to db.
     * @throws IllegalArgumentException if any item id cannot be found.
     */
    @Override
    public Result insert() {
        // Items that are already linked yield no operation and are left out, so rerunning the same
        // collection item adds no duplicate rows.
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);

        // Insert new collection items data
        for (final Item item : mCollectionItem.getItems()) {
            final ContentProviderOperation operation = getInsertOperation(item);
            if (null != operation) {
                ba.add(operation);
            }
        }

        return applyBatch(ba);
    }


    @Override
    public Result delete() {
        BatchApplyer ba = new BatchApplyer(PlayMemoriesProvider.AUTHORITY);

        // Delete collection items data
        final String collectionId = String.valueOf(mCollectionItem.getCollection().getDbId());
        for (final Item item : mCollectionItem.getItems()) {
            ba.add(getDeleteOperation(collectionId, item));
        }

        return applyBatch(ba);
    }

    @Override
    public Result update() {
        ContentValues values = new CollectionItemsMapper(mCollectionItem).toContentValues();
        String[] selectionArgs = {
                String.valueOf(mCollectionItem.getDbId())
        };
        int noOfUpdates = mResolver.update(CollectionItems.CONTENT_URI,
                values, COLLECTION_ITEMS_ID_WHERE, selectionArgs);
        return Result.newOk(noOfUpdates);
    }

    private ContentProviderOperation getInsertOperation(final Item item) {
        ContentProviderOperation operation = null;
        // Resolves the collection row from its online id rather than using the collection object's
        // own database id.
        final long collectionId = QueryUtils.getCollectionIdFromOnlineId(mResolver,
                mCollectionItem.getCollection().getOnlineId());
        final long itemId = QueryUtils.getItemIdFromOnlineId(mResolver, item.getOnlineId());
        Preconditions.checkArgument(itemId != -1L, "Item ID "
                    + "could not be found from online ID " + item.getOnlineId());
        // Stores the resolved id on the shared Item so later calls such as delete can select by
        // it.
        item.setDbId(itemId);

        // Only insert collection items that are not already stored
        if (!QueryUtils.existsCollectionItem(mResolver, collectionId, itemId)) {
            // Wraps just this item with a collection that carries only the resolved id, and maps
            // that to the values for the new row.
            final Collection collection = new Collection().setDbId(collectionId);
            final CollectionItem collectionItem = new CollectionItem(collection);
            collectionItem.addItem(item);
            ContentValues values = new CollectionItemsMapper(collectionItem).toContentValues();
            operation = ContentProviderOperation.newInsert(CollectionItems.CONTENT_URI)
                    .withValues(values)
                    .build();
        }
        return operation;
    }

    private ContentProviderOperation getDeleteOperation(final String collectionId, final Item item) {
        final String[] selectionArgs = {
                collectionId, String.valueOf(item.getDbId())
        };
        // The two conditions are joined with AND, so only the link between this collection and
        // this item is removed, not the item's links to other collections.
        return ContentProviderOperation.newDelete(CollectionItems.CONTENT_URI)
                .withSelection(COLLECTION_ITEMS_COLLECTION_ID_WHERE + " AND " + COLLECTION_ITEMS_ITEM_ID_WHERE, selectionArgs)
                .build();
    }

}

/*
 * Writes the links between one collection and a list of items, creating any item not yet stored.
 * insert() resolves each item's db id from its online id, inserts missing items one by one through
 * ItemPersister, and queues one collection-item insert per item into a single batch for the play
 * memories provider authority. update and insertOrUpdate throw, so this persister only adds rows.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.ComposeUtils;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.CollectionItemsMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * Class for persisting the recall items.
 */
public class RecallItemsPersister extends Persister {

    /**
     * The items are mutated: insert sets each one's db id.
     */
    private final List<Item> mItems;
    /**
     * Db id of the collection that every queued mapping row points to.
     */
    private final long mCollectionId;

    /**
     * Constructor with items to insert.
     *
     * @param resolver       resolver to use.
     * @param items          A list of items to insert.
     * @param collectionId   The collection id to associate the items with
     */
    public RecallItemsPersister(final ContentResolver resolver, final List<Item> items,
            final long collectionId) {
        super(resolver);
        mItems = items;
        mCollectionId = collectionId;
    }

    @Override
    public Result insert() {
        BatchApplyer ba = new BatchApplyer(
                "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider");
        for (Item item : mItems) {
            // The id is looked up again on every call, so any id already on the item is replaced
            // by the database value.
            item.setDbId(QueryUtils.getItemIdFromOnlineId(mResolver,
                    item.getOnlineId()));
            if (!QueryUtils.isValid(item.getDbId())) {
                //insert item
                Result insertResult = new ItemPersister(mResolver, item).insert();
                // New items are inserted immediately rather than batched, because the mapping row
                // needs their id; the id is parsed from the last segment of the returned uri, so a
                // uri ending in /items/40 gives 40.
                item.setDbId(Long.parseLong(insertResult.getUri().getLastPathSegment()));
                ComposeUtils.printInsertResults(insertResult.getCount(),
                        mItems.size(), "item(s)");
            }

            // Items still without an id get no mapping row.
            if (item.getDbId() != null) {
                CollectionItem mapping = new CollectionItem(
                        new Collection().setDbId(mCollectionId))
                        .addItem(item);
                ContentValues cv = new CollectionItemsMapper(mapping).toContentValues();
                ba.add(ContentProviderOperation
                        .newInsert(CollectionItems.CONTENT_URI).withValues(cv).build());
            }
        }
        // With three items, two already stored and one new, there is one ItemPersister insert,
        // three queued mapping rows and one batch apply.
        int noOfInserts = 0;
        // An empty batch is not applied, so an empty item list gives Ok(0).
        if (!ba.isEmpty()) {
            noOfInserts = ba.apply(mResolver);
        }
        return Result.newOk(noOfInserts);
    }

    @Override
    public Result update() {
        // Item updates are refused here; the message gives the reason.
        throw new UnsupportedOperationException("Update of items table is not supported " +
                "for recall playback. All item updates should be done during " +
                "updated items sync so that we don't risk loosing any pending " +
                "transaction data");
    }

    @Override
    public Result insertOrUpdate() {
        throw new UnsupportedOperationException("Update of items table is not supported " +
                "for recall playback. All item updates should be done during " +
                "updated items sync so that we don't risk loosing any pending " +
                "transaction data");
    }
}

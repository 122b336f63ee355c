package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.util.List;

/**
 * Used when persisting List<CollectionItem>.
 */
public class CollectionItemsPersister extends Persister {

    private final List<CollectionItem> mItems;

    /**
     * Creates this object.
     * @param resolver the content resolver to use when querying
     * @param items The items
     */
    public CollectionItemsPersister(final ContentResolver resolver, final List<CollectionItem> items) {
        super(resolver);
        mItems = items;
    }

    /**
     * Inserts or updates the items and then inserts their collection items.
     */
    @Override
    public Result insert() {
        int noOfInserts = 0;
        Result result;
        for (final CollectionItem collectionItem : mItems) {
            List<Item> list = collectionItem.getItems();
            result = new ItemsPersister(mResolver, list).insertOrUpdate();
            if (result.isOk()) {
                final CollectionItemPersister persister = new CollectionItemPersister(mResolver, collectionItem);
                Result persistResult = persister.insert();
                noOfInserts += persistResult.getCount();
            }
        }

        return Result.newOk(noOfInserts);
    }

}

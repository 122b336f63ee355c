/*
 * Turns one CollectionItem into the values for a row that joins a collection to an item, storing
 * both sides by their db ids together with the visibility. A new generator is built on every
 * toContentValues call.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps {@link com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem}
 * into {@link ContentValues}.
 */
public class CollectionItemsMapper implements Mappable {

    private final CollectionItem mCollectionItem;

    /**
     * Creates a new instance.
     * @param collectionItem the CollectionItem.
     */
    public CollectionItemsMapper(CollectionItem collectionItem) {
        mCollectionItem = collectionItem;
    }

    @Override
    public ContentValues toContentValues() {
        // Only the first entry of getItems() is mapped. An empty list throws at get(0), any
        // further entries are ignored, and an entry that is not an Item fails the cast.
        return new ContentValuesGenerator()
                .putIfNotNull("collection_id",
                        mCollectionItem.getCollection().getDbId())
                .putIfNotNull("item_id",
                        ((Item) mCollectionItem.getItems().get(0)).getDbId())
                .putIfNotNull("visibility",
                        mCollectionItem.getVisibility())
                .toContentValues();
    }
}

package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps a collection items {@link Transaction} into {@link ContentValues}.
 */
public class CollectionItemsTransactionMapper implements Mappable {

    private final Transaction mTransaction;

    /**
     * Creates a new instance.
     * @param transaction the collection items transaction to map.
     */
    public CollectionItemsTransactionMapper(Transaction transaction) {
        mTransaction = transaction;
    }

    @Override
    public ContentValues toContentValues() {
        // Same layout as the other transaction mappers, except that the foreign id is stored as
        // collection_items_id and so is read as the id of a collection items row.
        return new ContentValuesGenerator()
                .putIfNotNull("transaction_type", mTransaction.getType())
                .putIfNotNull("collection_items_id", mTransaction.getForeignId())
                .toContentValues();
    }
}

package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps a collection {@link Transaction} into {@link ContentValues}.
 */
public class CollectionTransactionMapper implements Mappable {

    private final Transaction mTransaction;

    /**
     * Creates a new instance.
     * @param transaction the collection transaction to map.
     */
    public CollectionTransactionMapper(Transaction transaction) {
        mTransaction = transaction;
    }

    @Override
    public ContentValues toContentValues() {
        // The foreign id is stored as collection_id, the same key CollectionItemsMapper and
        // RecipientsMapper use for a collection's database id.
        return new ContentValuesGenerator()
                .putIfNotNull("transaction_type", mTransaction.getType())
                .putIfNotNull("collection_id", mTransaction.getForeignId())
                .toContentValues();
    }
}

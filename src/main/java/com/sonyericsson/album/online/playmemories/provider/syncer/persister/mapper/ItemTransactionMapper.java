/*
 * Maps an item Transaction into the values for one item transaction row, storing the transaction's
 * foreign id as item_id together with its type.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps an item {@link Transaction} into {@link ContentValues}.
 */
public class ItemTransactionMapper implements Mappable {

    private final Transaction mTransaction;

    /**
     * Creates a new instance.
     * @param transaction the item transaction to map.
     */
    public ItemTransactionMapper(Transaction transaction) {
        // There is no null check, so a null transaction fails with NullPointerException when
        // toContentValues calls getForeignId.
        mTransaction = transaction;
    }

    @Override
    public ContentValues toContentValues() {
        // Unlike the account user, collection and collection items transaction mappers, this one
        // also records getTransactionDate.
        return new ContentValuesGenerator()
                .putIfNotNull("item_id", mTransaction.getForeignId())
                .putIfNotNull("transaction_type", mTransaction.getType())
                .putIfNotNull("transaction_date",
                        mTransaction.getTransactionDate())
                .toContentValues();
    }
}

package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps an account user {@link Transaction} into {@link ContentValues}.
 */
public class AccountUserTransactionMapper implements Mappable {

    private final Transaction mTransaction;

    /**
     * Creates a new instance.
     * @param transaction the account user transaction to map.
     */
    public AccountUserTransactionMapper(Transaction transaction) {
        mTransaction = transaction;
    }

    @Override
    public ContentValues toContentValues() {
        // The foreign id is stored as account_user_id, so this mapper fits transactions that refer
        // to an account user row. The other transaction mappers put the same field under their own
        // key.
        return new ContentValuesGenerator()
                .putIfNotNull("transaction_type", mTransaction.getType())
                .putIfNotNull("account_user_id", mTransaction.getForeignId())
                .toContentValues();
    }
}

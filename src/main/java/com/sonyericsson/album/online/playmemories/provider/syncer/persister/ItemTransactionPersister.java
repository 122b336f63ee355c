package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.ItemsPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.ItemTransactionMapper;

/**
 * Persister for pending item transactions. Used for adding, updating and deleting the item
 * transactions the user made while they wait to be sent to the server.
 */
public class ItemTransactionPersister extends PendingTransactionPersister {

    /**
     * Creates this object.
     * @param resolver content resolver to use when writing to the provider
     * @param transaction the item transaction to persist
     */
    public ItemTransactionPersister(final ContentResolver resolver, final Transaction transaction) {
        super(resolver, transaction, ItemsPendingTransactions.CONTENT_URI, "item_id");
    }

    @Override
    protected ContentValues toContentValues() {
        return new ItemTransactionMapper(mTransaction).toContentValues();
    }

    @Override
    protected Transaction getStoredTransaction(long foreignId) {
        return QueryFacade.getItemTransaction(mResolver, foreignId);
    }
}

package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.CollectionsPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.CollectionTransactionMapper;

/**
 * Persister for pending collection transactions. Used for adding, updating and deleting the collection
 * transactions the user made while they wait to be sent to the server.
 */
public class CollectionTransactionPersister extends PendingTransactionPersister {

    /**
     * Creates this object.
     * @param resolver content resolver to use when writing to the provider
     * @param transaction the collection transaction to persist
     */
    public CollectionTransactionPersister(final ContentResolver resolver, final Transaction transaction) {
        super(resolver, transaction, CollectionsPendingTransactions.CONTENT_URI, "collection_id");
    }

    @Override
    protected ContentValues toContentValues() {
        return new CollectionTransactionMapper(mTransaction).toContentValues();
    }

    @Override
    protected Transaction getStoredTransaction(long foreignId) {
        return QueryFacade.getCollectionTransaction(mResolver, foreignId);
    }
}

/*
 * Keeps pending collection-items transaction rows in the content provider, each mapped from a
 * Transaction through CollectionItemsTransactionMapper. Insert, update and delete all address the
 * pending-transactions URI with suppress_notification=1 appended. insertOrUpdate fetches the
 * stored transaction of the same type. An equal one is left alone, a stored one with a foreign id
 * leads to an update, and otherwise a row is inserted. Update and delete match collection_items_id
 * against mTransaction's own foreign id, so that id must be set on the object first.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.CollectionItemsPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.CollectionItemsTransactionMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * Persister for CollectionItems Transactions. Used for adding, updating and deleting
 * CollectionItems transactions in the provider database
 */
public class CollectionItemsTransactionPersister extends Persister {

    /**
     * Selects by the collection-items foreign key, so update and delete reach every pending row
     * sharing it, whatever its type.
     */
    private static final String ID_WHERE = "collection_items_id=?";
    private final Transaction mTransaction;

    /**
     * Creates this object.
     * @param resolver content resolver to use when attempting to insert to the provider
     * @param transaction the CollectionItems transaction to persist
     */
    public CollectionItemsTransactionPersister(final ContentResolver resolver, final Transaction transaction)
        throws IllegalArgumentException {
        super(resolver);
        mTransaction = transaction;
    }

    @Override
    public Result insert() {
        Uri collectionItemsPendingUri = CollectionItemsPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        Uri uri = mResolver.insert(collectionItemsPendingUri, new CollectionItemsTransactionMapper(mTransaction)
                .toContentValues());
        // Returns one inserted row with its URI, or failure when the provider gives back no URI.
        return uri != null ? Result.newOk(1, uri) : Result.newFailed();
    }

    @Override
    public Result update() {
        ContentValues values = new CollectionItemsTransactionMapper(mTransaction).toContentValues();
        Uri collectionItemsPendingUri = CollectionItemsPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        int noOfUpdates = mResolver.update(collectionItemsPendingUri, values, ID_WHERE, getIdSelectionArgs());
        return Result.newOk(noOfUpdates);
    }

    @Override
    public Result insertOrUpdate() {
        Result result;
        Transaction transaction = QueryFacade.getCollectionItemsTransaction(mResolver, mTransaction.getType());
        if (mTransaction.equals(transaction)) {
            result = Result.newOk();
        } else {
            Long foreignId = transaction.getForeignId();
            result = (foreignId != null) ? update() : insert();
        }
        return result;
    }

    @Override
    public Result delete() {
        Uri collectionItemsPendingUri = CollectionItemsPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        int rowsDeleted = mResolver.delete(collectionItemsPendingUri, ID_WHERE, getIdSelectionArgs());
        // Deleting when no row matches still gives ok, with a count of 0.
        return Result.newOk(rowsDeleted);
    }

    private String[] getIdSelectionArgs() {
        // A null foreign id becomes the string "null" and so selects no rows.
        String[] selectionArgs = {String.valueOf(mTransaction.getForeignId())};
        return selectionArgs;
    }

}

package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.ItemsPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.ItemTransactionMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * Persister for pending item transactions. Used for adding, updating and deleting the item
 * transactions the user made while they wait to be sent to the server.
 */
public class ItemTransactionPersister extends Persister {

    /** Rows are keyed by item_id, filled from the transaction's foreign id. */
    private static final String ID_WHERE = "item_id=?";
    private final Transaction mTransaction;

    /**
     * Creates this object.
     * @param resolver content resolver to use when writing to the provider
     * @param transaction the item transaction to persist
     */
    public ItemTransactionPersister(final ContentResolver resolver, final Transaction transaction) {
        super(resolver);
        mTransaction = transaction;
    }

    @Override
    public Result insert() {
        Uri uri = mResolver.insert(getUri(), new ItemTransactionMapper(mTransaction).toContentValues());
        return uri != null ? Result.newOk(1, uri) : Result.newFailed();
    }

    @Override
    public Result update() {
        ContentValues values = new ItemTransactionMapper(mTransaction).toContentValues();
        int noOfUpdates = mResolver.update(getUri(), values, ID_WHERE, getIdSelectionArgs());
        return Result.newOk(noOfUpdates);
    }

    /**
     * An equal stored transaction for the same item means no write; a stored one is updated,
     * otherwise a new row is inserted.
     */
    @Override
    public Result insertOrUpdate() {
        Transaction transaction = QueryFacade.getItemTransaction(mResolver,
                mTransaction.getForeignId() != null ? mTransaction.getForeignId() : -1L);
        if (mTransaction.equals(transaction)) {
            return Result.newOk();
        }
        return transaction.getForeignId() != null ? update() : insert();
    }

    @Override
    public Result delete() {
        int rowsDeleted = mResolver.delete(getUri(), ID_WHERE, getIdSelectionArgs());
        return Result.newOk(rowsDeleted);
    }

    private static Uri getUri() {
        return ItemsPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
    }

    private String[] getIdSelectionArgs() {
        return new String[] {String.valueOf(mTransaction.getForeignId())};
    }
}

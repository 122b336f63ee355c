package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * Persister for the pending transactions of one kind (items or collections) that the user made
 * while they wait to be sent to the server. Rows are keyed by the transaction's foreign id.
 */
abstract class PendingTransactionPersister extends Persister {

    protected final Transaction mTransaction;
    private final Uri mUri;
    private final String mIdWhere;

    /**
     * @param resolver content resolver to use when writing to the provider
     * @param transaction the transaction to persist
     * @param contentUri the pending transactions table
     * @param idColumn the column holding the transaction's foreign id
     */
    PendingTransactionPersister(ContentResolver resolver, Transaction transaction, Uri contentUri,
            String idColumn) {
        super(resolver);
        mTransaction = transaction;
        mUri = contentUri.buildUpon().appendQueryParameter("suppress_notification", "1").build();
        mIdWhere = idColumn + "=?";
    }

    /** @return the row values of the transaction */
    protected abstract ContentValues toContentValues();

    /** @return the stored transaction with this foreign id */
    protected abstract Transaction getStoredTransaction(long foreignId);

    @Override
    public Result insert() {
        Uri uri = mResolver.insert(mUri, toContentValues());
        return uri != null ? Result.newOk(1, uri) : Result.newFailed();
    }

    @Override
    public Result update() {
        int noOfUpdates = mResolver.update(mUri, toContentValues(), mIdWhere, getIdSelectionArgs());
        return Result.newOk(noOfUpdates);
    }

    /**
     * An equal stored transaction for the same foreign id means no write; a stored one is
     * updated, otherwise a new row is inserted.
     */
    @Override
    public Result insertOrUpdate() {
        Transaction transaction = getStoredTransaction(
                mTransaction.getForeignId() != null ? mTransaction.getForeignId() : -1L);
        if (mTransaction.equals(transaction)) {
            return Result.newOk();
        }
        return transaction.getForeignId() != null ? update() : insert();
    }

    @Override
    public Result delete() {
        int rowsDeleted = mResolver.delete(mUri, mIdWhere, getIdSelectionArgs());
        return Result.newOk(rowsDeleted);
    }

    private String[] getIdSelectionArgs() {
        return new String[] {String.valueOf(mTransaction.getForeignId())};
    }
}

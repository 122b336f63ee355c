/*
 * Keeps pending account-user transaction rows in the content provider, each mapped from a
 * Transaction through AccountUserTransactionMapper. Insert, update and delete all address the same
 * pending-transactions URI with suppress_notification=1 appended. insertOrUpdate reads the stored
 * transaction of the same type. An equal one needs no write, a stored one with a foreign id is
 * updated, and anything else is inserted. Update and delete select rows by account_user_id equal
 * to mTransaction's own foreign id, so that id must be set before calling them.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.AccountUserPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper.AccountUserTransactionMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * Persister for AccountUser Transactions. Used for adding, updating and deleting
 * Account User transactions in the provider database
 */
public class AccountUserTransactionPersister extends Persister {

    /**
     * Selects by the account user's foreign key, so update and delete reach every row with that
     * id, whatever its transaction type.
     */
    private static final String ID_WHERE = "account_user_id=?";
    private final Transaction mTransaction;

    /**
     * Creates this object.
     * @param resolver content resolver to use when attempting to insert to the provider
     * @param transaction the AccountUser Transaction to persist
     */
    public AccountUserTransactionPersister(final ContentResolver resolver, final Transaction transaction)
        throws IllegalArgumentException {
        super(resolver);
        mTransaction = transaction;
    }

    @Override
    public Result insert() {
        Uri accountUserPendingUri = AccountUserPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        Uri uri = mResolver.insert(accountUserPendingUri, new AccountUserTransactionMapper(mTransaction)
                .toContentValues());
        // A null URI means the provider did not insert the row.
        return uri != null ? Result.newOk(1, uri) : Result.newFailed();
    }

    @Override
    public Result update() {
        ContentValues values = new AccountUserTransactionMapper(mTransaction).toContentValues();
        Uri accountUserPendingUri = AccountUserPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        int noOfUpdates = mResolver.update(accountUserPendingUri, values, ID_WHERE, getIdSelectionArgs());
        // A match on zero rows still returns ok with a count of 0, so callers must check the count
        // to notice a missing row.
        return Result.newOk(noOfUpdates);
    }

    @Override
    public Result insertOrUpdate() {
        Result result;
        Transaction transaction = QueryFacade.getAccountUserTransaction(mResolver, mTransaction.getType());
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
        Uri accountUserPendingUri = AccountUserPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        int rowsDeleted = mResolver.delete(accountUserPendingUri, ID_WHERE, getIdSelectionArgs());
        return Result.newOk(rowsDeleted);
    }

    private String[] getIdSelectionArgs() {
        // String.valueOf on a null foreign id yields the text "null", which matches no row.
        String[] selectionArgs = {String.valueOf(mTransaction.getForeignId())};
        return selectionArgs;
    }
}

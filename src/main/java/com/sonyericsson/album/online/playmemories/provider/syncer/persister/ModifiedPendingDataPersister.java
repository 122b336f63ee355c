package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import android.content.ContentResolver;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.ModifiedPendingData;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * A persister that will insert (or replace) one row at a time in the database.
 */
public class ModifiedPendingDataPersister extends Persister {
    private final Item mItem;
    private final Transaction mTransaction;

    /**
     * Creates a new ModifiedPendingDataPersister that will insert one row at a time to the database.
     * @param modifiedPendingDataToPersist the previously filled ModifiedPendingData
     * that we want to persist
     * @param resolver the ContentResolver to use during the
     * insert or update operation
     * @throws IllegalArgumentException if modifiedPendingDataToPersist does not
     * contain item and transaction
     */
    public ModifiedPendingDataPersister(final ContentResolver resolver,
            final ModifiedPendingData modifiedPendingDataToPersist) throws IllegalArgumentException {
        // The item and the transaction are checked here so that insertOrUpdate never has to handle
        // a missing one; a null argument fails with the IllegalArgumentException below.
        super(resolver);
        if (modifiedPendingDataToPersist.getItem() == null
                || modifiedPendingDataToPersist.getTransaction() == null) {
            throw new IllegalArgumentException("ModifiedPendingData must contain item and transaction");
        }
        mItem = modifiedPendingDataToPersist.getItem();
        mTransaction = modifiedPendingDataToPersist.getTransaction();
    }

    /**
     * Writes in two steps: update the item, then insert or update its transaction. A failed item
     * update is returned as is, and the transaction is not written.
     */
    @Override
    public Result insertOrUpdate() {
        Result result = Result.newFailed();
        // The item is only updated here, never inserted, so it is expected to already have a row.
        ItemPersister itemPersister = new ItemPersister(mResolver, mItem);
        result = itemPersister.update();
        // The transaction is only persisted if the item could be updated
        if (result.isOk()) {
            ItemTransactionPersister itemTransactionPersister = new ItemTransactionPersister(mResolver, mTransaction);
            result = itemTransactionPersister.insertOrUpdate();
        }
        return result;
    }

    /**
     * insert and update both take the same two-step path as insertOrUpdate.
     */
    @Override
    public Result insert() {
        return insertOrUpdate();
    }

    @Override
    public Result update() {
        return insertOrUpdate();
    }
}

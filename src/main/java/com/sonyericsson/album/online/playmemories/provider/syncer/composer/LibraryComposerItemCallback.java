/*
 * Applies the results of a library sync to the local PlayMemories provider. Updated items are
 * reconciled with pending local edits and persisted. Deleted items are first recorded in a
 * deleted-items table and then removed, and a clear removes every item of the current account
 * user. Pending modifications are read through QueryFacade as a map keyed by item online id.
 * onUpdatedItems may delete stale transactions, and onComposeFinished re-reads the map afterwards
 * to compose one modify operation per transaction still pending, so it is meant to run after the
 * item callbacks.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.ContentResolver;
import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.ModifiedPendingData;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.DeletedItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemTransactionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.ModifyItemOperation;
import com.sonyericsson.album.provider.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callback that is executed by a LibraryComposer.
 * Handles the alterations made to database and builds
 * database operations.
 */
public class LibraryComposerItemCallback implements LibraryComposer.ItemCallback {

    /**
     * Selects the item rows owned by one account user; onClearItems binds the user's database id
     * to the placeholder.
     */
    private static final String WHERE = "user_id=?";

    private final Context mContext;

    /**
     * Sets the memberfield mContext.
     *
     * @param context
     *            The context used to manage resources.
     */
    public LibraryComposerItemCallback(final Context context) {
        mContext = context;
    }

    @Override
    public Result onUpdatedItems(final List<Item> items) {
        Result result = Result.newOk();
        ContentResolver resolver = mContext.getContentResolver();
        // Keyed by item online id; each entry carries the pending local transaction for that item.
        HashMap<String, ModifiedPendingData> map = QueryFacade.getModifiedPendingData(resolver);

        if (!items.isEmpty()) {
            for (Item item : items) {
                final ModifiedPendingData pendingData = map.get(item.getOnlineId());

                if (pendingData != null) {
                    final Transaction transaction = pendingData.getTransaction();
                    // Compares the pending transaction's date with the server modification date.
                    // Example: transaction date 200 and item modified 150 means the local edit is
                    // newer, so the rating, orientations and location sent by the server are
                    // dropped from the item. With item date 250 the server edit wins and the
                    // transaction is removed instead. Equal dates count as local-newer.
                    if (transaction.getTransactionDate() >= item.getDateModified()) {
                        item.setRating(null).setThumbnailOrientation(null).setOrientation(null).setLongitude(null)
                                .setLatitude(null);
                    } else {
                        /*
                         * The server has a newer edit than the pending transaction. Delete transaction.
                         */
                        map.remove(item.getOnlineId());
                        // Removing the entry from the map as well means a later item with the same
                        // online id in this call no longer finds the deleted transaction.
                        ItemTransactionPersister transactionPersister = new ItemTransactionPersister(
                                resolver, transaction);
                        transactionPersister.delete();
                    }
                }
            }

            // Persists all items, including those with fields cleared above; on an empty list this
            // is skipped and the initial OK result is returned.
            result = new ItemsPersister(resolver, items).insertOrUpdate();
            ComposeUtils.printInsertResults(result.getCount(), items.size(), "item(s)");
        }
        return result;
    }

    @Override
    public Result onComposeFinished() {
        Result result;
        ContentResolver resolver = mContext.getContentResolver();
        // Read again here rather than kept from onUpdatedItems, so transactions deleted there are
        // no longer composed.
        HashMap<String, ModifiedPendingData> map = QueryFacade.getModifiedPendingData(resolver);

        for (Map.Entry<String, ModifiedPendingData> pendingData : map.entrySet()) {
            ModifyItemOperation modifyOp = new ModifyItemOperation(mContext, pendingData.getValue());
            modifyOp.compose();
        }

        // The result is OK whatever the compose calls did; their outcomes are not collected.
        result = Result.newOk();
        return result;
    }

    @Override
    public Result onDeleteItems(final List<Item> items) {
        ContentResolver resolver = mContext.getContentResolver();
        // Deleted ids are recorded before the item rows are removed; if that insert is not OK the
        // items are left in place and a failed result is returned.
        Result deletedInsertResult = new DeletedItemsPersister(resolver, items).insert();
        ComposeUtils.printInsertResults(deletedInsertResult.getCount(), items.size(), "deleted-item(s)");

        Result result = Result.newFailed();
        if (deletedInsertResult.isOk()) {
            result = new ItemsPersister(resolver, items).delete();
            ComposeUtils.printDeleteResults(result.getCount(), items.size(), "item(s)");
        }
        return result;
    }

    @Override
    public Result onClearItems() {
        ContentResolver resolver = mContext.getContentResolver();
        AccountUser accountUser = QueryFacade.getAccountUser(resolver);
        String[] selectionArgs = {
                String.valueOf(accountUser.getUser().getDbId())
        };
        // Returns the number of deleted rows; zero still yields an OK result carrying a count of
        // 0.
        int result = resolver.delete(Items.CONTENT_URI, WHERE, selectionArgs);
        if (result > 0) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Cleared library items, " + result + " deleted.");
        }
        return Result.newOk(result);
    }
}

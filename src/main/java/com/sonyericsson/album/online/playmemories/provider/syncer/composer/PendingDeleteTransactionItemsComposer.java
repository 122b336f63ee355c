/*
 * Sends locally pending item deletions to the server in one batch. getPendingDeleteIds reads the
 * local item ids whose pending transaction has the delete type. compose maps them to server online
 * ids through the items table and hands the full list to the injected DeleteItemsOperation, which
 * composes a single request. If either step yields nothing, the call ends with an OK result.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.ItemsPendingTransactionType;
import com.sonyericsson.album.online.playmemories.provider.ItemsPendingTransactions;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.DeleteItemsOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class composes pending delete transactions and sends them to the server.
 */
public class PendingDeleteTransactionItemsComposer extends BaseComposer {

    /**
     * The placeholder is bound to the delete-item transaction type when the pending-transactions
     * table is queried.
     */
    private static final String TRANSACTION_TYPE_SELECTION = "transaction_type = ?";

    /**
     * Only the local item id is read from each pending transaction row.
     */
    private static final String[] ITEMS_PROJECTION = {
            "item_id"
    };

    /**
     * Reused for each compose call and replaced by the setter; it receives the online ids before
     * compose runs on it.
     */
    private DeleteItemsOperation mDeleteItemsOperation;

    /**
     * Sets the Context
     *
     * @param context The Context
     * @param deleteItemsOperation Delete items operation
     */
    public PendingDeleteTransactionItemsComposer(final Context context, DeleteItemsOperation deleteItemsOperation) {
        // No response creator is given; server communication is left to the delete operation.
        super(context, null);
        mDeleteItemsOperation = deleteItemsOperation;
    }

    /**
     * Set delete items operation
     *
     * @param deleteItemsOperation Delete items operation
     */
    public void setDeleteItemsOperation(DeleteItemsOperation deleteItemsOperation) {
        mDeleteItemsOperation = deleteItemsOperation;
    }

    @Override
    public Result compose() {
        List<Long> deleteIds = getPendingDeleteIds();
        if (deleteIds.isEmpty()) {
            return Result.newOk();
        }

        /** Go and fetch our object ids to delete */
        List<String> onlineIds = new ArrayList<>();
        // Ids are longs, so the joined list is plain numbers, e.g. [3, 8] gives the selection _id
        // IN (3,8). Ids with no matching item row simply yield no online id.
        Cursor cursor = QueryWrapper.query(
                mContext.getContentResolver(), Items.CONTENT_URI,
                new String[] {"item_online_id"},
                "_id IN (" + TextUtils.join(",", deleteIds) + ")", null);

        if (cursor != null) {
            try {
                int onlineIdIx = cursor.getColumnIndex("item_online_id");

                while (cursor.moveToNext()) {
                    onlineIds.add(cursor.getString(onlineIdIx));
                }
            } finally {
                cursor.close();
            }
        }

        Result result;

        // Pending deletes whose items are all gone locally produce no online ids, and then no
        // request is composed.
        if (onlineIds.isEmpty()) {
            result = Result.newOk();
        } else {
            mDeleteItemsOperation.setOnlineIds(onlineIds);
            // The operation's result becomes this composer's result.
            result = mDeleteItemsOperation.compose();
        }

        return result;
    }

    /**
     * Select all items that has pending delete transaction
     *
     * @return list of item ids
     */
    private List<Long> getPendingDeleteIds() {
        Cursor cursor = QueryWrapper.query(
                mContext.getContentResolver(),
                ItemsPendingTransactions.CONTENT_URI,
                ITEMS_PROJECTION,
                TRANSACTION_TYPE_SELECTION,
                new String[] { String.valueOf(ItemsPendingTransactionType.DELETE_ITEM)});

        List<Long> result = new ArrayList<>();

        if (cursor != null) {
            try {
                int itemIdIx = cursor.getColumnIndex("item_id");

                // Ids come in cursor order, and a duplicate is kept if several delete transactions
                // name the same item.
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(itemIdIx));
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }
}

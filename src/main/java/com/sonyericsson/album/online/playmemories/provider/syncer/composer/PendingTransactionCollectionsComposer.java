/*
 * Sends locally pending collection deletions to the server, one request per collection.
 * getPendingDeleteIds reads the collection ids whose pending transaction has the delete-collection
 * type. compose turns them into online ids through the collections table, then reconfigures and
 * composes the single injected DeleteCollectionOperation for each id, appending every outcome to
 * one result. When there are no pending ids, or none still present locally, the result is OK and
 * nothing is sent.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.CollectionsPendingTransactionType;
import com.sonyericsson.album.online.playmemories.provider.CollectionsPendingTransactions;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.DeleteCollectionOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Compose delete transactions for collections and send them to server.
 */
public class PendingTransactionCollectionsComposer extends BaseComposer {

    /**
     * The placeholder is bound to the delete-collection transaction type.
     */
    private static final String TRANSACTION_TYPE_SELECTION = "transaction_type = ?";

    /**
     * Only the local collection id is read from each pending transaction row.
     */
    private static final String[] COLLECTIONS_PROJECTION = {
            "collection_id"
    };

    /**
     * Shared by all collections of a compose call; setDeleteCollectionsOperation swaps it.
     */
    private DeleteCollectionOperation mDeleteCollectionOperation;

    /**
     * Constructor
     *
     * @param context Context
     * @param deleteCollectionOperation Delete collection operation
     */
    public PendingTransactionCollectionsComposer(final Context context, DeleteCollectionOperation deleteCollectionOperation) {
        super(context, null);
        mDeleteCollectionOperation = deleteCollectionOperation;
    }

    /**
     * Set delete collection operation
     *
     * @param deleteCollectionOperation Delete collection operation
     */
    public void setDeleteCollectionsOperation(DeleteCollectionOperation deleteCollectionOperation) {
        mDeleteCollectionOperation = deleteCollectionOperation;
    }

    @Override
    public Result compose() {
        List<Long> deleteIds = getPendingDeleteIds();
        if (deleteIds.isEmpty()) {
            return Result.newOk();
        }

        /** Go and fetch our object ids to delete */
        List<String> onlineIds = new ArrayList<>();
        // Example: pending ids [4, 9] give the selection _id IN (4,9); collections that no longer
        // have a row here are left out of onlineIds.
        Cursor cursor = QueryWrapper.query(
                mContext.getContentResolver(), Collections.CONTENT_URI,
                new String[] {"collection_online_id"},
                "_id IN (" + TextUtils.join(",", deleteIds) + ")", null);

        if (cursor != null) {
            try {
                int onlineIdIx = cursor.getColumnIndex("collection_online_id");

                while (cursor.moveToNext()) {
                    onlineIds.add(cursor.getString(onlineIdIx));
                }
            } finally {
                cursor.close();
            }
        }

        Result result = Result.newOk();

        // Collections are deleted one request at a time; an empty onlineIds leaves the initial OK
        // result.
        for (String onlineId : onlineIds) {
            // The online id read above is what is passed to setCollectionId.
            mDeleteCollectionOperation.setCollectionId(onlineId);
            // Appending combines each collection's outcome into the one returned result.
            result.append(mDeleteCollectionOperation.compose());
        }

        return result;
    }

    /**
     * Reads one collection id per matching pending transaction row, in cursor order; a null cursor
     * gives an empty list.
     */
    private List<Long> getPendingDeleteIds() {
        Cursor cursor = QueryWrapper.query(
                mContext.getContentResolver(),
                CollectionsPendingTransactions.CONTENT_URI,
                COLLECTIONS_PROJECTION,
                TRANSACTION_TYPE_SELECTION,
                new String[] { String.valueOf(CollectionsPendingTransactionType.DELETE_COLLECTION)});

        List<Long> result = new ArrayList<>();

        if (cursor != null) {
            try {
                int collectionIdIx = cursor.getColumnIndex("collection_id");

                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(collectionIdIx));
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }
}

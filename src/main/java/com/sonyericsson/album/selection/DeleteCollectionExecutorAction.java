/*
 * Deletes an online collection by recording a pending transaction for it, passing 1, through the
 * content resolver; only if that insert succeeds are the collection and its items set to
 * visibility 0 and a sync of pending transactions started. The returned result carries whether the
 * insert succeeded.
 */
package com.sonyericsson.album.selection;

import android.content.ContentResolver;
import android.content.Context;

import com.sonyericsson.album.adapter.PlayMemoriesCollection;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;

/**
 * Delete action on collection.
 */
public class DeleteCollectionExecutorAction implements ExecutorAction {

    private final Context mContext;
    private final PlayMemoriesCollection mCollection;

    /**
     * DeleteCollectionExecutorAction constructor
     *
     * @param context context
     * @param collection PlayMemoriesCollection
     */
    public DeleteCollectionExecutorAction(Context context, PlayMemoriesCollection collection) {
        mContext = context;
        mCollection = collection;
    }

    @Override
    public ExecutorActionResult performAction(Context context) {
        // The resolver comes from the context given at construction; the context passed to
        // performAction is not used.
        ContentResolver resolver = mContext.getContentResolver();
        Collection collection = new Collection().setDbId(mCollection.getAlbumId())
                .setOnlineId(mCollection.getOnlineId());
        // The visibility changes and the sync run only when this returns true; on false nothing
        // else is touched and a failed result is returned.
        boolean success = PlayMemoriesUtils.insertPendingCollectionTransaction(
                resolver, collection, 1);
        // Hide the collection and its contents locally
        if (success) {
            PlayMemoriesUtils.setCollectionVisibility(resolver, collection.getDbId(), 0);
            PlayMemoriesUtils.setCollectionItemsVisibility(resolver, null, collection.getDbId(), 0);
            // Sync the pending transactions with PMO.
            PlayMemoriesUtils.syncPlayMemoriesPendingTransactions(mContext);
        }
        return new ExecutorActionResult(success);
    }
}

package com.sonyericsson.album.selection;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.sonyericsson.album.ContentResolverProxy;
import com.sonyericsson.album.util.SelectionSplitter;
import com.sonyericsson.scenic.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for an executor action that could support both collection items or marker items as
 * source.
 */
abstract class MultiSourceExecutorAction implements ExecutorAction {

    protected final MultiSourceExecutorActionListener mMultiSourceExecutorActionListener;

    protected final ContentResolver mResolver;

    public interface MultiSourceExecutorActionListener {
        /**
         * Called from the worker thread that runs performAction.
         */
        void onProgress(Integer... values);
    }

    /**
     * Creates an executor action.
     *
     * @param resolver the ContentResolver
     * @param listener the listener
     */
    MultiSourceExecutorAction(ContentResolver resolver,
            MultiSourceExecutorActionListener listener) {
        mResolver = resolver;
        mMultiSourceExecutorActionListener = listener;
    }

    /**
     * Prepares this executor by collecting the media store uris to perform the action on.
     *
     * @param uris output parameter, where implementing classes should add uris
     */
    protected abstract void prepare(List<Uri> uris);

    /**
     * Performs the action.
     *
     * @param context The context, needed for database operations.
     * @return the result of the performed action
     */
    @Override
    public ExecutorActionResult performAction(Context context) {
        List<Uri> uris = new ArrayList<Uri>();
        prepare(uris);

        // Starts as success. If prepare adds no Uri, performForLocalUris is never called and this
        // success result is returned unchanged.
        ExecutorActionResult result = new ExecutorActionResult(true);

        if (uris.size() > 0) {
            result.append(performForLocalUris(uris));
        }
        return result;
    }

    /**
     * Method to simplify performing actions on the items.
     *
     * @param uris the uris to perform the action on
     * @return the result of the performed action
     */
    protected abstract ExecutorActionResult performForLocalUris(List<Uri> uris);

    /**
     * Updates the provided uri with the provided content values, for all updates defined in the
     * provided {@link SelectionSplitter} instance.
     *
     * @param uri The uri on which the action should be performed.
     * @param contentValues The content values to update with.
     * @param selection The selection to execute action for.
     * @return The number of updated rows.
     */
    protected int bulkUpdate(Uri uri, ContentValues contentValues, SelectionSplitter selection) {
        int nbrOfBatches = selection.getNbrOfBatches();
        int updateRowCount = 0;
        // Batches run independently. A batch that throws SQLiteException is logged and skipped,
        // earlier batches are not rolled back, and the count covers only successful batches.
        for (int i = 0; i < nbrOfBatches; i++) {
            try {
                updateRowCount += mResolver.update(uri, contentValues,
                        selection.getSelectionForBatch(i), null);
            } catch (SQLiteException e) {
                Logger.e("SQLite threw an exception when updating. ", e);
            }
        }
        return updateRowCount;
    }

    /**
     * Deletes items from the provided uri, for all batches defined in the
     * provided {@link SelectionSplitter} instance.
     *
     * @param uri The uri on which the action should be performed.
     * @param selection The selection to execute action for.
     * @param waitForConfirmation If true, the performed batch sizes are notified.
     * @return The number of deleted rows.
     */
    protected int bulkDelete(Uri uri, SelectionSplitter selection, boolean waitForConfirmation) {
        // Deletes go through the proxy, while bulkUpdate calls the resolver directly.
        ContentResolverProxy contentResolverProxy = ContentResolverProxy.create(
                mResolver);
        int batchSize = 0;
        if (waitForConfirmation) {
            // A zero is reported first so listeners see the start before any batch runs.
            notifyPerformedBatchSize(batchSize);
        }

        int nbrOfBatches = selection.getNbrOfBatches();
        int deleteRowCount = 0;
        for (int i = 0; i < nbrOfBatches; i++) {
            try {
                deleteRowCount += contentResolverProxy.delete(uri,
                        selection.getSelectionForBatch(i), null);
            } catch (SQLiteException e) {
                Logger.e("SQLite threw an exception when deleting. ", e);
            }
            if (waitForConfirmation) {
                // Reported after every batch, including one that threw, so progress counts
                // attempted rows, not deleted ones.
                notifyPerformedBatchSize(selection.getCurrentBatchSizeFromIndex(i));
            }
        }
        return deleteRowCount;
    }

    /**
     * Notifies about how many items that has been performed.
     *
     * @param progress how many items that has been performed
     */
    protected void notifyPerformedBatchSize(int progress) {
    }
}

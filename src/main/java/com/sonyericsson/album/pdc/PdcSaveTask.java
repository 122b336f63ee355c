/*
 * Base class for PDC save tasks. On the background thread it takes the first parameter as the
 * focus photo, queries the album items grouped with it by file path and bucket id, and hands both
 * to the subclass hook. A non-null hook result is reported to the action manager before being
 * returned, while null means the save did not happen. It also provides deleteParentFolder for
 * removing a folder emptied by a move.
 */
package com.sonyericsson.album.pdc;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTask;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;

import java.io.File;
import java.util.List;

/**
 * Abstract class for saving PDC images. Extend this class for saving.
 *
 */
abstract class PdcSaveTask extends ItemSaveTask {

    protected PdcSaveTask(Context context, ItemSaveTaskActionManager itemSaveTaskActionManager) {
        super(context, itemSaveTaskActionManager);
    }

    @Override
    protected ItemSaveResult doInBackground(AlbumItem... params) {
        try {
            // Only params[0] is used. A null focus throws IllegalArgumentException, which is not
            // caught here.
            AlbumItem focusItem = params[0];
            if (focusItem == null) {
                throw new IllegalArgumentException("No Predictive Capture photo to save");
            }
            String filePath = focusItem.getFileUri();
            List<AlbumItem> pdcItems = AggregatorUtil.getAlbumItems(mContext,
                    PdcQueryHelper.createProperties(mContext, filePath, focusItem.getBucketId()));
            ItemSaveResult result = onSavePdcItems(focusItem, pdcItems);
            if (result != null) {
                mItemSaveTaskActionManager.onItemSaved(result);
            }
            return result;
        } catch (InterruptedException e) {
            // An interruption during a save ends the task with a null result and no onItemSaved
            // call.
            return null;
        }
    }

    /**
     * Deletes the given folder if it is empty and rescans its path.
     */
    protected void deleteParentFolder(String parentDirPath) throws InterruptedException {
        File parent = new File(parentDirPath);
        File[] listFiles = parent.listFiles();
        // File.listFiles returns null when the path is not a directory or cannot be read, and
        // nothing is deleted in that case.
        if (listFiles == null) {
            // not a directory
            return;
        } else if (listFiles.length != 0) {
            // not empty
            return;
        }

        boolean removed = false;
        // Folders flagged by needDocumentProcessing are deleted through DocumentProviderUtils, and
        // all others by File.delete.
        if (DocumentProviderUtils.needDocumentProcessing(parent)) {
            removed = DocumentProviderUtils.deleteDocument(mContext, parent);
        } else {
            removed = parent.delete();
        }

        if (removed) {
            // Update the media store for the removed folder.
            MediaScannerUtil.scanFileSyncOrThrow(mContext, parentDirPath);
        } else {
            Logger.w("Failed to delete directory : " + parentDirPath);
        }
    }

    /**
     * Called on background thread for each save request.
     */
    @WorkerThread
    protected abstract ItemSaveResult onSavePdcItems(AlbumItem focusItem, List<AlbumItem> pdcItems)
            throws InterruptedException;
}

/*
 * Saves a chosen subset of a burst by moving it out of the burst folder and deleting everything
 * else in that folder. Given the moments cover item, it checks that the cover's folder is writable
 * and loads every item of the cover's bucket. Any bucket item not chosen is treated as temporary
 * and is deleted first. The chosen items are then moved into the save directory that
 * ManualBurstSaveRequest derives, and the emptied burst folder is removed and rescanned. A failure
 * at any step before the folder removal returns null, while a successful run returns the moved
 * items newest first, with focus on the newest one that moved.
 */
package com.sonyericsson.album.burst;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.io.MediaFileOperator;
import com.sonyericsson.album.io.MediaFileUtils;
import com.sonyericsson.album.io.OperationProgress;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.FocusItem;
import com.sonyericsson.album.selection.ItemSaveRequest;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.selection.SavedItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The ManualBurstSaveAndDeleteTask class.
 * Save manual burst items and delete temporary items.
 */
public class ManualBurstSaveAndDeleteTask extends ManualBurstSaveTask {

    /**
     * Constructor.
     */
    public ManualBurstSaveAndDeleteTask(Context context, ItemSaveTaskActionManager manager,
                                        List<AlbumItem> manualBurstItems) {
        super(context, manager, manualBurstItems);
    }

    @Override
    @WorkerThread
    protected ItemSaveResult onSaveManualBurstItems(AlbumItem momentsCoverItem,
                                                    List<AlbumItem> items)
            throws InterruptedException {
        // doInBackground already throws on a null cover, so this guard only matters for direct
        // callers; a null result means the action manager is never told of a save.
        if (momentsCoverItem == null) {
            return null;
        }
        // The cover's parent is the burst folder, and both the delete and the move work on files
        // there, so writability is checked on that folder.
        File parentDir = new File(momentsCoverItem.getFileUri()).getParentFile();
        if (!FileUtils.isWritableStorage(mContext, parentDir)) {
            return null;
        }

        // These are all items in the cover's bucket, both chosen and unchosen; an empty bucket
        // leaves nothing to save or delete.
        List<AlbumItem> movedItems = AggregatorUtil.getAlbumItems(mContext,
                BurstPropertiesFactory.newProperties(mContext, momentsCoverItem.getBucketId()));
        if (movedItems.isEmpty()) {
            return null;
        }

        // Every bucket item missing from the chosen list is temporary, e.g. a bucket of A, B, C, D
        // with B and D chosen marks A and C for deletion.
        List<AlbumItem> temporaryItems = new ArrayList<>();
        for (AlbumItem item : movedItems) {
            if (!items.contains(item)) {
                temporaryItems.add(item);
            }
        }

        ItemSaveRequest request = new ManualBurstSaveRequest()
                .addItemsToSave(items)
                .addItemsToDelete(temporaryItems);
        // The save directory is the grandparent of the chosen items' folder; if the request
        // recorded none, nothing is touched and null is returned.
        if (!request.isSaveDirectoryAvailable()) {
            return null;
        }

        List<AlbumItem> toCopy = request.getItemsToSave();
        // A sorted copy keeps the request's list and the caller's list in their own order; sorting
        // is by file path string.
        final List<AlbumItem> sortedManualBurstItems = new ArrayList<>(toCopy);
        Collections.sort(sortedManualBurstItems, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem lhs, AlbumItem rhs) {
                return lhs.getFileUri().compareTo(rhs.getFileUri());
            }
        });

        // Deletion runs before the move, so a failed delete returns null with the chosen files
        // still in the burst folder and no move attempted.
        if (temporaryItems.isEmpty()) {
            //do nothing.
        } else {
            MediaFileOperator.DeleteOperationResult result = new MediaFileOperator(mContext)
                    .addAlbumItems(request.getItemsToDelete())
                    .setOnProgressListener(new MediaFileOperator.OnProgressListener() {
                        @Override
                        public void onProgressUpdate(OperationProgress progress) {
                        }
                    })
                    .delete();
            if (result.getStatus() != MediaFileOperator.DeleteOperationStatus.COMPLETED) {
                return null;
            }
        }

        // The fallback timestamp for the naming helper comes from the first item in the caller's
        // list order, not from the sorted list.
        MediaFileOperator.FilenameProvider<String> filenameProvider =
                createFilenameProvider(items.get(0).getDateTaken());
        // Passing the shared operator signal lets cancelSaveTask reach the move while it is
        // running.
        MediaFileOperator.MoveOperationResult moveResult = new MediaFileOperator(mContext)
                .addAlbumItems(sortedManualBurstItems)
                .setOnProgressListener(new MediaFileOperator.OnProgressListener() {
                    @Override
                    public void onProgressUpdate(OperationProgress progress) {
                    }
                })
                .setFilenameProvider(filenameProvider)
                .move(request.getSaveDirectoryPath(), mOperatorSignal);
        if (moveResult.getStatus() != MediaFileOperator.OperationStatus.COMPLETED) {
            return null;
        }
        // After the move the burst folder is removed, through the document provider when the file
        // needs it and by a plain delete otherwise; a failure is only logged and the save still
        // counts as done.
        String deleteFileUri = request.getParentDirectoryPath();
        File deleteFile = new File(deleteFileUri);
        boolean isDeleted = DocumentProviderUtils.needDocumentProcessing(deleteFile)
                ? DocumentProviderUtils.deleteDocument(mContext, deleteFile)
                : deleteFile.delete();
        if (isDeleted) {
            MediaScannerUtil.scanFileSyncOrThrow(mContext, deleteFileUri);
        } else {
            Logger.w("Failed to delete directory : " + deleteFileUri);
        }
        // The result is built in newest-first order so that the focus lands on the newest moved
        // item.
        return createSaveResult(sortBurstItems(items), moveResult);
    }

    /**
     * Sorts by date taken, newest first, e.g. dates 100, 300, 200 become 300, 200, 100; comparing
     * with operators instead of subtracting keeps large long values from overflowing.
     */
    private List<AlbumItem> sortBurstItems(List<AlbumItem> manualBurstItems) {
        List<AlbumItem> sortedItems = new ArrayList<>(manualBurstItems);
        Collections.sort(sortedItems, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem lhs, AlbumItem rhs) {
                long leftDateTaken = lhs.getDateTaken();
                long rightDateTaken = rhs.getDateTaken();
                return
                        (rightDateTaken < leftDateTaken)
                                ? -1
                                : ((rightDateTaken == leftDateTaken) ? 0 : 1);
            }
        });
        return sortedItems;
    }

    /**
     * Items with no status in the move result are skipped, and the first item that has one sets
     * the focus.
     */
    @NonNull
    private ItemSaveResult createSaveResult(List<AlbumItem> burstItems,
                                            MediaFileOperator.MoveOperationResult result) {
        ItemSaveResult saveResult = new ItemSaveResult();
        for (int index = 0, size = burstItems.size(); index < size; index++) {
            AlbumItem burstItem = burstItems.get(index);
            MediaFileUtils.Result itemResult = result.getItemStatus(burstItem);
            if (itemResult == null) {
                continue;
            }
            if (!saveResult.hasFocusItem()) {
                saveResult.setFocusItem(new FocusItem(itemResult.getContentUri(), itemResult.getFilePath()));
            }
            saveResult.addSaveItem(SavedItem.fromResult(itemResult));
        }
        return saveResult;
    }
}

/*
 * Saves only the focused photo of a Predictive Capture group and discards the rest. After checking
 * that the focus file's folder is writable, it splits the group into the focused item and the
 * others and tracks the focused index. It then deletes the others, moves the focused file to the
 * save directory, removes the emptied folder and returns a result with that single item.
 */
package com.sonyericsson.album.pdc;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.io.MediaFileOperator;
import com.sonyericsson.album.io.MediaFileUtils;
import com.sonyericsson.album.io.OperationProgress;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.pdc.idd.IddSavePdcImageEvent;
import com.sonyericsson.album.selection.FocusItem;
import com.sonyericsson.album.selection.ItemSaveRequest;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.selection.SavedItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Save selected Predictive Capture photo.
 *
 */
public class PdcSaveSelectedTask extends PdcSaveTask {

    public PdcSaveSelectedTask(Context context, ItemSaveTaskActionManager itemSaveTaskActionManager) {
        super(context, itemSaveTaskActionManager);
    }

    @Override
    protected ItemSaveResult onSavePdcItems(AlbumItem focusItem, List<AlbumItem> pdcItems)
            throws InterruptedException {
        File parentFolder = new File(focusItem.getFileUri()).getParentFile();
        if (!FileUtils.isWritableStorage(mContext, parentFolder)) {
            // When this returns null, nothing has been deleted or moved.
            return null;
        }

        String focusedItemUri = focusItem.getFileUri();
        List<AlbumItem> itemsToDelete = new ArrayList<AlbumItem>();
        // Items are matched by file URI string. For URIs [a, b, c] with focus b, clickedIndex is 1
        // and a and c go to itemsToDelete. If no URI matches, clickedIndex stays 0 and every group
        // item is deleted.
        int clickedIndex = 0;
        int pdcItemCount = pdcItems.size();
        for (int i = 0; i < pdcItemCount; i++) {
            AlbumItem item = pdcItems.get(i);
            if (TextUtils.equals(focusedItemUri, item.getFileUri())) {
                clickedIndex = i;
            } else {
                itemsToDelete.add(item);
            }
        }
        sendSaveImageEvent(clickedIndex);

        ItemSaveRequest saveRequest = new PdcSaveRequest().addItemsToSave(focusItem).addItemsToDelete(itemsToDelete);
        if (!saveRequest.isSaveDirectoryAvailable()) {
            // Nothing has been deleted or moved yet when this returns null.
            return null;
        }

        // Delete non saved image first.
        if (!itemsToDelete.isEmpty()) {
            // Deletion runs before the move and must fully complete. Any other status stops the
            // save before the focused file is touched.
            MediaFileOperator.DeleteOperationStatus status = new MediaFileOperator(mContext)
                    .addAlbumItems(saveRequest.getItemsToDelete())
                    .setOnProgressListener(new MediaFileOperator.OnProgressListener() {
                        @Override
                        public void onProgressUpdate(OperationProgress progress) {
                            // Do nothing.
                        }
                    })
                    .delete().getStatus();
            if (status != MediaFileOperator.DeleteOperationStatus.COMPLETED) {
                return null;
            }
        }

        // Move selected image.
        MediaFileOperator.MoveOperationResult saveResult = new MediaFileOperator(mContext)
                .addAlbumItems(saveRequest.getItemsToSave())
                .setOnProgressListener(new MediaFileOperator.OnProgressListener() {
                    @Override
                    public void onProgressUpdate(OperationProgress progress) {
                        // Do nothing.
                    }
                })
                .move(saveRequest.getSaveDirectoryPath());
        if (saveResult.getStatus() != MediaFileOperator.OperationStatus.COMPLETED) {
            return null;
        }
        // The folder is removed only if the move left it empty.
        deleteParentFolder(saveRequest.getParentDirectoryPath());

        ItemSaveResult result = new ItemSaveResult();
        // The focus item's own move status supplies both the saved entry and the new focus content
        // URI and file path.
        MediaFileUtils.Result status = saveResult.getItemStatus(focusItem);
        result.addSaveItem(SavedItem.fromResult(status));
        result.setFocusItem(new FocusItem(status.getContentUri(), status.getFilePath()));
        return result;
    }

    private void sendSaveImageEvent(int index) {
        if (isCancelled()) {
            return;
        }
        // The event carries a single index: the focused item's position in pdcItems.
        List<Integer> indice = new ArrayList<Integer>();
        indice.add(Integer.valueOf(index));
        IddSavePdcImageEvent.trackEvent(indice);
    }
}

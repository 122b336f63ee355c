/*
 * Saves every photo in a Predictive Capture group. It tracks an event covering all their indices,
 * collects the files in a PdcSaveRequest, and moves them in file-URI order to the directory above
 * their shared folder. It then removes that folder if it is now empty and builds a result marking
 * the focus item.
 */
package com.sonyericsson.album.pdc;

import android.content.Context;

import com.sonyericsson.album.io.MediaFileOperator;
import com.sonyericsson.album.io.MediaFileUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.pdc.idd.IddSavePdcImageEvent;
import com.sonyericsson.album.selection.FocusItem;
import com.sonyericsson.album.selection.ItemSaveRequest;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.selection.SavedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Save all Predictive Capture photos.
 *
 */
public class PdcSaveAllTask extends PdcSaveTask {

    public PdcSaveAllTask(Context context, ItemSaveTaskActionManager itemSaveTaskActionManager) {
        super(context, itemSaveTaskActionManager);
    }

    @Override
    protected ItemSaveResult onSavePdcItems(AlbumItem focusItem, List<AlbumItem> pdcItems)
            throws InterruptedException {
        sendSaveImageEvent(pdcItems);

        ItemSaveRequest saveRequest = new PdcSaveRequest().addItemsToSave(pdcItems);
        if (!saveRequest.isSaveDirectoryAvailable()) {
            // A null result signals failure to PdcSaveTask.doInBackground, which then skips
            // onItemSaved.
            return null;
        }

        List<AlbumItem> items = saveRequest.getItemsToSave();
        ArrayList<AlbumItem> sorted = new ArrayList<AlbumItem>(items);
        // Items are moved in lexicographic order of their file URI strings, so .../g/1.jpg goes
        // before .../g/2.jpg whatever order the query returned.
        Collections.sort(sorted, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem lhs, AlbumItem rhs) {
                return lhs.getFileUri().compareTo(rhs.getFileUri());
            }
        });

        MediaFileOperator.MoveOperationResult saveResult = new MediaFileOperator(mContext).addAlbumItems(sorted)
                .move(saveRequest.getSaveDirectoryPath());
        if (saveResult.getStatus() != MediaFileOperator.OperationStatus.COMPLETED) {
            return null;
        }
        // Runs only after a completed move, when the group folder may have been left empty.
        deleteParentFolder(saveRequest.getParentDirectoryPath());

        ItemSaveResult result = new ItemSaveResult();
        // The result follows pdcItems, not the sorted list, so its entries keep the query order.
        for (AlbumItem item : pdcItems) {
            MediaFileUtils.Result status = saveResult.getItemStatus(item);
            result.addSaveItem(SavedItem.fromResult(status));
            if (focusItem.equals(item)) {
                result.setFocusItem(new FocusItem(status.getContentUri(), status.getFilePath()));
            }
        }
        return result;
    }

    private void sendSaveImageEvent(List<AlbumItem> items) {
        if (isCancelled()) {
            return;
        }
        // The indices are positions only: three items yield [0, 1, 2].
        final int size = items.size();
        List<Integer> indice = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            indice.add(Integer.valueOf(i));
        }
        IddSavePdcImageEvent.trackEvent(indice);
    }
}

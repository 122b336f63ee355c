/*
 * Copies the chosen burst items into the save directory with burst-style names and leaves the
 * originals and the unchosen items in place. The copy runs in file-path order, and the result
 * lists one saved entry for each chosen item in the caller's order. Focus goes to the bucket's
 * current burst cover when one exists.
 */
package com.sonyericsson.album.burst;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.io.MediaFileOperator;
import com.sonyericsson.album.io.MediaFileUtils;
import com.sonyericsson.album.list.AlbumItem;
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
 * The ManualBurstSaveSeparatelyTask class.
 * Save manual burst items and do not delete temporary items.
 */
public class ManualBurstSaveSeparatelyTask extends ManualBurstSaveTask {

    /**
     * Constructor.
     */
    public ManualBurstSaveSeparatelyTask(Context context, ItemSaveTaskActionManager manager, List<AlbumItem> burstItems) {
        super(context, manager, burstItems);
    }

    @Override
    @WorkerThread
    protected ItemSaveResult onSaveManualBurstItems(AlbumItem momentUpdateItem, List<AlbumItem> burstItems)
            throws InterruptedException {
        // Only items to save are added, so the request yields a save directory but nothing is ever
        // deleted.
        ItemSaveRequest request = new ManualBurstSaveRequest().addItemsToSave(burstItems);
        if (!request.isSaveDirectoryAvailable()) {
            return null;
        }
        List<AlbumItem> toCopy = request.getItemsToSave();
        List<AlbumItem> sortedManualBurstItems = new ArrayList<>(toCopy);
        // Items are copied in file-path order; the sorted copy leaves the caller's list untouched.
        Collections.sort(sortedManualBurstItems, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem lhs, AlbumItem rhs) {
                return lhs.getFileUri().compareTo(rhs.getFileUri());
            }
        });
        // The fallback date for names is taken from the item with the smallest path, which is the
        // first item after sorting.
        MediaFileOperator.FilenameProvider<String> filenameProvider =
                createFilenameProvider(sortedManualBurstItems.get(0).getDateTaken());
        // The shared operator signal lets cancelSaveTask stop the copy; any status other than
        // COMPLETED yields null.
        MediaFileOperator.CopyOperationResult copyResult = new MediaFileOperator(mContext)
                .addAlbumItems(sortedManualBurstItems)
                .setFilenameProvider(filenameProvider)
                .copy(request.getSaveDirectoryPath(), mOperatorSignal);
        if (copyResult.getStatus() != MediaFileOperator.OperationStatus.COMPLETED) {
            return null;
        }
        // Saved entries follow the caller's list order rather than the copy order.
        ItemSaveResult result = new ItemSaveResult();
        for (int i = 0, size = burstItems.size(); i < size; i++) {
            AlbumItem burstItem = burstItems.get(i);
            MediaFileUtils.Result itemResult = copyResult.getItemStatus(burstItem);
            result.addSaveItem(SavedItem.fromResult(itemResult));
        }

        // The focus is the bucket's burst cover, looked up from the moment item rather than taken
        // from any copied file; if the bucket has no cover, the result has no focus.
        FocusItem focusItem = getCoverItem(momentUpdateItem);
        if (focusItem != null) {
            result.setFocusItem(focusItem);
        }

        return result;
    }
}

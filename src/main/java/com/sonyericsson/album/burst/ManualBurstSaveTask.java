/*
 * Shared base for manual burst saves. doInBackground takes the moments cover item as its first
 * parameter and passes it, together with the item list given to the constructor, to the subclass's
 * onSaveManualBurstItems. A non-null result is reported to the action manager before it is
 * returned. cancelSaveTask sets the OperatorSignal that subclasses pass to their file operations
 * and then cancels the task. If the save throws InterruptedException, the returned result holds no
 * saved items and only focuses the burst cover. The class also supplies the filename provider that
 * gives copied or moved files burst-style names.
 */
package com.sonyericsson.album.burst;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.common.util.ManualBurstUtil;
import com.sonyericsson.album.io.Filename;
import com.sonyericsson.album.io.MediaFileOperator;
import com.sonyericsson.album.io.OperatorSignal;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.FocusItem;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTask;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.util.SomcMediaType;

import java.util.List;

/**
 * The ManualBurstSaveTask class.
 */
abstract class ManualBurstSaveTask extends ItemSaveTask {

    /**
     * One signal serves the whole task, and subclasses hand it to every file operation so that
     * cancelSaveTask can reach them.
     */
    protected OperatorSignal mOperatorSignal = new OperatorSignal(null);
    protected List<AlbumItem> mManualBurstItems;

    /**
     * Constructor.
     */
    protected ManualBurstSaveTask(Context context, ItemSaveTaskActionManager itemSaveTaskActionManager, List<AlbumItem> manualBurstItems) {
        super(context, itemSaveTaskActionManager);

        mManualBurstItems = manualBurstItems;
    }

    @Override
    @WorkerThread
    protected ItemSaveResult doInBackground(AlbumItem... params) {
        // Only the first parameter is read; calling with no parameters throws
        // ArrayIndexOutOfBoundsException before the try block.
        AlbumItem momentsCoverItem = params[0];
        try {
            // This exception is not caught below, because the catch handles only
            // InterruptedException.
            if (momentsCoverItem == null) {
                throw new IllegalArgumentException("No manual burst photo to save");
            }
            ItemSaveResult result = onSaveManualBurstItems(momentsCoverItem, mManualBurstItems);
            // A null result means the save failed, and the manager is not notified.
            if (result != null) {
                mItemSaveTaskActionManager.onItemSaved(result);
            }
            return result;
        } catch (InterruptedException e) {
            // When the save is interrupted, the manager is not notified; focus returns to the
            // cover if the bucket still has one, otherwise null is returned.
            ItemSaveResult resultOnCancel = new ItemSaveResult();
            FocusItem focusItem = getCoverItem(momentsCoverItem);
            if (focusItem != null) {
                resultOnCancel.setFocusItem(focusItem);
                return resultOnCancel;
            } else {
                return null;
            }
        }
    }

    /**
     * Reloads the cover's bucket and returns the first item typed BURST_COVER as a focus target,
     * or null if there is none.
     */
    protected FocusItem getCoverItem(AlbumItem momentsCoverItem) {
        List<AlbumItem> items = AggregatorUtil.getAlbumItems(mContext,
                BurstPropertiesFactory.newProperties(mContext, momentsCoverItem.getBucketId()));
        for (AlbumItem item : items) {
            if (item.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                return new FocusItem(item.getContentUri(), item.getFileUri());
            }
        }

        return null;
    }

    /**
     * Cancel the save task.
     */
    public void cancelSaveTask() {
        // The signal is set before cancel(true) so that a file operation already underway also
        // sees the cancellation.
        mOperatorSignal.cancel();
        cancel(true);
    }

    @WorkerThread
    protected abstract ItemSaveResult onSaveManualBurstItems(AlbumItem momentsCoverItem, List<AlbumItem> manualBurstItems) throws InterruptedException;

    MediaFileOperator.FilenameProvider<String> createFilenameProvider(long fallbackDateTimeSource) {
        return new ManualBurstFilenameProvider(fallbackDateTimeSource);
    }

    private static class ManualBurstFilenameProvider implements MediaFileOperator.FilenameProvider<String> {
        private final long mFallbackDateTimeSource;

        ManualBurstFilenameProvider(long fallbackDateTimeSource) {
            mFallbackDateTimeSource = fallbackDateTimeSource;
        }

        /**
         * Returning null leaves names that are already burst-style as they are; any other name
         * gets "_BURST" plus a date string built from the file name, or from the fallback
         * timestamp.
         */
        @Override
        public String create(String originalFile) {
            if (ManualBurstUtil.isManualBurstFileUri(originalFile)) {
                // do not change filename if it is already a manual burst file name.
                return null;
            }
            return Filename.addSpecificNameSuffix(originalFile,
                    "_BURST" + ManualBurstUtil.getDateString(originalFile, mFallbackDateTimeSource));
        }
    }
}

package com.sonyericsson.album.selection;

import android.content.Context;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;

/**
 * Abstract class for handling item saving operations in background.
 */
public abstract class ItemSaveTask extends AsyncTaskWrapper<AlbumItem, Void, ItemSaveResult> {

    protected final Context mContext;
    protected final ItemSaveTaskActionManager mItemSaveTaskActionManager;

    /**
     * Creates the item save task implementation.
     *
     * @param context Android context
     * @param itemSaveTaskActionManager The {@link ItemSaveTaskActionManager} to use.
     */
    protected ItemSaveTask(Context context, ItemSaveTaskActionManager itemSaveTaskActionManager) {
        mContext = context;
        mItemSaveTaskActionManager = itemSaveTaskActionManager;
    }

    @Override
    protected void onPreExecute() {
        mItemSaveTaskActionManager.onSaveStarted();
    }

    @Override
    protected void onCancelled(ItemSaveResult saveResult) {
        // A cancelled task is reported as a failure with whatever result it produced, which may be
        // null.
        mItemSaveTaskActionManager.onSaveFailed(saveResult);
    }

    @Override
    protected void onPostExecute(ItemSaveResult saveResult) {
        // A null result counts as a failure, so onCompleteSaveIfNeeded never receives null from
        // here.
        if (isCancelled() || saveResult == null) {
            mItemSaveTaskActionManager.onSaveFailed(saveResult);
        } else {
            mItemSaveTaskActionManager.onCompleteSaveIfNeeded(saveResult);
        }
    }
}

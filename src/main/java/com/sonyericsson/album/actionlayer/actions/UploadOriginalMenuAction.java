package com.sonyericsson.album.actionlayer.actions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.OriginalFileSearcher;

/**
 * {@link UploadOriginalMenuAction} handles the visibility of original-only
 * online PlayMemories Online menu items.
 */
public class UploadOriginalMenuAction extends AbstractAction implements OriginalFileSearcher.Callback {

    private final OriginalFileSearcher mSearcher;
    private final Callback mListener;

    private AlbumItem mItem;

    /**
     * {@link UploadOriginalMenuAction#onMenuActionUploadOriginalSupport(AlbumItem)}
     * is called to notify the detecting of
     * original items which is possible be uploaded.
     */
    public interface Callback {

        /**
         * Called with result of original file search.
         */
        void onMenuActionUploadOriginalSupport(AlbumItem item);

    }

    /**
     * Create action to handle the check of the original file only PlayMemories Online items.
     *
     * @param context instance
     * @param listener instance that will get loader results
     */
    public UploadOriginalMenuAction(Context context, Callback listener) {
        mSearcher = new OriginalFileSearcher(context.getContentResolver(), this);
        mListener = listener;
    }

    /**
     * Sets the {@link AlbumItem} to check for an original file.
     *
     * @param item Data object
     */
    public final void setItem(AlbumItem item) {
        mItem = item;
    }

    @Override
    public void onCreate(LayoutInflater inflater, View root) {
        // ignored
    }

    @Override
    public void update() {
        // Cancels first so a result from the previous item's search is not reported. This also
        // applies when the new item has no hash and no search starts.
        mSearcher.cancelCurrent();
        // A null item and an empty hash both skip the search entirely.
        String hash = mItem == null ? "" : mItem.getFileHash();
        if (!TextUtils.isEmpty(hash)) {
            mSearcher.search(hash);
        }
    }

    @Override
    public void onDestroy() {
        mSearcher.cancelCurrent();
    }

    @Override
    public void onOriginalFileSearchResult(boolean result) {
        // Only positive results reach the listener; a false result produces no callback. The mItem
        // passed is the one set when the result arrives.
        if (result) {
            mListener.onMenuActionUploadOriginalSupport(mItem);
        }
    }

}

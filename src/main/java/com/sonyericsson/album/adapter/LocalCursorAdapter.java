/*
 * Serves gallery items from a Storage backend that loads local images and videos in the
 * background. Construction registers content observers on the external image and video media URIs.
 * startNewLoadTask runs a LoadDataTask that initialises or reinitialises the storage off the main
 * thread. Its completion marks content as loaded, swaps the cursor, notifies listeners and chains
 * one more reload if any were requested meanwhile. getView and the other accessors read
 * per-position data straight from the storage.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.UiItemRequester;

public class LocalCursorAdapter extends BaseAdapter implements FullscreenAdapter {

    private Storage mStorage;

    private AsyncTask<Boolean, Void, Void> mLoadTask;

    public LocalCursorAdapter(Context context, Storage storage) {
        // Passes a null requester and null pools to the base constructor, keeping only the context
        // and storage.
        this(null, null, context, storage);
    }

    /**
     * Creates an adapter with the given displayItemRequester, displayItemPools and sets the
     * storage backend.
     *
     * @param displayItemRequester The ui item requester, or null.
     * @param displayItemPools     The ui item pools, or null.
     * @param context              Context to use.
     * @param storage              The local storage backend.
     */
    public LocalCursorAdapter(UiItemRequester displayItemRequester, ItemPools displayItemPools,
            Context context, Storage storage) {
        super(displayItemRequester, displayItemPools, context);
        mStorage = storage;
        registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected void startNewLoadTask(boolean invalidate) {
        // At most one load task runs at a time. Requests that arrive while one is active collapse
        // into a single flag, so three calls during one run lead to exactly one follow-up load.
        if (!mLoadTaskIsActive) {
            mLoadTask = new LoadDataTask();
            mLoadTask.execute(invalidate);
            mLoadTaskIsActive = true;
        } else {
            mOneMoreReloadNeeded = true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The storage is deinitialised before the running task is cancelled. A cancelled task then
        // swaps and deinitialises the storage again in onCancelled.
        mStorage.deinit();
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
    }

    @Override
    public UiItem getView(int position, UiItem view, int quality) {
        if (view == null) {
            // Pool item type 1 matches the single view type that getItemViewType reports.
            view = mPools.getItem(1);
        }
        view.setRequestedQuality(quality);
        view.setIndex(position);

        // Burst covers are only flagged for GridItem views, and only when the storage marks that
        // position as a burst cover.
        boolean supportBurstCover = view instanceof GridItem && mStorage.isBurstCover(position);
        RequestInfo info = mStorage.getRequestInfo(position);
        mDisplayItemRequester.requestImage(info.mFilePath, info.mMimeType, info.mIdentity,
                info.mMediaType, info.mIsDrm, view, position == 0, info.mRotation,
                supportBurstCover);
        view.setIdentity(info.mIdentity);
        // The RequestInfo goes back to the storage once its fields have been copied into the
        // request and the view, so it must not be read after this line.
        mStorage.releaseRequestInfo(info);
        return view;
    }

    @Override
    public long getIdentity(int position) {
        return mStorage.getIdentity(position);
    }

    @Override
    public AlbumItem getAlbumItem(int cursorPosition) {
        return mStorage.createAlbumItem(cursorPosition);
    }

    @Override
    public int getFullscreenPosition(int cursorPosition) {
        return cursorPosition;
    }

    @Override
    public int getAlbumItemCount() {
        // Returns -1 until the first load completes, which tells "not loaded yet" apart from a
        // loaded but empty storage of size 0.
        return mHasLoadedContent ? mStorage.getSize() : -1;
    }

    @Override
    public int getSize() {
        return mHasLoadedContent ? mStorage.getSize() : -1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return mStorage.createAlbumItem(position);
    }

    @Override
    public float getViewAspectRatio(int index) {
        return mStorage.getAspectRatio(index);
    }

    /**
     * Returns the item index for an item with a certain databaseId.
     *
     * @param databaseId The database id for the item
     * @return The index in the adapter
     */
    public int getItemIndexForId(long databaseId) {
        return mStorage.getItemIndexForId(databaseId);
    }

    private class LoadDataTask extends AsyncTask<Boolean, Void, Void> {

        private boolean mInvalidate;

        @Override
        protected Void doInBackground(Boolean... invalidate) {
            // The flag given to execute chooses reinit (true) or init (false). It is kept in a
            // field so that onPostExecute can pass it on to the listeners.
            mInvalidate = invalidate[0];
            if (mInvalidate) {
                mStorage.reinit();
            } else {
                mStorage.init();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mHasLoadedContent = true;
            // The cursor is only swapped while the adapter is running, but listeners are notified
            // either way.
            if (mRunning) {
                mStorage.swapCursor();
            }
            notifyListeners(mInvalidate);
            // The task still counts as active while listeners are notified, so a reload requested
            // from a listener only sets the flag and is picked up just below.
            mLoadTaskIsActive = false;
            if (mOneMoreReloadNeeded) {
                mOneMoreReloadNeeded = false;
                // A reload was requested while this task was running, so run one more.
                mLoadTask = new LoadDataTask();
                // A chained reload always runs with invalidate true, which reinitialises the
                // storage whatever the queued requests asked for.
                mLoadTask.execute(true);
                mLoadTaskIsActive = true;
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the cursor the cancelled load left behind.
            mStorage.swapCursor();
            mStorage.deinit();
        }
    }
}

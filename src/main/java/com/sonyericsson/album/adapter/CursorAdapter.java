package com.sonyericsson.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Base adapter used for accessing data in storage. The data is
 * provided in a {@link android.database.Cursor}.
 */
public abstract class CursorAdapter extends BaseAdapter {

    /**
     * The content uri for the db.
     */
    protected Uri mContentUri;

    /**
     * The selection for the db.
     */
    private String mSelection;

    /**
     * The selection args for the db.
     */
    private String[] mSelectionArgs;

    /**
     * The columns to get.
     */
    private final String[] mProjection;

    /**
     * The sort order.
     */
    private String mSortOrder;

    /**
     * The load task.
     */
    private AsyncTask<Boolean, Void, Cursor> mLoadTask;

    /**
     * The cursor.
     */
    protected Cursor mCursor;

    /**
     * Instantiates a new CursorAdapter.
     *
     * @param items            The requester used for the items provided from the adapter.
     * @param pools            List of item pools; one pool for each item view type.
     * @param context          The context.
     * @param cursorParameters The cursor parameters.
     */
    public CursorAdapter(UiItemRequester items, ItemPools pools, Context context, CursorInfo cursorParameters) {
        super(items, pools, context);
        mContentUri = cursorParameters.getContentUri();
        mSelection = cursorParameters.getSelection();
        mSelectionArgs = cursorParameters.getSelectionArgs();
        mProjection = cursorParameters.getProjection();
        mSortOrder = cursorParameters.getSortOrder();
    }

    /**
     * Set column ixs.
     */
    protected abstract void setColumnIxs();

    /**
     * Returns the item at the given position.
     * @param position  The position to retrieve.
     * @return the ListItem
     */
    public abstract ListItem getAlbumItem(int position);

    /**
     * What to do when a new cursor is loaded.
     */
    protected abstract void onCursorLoaded();

    @Override
    protected void startNewLoadTask(boolean isReload) {
        // While a load runs, further requests only set a flag. Any number of requests during one
        // load therefore cause just one extra reload, started from onPostExecute.
        if (!mLoadTaskIsActive) {
            mLoadTask = new CursorLoadTask();
            mLoadTask.execute(isReload);
        } else {
            mOneMoreReloadNeeded = true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The cursor is closed here. A pending load is cancelled, and onCancelled closes the
        // cursor it returns instead of keeping it.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
    }

    @Override
    public ListItem getItem(int position) {
        return getAlbumItem(position);
    }

    @Override
    public int getSize() {
        // -1 means nothing has been loaded yet, as distinct from 0 for a loaded cursor that is
        // empty or null.
        if (mHasLoadedContent) {
            return mCursor != null ? mCursor.getCount() : 0;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Returns the index of an item with the given id.
     *
     * @param id The id of the item to find.
     * @return The position of the item, or 0 if it could not be found.
     */
    public int getItemIndexForId(long id) {
        if (mCursor != null) {
            int returnValue = 0;
            mCursor.moveToFirst();
            int imageIdIx = mCursor.getColumnIndex("_id");
            do {
                if (!mCursor.moveToNext()) {
                    break;
                }
                if (mCursor.getLong(imageIdIx) == id) {
                    returnValue = mCursor.getPosition();
                    break;
                }
            } while (true);
            return returnValue;
        } else {
            return 0;
        }
    }

    /**
     * The load task for database access.
     */
    private class CursorLoadTask extends AsyncTask<Boolean, Void, Cursor> {

        // Whether this load replaces an already loaded cursor.
        private boolean mIsReload;

        /**
         * Instantiates a new cursor load task.
         */
        public CursorLoadTask() {
            // no code
        }

        @Override
        protected Cursor doInBackground(Boolean... isReload) {
            // execute is always called with exactly one flag, so index 0 is present.
            mIsReload = isReload[0];

            return mContext.getContentResolver().query(mContentUri, mProjection, mSelection, mSelectionArgs,
                    mSortOrder);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Set even when the query returned null, so getSize then reports 0 rather than -1.
            mHasLoadedContent = true;
            if (mRunning) {
                // A first load has no earlier cursor. On a reload the replaced cursor is closed
                // before the new one takes its place.
                if (mIsReload && mCursor != null) {
                    mCursor.close();
                }
                mCursor = cursor;
            } else if (cursor != null) {
                cursor.close();
            }
            onCursorLoaded();
            // The query may return null, and column indexes can only be read from an actual
            // cursor.
            if (mCursor != null) {
                setColumnIxs();
            }
            notifyListeners(mIsReload);
            mLoadTaskIsActive = false;
            if (mOneMoreReloadNeeded) {
                mOneMoreReloadNeeded = false;
                // The queued load is a reload, so it will close and replace the cursor just set.
                mLoadTask = new CursorLoadTask();
                mLoadTask.execute(true);
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}

/*
 * Holds a list of items, folders and section dividers that a subclass fills on a background
 * thread, and serves rows from it on the main thread. A LoadDataTask gives the subclass a fresh
 * temporary list and runs initDataInBackground, which adds entries through addItem. It then
 * replaces the visible list and notifies listeners. During the first load, once seven entries
 * exist, a runnable posted to the main thread copies the partial list into view, so the first rows
 * appear before loading ends. mTmpListLock guards the temporary list because the loader thread
 * adds to it while the main thread may copy it.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.Divider;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.list.ListItemType;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.DividerItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for all adapters in Album that presents its images in a list.
 */
public abstract class ListAdapter extends BaseAdapter {

    /**
     * Entry count at which the first load publishes its partial list; the check uses equality, so
     * it fires once per load.
     */
    protected static final int NOTIFIY_LIST_AT_SIZE = 7;
    /**
     * Read once from resources in the constructor.
     */
    protected final int mMaxNbrOfVisibleItems;
    /**
     * Visible list read by getView and the other accessors on the main thread; replaced as a whole
     * when a load finishes.
     */
    private List<ListItem> mList;
    /**
     * Set only after a load that is not a reload, which stops further early publishing.
     */
    private boolean mFirstLoadHasFinished;
    private AsyncTask<Void, Void, Void> mLoadTask;
    /**
     * Created by the load task and null until the first task runs, so addItem may only be called
     * from initDataInBackground.
     */
    private List<ListItem> mTmpList;
    private final Object mTmpListLock = new Object();
    private Handler mMainHandler;
    private DateFormatter mDateFormatter;

    /**
     * Creates a ListAdapter.
     *
     * @param displayItemRequester an instance implementing {@link UiItemRequester}.
     * @param pools a pool of UI items.
     * @param context the context.
     */
    public ListAdapter(UiItemRequester displayItemRequester, ItemPools pools, Context context) {
        super(displayItemRequester, pools, context);
        mList = new ArrayList<ListItem>();
        mMaxNbrOfVisibleItems = context.getResources()
                .getInteger(R.integer.list_item_max_nbr_of_images);
        // Handler on the main looper, used to publish partial results from the loader thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        mDateFormatter = new DateFormatter(context);
    }

    @Override
    protected void startNewLoadTask(boolean reload) {
        // While a task runs, further requests only set mOneMoreReloadNeeded, so at most one extra
        // reload follows.
        if (!mLoadTaskIsActive) {
            mLoadTask = new LoadDataTask(reload).execute();
            mLoadTaskIsActive = true;
        } else {
            mOneMoreReloadNeeded = true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mLoadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so the visible list is not replaced after
            // destroy.
            mLoadTask.cancel(true);
        }
    }

    /**
     * Get the max number of visible images for each item.
     *
     * @return The max number of images to display for each item.
     */
    public int getMaxNumberOfVisibleItems() {
        return mMaxNbrOfVisibleItems;
    }

    /**
     * Add an item to the list.
     *
     * @param listItem The item to be added.
     */
    protected void addItem(ListItem listItem) {
        synchronized (mTmpListLock) {
            mTmpList.add(listItem);
            // With the threshold of seven, the seventh add posts the notifier; later adds in the
            // same load do not post again.
            if (!mFirstLoadHasFinished && mTmpList.size() == NOTIFIY_LIST_AT_SIZE) {
                mMainHandler.post(new ListIncreaseNotifier());
            }
        }
    }

    /**
     * Initializes data. Called on a background thread to load the items,
     * which are added with {@link #addItem(ListItem)}.
     */
    protected abstract void initDataInBackground();

    @Override
    public int getSize() {
        return !mHasLoadedContent ? -1 : mList.size();
    }

    /**
     * Checks if it's a section divider.
     *
     * @param position The position to check.
     * @return if it's a section divider
     */
    private boolean isDivider(int position) {
        // An empty list yields false rather than failing; on a non-empty list the position must be
        // in range.
        return !mList.isEmpty() ? mList.get(position).getListType() == ListItemType.DIVIDER : false;
    }

    @Override
    public int getItemViewType(int position) {
        // Dividers use view type 2 and every other entry uses type 4, matching the pools getView
        // draws from.
        return isDivider(position) ? 2 : 4;
    }

    @Override
    public UiItem getView(int position, UiItem view, int requestedQuality) {
        UiItem uiItem = view;

        boolean divider = isDivider(position);
        if (view == null) {
            if (divider) {
                uiItem = mPools.getItem(2);
            } else {
                // All non-divider list entries use the list item view type
                uiItem = mPools.getItem(4);
            }
        }

        uiItem.setRequestedQuality(requestedQuality);
        uiItem.setIndex(position);

        if (divider) {
            Divider dividerObj = (Divider)mList.get(position);
            mDisplayItemRequester.requestDivider((DividerItem)uiItem, dividerObj
                    .getIdentity(), dividerObj.getTitle(), dividerObj.getIconResId(), dividerObj
                    .getIconUri());
        } else {
            ListItem item = mList.get(position);
            ListItemType listType = item.getListType();
            // Entries that are neither ITEM nor ALBUM_FOLDER get only quality and index set.
            if (listType == ListItemType.ITEM) {
                AlbumItem albumItem = (AlbumItem)item;
                String subTitle = null;
                // Items without a positive date taken show no subtitle.
                if (albumItem.getDateTaken() > 0L) {
                    subTitle = mDateFormatter.getDateTime(albumItem.getDateTaken());
                }
                ((ListUiItem)uiItem).setupAsItem(albumItem.getTitle(), subTitle, albumItem,
                        mDisplayItemRequester);
                uiItem.setIdentity(albumItem.getIdentity());
            } else if (listType == ListItemType.ALBUM_FOLDER) {
                Album albumFolder = (Album)item;
                ((ListUiItem)uiItem).setupAsFolder(
                        albumFolder.getTitle(),
                        albumFolder.getSubTitle(),
                        albumFolder.getDefaultIconRes(),
                        albumFolder.getIconUri(),
                        albumFolder.getAlbumItems(),
                        mDisplayItemRequester);
                uiItem.setIdentity(albumFolder.getIdentity());
            }
        }

        return uiItem;
    }

    @Override
    public long getIdentity(int position) {
        long identity = 0L;
        // An empty list gives 0, as does any entry type other than divider, item or folder.
        if (mList.isEmpty()) {
            return identity;
        }
        boolean divider = isDivider(position);
        if (divider) {
            Divider dividerObj = (Divider)mList.get(position);
            identity = dividerObj.getIdentity();
        } else {
            ListItem item = mList.get(position);
            ListItemType listType = item.getListType();
            if (listType == ListItemType.ITEM) {
                AlbumItem albumItem = (AlbumItem)item;
                identity = albumItem.getIdentity();
            } else if (listType == ListItemType.ALBUM_FOLDER) {
                Album albumFolder = (Album)item;
                identity = albumFolder.getIdentity();
            }
        }
        return identity;
    }

    @Override
    public ListItem getItem(int position) {
        // Dividers are not returned as items
        ListItem item = mList.get(position);
        // A divider position yields null, so callers must check the result.
        return (item.getListType() != ListItemType.DIVIDER) ? mList.get(position) : null;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append(this.getClass().getName()).append(" contains: \n");
        for (int i = 0; i < mList.size(); i++) {
            string.append("Item: ").append(i).append(mList.get(i).toString()).append("\n");
        }
        string.append(this.getClass().getName()).append(" end. \n");
        return string.toString();
    }

    /**
     * Private class to get data.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        private final boolean mIsReloaded;

        private LoadDataTask(boolean isReload) {
            mIsReloaded = isReload;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // create the new list and iterate it
            synchronized (mTmpListLock) {
                mTmpList = new ArrayList<ListItem>();
            }
            initDataInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mHasLoadedContent = true;
            boolean hasChanged = false;
            // The condition is false only when both old and new lists are empty, e.g. 0 old and 0
            // new entries means no change, while 5 old and 0 new means a change.
            if ((mList.size() > 0 && mTmpList.size() == 0) || mTmpList.size() > 0) {
                hasChanged = true;
            }
            synchronized (mTmpListLock) {
                // After this swap mList and mTmpList are the same object, which tells
                // ListIncreaseNotifier not to copy.
                mList = mTmpList;
            }

            if (!mIsReloaded) {
                mFirstLoadHasFinished = true;
            }
            // A first load always notifies with false; a reload passes true only when hasChanged.
            notifyListeners(mIsReloaded && hasChanged);
            mLoadTaskIsActive = false;
            if (mOneMoreReloadNeeded) {
                mOneMoreReloadNeeded = false;
                // Runs after mLoadTaskIsActive was cleared above, so startNewLoadTask starts the
                // reload instead of queuing it again.
                startNewLoadTask(true);
            }
        }
    }

    /**
     * Runnable to notify the UI of an increased count of the mList
     * while the first load is still running.
     */
    private class ListIncreaseNotifier implements Runnable {
        @Override
        public void run() {
            synchronized (mTmpListLock) {
                // If the load already finished, the two lists are one object and nothing is
                // copied; otherwise the entries collected so far are appended to mList.
                if (mTmpList != mList) {
                    for (ListItem listItem : mTmpList) {
                        mList.add(listItem);
                    }
                }
            }
            // Marks content as loaded so getSize reports the partial count instead of -1.
            mHasLoadedContent = true;
            sendFirstItemsReadyToListeners();
        }
    }
}

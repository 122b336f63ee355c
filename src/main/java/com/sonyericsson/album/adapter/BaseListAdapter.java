package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;

import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.list.ListItemTypes;
import com.sonyericsson.album.scenic.component.scroll.ItemGenerator;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all AlbumManager list adapters. All Adapters loading content in
 * the background should extend this adapter since it handles listeners and
 * closing etc. This Adapter will cache item generation since Album need to
 * access item data directly and not asynchronously like a regular Adapter.
 */
public abstract class BaseListAdapter<T extends com.sonyericsson.album.list.ListItem> extends
        BaseAdapter {

    //In same cases there are other locks used with this one always inside this lock.
    private final Object mTmpListLock = new Object();
    /**
     * Identity returned for invalid positions or unknown item types.
     */
    private static final long NO_IDENTITY = 0;
    /**
     * During the first load, the UI is told as soon as this many items exist, so the first rows
     * show before loading completes.
     */
    private static final int NOTIFIY_LIST_AT_SIZE = 7;
    /**
     * Shared by all instances. Everything posted here runs on the UI thread.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());
    private CancellationSignal mCancellationSignal;
    protected boolean mIsReloadNeeded;
    private volatile boolean mHasLoadedContent;

    protected boolean mFirstLoadHasFinished;
    private List<T> mList = new ArrayList<>();
    private List<T> mTmpList;
    private final DateFormatter mDateFormatter;
    protected AdapterResult mEmptyAdapterResult;
    private boolean mUiUpdateNeeded;
    protected boolean mIsLoadTaskActive;
    protected AsyncTaskWrapper<Void, Void, Void> mLoadTask;

    /**
     * Constructor.
     *
     * @param context The {@link Context} to be used for retrieving information
     *            from.
     */
    public BaseListAdapter(Context context, UiItemRequester requester, ItemPools itemPools) {
        super(context, requester, itemPools);
        mDateFormatter = new DateFormatter(context);
        mCancellationSignal = new CancellationSignal();
        mEmptyAdapterResult = new AdapterResult(AdapterResult.Status.EMPTY,
                        mNoContentMsg);
    }

    @Override
    protected void startNewLoadTask(boolean refresh, Uri uri) {
        // Only one load task at a time. A request during a load is deferred until onPostExecute.
        if (mIsLoadTaskActive) {
            mIsReloadNeeded = true;
        } else {
            mIsLoadTaskActive = true;
            mCancellationSignal = new CancellationSignal();
            mLoadTask = new LoadDataTask(refresh, uri).execute();
        }
    }

    @Override
    public UiItem generateUiItem(int pos) {
        return mItemGenerator.getItem(ItemGenerator.getListType());
    }

    @Override
    public void close() {
        super.close();
        if (mLoadTask != null) {
            // Signals initDataInBackground to stop, then cancels the task itself.
            mCancellationSignal.cancel();
            mLoadTask.cancel(true);
        }
    }

    /**
     * Method for initiate the data from within the background thread. Be
     * careful when writing in this method, everything should be done in the
     * background. Needs to check the cancellation signal regularly to make
     * sure we have not been canceled. Examples to implement this method can be
     * found in any of the inheriting classes.
     */
    protected abstract void initDataInBackground(CancellationSignal cancellationSignal);

    /**
     * Method that adds an item to the list.
     */
    protected void addItem(T item) {
        // mTmpList is filled on the background thread and read on the main thread, so every access
        // takes this lock.
        synchronized (mTmpListLock) {
            mTmpList.add(item);
            if (!mFirstLoadHasFinished) {
                // Uses == rather than >=, so at most one early notifier is posted per first load.
                // Lists shorter than 7 items wait for onPostExecute.
                if (mTmpList.size() == NOTIFIY_LIST_AT_SIZE) {
                    sMainHandler.post(new ListIncreaseNotifier());
                }
            }
        }
    }

    /**
     * Method that adds an item to the list. Will also notify the main thread
     * that the UI needs to be updated.
     */
    protected void addItemAndUpdateUi(T item) {
        addItem(item);
        // The flag is consumed in onPostExecute, which reports READY_AND_UI_UPDATE_NEEDED and then
        // clears it.
        mUiUpdateNeeded = true;
    }

    @Override
    public int getSize() {
        // -1 means nothing has loaded yet, which is distinct from an empty list (0).
        return !mHasLoadedContent ? -1 : mList.size();
    }

    @Override
    public ItemTypes getItemType(int pos) {
        return ItemTypes.LIST;
    }

    @Override
    public void displayItem(int pos, UiItem uiItem, int requestedSize, int screenSize) {
        // For an invalid position the UiItem is left untouched.
        if (isValidPosition(pos)) {
            uiItem.setRequestedQuality(requestedSize);
            uiItem.setMaxQuality(screenSize);
            uiItem.setIndex(pos);
        } else {
            return;
        }

        T item = mList.get(pos);
        ListItemTypes type = item.getListType();

        if (type == ListItemTypes.ITEM) {
            final AlbumItem albumItem = (AlbumItem) item;
            String dateTime = null;
            // A dateTaken of 0 or less shows no date line.
            if (albumItem.getDateTaken() > 0) {
                dateTime = mDateFormatter.getDateTime(albumItem.getDateTaken());
            }
            ((ListUiItem) uiItem).setupAsItem(pos, albumItem.getTitle(), dateTime, albumItem,
                            mDisplayItemRequester, null);
            uiItem.setIdentity(albumItem.getIdentity());
        } else if (type == ListItemTypes.ALBUM_FOLDER) {
            final Album album = (Album) item;
            ((ListUiItem) uiItem).setupAsFolder(pos, album.getTitle(), album.getSubTitle(),
                            album.getRecipientsCount(), album.getPreviewItem(),
                            album.getStorageType(), mDisplayItemRequester);
            uiItem.setIdentity(album.getIdentity());
        }
    }

    @Override
    public long getIdentity(int pos) {
        if (!isValidPosition(pos)) {
            return NO_IDENTITY;
        }

        long identity = NO_IDENTITY;

        T item = mList.get(pos);
        ListItemTypes type = item.getListType();

        if (type == ListItemTypes.ITEM) {
            final AlbumItem albumItem = (AlbumItem) item;
            identity = albumItem.getIdentity();
        } else if (type == ListItemTypes.ALBUM_FOLDER) {
            final Album album = (Album) item;
            identity = album.getIdentity();
        }

        return identity;
    }

    @Override
    public T getItem(int pos) {
        if (!isValidPosition(pos)) {
            return null;
        }
        return mList.get(pos);
    }

    /**
     * Gets a string containing all the objects content. For Logging/Debugging
     * purpose only.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName()).append(" contains: \n");
        for (int i = 0; i < mList.size(); i++) {
            builder.append("Item: ").append(i);
            builder.append(mList.get(i).toString());
            builder.append("\n");
        }
        builder.append(getClass().getName()).append(" end. \n");

        return builder.toString();
    }

    /**
     * Test a position whether this position is valid in the list.
     *
     * @param position The position to be tested
     * @return <code>true</code> if this position is valid.
     */
    private boolean isValidPosition(final int position) {
        final int size = mList.size();
        // For a size of 5, only 0 to 4 are valid. An empty list rejects every position.
        if (size < 1 || position >= size || position < 0) {
            Logger.w("Position is not valid in BaseListAdapter.java [pos=" + position + ",size="
                            + size + "]");
            return false;
        }
        return true;
    }

    boolean updateList(ItemUpdateStrategy<T> itemUpdateStrategy) {
        synchronized (mTmpListLock) {
            // Stops at the first item the strategy reports as changed.
            for (T item : mTmpList) {
                if (itemUpdateStrategy.update(item)) {
                    mUiUpdateNeeded = true;
                    return true;
                }
            }
        }
        return false;
    }

    void sortList(ItemSortStrategy<T> itemSortStrategy) {
        synchronized (mTmpListLock) {
            itemSortStrategy.sort(mTmpList);
        }
    }

    @Override
    public float getViewAspectRatio(int position) {
        return 1;
    }

    class LoadDataTask extends AsyncTaskWrapper<Void, Void, Void> {

        private final boolean mIsReloaded;
        private final Uri mUri;

        public LoadDataTask(boolean isReloaded, Uri uri) {
            mIsReloaded = isReloaded;
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
            sendOnAdapterResultToListeners(new AdapterResult(AdapterResult.Status.LOADING, null));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each load fills a new list. mList stays on screen unchanged until the swap in
            // onPostExecute.
            synchronized (mTmpListLock) {
                mTmpList = new ArrayList<>();
            }
            try {
                initDataInBackground(mCancellationSignal);
            } catch (OperationCanceledException e) {
                Logger.w("Data loading in list adapter was cancelled");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            boolean updateOnExecutionFinished = mIsReloaded;
            if (mIsRunning) {
                mHasLoadedContent = true;
                Logger.d("ListAdapter Loading of data complete now request update.");
                synchronized (mTmpListLock) {
                    int newListSize = mTmpList.size();
                    /*
                    * Special care if a reload of data where done and the refresh is a
                    * empty list to show empty content UI. Make sure list is used in
                    * first onResumd without ui manipulation.
                    */
                    boolean needsEmptyListUpdate =  mList.size() > 0 && newListSize == 0;
                    boolean needsNonEmptyListUpdate = newListSize > 0;
                    updateOnExecutionFinished &= needsEmptyListUpdate || needsNonEmptyListUpdate;
                    // After this swap, mTmpList and mList are the same object, which
                    // ListIncreaseNotifier checks for.
                    mList = mTmpList;
                }
                // Only the first load sets this, which disables early notification for all later
                // loads.
                if (!mIsReloaded) {
                    mFirstLoadHasFinished = true;
                }
            }

            AdapterResult result;
            if (mList.isEmpty()) {
                result = mEmptyAdapterResult;
            } else if (mUiUpdateNeeded) {
                result = new AdapterResult(AdapterResult.Status.READY_AND_UI_UPDATE_NEEDED);
                mUiUpdateNeeded = false;
            } else {
                result = new AdapterResult();
            }
            notifyListeners(updateOnExecutionFinished, mUri, result);

            // Cleared before the restart below, so startNewLoadTask starts a task instead of only
            // setting the flag again.
            mIsLoadTaskActive = false;
            if (mIsReloadNeeded) {
                mIsReloadNeeded = false;
                if (mIsRunning) {
                    startNewLoadTask(true, mUri);
                }
            }
        }
    }

    private class ListIncreaseNotifier implements Runnable {
        @Override
        public void run() {
            synchronized (mTmpListLock) {
                if (mTmpList != mList) { //This might occur if the swap occurred during the wait for this method.
                    // The whole of mTmpList is copied below. Items shown earlier in the first load
                    // are cleared first so they are not duplicated.
                    if (mHasLoadedContent && !mFirstLoadHasFinished) {
                        mHasLoadedContent = false;
                        mList.clear();
                    }
                    for (ListItem item : mTmpList) {
                        mList.add((T) item);
                    }
                }
            }
            mHasLoadedContent = true;
            if (mIsRunning) {
                sendFirstItemsReadyToListeners();
            }
        }
    }

    /**
     * Strategies run on mTmpList while holding mTmpListLock.
     */
    interface ItemSortStrategy<T> {
        void sort(List<T> itemsToSort);
    }

    interface ItemUpdateStrategy<T> {
        boolean update(T item);
    }
}

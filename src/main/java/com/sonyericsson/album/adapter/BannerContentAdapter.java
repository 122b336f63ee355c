/*
 * Loads banner metadata on a background LoadTask from a BannerController, then on the main thread
 * swaps in the returned playlist aggregator and plain aggregator and notifies the registered
 * AdapterListeners and an inner broker. The first completed load reports an AdapterResult and
 * posts a second load; later loads report a content change with Uri.EMPTY. Controller changes
 * while paused set a flag that resume() turns into a reload, and results that arrive while paused
 * are delivered on resume(). The broker hands out the active banner from the playlist cursor and
 * uses a Handler timer to flag it as changed so listeners rotate to the next one.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.banner.BannerController;
import com.sonyericsson.album.banner.BannerMetadata;
import com.sonyericsson.album.banner.RandomBannerType;
import com.sonyericsson.album.banner.aggregator.PlaylistAggregator;
import com.sonyericsson.album.banner.aggregator.PlaylistSkeleton;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.TaskMonitor;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Class handling changes to gallery content when {@link BannerController} comes with changes.
 */
public class BannerContentAdapter implements BannerAdapter, TaskMonitor.RestartListener {
    /**
     * Holds the application context of the context passed in, not the passed context itself.
     */
    private final Context mContext;
    private final BannerController mDataController;
    private final BannerContentAdapterBroker mBroker;
    /**
     * A copy-on-write list lets listeners be added or removed during the notification loops in
     * finish() without a ConcurrentModificationException.
     */
    private final List<AdapterListener> mListeners =
            new CopyOnWriteArrayList<AdapterListener>();
    /**
     * Backs getSize(), getNextItem() and the broker; each completed load closes the previous
     * instance and replaces it.
     */
    private PlaylistAggregator mPlaylistAggregator;
    /**
     * Backs positional getItem(int), getPosition(Uri) and isEmpty(); replaced on each completed
     * load.
     */
    private Aggregator mAggregator;
    /**
     * Passed to BannerController.getData and decides whether finish() sends onAdapterResult or
     * onContentChange.
     */
    private boolean mIsFirstLoad = true;
    /**
     * Current banner item and title, filled by setItem(); null until the playlist cursor first
     * lands on a row that yields an item.
     */
    private BannerInfo mBannerInfo;
    /**
     * True between resume() and pause(); while false, onPostExecute stores the result but defers
     * finish() to resume().
     */
    private boolean mIsRunning;
    private ContentTypes mAggregatorType = ContentTypes.UNKNOWN;
    private boolean mNeedReloadContents;
    /**
     * Latest started task; resetItem() clears it only if it still refers to the task being reset.
     */
    private LoadTask mLoadTask;
    /**
     * Used for the first load only; load() sets it to null afterwards.
     */
    private Executor mStartupExecutor;

    @Override
    public void onRestartTask() {
        load();
    }

    private class LoadTask extends AsyncTaskWrapper<Void, Void, BannerMetadata> {
        @Override
        protected BannerMetadata doInBackground(Void... params) {
            long uptime = Logger.getUptimeMillis();
            // Runs off the main thread and reads mIsFirstLoad, which only finish() on the main
            // thread sets to false.
            BannerMetadata data = mDataController.getData(mIsFirstLoad);
            Logger.d(LogCat.BANNER, "Fetched banner content", uptime);
            return data;
        }

        @Override
        protected void onCancelled(BannerMetadata result) {
            // The result of a cancelled run may be null; if not, its playlist aggregator is closed
            // because it will never replace mPlaylistAggregator.
            if (result != null) {
                PlaylistAggregator playlistAggregator = result.getPlaylistAggregator();
                if (playlistAggregator != null) {
                    playlistAggregator.close();
                }
            }
            resetItem();
        }

        @Override
        protected void onPostExecute(BannerMetadata data) {
            // The old aggregator is closed before the reference is replaced.
            mPlaylistAggregator.close();
            mPlaylistAggregator = data.getPlaylistAggregator();
            mAggregatorType = data.getContentTypes();
            mAggregator = data.getAggregator();
            // Sets the broker field directly instead of calling updateHasChanged, so a pending
            // rotation timer is not cancelled and no listener is called here.
            mBroker.mHasChanged = true;
            if (mIsRunning) {
                finish();
            }
        }

        /**
         * Called from onPostExecute, from resume() for a task that finished while paused, and from
         * load() right after cancelling; a cancelled task skips all notifications and only runs
         * resetItem().
         */
        public void finish() {
            if (!isCancelled()) {
                // Example: the first result sends BANNER to each listener, sets mIsFirstLoad to
                // false and posts load(), whose task then calls getData(false).
                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                    for (AdapterListener listener : mListeners) {
                        listener.onAdapterResult(new AdapterResult(AdapterResult.Type.BANNER));
                    }
                    if (mBannerInfo == null) {
                        mBroker.onAdapterResult(
                                new AdapterResult(AdapterResult.Type.BANNER));
                    }
                    // Start a new load on the next handler cycle.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                } else {
                    for (AdapterListener listener : mListeners) {
                        listener.onContentChange(Uri.EMPTY);
                    }
                    if (mBannerInfo == null) {
                        mBroker.onContentChange(Uri.EMPTY);
                    }
                }
            }
            // Because mLoadTask becomes null here, a later resume() does not deliver the same
            // result a second time.
            resetItem();
        }

        private void resetItem() {
            if (mLoadTask == this) {
                mLoadTask = null;
            }
        }
    }

    /**
     * Constructor for banner content adapter
     *
     * @param context         Context that is used
     * @param startupExecutor An executor for loading tasks on startup.
     */
    public BannerContentAdapter(Context context, Executor startupExecutor) {
        mContext = Preconditions.checkNotNull(context.getApplicationContext());
        mStartupExecutor = startupExecutor;
        // Placeholder aggregators so that getSize(), isClosed(), getItem and close() work before
        // the first load completes.
        mPlaylistAggregator =
                new PlaylistAggregator(AggregatorFactory.newAggregator(), new PlaylistSkeleton());
        mAggregator = AggregatorFactory.newAggregator();
        // Controller changes reload at once while running and are deferred to resume() while
        // paused.
        mDataController = new BannerController(mContext, new BannerController.Callback() {
            @Override
            public void onChange() {
                if (mIsRunning) {
                    load();
                } else {
                    mNeedReloadContents = true;
                }
            }
        });
        // Registers this instance with TaskMonitor through a static method; onRestartTask then
        // runs a full load().
        TaskMonitor.setRestartListener(this);
        mBroker = new BannerContentAdapterBroker();
    }

    @Override
    public ContentTypes getContentType() {
        return mAggregatorType;
    }

    @Override
    public void load() {
        // A task that is still pending or running is cancelled and finished at once, so only the
        // newest task can reach onPostExecute.
        if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadTask.cancel(true);
            mLoadTask.finish();
        }
        mLoadTask = new LoadTask();
        // Example: the first call uses the startup executor if one was given; later calls use
        // AsyncTask.THREAD_POOL_EXECUTOR.
        Executor executor = mStartupExecutor != null ? mStartupExecutor
                : AsyncTask.THREAD_POOL_EXECUTOR;
        mLoadTask.executeOnExecutor(executor);
        mStartupExecutor = null;
    }

    @Override
    public void resume() {
        mIsRunning = true;
        // Delivers a result that completed while paused.
        if (mLoadTask != null && mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadTask.finish();
        }
        // A deferred controller change triggers a fresh load and clears the TaskMonitor restart
        // request; otherwise the decision is left to TaskMonitor.restartTask().
        if (mNeedReloadContents) {
            load();
            mNeedReloadContents = false;
            TaskMonitor.setNeedRestartTask(false);
        } else {
            TaskMonitor.restartTask();
        }
    }

    @Override
    public void pause() {
        mIsRunning = false;
    }

    @Override
    public void addAdapterListener(AdapterListener listener) {
        // Adding the same listener twice has no effect.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeAdapterListener(AdapterListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int getSize() {
        return mPlaylistAggregator.getSize();
    }

    @Override
    public boolean isValidPosition(int position) {
        // Valid positions are 0 to size minus one, checked against the playlist aggregator's size.
        return position >= 0 && position < getSize();
    }

    @Override
    public AlbumItem getItem(int position) {
        // Returns null when the aggregator cannot move to the position; created items carry no
        // content flags.
        if (mAggregator.moveToPosition(position)) {
            AlbumItem item = AggregatorUtil.createItem(mContext,
                    mAggregator, EnumSet.noneOf(ContentFlags.class));
            setRandomBannerType(item);
            return item;
        }
        return null;
    }

    @Override
    public AlbumItem getItem() {
        return mBannerInfo != null ? mBannerInfo.mItem : null;
    }

    @Override
    public boolean isSelected(int position) {
        return false;
    }

    @Override
    public void setSelected(boolean select, int position) {
        // No selection needed
    }

    @Override
    public void clearSelections() {
        // No clearSelections needed
    }

    @Override
    public void selectAll() {
        // No selection needed
    }

    @Override
    public int getSelectableItemCount() {
        return 0;
    }

    @Override
    public boolean isClosed() {
        return mPlaylistAggregator.isClosed();
    }

    @Override
    public void close() {
        // Cancelling lets onCancelled close the aggregator of any in-flight result.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        mPlaylistAggregator.close();
        mDataController.close();
    }

    @Override
    public AlbumItem getNextItem() {
        // At the end of the playlist the cursor does not move and the previous banner is returned.
        if (mPlaylistAggregator.moveToNext()) {
            setItem();
        }
        return getItem();
    }

    @Override
    public String getTitle() {
        return mBannerInfo != null ? mBannerInfo.mTitle : "";
    }

    @Override
    public boolean isEmpty() {
        return mAggregator.isEmpty();
    }

    @Override
    public ItemBroker getBroker() {
        return mBroker;
    }

    @Override
    public int getPosition(int trackPosistion) {
        // The banner adapter returns the track position unchanged.
        return trackPosistion;
    }

    @Override
    public int getPosition(Uri uri) {
        // Returns -1 when closed or when no row matches; the scan is linear over mAggregator.
        if (isClosed()) {
            return -1;
        }
        // ContentUris.parseId throws NumberFormatException if the last path segment is not a
        // number.
        long id = ContentUris.parseId(uri);
        for (int i = 0; i < mAggregator.getSize(); i++) {
            // Rows without an ID read as -1.
            if (mAggregator.moveToPosition(i) && mAggregator.getLong(Indices.ID, -1) == id) {
                return i;
            }
        }
        return -1;
    }

    private void setItem() {
        // Reads the row under the playlist cursor; if no item results, the previous banner stays
        // in place.
        AlbumItem item = AggregatorUtil.createItem(mContext, mPlaylistAggregator);
        if (item != null) {
            setRandomBannerType(item);
            BannerInfo bannerInfo = new BannerInfo();
            bannerInfo.mItem = item;
            bannerInfo.mTitle = mPlaylistAggregator.getString(Indices.TITLE, "");
            mBannerInfo = bannerInfo;
        }
    }

    private void setRandomBannerType(AlbumItem item) {
        if (item == null) {
            return;
        }
        // The banner type is read from the playlist extras under the simple class name; a missing
        // key sets a null type.
        Bundle extras = mPlaylistAggregator.getExtras();
        if (extras != null) {
            item.setBannerType(
                    (RandomBannerType) extras.getSerializable(RandomBannerType.class
                            .getSimpleName()));
        }
    }

    private static class BannerInfo {
        AlbumItem mItem;
        String mTitle;
    }

    /**
     * Broker for the banner content and listening.
     */
    private final class BannerContentAdapterBroker
            implements ItemBroker, AdapterListener {
        /**
         * Rotation delay is 5000 ms while the current item is visible and 15000 ms otherwise.
         */
        private static final long TTL_DEFAULT = 5000;
        private static final long TTL_MAX = TTL_DEFAULT * 3;
        private final Handler mHandler = new Handler();
        private final long mTtl;
        /**
         * Set by LoadTask and by the rotation timer; hasChanged() reports false while paused.
         */
        private boolean mHasChanged;
        private boolean mCurrentIsVisible;
        private boolean mPaused;
        private ItemBrokerListener mListener;

        BannerContentAdapterBroker() {
            this(TTL_DEFAULT);
        }

        BannerContentAdapterBroker(long ttl) {
            mTtl = ttl;
        }

        @Override
        public AlbumItem getItem() {
            // On a change, the flag is cleared, the item is treated as not yet visible, a 15000 ms
            // rotation is scheduled, the banner is dropped if the playlist is empty, and the
            // cursor advances.
            if (hasChanged()) {
                updateHasChanged(false);
                mCurrentIsVisible = false;
                scheduleChangeActiveItem();
                if (mPlaylistAggregator.isEmpty()) {
                    mBannerInfo = null;
                }
                return BannerContentAdapter.this.getNextItem();
            }
            return BannerContentAdapter.this.getItem();
        }

        @Override
        public AlbumItem getItem(int position) {
            // Maps the caller's position to a playlist row before moving the cursor there.
            int playlistPosition = mPlaylistAggregator.getPlaylistPosition(position);
            if (mPlaylistAggregator.moveToPosition(playlistPosition)) {
                setItem();
            }
            return BannerContentAdapter.this.getItem();
        }

        @Override
        public AlbumItem getOffsetItem(int offset) {
            if (offset == 0) {
                return getItem();
            }
            // Peeks at the row at the given offset and then moves the cursor back, leaving the
            // active banner and mBannerInfo unchanged.
            int currentPosition = mPlaylistAggregator.getOffsetPosition(0);
            int newPosition = mPlaylistAggregator.getOffsetPosition(offset);
            AlbumItem result = null;
            if (mPlaylistAggregator.moveToPosition(newPosition)) {
                result = AggregatorUtil.createItem(mContext, mPlaylistAggregator);
                setRandomBannerType(result);
            }
            mPlaylistAggregator.moveToPosition(currentPosition);
            return result;
        }

        @Override
        public boolean hasChanged() {
            return !mPaused && mHasChanged;
        }

        @Override
        public void onFirstItemsReady() {
            updateHasChanged(true);
            notifyActiveItemChangedIfNeeded();
        }

        @Override
        public void onAdapterResult(AdapterResult result) {
            updateHasChanged(true);
            notifyActiveItemChangedIfNeeded();
        }

        @Override
        public void onContentChange(Uri uri) {
            updateHasChanged(true);
            notifyActiveItemChangedIfNeeded();
        }

        @Override
        public void pause() {
            // With mPaused set, hasChanged() is false, so the following notify call returns
            // without calling the listener.
            mPaused = true;
            notifyActiveItemChangedIfNeeded();
        }

        @Override
        public void resume() {
            mPaused = false;
            // Resuming only restarts the timer; listeners are not called until it fires.
            scheduleChangeActiveItem();
        }

        @Override
        public void reset() {
            mPaused = false;
            notifyActiveItemChangedIfNeeded();
        }

        @Override
        public void setItemVisible() {
            // Marking the item visible shortens the pending rotation to mTtl.
            mCurrentIsVisible = true;
            scheduleChangeActiveItem();
        }

        @Override
        public int getPosition() {
            return mPlaylistAggregator.getPlaylistIndex();
        }

        @Override
        public void setListener(ItemBrokerListener listener) {
            mListener = listener;
        }

        @Override
        public ContentTypes getContentType() {
            return mAggregatorType;
        }

        private void scheduleChangeActiveItem() {
            cancelChangeActiveItem();
            long ttl = mCurrentIsVisible ? mTtl : TTL_MAX;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateHasChanged(true);
                    notifyActiveItemChangedIfNeeded();
                }
            }, ttl);
        }

        private void cancelChangeActiveItem() {
            // Passing null removes every callback and message on this handler, and the rotation
            // runnable is the only thing posted to it.
            mHandler.removeCallbacksAndMessages(null);
        }

        private void updateHasChanged(boolean hasChanged) {
            // Any flag update cancels a pending rotation, so only the most recent schedule can
            // fire.
            cancelChangeActiveItem();
            mHasChanged = hasChanged;
        }

        private void notifyActiveItemChangedIfNeeded() {
            if (mListener == null) {
                return;
            }
            // Listeners are called only when one is set and a change is pending while not paused.
            if (!hasChanged()) {
                return;
            }
            mListener.onActiveItemChanged();
        }
    }
}

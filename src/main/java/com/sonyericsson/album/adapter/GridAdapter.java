/*
 * GridAdapter presents aggregator rows as a grid with optional divider rows and an optional banner
 * at grid position 0. Each grid position is first shifted past the banner by getPosAfterBanner,
 * then the DividerHandler decides whether it is a divider, a road sign or a cursor row. The
 * constructor submits a preload task that reuses an aggregator from the process-wide
 * AggregatorCache or builds and caches a new one. startNewLoadTask runs LoadDividerTask, which
 * takes that preload result once or else builds its own aggregator, and onPostExecute then
 * installs the aggregator and divider handler and notifies listeners. Items are filled by double
 * dispatch: displayItem calls accept, which calls back into one of the visit overloads.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.util.Pair;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.CachedAggregator;
import com.sonyericsson.album.aggregator.AggregatorCache;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.AggregatorFlags;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.divider.Divider;
import com.sonyericsson.album.divider.DividerHandler;
import com.sonyericsson.album.divider.DividerHandlerFactory;
import com.sonyericsson.album.divider.Dividers;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.scenic.component.scroll.ItemGenerator;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.DividerItem;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.banner.BannerUiItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.Resolution4kUtil;
import com.sonyericsson.album.util.Utils;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Main implementation of the content source. Handles loading of content and
 * delivering bitmaps to the adapter.
 */
public class GridAdapter extends BaseAggregatorAdapter implements UiItemVisitor {

    /**
     * Starts as the handler built in the constructor and is replaced in onPostExecute by the
     * handler built with the loaded aggregator; all position translation goes through it.
     */
    private DividerHandler mDividerHandler;
    private final Dividers mDividerType;
    private final BannerAdapter mBannerAdapter;
    /**
     * Holds the preload future until the first LoadDividerTask takes it with getAndSet(null), so
     * the preloaded result is used at most once and later loads query afresh.
     */
    private final AtomicReference<Future<Pair<Aggregator, DividerHandler>>> mPreloadedAggregator;
    /**
     * Replaced by a new signal on every load because a cancelled signal stays cancelled; the
     * preload task and doInBackground read the field at run time, not at construction.
     */
    private CancellationSignal mCancellationSignal;
    private LoadDividerTask mLoadTask;
    /**
     * Static, so every GridAdapter in the process shares one cache; it is created lazily in
     * putInCache and read by the preload task.
     */
    private static final AtomicReference<AggregatorCache> mAggregatorCache =
            new AtomicReference<>();

    /**
     * Size seen at the previous successful load, used by onPostExecute to tell an emptied grid
     * from one that was already empty.
     */
    private int mPreviousSize = 0;

    /**
     * Preloading begins here, before any load task is requested. bannerAdapter and executor may be
     * null: a null executor falls back to MultiThreadedExecutor and a null banner adapter turns
     * off the banner-specific callbacks.
     */
    GridAdapter(Context context, UiItemRequester displayItemRequester, ItemPools itemPools,
            Dividers showDividers, Set<ContentFlags> flags, BannerAdapter bannerAdapter,
            ExecutorService executor,
            Properties... properties) {
        super(context, displayItemRequester, itemPools, flags, properties);
        mDividerType = showDividers;
        mDividerHandler = DividerHandlerFactory.newDividerHandler(mContext, mDividerType);
        mBannerAdapter = bannerAdapter;
        mPreloadedAggregator = new AtomicReference<>(preload(executor));
        mCancellationSignal = new CancellationSignal();
    }

    /**
     * Constructor for utilizing an aggregator in a grid with the given content
     * flags and no banner.
     *
     * @param context Application context.
     * @param displayItemRequester The object classed to set the images into the
     *            Views.
     * @param itemPools The item pools containing the needed resources.
     * @param dividers whether dividers should be fetched.
     * @param flags The content flags.
     * @param properties List of interface properties.
     */
    public GridAdapter(Context context, UiItemRequester displayItemRequester, ItemPools itemPools,
            Dividers dividers, Set<ContentFlags> flags, Properties... properties) {
        // No banner adapter and no executor, so the preload runs on MultiThreadedExecutor.
        this(context, displayItemRequester, itemPools, dividers, flags, null, null, properties);
    }

    /**
     * Constructor for utilizing an aggregator without requesting images to be
     * set.
     *
     * @param context Application context.
     * @param props List of interface properties.
     */
    GridAdapter(Context context, Properties... props) {
        // Cursor-only use: no requester, no item pools, dividers disabled and an empty flag set,
        // so no banner either.
        this(context, null, null, Dividers.DISABLED, EnumSet.noneOf(ContentFlags.class), null, null,
                props);
    }

    /**
     * Constructor for utilizing an aggregator in a grid without gallery
     * specific properties but providing the text to show when no content is
     * available.
     *
     * @param context Application context.
     * @param displayItemRequester The object classed to set the images into the
     *            Views.
     * @param itemPools The item pools containing the needed resources.
     * @param dividers whether dividers should be fetched.
     * @param noContentMsg The error message to display when there is no
     *            content.
     * @param properties List of interface properties.
     */
    GridAdapter(Context context, UiItemRequester displayItemRequester, ItemPools itemPools,
            Dividers dividers, String noContentMsg, Properties... properties) {
        this(context, displayItemRequester, itemPools, dividers, EnumSet
                .noneOf(ContentFlags.class), properties);
        // Assigned after delegation completes, so it replaces whatever the delegated constructors
        // left in mNoContentMsg.
        mNoContentMsg = noContentMsg;
    }

    /**
     * Constructor for utilizing an aggregator in a grid specific for the gallery
     * app properties.
     *
     * @param context Application context.
     * @param displayItemRequester The object classed to set the images into the
     *            Views.
     * @param itemPools The item pools containing the needed resources.
     * @param dividers whether dividers should be fetched.
     * @param props List of interface properties.
     */
    GridAdapter(Context context, UiItemRequester displayItemRequester, ItemPools itemPools,
            Dividers dividers, Properties... props) {
        this(context, displayItemRequester, itemPools, dividers, EnumSet
                .noneOf(ContentFlags.class), props);
    }

    /**
     * When the banner is shown it takes grid position 0, so each handler position moves down by
     * one; for example dividers at {0, 5} become {1, 6}. A new array is built and the handler's
     * array is not written.
     */
    @Override
    public int[] getDividerPositions() {
        checkNotClosed();
        int[] dividerPositions = mDividerHandler.getDividerPositions();
        if (isBannerEnabled()) {
            // we add one for each divider position when banner is present,
            // to make room for banner
            int[] bannerAdjustedDividers = new int[dividerPositions.length];
            for (int i = 0; i < dividerPositions.length; i++) {
                bannerAdjustedDividers[i] = dividerPositions[i] + 1;
            }
            dividerPositions = bannerAdjustedDividers;
        }
        return dividerPositions;
    }

    /**
     * Translates a grid index to the aggregator cursor position, past the banner and dividers; -1
     * is treated elsewhere in this class as "no cursor row".
     */
    @Override
    public int getPosition(int index) {
        checkNotClosed();
        return getCursorPosition(index);
    }

    /**
     * Picks the same type as getItemType and draws a recycled item of that type from the item
     * generator.
     */
    @Override
    public UiItem generateUiItem(int position) {
        checkNotClosed();
        ItemTypes type;
        if (isBanner(position)) {
            type = ItemTypes.BANNER;
        } else {
            boolean divider = isDivider(position);
            type = ItemGenerator.getGridType(divider);
        }
        return mItemGenerator.getItem(type);
    }

    @Override
    public ItemTypes getItemType(int position) {
        checkNotClosed();
        if (isBannerEnabled() && position == 0) {
            return ItemTypes.BANNER;
        }
        boolean divider = isDivider(position);
        return ItemGenerator.getGridType(divider);
    }

    /**
     * The index must be set before accept, because each visit overload reads it back to locate the
     * row or divider.
     */
    @Override
    public void displayItem(int index, UiItem itemView, int requestedQuality, int maxQuality) {
        checkNotClosed();
        itemView.setRequestedQuality(requestedQuality);
        itemView.setMaxQuality(maxQuality);
        itemView.setIndex(index);
        itemView.accept(this);
    }

    /**
     * For the banner, the identity comes from the banner adapter's current item, or 0 when it has
     * none; other positions go through the private getIdentity.
     */
    @Override
    public long getIdentity(final int position) {
        checkNotClosed();
        if (isBanner(position) && mBannerAdapter != null) {
            AlbumItem item = mBannerAdapter.getItem();
            return item == null ? 0 : item.getIdentity();
        }
        return getIdentity(position, false);
    }

    @Override
    public long getHighResIdentity(final int position) {
        checkNotClosed();
        if (isBanner(position) && mBannerAdapter != null) {
            AlbumItem item = mBannerAdapter.getItem();
            return item == null ? 0 : item.getHighResIdentity();
        }
        return getIdentity(position, true);
    }

    /**
     * Cancels both the task and its signal so a query in progress can stop early. Unlike the other
     * public methods, this does not call checkNotClosed.
     */
    @Override
    public void close() {
        super.close();
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mCancellationSignal.cancel();
        }
        if (mBannerAdapter != null) {
            mBannerAdapter.close();
        }
    }

    /**
     * An unfinished task is cancelled together with its signal before being replaced. The new
     * signal is created before executeOnExecutor, so the new task's doInBackground reads the fresh
     * signal rather than the cancelled one.
     */
    @Override
    protected void startNewLoadTask(boolean isReloaded, Uri notifyUri) {
        checkNotClosed();
        if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadTask.cancel(true);
            mCancellationSignal.cancel();
        }
        mLoadTask = new LoadDividerTask(isReloaded, notifyUri);
        mCancellationSignal = new CancellationSignal();
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void resume() {
        checkNotClosed();
        super.resume();
        if (mBannerAdapter != null) {
            mBannerAdapter.resume();
        }
    }

    @Override
    public void pause() {
        checkNotClosed();
        super.pause();
        if (mBannerAdapter != null) {
            mBannerAdapter.pause();
        }
    }

    /**
     * The banner is treated as square; other positions report the ratio of their cursor row.
     */
    @Override
    public float getViewAspectRatio(int position) {
        checkNotClosed();
        if (isBanner(position)) {
            return 1f;
        }
        return super.getViewAspectRatio(getCursorPosition(position));
    }

    /**
     * If the cursor cannot move to the row, the adapter is told the position is invalid and
     * nothing else is set on the item.
     */
    @Override
    public void visit(GridItem gridItem) {
        checkNotClosed();
        int index = gridItem.getIndex();
        int cursorPos = getCursorPosition(index);
        if (!mAggregator.moveToPosition(cursorPos)) {
            sendInvalidPositionToAdapter(index);
            return;
        }

        boolean isRoadSign = isRoadSign(index);
        Indices dataIndex = Indices.DATA;
        // Switches to the high-resolution URI column when AggregatorUtil.useHighRes approves it
        // for this item, aggregator and road-sign state.
        if (AggregatorUtil.useHighRes(gridItem, mAggregator, isRoadSign)) {
            dataIndex = Indices.HIGH_RES_URI;
        }
        String dataOrUri = mAggregator.getString(dataIndex);
        long dateModified = mAggregator.getLong(Indices.DATE_MODIFIED);
        int orientation = mAggregator.getInt(Indices.ORIENTATION);
        // The identity combines the modification time scaled by 1000, the orientation and the
        // chosen data string or URI, so it depends on which column was picked above.
        long id = Utils.calculateIdentity(dateModified * 1000, orientation, dataOrUri);

        String mimeType = AggregatorUtil.createCacheMimeType(mAggregator);
        gridItem.setMimeType(mimeType);

        gridItem.setDateTaken(mAggregator.getLong(Indices.DATE_TAKEN, 0));
        boolean isSpecialVideo = false;
        int type = mAggregator.getInt(Indices.FILE_TYPE, 0);
        // The listed special types always receive their file type. Any other type is set only when
        // HIDE_IMAGE_SEQUENCE_COVER is absent from the flags.
        switch (type) {
            // These file types always get their file type set
            case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
            case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
            case SomcFileTypes.SOUND_PHOTO:
            case SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT:
            case SomcFileTypes.VIDEO_SUPER_SLOW_MOTION:
            case SomcFileTypes.VIDEO_SLOW_MOTION:
            case SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F:
                gridItem.setFileType(type);
                break;

            default:
                if (!mFlags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                    gridItem.setFileType(type);
                }
                break;
        }

        MediaType mediaType = AggregatorUtil.createMediaType(mAggregator);
        // Videos get their 4K and HDR markers set. A highlight movie is additionally flagged as a
        // special video for the image request.
        if (mediaType.equals(MediaType.VIDEO)) {
            onVisitVideoGridItem(gridItem);
            if (type == SomcFileTypes.HIGHLIGHT_MOVIE) {
                isSpecialVideo = true;
            }

        }

        // For DRM content, onVisitDrmGridItem may show a placeholder instead; in that case no
        // image is requested.
        boolean isDrm = false;
        if (mAggregator.exists(Indices.IS_DRM)) {
            isDrm = Utils.intToBoolean(mAggregator.getInt(Indices.IS_DRM));
            if (isDrm && onVisitDrmGridItem(gridItem, dataOrUri, mediaType)) {
                return;
            }
        }

        // True when the EXIST_LOCALLY column is present and nonzero, and true for every video
        // regardless of that column.
        final boolean existLocally = (mAggregator.exists(Indices.EXIST_LOCALLY)
                && Utils.intToBoolean(mAggregator.getInt(Indices.EXIST_LOCALLY)))
                || mediaType.equals(MediaType.VIDEO);
        mDisplayItemRequester.requestImage(dataOrUri, mimeType, id, mediaType, isDrm, gridItem,
                isRoadSign, orientation, existLocally, isSpecialVideo);
    }

    /**
     * The width column is read as a float and truncated to int for the 4K test. A missing IS_HDR
     * column defaults to 0, which means not HDR.
     */
    private boolean onVisitVideoGridItem(GridItem gridItem) {
        float width = mAggregator.getFloat(Indices.WIDTH);
        gridItem.setIs4kVideo(Resolution4kUtil.is4k((int) width));

        boolean isHdr = Utils.isPositiveNumber(mAggregator.getInt(Indices.IS_HDR, 0));
        gridItem.setIsHdrVideo(isHdr);
        return false;
    }

    /**
     * Returns true once a placeholder has been shown, which tells visit to stop. Display rights
     * are checked first, so an item without rights shows the no-rights image even when OMA v1
     * support is also missing.
     */
    private boolean onVisitDrmGridItem(GridItem gridItem, String data, MediaType type) {
        if (!DrmManager.hasDisplayRights(data)) {
            gridItem.displayNoRightsImage(type, gridItem.getRequestedQuality());
            return true;
        }
        if (!DrmManager.isSomcOmaV1Available()) {
            gridItem.displayMissingImage(type, gridItem.getRequestedQuality());
            return true;
        }
        return false;
    }

    /**
     * Nothing is requested when the handler has no divider object at this index.
     */
    @Override
    public void visit(DividerItem dividerItem) {
        checkNotClosed();
        Divider divider = getDivider(dividerItem.getIndex());
        if (divider != null) {
            mDisplayItemRequester.requestDivider(dividerItem, divider.getIdentity(),
                    divider.getTitle());
        }
    }

    /**
     * Without a banner adapter, the banner item gets no loader.
     */
    @Override
    public void visit(BannerUiItem bannerItem) {
        checkNotClosed();
        if (mBannerAdapter != null) {
            bannerItem.createLoader(mBannerAdapter.getBroker());
        }
    }

    /**
     * Returns the grid item at the given position or null.
     *
     * @param index The position in the grid. Note that a divider may be located
     *            at the position
     * @return an instance of {@link BannerAdapter} when position is banner.
     * Null when divider is at the given position. Otherwise the item of the
     * underlying adapter at the matching cursor position, or null.
     */
    public Object getGridItem(int index) {
        checkNotClosed();
        if (isBanner(index)) {
            return mBannerAdapter;
        }
        if (isDivider(index)) {
            return null;
        }
        int cursorPosition = getCursorPosition(index);
        if (cursorPosition != -1) {
            return super.getItem(cursorPosition);
        }
        return null;
    }

    /**
     * Returns the number of items in the grid (including dividers).
     *
     * @return The number of items, or -1 if we are still loading.
     */
    public int getGridSize() {
        checkNotClosed();
        int gridSize = -1;
        if (mDividerHandler.isFinished()) {
            gridSize = super.getSize() + mDividerHandler.getNoOfDividers();
            if (gridSize > 0) {
                if (isBannerEnabled()) {
                    // accommodate the banner
                    gridSize += 1;
                }
            }
        }
        return gridSize;
    }

    /**
     * Walks every grid position and lets setSelected skip the banner and dividers. While loading,
     * getGridSize returns -1, so the loop does not run.
     */
    @Override
    public void selectAll() {
        checkNotClosed();
        final int gridSize = getGridSize();
        for (int i = 0; i < gridSize; i++) {
            setSelected(true, i);
        }
    }

    @Override
    public void setSelected(boolean checked, int index) {
        checkNotClosed();
        if (!isBanner(index) && !isDivider(index)) {
            super.setSelected(checked, index);
        }
    }

    @Override
    public boolean isSelected(int index) {
        checkNotClosed();
        if (isBanner(index) || isDivider(index)) {
            return false;
        }
        return super.isSelected(index);
    }

    /**
     * Counts only the underlying items; the banner and dividers are never selectable.
     */
    @Override
    public int getSelectableItemCount() {
        checkNotClosed();
        return super.getSize();
    }

    /**
     * Gets the unique id for an item in this adapter. A fetch with this value
     * will return bitmap data for the same content.
     *
     * @param position The global position in the adapter.
     * @param highRes if the identity returned should be for the high resolution
     *            representation.
     * @return an unique id.
     */
    private long getIdentity(final int position, boolean highRes) {
        // Returns the divider's identity for divider positions and the cursor row's identity
        // otherwise. The result is 0 when no divider object exists or the cursor position is -1.
        if (mDividerHandler.isDivider(getPosAfterBanner(position))) {
            Divider divider = getDivider(position);
            if (divider != null) {
                return divider.getIdentity();
            }
        } else {
            int cursorPosition = mDividerHandler.getCursorPosition(getPosAfterBanner(position));
            if (cursorPosition != -1) {
                return highRes ? super.getHighResIdentity(cursorPosition) : super
                        .getIdentity(cursorPosition);
            }
        }
        return 0;
    }

    private boolean isBanner(int position) {
        return isBannerEnabled() && position == 0;
    }

    private boolean isBannerEnabled() {
        return mFlags.contains(ContentFlags.SHOW_BANNER);
    }

    /**
     * With the banner enabled, grid position 3 maps to handler position 2; without it, positions
     * pass through unchanged.
     */
    private int getPosAfterBanner(int position) {
        if (isBannerEnabled()) {
            return position - 1;
        }
        return position;
    }

    private Divider getDivider(int index) {
        return mDividerHandler.getDivider(getPosAfterBanner(index));
    }

    private boolean isDivider(int index) {
        return mDividerHandler.isDivider(getPosAfterBanner(index));
    }

    private int getCursorPosition(int index) {
        return mDividerHandler.getCursorPosition(getPosAfterBanner(index));
    }

    private boolean isRoadSign(int index) {
        return mDividerHandler.isRoadSign(getPosAfterBanner(index));
    }

    /**
     * This class is utilized for loading the internal cursor for the content
     * resolver.
     */
    private class LoadDividerTask extends AsyncTaskWrapper<Void, Void, Aggregator> {
        /**
         * Kept from the construction of the task so onPostExecute can report the reload state and
         * URI.
         */
        private final boolean mIsReloaded;
        private final Uri mUri;
        /**
         * Built or taken from the preload in the background thread and installed as
         * mDividerHandler only in onPostExecute.
         */
        private DividerHandler mTmpDividerHandler;

        public LoadDividerTask(boolean reloaded, Uri uri) {
            mIsReloaded = reloaded;
            mUri = uri;
        }

        @Override
        protected Aggregator doInBackground(Void... params) {
            // An already cancelled task skips the query and returns an aggregator from the
            // no-argument factory.
            if (isCancelled()) {
                return AggregatorFactory.newAggregator();
            }

            // The preloaded pair, when present, supplies both the aggregator and its matching
            // divider handler.
            Pair<Aggregator, DividerHandler> cache = getPreload();
            if (cache != null) {
                mTmpDividerHandler = cache.second;
                return cache.first;
            }

            mTmpDividerHandler = DividerHandlerFactory.newDividerHandler(mContext, mDividerType);
            Indexer indexer = null;
            // The Indexer feeds the temporary divider handler during the query; when dividers are
            // disabled, no indexer is passed.
            if (!mDividerType.equals(Dividers.DISABLED)) {
                indexer = new Indexer(mTmpDividerHandler);
            }
            try {
                Aggregator aggregator = AggregatorFactory.newAggregator(mContext
                        .getContentResolver(), indexer, EnumSet.of(AggregatorFlags.DEBUG),
                        mCancellationSignal, mProperties);
                // Locking on the adapter makes the cancellation check and the cache store happen
                // together for the load tasks of this adapter. A task cancelled meanwhile closes
                // its new aggregator and returns an empty one instead.
                synchronized (GridAdapter.this) {
                    if (!isCancelled()) {
                        return putInCache(aggregator, mTmpDividerHandler);
                    }
                    aggregator.close();
                    return AggregatorFactory.newAggregator();
                }
            } catch (AggregatorException e) {
                Logger.w("Got exception while creating aggregator", e);
                // After a failed query, a handler from the no-argument factory replaces the
                // half-fed temporary one, and the result is an aggregator from the no-argument
                // factory.
                mTmpDividerHandler = DividerHandlerFactory.newDividerHandler();
                return AggregatorFactory.newAggregator();
            }
        }

        /**
         * Blocks until the preload finishes. It returns null when there was no preload, when the
         * preload failed or returned null, or when waiting was interrupted, and the caller then
         * builds its own aggregator.
         */
        private Pair<Aggregator, DividerHandler> getPreload() {
            Future<Pair<Aggregator, DividerHandler>> task = mPreloadedAggregator.getAndSet(null);
            if (task != null) {
                try {
                    return task.get();
                } catch (InterruptedException | ExecutionException e) {
                    Logger.e("Retrieving preloaded aggregator", e);
                }
            }
            return null;
        }

        /**
         * A result produced after cancellation is closed here, because it never reaches
         * mAggregator.
         */
        @Override
        protected void onCancelled(Aggregator aggregator) {
            if (aggregator != null) {
                aggregator.close();
            }
        }

        /**
         * While the adapter is running, the old aggregator is closed and replaced, and the
         * temporary handler is installed; that handler must report finished or an
         * IllegalStateException is thrown. When the adapter is not running, the new aggregator is
         * closed, but onAggregatorLoaded and the listeners are still called.
         */
        @Override
        protected void onPostExecute(Aggregator aggregator) {
            boolean isReloaded = mIsReloaded;
            if (mIsRunning) {
                if (mAggregator != null) {
                    mAggregator.close();
                }
                mAggregator = aggregator;
                if (mTmpDividerHandler.isFinished()) {
                    mDividerHandler = mTmpDividerHandler;
                } else {
                    throw new IllegalStateException("Aggregator is created but the " +
                            "divider handler has not finished");
                }
                int size = getSize();
                // Only report a reload when there is content now, or when
                // content that existed before is now gone.
                isReloaded &= (mPreviousSize > 0 && size == 0) || size > 0;
                mPreviousSize = size;
            } else {
                aggregator.close();
            }
            final AdapterResult adapterResult = onAggregatorLoaded(aggregator);
            notifyListeners(isReloaded, mUri, adapterResult);
        }

    }

    /**
     * Runs on the given executor, or on MultiThreadedExecutor when it is null. The returned future
     * yields null if the query fails.
     */
    private Future<Pair<Aggregator, DividerHandler>> preload(ExecutorService workers) {
        Callable<Pair<Aggregator, DividerHandler>> task = new Callable<Pair<Aggregator,
                DividerHandler>>() {
            @Override
            public Pair<Aggregator, DividerHandler> call() {
                AggregatorCache cache = mAggregatorCache.get();
                final Pair<CachedAggregator, DividerHandler> ad = cache != null ? cache.get(mProperties)
                        : null;

                // The cached pair is reused only when its handler's enabled state equals whether
                // this adapter's dividers are ENABLED; otherwise a new handler and aggregator are
                // built.
                boolean shouldDebug = mDividerType == Dividers.ENABLED;
                boolean debugFlagMatch = ad != null && ad.second.isEnabled() == shouldDebug;

                if (ad != null && debugFlagMatch) {
                    // When the cached divider handler's enabled state matches,
                    // return the cached aggregator:
                    return Pair.create(ad.first, ad.second);
                }
                DividerHandler dh = DividerHandlerFactory.newDividerHandler(mContext, mDividerType);

                // Unlike doInBackground, the preload always creates an Indexer, even when dividers
                // are disabled.
                Indexer indexer = new Indexer(dh);
                try {
                    Aggregator agg = AggregatorFactory.newAggregator(mContext.getContentResolver(),
                            indexer, EnumSet.of(AggregatorFlags.DEBUG), mCancellationSignal,
                            mProperties);
                    // The aggregator returned by the cache, not the freshly built one, is paired
                    // with the new handler.
                    return Pair.create(putInCache(agg, dh), dh);
                } catch (AggregatorException e) {
                    Logger.e("Failed loading aggregator", e);
                    return null;
                }
            }

        };
        if (workers != null) {
            return workers.submit(task);
        } else {
            return MultiThreadedExecutor.INSTANCE.submit(task);
        }
    }

    /**
     * The cache is built from the application context because it is static and shared beyond this
     * adapter. Callers use the aggregator returned by cache in place of the one they passed in.
     */
    private Aggregator putInCache(Aggregator aggregator, DividerHandler handler) {
        AggregatorCache aggregatorCache = mAggregatorCache.get();
        if (aggregatorCache == null) {
            aggregatorCache = new AggregatorCache(mContext.getApplicationContext());
            mAggregatorCache.set(aggregatorCache);
        }
        return aggregatorCache.cache(aggregator, handler, mProperties);
    }
}

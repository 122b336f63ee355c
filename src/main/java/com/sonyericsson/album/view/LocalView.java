/*
 * Builds the local media grid, or a burst grid when the launching intent carries the review-burst
 * action, and turns taps on grid items into selection, album navigation, fullscreen viewing or DRM
 * rights renewal. init sets up the menu handler and grid animator, then initGrid picks the
 * adapter, registers listeners, pushes a GRID state and initializes the pinch grid UI. The pinch
 * grid UI and its layout are created in createGridState, so that call must come before the UI is
 * initialized. The same UI object also backs the ALBUM state created for burst covers.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.BaseAdapter;
import com.sonyericsson.album.adapter.FullscreenAdapter;
import com.sonyericsson.album.adapter.GridAdapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.adapter.LocalCursorAdapter;
import com.sonyericsson.album.adapter.StorageFactory;
import com.sonyericsson.album.animation.AlbumAnimator;
import com.sonyericsson.album.camera.pinchgrid.uibase.PinchGridUiBase;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.decoder.LocalCacheConfig;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.layout.GroupLayout;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.logging.PerformanceLog;

/**
 * Standard local view of Album.
 */
public class LocalView extends AbstractAlbumView {

    /**
     * Built and bound to the adapter in createGridState, passed to the pinch grid UI in initGrid,
     * and cleared in destroy.
     */
    private GroupLayout mPinchGridLayout;

    /**
     * True only when the launching intent's action is the review-burst action; isBurstGrid returns
     * it.
     */
    private boolean mIsBurstGrid;

    /**
     * Created in init and handed to the pinch grid UI during initGrid.
     */
    private AlbumAnimator mGridAnimatator;

    protected LocalView(FullscreenViewer fullScreenViewer, ActionBar actionBar, ViewParent viewParent) {
        super(fullScreenViewer, actionBar, ViewType.CAMERA, viewParent);
        // Installed on the pinch grid UI by createGridState; both callbacks do nothing while
        // isClickable() is false.
        mOnItemClickListener = new OnItemClickedListener() {

            @Override
            public void onItemLongPressed(int position) {
                if (isClickable()) {
                    mViewCallback.itemLongPressed();
                }
            }

            @Override
            public void onItemClicked(int position) {
                if (isClickable()) {
                    // Uses the adapter of the top state, so the position indexes whichever grid or
                    // album is currently shown.
                    Adapter adapter = mStates.peek().getAdapter();
                    Object obj = adapter.getItem(position);
                    // A null item ends the tap with no action.
                    if (obj != null) {
                        AlbumItem item = (AlbumItem)obj;
                        // Selection mode comes first, so in that mode a tap only toggles
                        // selection, even on a burst cover.
                        if (mSelectionManager.inSelectionMode()) {
                            mSelectionManager.toggle(item);
                        } else if (item.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                            // A burst cover opens its bucket as a LocalAlbum titled with the burst
                            // header; the move to the album state then builds its adapter from
                            // mAlbum via createAlbumAdapter.
                            mAlbum = new LocalAlbum(mActivity.getResources().getString(
                                    R.string.album_burst_header_txt), item.getBucketId(),
                                    MediaStoreFilesWrapper.getContentUri());
                            moveTowardsState(StateType.TOWARDS_ALBUM);
                        } else {
                            String path = item.getFileUri();
                            // Fullscreen opens for non-DRM items, for DRM videos, and for DRM
                            // files with rights; any other DRM item starts rights renewal and is
                            // removed from the cache. The cast relies on the current adapter
                            // implementing FullscreenAdapter.
                            if (!item.isDrm() || item.getMediaType().equals(MediaType.VIDEO)
                                    || DrmManager.hasRights(path)) {
                                PerformanceLog.startLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
                                launchFullScreen((FullscreenAdapter)adapter, position, false);
                            } else {
                                DrmManager.startRenewRightsActivity(mActivity, path);
                                removeItemFromCache(item);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void init(DefaultStuff defaultStuff, Activity activity, ItemPools pools,
            UiItemRequester itemRequester) throws StorageException {
        // The base init runs first because the menu handler and animator are built from state it
        // sets up.
        super.init(defaultStuff, activity, pools, itemRequester);
        mMenuHandler = new LocalViewMenuHandler(activity, this);
        mGridAnimatator = createAlbumAnimatorInstance();
    }

    @Override
    protected BitmapDecoder createDecoder() throws StorageException {
        return BitmapDecoderFactory.createDecoder(mActivity, null, new LocalCacheConfig(mActivity));
    }

    @Override
    protected void initGrid() {
        // A device type value of 2 selects the tablet layout.
        boolean isTablet = (DeviceType.getType(mActivity) == 2);
        BaseAdapter adapter;
        Intent intent = mActivity.getIntent();
        String intentAction = null;
        if (intent != null) {
            intentAction = intent.getAction();
        }

        // A null intent or a null action gives false, so the normal grid is used.
        mIsBurstGrid = intentAction != null ?
                intentAction.equals("com.sonyericsson.album.ACTION_REVIEW_BURST")
                : false;
        if (mIsBurstGrid) {
            // The burst grid never uses the tablet layout
            isTablet = false;
            // The bucket id is read from the extras as an int and widened to long; this path
            // expects the extras to be present.
            long bucketId = intent.getExtras().getInt("burst_bucketId");
            adapter = new LocalCursorAdapter(
                    mUiItemRequester,
                    mPools,
                    mActivity,
                    StorageFactory.createStorage(mActivity, MediaStoreFilesWrapper.getContentUri(),
                            bucketId));
        } else {
            adapter = new GridAdapter(mUiItemRequester, mPools, mActivity, isTablet);
        }

        // External adapter listeners are registered before this view, so they hear adapter events
        // first.
        for (int i = 0; i < mAdapterListeners.size(); i++) {
            adapter.addAdapterListener(mAdapterListeners.get(i));
        }
        adapter.addAdapterListener(this);

        State state = createGridState(adapter, isTablet);

        // Pushing makes the grid the current state before the listeners are told the view changed.
        mStates.push(state);

        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }
        // Depends on createGridState having just set mPinchGridLayout and mAlbumPinchGridUiBase.
        mAlbumPinchGridUiBase.init(mDefaultStuff, mPinchGridLayout, mGridAnimatator);
        super.initGrid();
    }

    @Override
    protected State createAlbumState(Adapter adapter) {
        // The album state reuses the grid's pinch grid UI rather than creating another one.
        State state = new State(StateType.ALBUM, mAlbumPinchGridUiBase, true);
        state.setAdapter(adapter);
        return state;
    }

    private State createGridState(BaseAdapter adapter, boolean isTablet) {
        // Each call replaces the UI base, so an earlier album state holds a different instance.
        mAlbumPinchGridUiBase = new PinchGridUiBase(mActivity);
        mAlbumPinchGridUiBase.setOnItemClickedListener(mOnItemClickListener);
        State state = new State(StateType.GRID, mAlbumPinchGridUiBase, true);
        state.setAdapter(adapter);
        state.setTitle(mActivity.getResources().getString(R.string.album_top_level_header_txt));
        mPinchGridLayout =
                new GroupLayout(mDefaultStuff.mLayoutSettings, 0,
                        isTablet);
        mPinchGridLayout.setAdapter(adapter);
        return state;
    }

    @Override
    public void destroy() {
        super.destroy();
        mPinchGridLayout = null;
        mAlbumPinchGridUiBase = null;
    }

    @Override
    public void resume(boolean contextLost) {
        // With no states, navigation starts towards the grid; otherwise the existing stack stays
        // and listeners are only told the view is active again.
        if (mStates.empty()) {
            moveTowardsState(StateType.TOWARDS_GRID);
        } else {
            for (int i = 0; i < mStateChangedListeners.size(); i++) {
                mStateChangedListeners.get(i).onViewChanged(this);
            }
        }
        TrackingUtil.trackPage("PICTURES");
        super.resume(contextLost);
    }

    @Override
    public void pause() {
        super.pause();
        // The column count is saved only while the UI base exists; destroy sets it to null.
        if (mAlbumPinchGridUiBase != null) {
            mDefaultStuff.savePersistentNbrOfColumnsAsync(mAlbumPinchGridUiBase
                    .getCurrentNbrOfColumnsNormalized());
        }
    }

    @Override
    protected void doPrepareMenu(Menu menu, AlbumItem selectedItem,
            boolean isPlayNowVisible) {
        mMenuHandler.doPrepare(mMenuItemArray, menu, selectedItem, isPlayNowVisible);
    }

    @Override
    protected Adapter createAlbumAdapter() {
        return mAlbum.createAdapter(mUiItemRequester, mPools, mActivity);
    }

    @Override
    public void setViewportForLayout(int viewportWidth) {
        // NA for local view as of now.
    }

    @Override
    public void onUiBaseResumed(ScrollUiBase<?> uiBase) {
        super.onUiBaseResumed(uiBase);
        mViewCallback.invalidateOptionsMenu();
    }

    @Override
    public boolean isBurstGrid() {
        return mIsBurstGrid;
    }

    @Override
    public void showSpecifiedUnnamedFaces() {
        // NA for local view.
    }

    @Override
    public Album getCurrentAlbum() {
        // NA for local view
        return null;
    }

    @Override
    public void onAdapterReady() {
        super.onAdapterReady();
        // The empty-content message appears only when the adapter has no items and its status is
        // not -1; onContentChange applies the same check.
        if (getAdapter().getSize() == 0
                && getAdapter().getStatus() != -1) {
            addNoContentMessage();
        }
    }

    @Override
    public void onContentChange() {
        super.onContentChange();
        if (getAdapter().getSize() == 0
                && getAdapter().getStatus() != -1) {
            addNoContentMessage();
        }
    }

    /**
     * Add a message to the screen if no media files exist.
     */
    private void addNoContentMessage() {
        String message = mActivity.getResources().getString(R.string.album_toast_no_content_txt);
        // The message goes to whichever scroll UI base is current, grid or album.
        getCurrentScrollUiBase().showMessage(message);
    }
}

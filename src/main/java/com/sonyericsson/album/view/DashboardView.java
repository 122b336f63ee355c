/*
 * Drives a dashboard screen backed by a stack of states. The top level lists dashboard rows read
 * from the dashboard provider, ordered by position, and clicks push deeper list, album or
 * fullscreen states. One anonymous click listener decides where each tapped item leads. It sets
 * mAlbum before moving states, so that initList and createAlbumAdapter build from it. Without a
 * parent the view also owns the menu handler, the refresh click controller and a sync content
 * observer, registered in resume and unregistered in pause; with a parent, plugin ids and state
 * moves are handed to that parent.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.BaseAdapter;
import com.sonyericsson.album.adapter.BurstCameraAlbum;
import com.sonyericsson.album.adapter.DashboardAdapter;
import com.sonyericsson.album.adapter.FullscreenAdapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.adapter.OnlineAlbum;
import com.sonyericsson.album.adapter.SocialListAdapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.DashboardItemListener;
import com.sonyericsson.album.dashboard.provider.Dashboard;
import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.decoder.LocalCacheConfig;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.online.OnlineCacheConfig;
import com.sonyericsson.album.online.PluginInfo;
import com.sonyericsson.album.online.provider.IsSynching;
import com.sonyericsson.album.scenic.component.scroll.Animator;
import com.sonyericsson.album.scenic.component.scroll.DashboardUiBase;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.layout.DashboardLayout;
import com.sonyericsson.album.util.MediaType;
import com.velnenor.photoanalyzer.util.PhotoAnalyzerServiceUtil;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.logging.PerformanceLog;

/**
 * A view of the Dashboard.
 */
public class DashboardView extends AbstractAlbumView implements MasterView, OnlineMenuOwner,
        DashboardItemListener {
    /**
     * Cache limit handed to the dashboard scroll UI in initDashboard, together with a quality
     * value of 5.
     */
    private static final int DASHBOARD_CACHE_LIMIT = 100;
    private DashboardUiBase mDashboardScrollUiBase;
    private DashboardLayout mDashboardLayout;
    /**
     * Created once in init and reused each time initDashboard rebuilds the dashboard state.
     */
    private Animator mDashboardAnimatator;

    // For social networks
    private RefreshClickController mRefreshClickListener;
    /**
     * Created only when there is no parent; resume registers it, pause unregisters it and destroy
     * drops it.
     */
    private SyncContentObserver mSyncContentObserver;
    /**
     * Action view of the refresh menu item, set by setRefreshClickListener and passed to
     * ReloadSyncStateTask; stays null until the menu supplies it.
     */
    private View mRefreshIconActionView = null;

    /**
     * Creates an instance of DashboardView.
     *
     * @param fullScreenViewer FullScreenViewer to call when a BITMAP OnItemClickedListener is
     *            triggered.
     * @param actionBar The action bar.
     * @param parent The parent view or null if master view.
     */
    protected DashboardView(FullscreenViewer fullScreenViewer, ActionBar actionBar,
            ViewParent parent) {
        super(fullScreenViewer, actionBar, ViewType.DASHBOARD, parent);

        // Register an observer for the isSynching change only in MasterView.
        if (mParent == null) {
            mSyncContentObserver = new SyncContentObserver(this);
        }
        // Routes clicks for every item of the top state's adapter; both callbacks ignore input
        // while isClickable is false.
        mOnItemClickListener = new OnItemClickedListener() {

            @Override
            public void onItemLongPressed(final int index) {
                if (isClickable()) {
                    Adapter data = mStates.peek().getAdapter();
                    // Long presses are forwarded only for items whose view type is 1; other types
                    // are ignored.
                    if (data.getItemViewType(index) == 1) {
                        mViewCallback.itemLongPressed();
                    }
                }
            }

            @Override
            public void onItemClicked(final int index) {
                // Don't handle click events when view is not clickable.
                if (isClickable()) {
                    Adapter dataSource = mStates.peek().getAdapter();
                    // The index refers to the adapter of whichever state is currently on top, so
                    // the same listener serves dashboard, list and album states.
                    Object item = dataSource.getItem(index);
                    // We use this index when the item is a dashboard album. We need to know when
                    // to mark the item as opened.
                    int itemIndex = index;
                    if (item instanceof AlbumItem) {
                        // This is a bitmap from an album or burst item
                        AlbumItem albumItem = (AlbumItem)item;
                        // In selection mode a tap toggles the item instead of opening it, whatever
                        // its media type.
                        if (mSelectionManager.inSelectionMode()) {
                            mSelectionManager.toggle(albumItem);
                        } else if (albumItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                            //Burst Cover
                            mAlbum = new LocalAlbum(mActivity.getResources()
                                    .getString(R.string.album_burst_header_txt),
                                    albumItem.getBucketId(),
                                    MediaStoreFilesWrapper.getContentUri());
                            // A burst cover opens as its own local album built from the cover's
                            // bucket id, so the album state shows the items of that bucket.
                            moveTowardsState(StateType.TOWARDS_ALBUM);
                        } else {
                            String path = albumItem.getFileUri();
                            if (albumItem.isDrm()
                                    && !albumItem.getMediaType().equals(MediaType.VIDEO)
                                    && !DrmManager.hasRights(path)) {
                                // DRM item (not video) without rights: renew them.
                                DrmManager.startRenewRightsActivity(mActivity, path);
                                removeItemFromCache(albumItem);
                            } else {
                                // Not DRM,
                                // or DRM with rights,
                                // or DRM video item,
                                // so open fullscreen.
                                PerformanceLog.startLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
                                // The cast requires any adapter that yields AlbumItems here to
                                // also be a FullscreenAdapter, or a ClassCastException is thrown.
                                launchFullScreen((FullscreenAdapter) dataSource, index, false);
                            }
                        }
                    } else if (item instanceof Album) {
                        // This is an album item
                        mAlbum = (Album)item;
                        // Stays true unless the album's own click action reports that it handled
                        // the tap itself.
                        boolean moveTowards = true;

                        // Social Dashboard plugin
                        if (mAlbum != null) {
                            if (mAlbum instanceof AbstractDashboardItem) {
                                AbstractDashboardItem dashItem = (AbstractDashboardItem)mAlbum;
                                // Dashboard type 1 items carry a child name used as the social
                                // plugin id. It is recorded on the refresh controller in the
                                // master view, or on the parent otherwise, so later menu actions
                                // know which plugin is current.
                                if (dashItem.getDashboardType() == 1) {

                                    String id = dashItem.getDashboardTypeChildName();

                                    if (mParent == null) {
                                        // Non-null here only because init created it for a
                                        // parentless view; a click before init would throw.
                                        mRefreshClickListener.setSocialPluginId(id);
                                    } else {
                                        mParent.setSocialPluginId(id);
                                    }
                                }
                            }

                            // Perform actual click.
                            moveTowards = !mAlbum.performClickedAction(mActivity);
                        }

                        if (moveTowards) {
                            // An album that reports sub-folders leads to TOWARDS_LIST; any other
                            // leads to TOWARDS_ALBUM.
                            StateType nextState;
                            // There may be sub-folders to show or this may be a single user album
                            if (mAlbum.hasSubFolders()) {
                                nextState = StateType.TOWARDS_LIST;
                            } else {
                                nextState = StateType.TOWARDS_ALBUM;
                            }

                            if (mParent == null) {
                                // For dashboard type 6 items the photo analyzer service is started
                                // before the state change, and only in the master view.
                                if (isFaceDashboardItem()) {
                                    PhotoAnalyzerServiceUtil.startService(
                                            mActivity.getApplicationContext());
                                }
                                moveTowardsState(nextState);
                            } else {
                                // The parent gets the first chance to handle the move. If it
                                // accepts, this view keeps its state and only marks the clicked
                                // dashboard row, using the index captured before mAlbum was
                                // reassigned.
                                if (!mParent.itemClicked(DashboardView.this, nextState, mAlbum)) {
                                    moveTowardsState(nextState);
                                } else {
                                    setDashBoardItemMarked(itemIndex);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void init(DefaultStuff defaultStuff, Activity activity, ItemPools pools,
            UiItemRequester bitmapRequester) throws StorageException {
        super.init(defaultStuff, activity, pools, bitmapRequester);

        // Only the master view owns the refresh controller and menu handler. With a parent both
        // stay null, which is why later methods test mParent or mMenuHandler before touching them.
        if (mParent == null) {
            // If master view get all context menu items.
            mRefreshClickListener = new RefreshClickController(activity);
            mMenuHandler = new DashboardViewMenuHandler(mActivity, this);
        }

        mDashboardAnimatator = createAlbumAnimatorInstance();

    }

    @Override
    protected BitmapDecoder createDecoder() throws StorageException {
        // Builds a decoder with both an online and a local cache configuration; the second
        // argument is passed as null.
        return BitmapDecoderFactory.createDecoder(mActivity, null, new OnlineCacheConfig(),
                new LocalCacheConfig(mActivity));
    }

    @Override
    protected void initList() {
        // Create an adapter and set the album
        Adapter adapter = createAlbumAdapter();
        // mAlbum must be set before this runs, since both the adapter and the state title come
        // from it; the click listener assigns it before moving towards a list.
        mStates.push(createListState(adapter, mAlbum.getTitle()));
        super.initList();
    }

    @Override
    public Adapter createAlbumAdapter() {
        // Each album type supplies its own adapter, so list and album states show whatever the
        // current mAlbum provides.
        return mAlbum.createAdapter(mUiItemRequester, mPools, mActivity);
    }

    @Override
    protected void doPrepareMenu(Menu menu, AlbumItem item, boolean showDynamicPlayOn) {
        // Child views prepare no menu here, because their mMenuHandler is never created.
        if (mParent == null) {
            mMenuHandler.doPrepare(mMenuItemArray, menu, item, showDynamicPlayOn);
        }
    }

    @Override
    protected State createAlbumState(Adapter adapter) {
        // Selection is allowed for online albums that support both delete and upload, and for
        // local, burst and face albums. For example, an OnlineAlbum without delete support gets an
        // album state with selection off.
        boolean selectionMode = supportsOnlineOptions()
                || mAlbum instanceof LocalAlbum
                || mAlbum instanceof BurstCameraAlbum
                || mAlbum instanceof FaceAlbum;

        State state;

        state = new State(StateType.ALBUM, mAlbumPinchGridUiBase, selectionMode);
        state.setAdapter(adapter);
        return state;
    }

    @Override
    public boolean supportsOnlineOptions() {
        // All five checks must pass: plugin info is present, plugin and album both support delete,
        // and plugin and album both support add or upload. Any album that is not online returns
        // false.
        if (mAlbum instanceof OnlineAlbum) {
            OnlineAlbum onlineAlbum = (OnlineAlbum) mAlbum;
            PluginInfo info = onlineAlbum.getPluginInfo();
            return info != null
                    && info.getSupportsDelete()
                    && onlineAlbum.hasDeleteSupport()
                    && info.getSupportsAddToAlbum()
                    && onlineAlbum.hasUploadSupport();
        }
        return false;
    }

    @Override
    public boolean isAlbumShared() {
        // The instanceof test alone already excludes null; anything other than an online album
        // counts as not shared.
        return mAlbum != null && mAlbum instanceof OnlineAlbum
                ? ((OnlineAlbum)mAlbum).isAlbumShared() : false;
    }

    @Override
    public void resume(final boolean surfaceCreated) {
        if (mParent == null) {
            // Registered with descendant notifications on the sync URI, so changes below it also
            // reach the observer; pause undoes this registration.
            mActivity.getContentResolver().registerContentObserver(IsSynching.URI, true,
                    mSyncContentObserver);
        }
        // The first resume builds the dashboard state. Later resumes keep the existing stack and
        // only tell the listeners which view is active.
        if (mStates.empty()) {
            moveTowardsState(StateType.TOWARDS_DASHBOARD);
        } else {
            // If the states are already set up, the listeners at least need to be notified
            for (int i = 0; i < mStateChangedListeners.size(); i++) {
                mStateChangedListeners.get(i).onViewChanged(this);
            }
        }
        super.resume(surfaceCreated);

    }

    @Override
    public void pause() {
        super.pause();
        if (mParent == null) {
            mActivity.getContentResolver().unregisterContentObserver(mSyncContentObserver);
        }
    }

    @Override
    protected void initDashboard() {
        // Dashboard rows are read from the dashboard provider sorted by their position column,
        // with no projection or selection.
        CursorInfo cursorInfo = new CursorInfo(Dashboard.CONTENT_URI, null, null, null,
                "position");
        DashboardAdapter dashboardAdapter = new DashboardAdapter(mUiItemRequester,
                mPools, mActivity, cursorInfo);
        for (int i = 0; i < mAdapterListeners.size(); i++) {
            // Existing adapter listeners are copied over before this view adds itself, so
            // onAdapterReady here can react to an empty dashboard.
            dashboardAdapter.addAdapterListener(mAdapterListeners.get(i));
        }
        // Add this as adapter listener to be able to check if dashboard is empty
        dashboardAdapter.addAdapterListener(this);
        // Must run before the scroll UI init below, because it creates mDashboardScrollUiBase and
        // mDashboardLayout.
        State dashboardState = createDashboardState(dashboardAdapter);
        mStates.push(dashboardState);
        // Listeners are notified after the push, so they see the dashboard state on top.
        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }
        mDashboardScrollUiBase.init(mDefaultStuff, mDashboardLayout, mDashboardAnimatator);
        mDashboardScrollUiBase.resetCacheLimitAndQuality(DASHBOARD_CACHE_LIMIT, 5);
    }

    private State createDashboardState(BaseAdapter dashboardAdapter) {
        // The scroll UI is built fresh and wired to the shared click listener, so dashboard taps
        // go through the same routing as deeper states.
        mDashboardScrollUiBase = new DashboardUiBase(mActivity);
        mDashboardScrollUiBase.setOnItemClickedListener(mOnItemClickListener);

        DashboardState state = new DashboardState(StateType.DASHBOARD, mDashboardScrollUiBase,
                false);
        state.setAdapter(dashboardAdapter);
        state.setTitle(mActivity.getResources().getString(R.string.album_top_level_header_txt));

        // The viewport stays 0 in the master view. A child view uses 4 in portrait without
        // vertical split and 2 otherwise; for example, portrait with vertical split set gets 2.
        int viewport = 0;
        if (mParent != null) {
            if (mActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT && !mDefaultStuff.mLayoutSettings
                    .mSplitVertical) {
                viewport = 4;
            } else {
                viewport = 2;
            }
        }
        mDashboardLayout = new DashboardLayout(mDefaultStuff.mLayoutSettings, viewport);
        // Item requests are paused and reinitialised before the new layout receives its adapter.
        mUiItemRequester.pause();
        mUiItemRequester.reInit();
        mDashboardLayout.setAdapter(dashboardAdapter);

        return state;
    }

    @Override
    public void surfaceChanged() {
        // The layout is recomputed before the parent handles the surface change, and dashboard
        // textures are reloaded afterwards.
        mDashboardLayout.updateLayout();
        super.surfaceChanged();
        mDashboardScrollUiBase.reloadTextures();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The guard covers a view whose dashboard was never initialised. The listener is detached
        // and items are returned to the pool before the reference is dropped.
        if (mDashboardScrollUiBase != null) {
            mDashboardScrollUiBase.setOnItemClickedListener(null);
            mDashboardScrollUiBase.releaseItemsToPool();
            mDashboardScrollUiBase = null;
        }
        mDashboardLayout = null;
        mRefreshClickListener = null;
        mSyncContentObserver = null;
    }

    @Override
    public boolean handleOptionsItemSelected(final MenuItem item) {
        if (mParent == null) {
            // Remove-plugin is handled only in the master view. It removes the plugin whose id the
            // click listener last recorded, then goes back; every other item falls through to the
            // parent class.
            switch (item.getItemId()) {
                case R.id.option_remove_plugin:
                    String id = mRefreshClickListener.getSocialPluginId();
                    DashboardUtils.handleRemovePlugin(id, mActivity);
                    goBack();
                    return true;
                default:
                    break;
            }
        }
        return super.handleOptionsItemSelected(item);
    }

    @Override
    public void reloadSyncState() {
        // Child views never start the sync reload; their refresh controller and action view stay
        // null.
        if (mParent == null) {
            // This is only needed on MasterView
            new ReloadSyncStateTask(mActivity, mRefreshIconActionView, mRefreshClickListener)
                    .execute();
        }
    }

    @Override
    public void animateOut() {
        mStates.peek().leave(this, 11);
    }

    @Override
    public void animateIn() {
        mStates.peek().enter(this, 12);
    }

    @Override
    public void onUiBasePaused(final ScrollUiBase<?> scrollUi) {
        super.onUiBasePaused(scrollUi);
        // Child views have no menu handler, so the hiding is skipped there. Both flags are cleared
        // at once, so these options disappear while the UI is paused.
        if (mMenuHandler != null) {
            ((DashboardViewMenuHandler) mMenuHandler).hideMoreFaceSuggestionsMenuOption();
            ((DashboardViewMenuHandler) mMenuHandler).hideSocialMenuOptions();
        }
    }

    @Override
    public void onUiBaseResumed(final ScrollUiBase<?> scrollUi) {
        super.onUiBaseResumed(scrollUi);
        updateOptionsMenu();
    }

    private void updateOptionsMenu() {
        // The menu is invalidated first. The face and social checks then run in the background and
        // invalidate again only if their visibility changes.
        mViewCallback.invalidateOptionsMenu();
        if (mMenuHandler != null) {
            // The more-face-suggestions check starts only when an album state holds a face album.
            if (mCurrentState == StateType.ALBUM
                    && mAlbum instanceof FaceAlbum) {
                ((DashboardViewMenuHandler) mMenuHandler)
                        .showMoreFaceSuggestionsMenuOption();
            }
        }

        // A social list adapter on top triggers the plugin-enabled check for the id the click
        // listener last recorded.
        if (mMenuHandler != null && getAdapter() instanceof SocialListAdapter) {
            String id = mRefreshClickListener.getSocialPluginId();
            ((DashboardViewMenuHandler) mMenuHandler).showSocialMenuOptions(id);
        }
    }

    @Override
    public Album getAlbumAtIndex(final int index) {
        // Returns null when the item at index in the top state's adapter is not an album.
        Album album = null;
        Adapter adapter = mStates.peek().getAdapter();
        Object item = adapter.getItem(index);
        if (item instanceof Album) {
            album = (Album)item;
        }
        return album;
    }

    @Override
    public void setViewportForLayout(final int viewport) {
        // Applies to the layout of whichever state is on top, not only to the dashboard.
        mStates.peek().getScrollUiBase().getLayout().setViewport(viewport);
    }

    @Override
    public void setDashBoardItemMarked(final int index) {
        // Called by the click listener when the parent has taken over a dashboard click; relies on
        // initDashboard having created the scroll UI.
        mDashboardScrollUiBase.markItem(index);
    }

    @Override
    public void setRefreshClickListener(final MenuItem refreshIcon) {
        if (mParent == null) {
            // Only the master view wires the refresh controller to the clickable child of the
            // action view, and it keeps the action view for later sync-state reloads.
            mRefreshIconActionView = refreshIcon.getActionView();
            mRefreshIconActionView.findViewById(R.id.social_refresh_action_click).setOnClickListener(
                    mRefreshClickListener);
        }
    }

    @Override
    public void showSpecifiedUnnamedFaces() {
        // The cast requires the current album to be a face album.
        FaceAlbum face = (FaceAlbum)mAlbum;
        long clusterId = face.getAlbumId();
        FaceUtils.showUnnamedFacesList(mActivity, clusterId);
    }

    @Override
    public Album getCurrentAlbum() {
        return mAlbum;
    }

    private static class DashboardState extends State {
        public DashboardState(
                final StateType type,
                final ScrollUiBase<?> scrollUiBase,
                final boolean showPlayOn) {
            super(type, scrollUiBase, showPlayOn);
        }
    }

    private boolean isFaceDashboardItem() {
        return mAlbum != null && mAlbum instanceof AbstractDashboardItem
                && ((AbstractDashboardItem)mAlbum).getDashboardType() == 6;
    }

    /**
     * Casts without a null check, so it must only be called in the master view, where mMenuHandler
     * exists.
     */
    @Override
    public void onPluginEnabled(final String pluginId) {
        ((DashboardViewMenuHandler) mMenuHandler).showSocialMenuOptions(pluginId);
    }

    @Override
    public void onAdapterReady() {
        super.onAdapterReady();
        // Empty content is handed to the album only when the adapter status is not -1 and an album
        // is set; while mAlbum is null nothing happens.
        if (getAdapter().getSize() == 0 && getAdapter().getStatus()
                != -1 && mAlbum != null) {
            mAlbum.handleNoContent(mActivity, getCurrentScrollUiBase(), this);
        }
    }

    @Override
    public void onContentChange() {
        super.onContentChange();
        // Repeats the empty check from onAdapterReady after each content change, so an album that
        // is emptied later is also handled.
        if (getAdapter().getSize() == 0 && getAdapter().getStatus()
                != -1 && mAlbum != null) {
            mAlbum.handleNoContent(mActivity, getCurrentScrollUiBase(), this);
        }
    }

    @Override
    public void setActionBarHeight(int actionBarHeight) {
        super.setActionBarHeight(actionBarHeight);
        // The dashboard scroll UI is repositioned after the new height is stored; this requires
        // initDashboard to have created it.
        mDashboardScrollUiBase.reposition();
    }
}

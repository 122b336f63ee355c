/*
 * A secondary album view for split screen that keeps a stack of states, each with its own adapter
 * and scroll UI, and routes taps on the top state's items. A tap becomes a selection toggle, a DRM
 * rights renewal, a fullscreen launch or a state change that the parent view may take over. The
 * parent supplies list adapters, titles and the current album; enterList and enterAlbum seed an
 * empty stack, while initList pushes a list for the clicked album. A content observer on the sync
 * URI is registered in resume and unregistered in pause. The refresh controller holds the social
 * plugin id shared by the menu and refresh icon.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.BurstCameraAlbum;
import com.sonyericsson.album.adapter.FullscreenAdapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.adapter.OnlineAlbum;
import com.sonyericsson.album.adapter.SocialListAdapter;
import com.sonyericsson.album.dashboard.plugins.DashboardItemListener;
import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.decoder.LocalCacheConfig;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.online.OnlineCacheConfig;
import com.sonyericsson.album.online.PluginInfo;
import com.sonyericsson.album.online.provider.IsSynching;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.logging.PerformanceLog;

/**
 * The slave view type
 *
 */
public class SlaveView extends AbstractAlbumView implements MenuOwner, OnlineMenuOwner, SlaveViewMenuOwner,
        DashboardItemListener {

    /**
     * Set true in onUiBaseResumed and false in clean; setViewportForLayout does nothing while it
     * is false, so the top state's layout is only touched after a UI base has resumed.
     */
    private boolean mInitialized = false;

    /**
     * Built in the constructor, registered for the sync URI in resume and unregistered in pause,
     * so each resume must be paired with a pause.
     */
    private SyncContentObserver mSyncContentObserver;

    /**
     * Created in init, so setSocialPluginId, getSocialPluginId and the social menu path need init
     * to have run first; it also stores the social plugin id.
     */
    private RefreshClickController mRefreshClickListener;

    /**
     * Stored by setRefreshClickListener and handed to each ReloadSyncStateTask; it stays null
     * until that call.
     */
    private View mRefreshIconActionView;

    protected SlaveView(FullscreenViewer fullScreenViewer, ActionBar actionBar, ViewParent viewParent) {
        super(fullScreenViewer, actionBar, ViewType.SPLIT_SLAVE, viewParent);
        mOnItemClickListener = new OnItemClickedListener() {

            @Override
            public void onItemLongPressed(int position) {
                if (!isClickable()) {
                    return;
                }
                Adapter adapter = mStates.peek().getAdapter();
                int type = adapter.getItemViewType(position);
                // Only items whose adapter view type is 1 reach the long-press callback; other
                // types are ignored.
                if (type == 1) {
                    mViewCallback.itemLongPressed();
                }
            }

            @Override
            public void onItemClicked(int position) {
                if (!isClickable()) {
                    return;
                }
                Adapter adapter = mStates.peek().getAdapter();
                Object data = adapter.getItem(position);
                if (data instanceof AlbumItem) {
                    AlbumItem item = (AlbumItem)data;
                    if (mSelectionManager.inSelectionMode()) {
                        mSelectionManager.toggle(item);
                    } else {
                        String path = item.getFileUri();
                        // A DRM item that is not a video and has no rights opens the renewal
                        // screen and is dropped from the cache instead of opening fullscreen; DRM
                        // videos skip this check here.
                        if (item.isDrm() && !item.getMediaType().equals(MediaType.VIDEO)
                                && !DrmManager.hasRights(path)) {
                            DrmManager.startRenewRightsActivity(mActivity, path);
                            removeItemFromCache(item);
                        } else {

                            PerformanceLog.startLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
                            // The cast assumes that whenever the top adapter yields an AlbumItem,
                            // it is a FullscreenAdapter.
                            launchFullScreen((FullscreenAdapter)adapter, position, false);
                        }
                    }
                } else if (data instanceof Album) {
                    // mAlbum is kept before the state change because createAlbumState,
                    // createAlbumAdapter, initList and supportsOnlineOptions all read it.
                    mAlbum = (Album)data;
                    if (!mAlbum.performClickedAction(mActivity)) {
                        // An album with sub folders heads to a list, e.g. a folder holding folders
                        // gives TOWARDS_LIST; a flat one gives TOWARDS_ALBUM.
                        boolean toList = mAlbum.hasSubFolders();
                        StateType newStateType = toList ? StateType.TOWARDS_LIST : StateType.TOWARDS_ALBUM;
                        // The parent may handle the click itself, otherwise this view changes state.
                        if (!mParent.itemClicked(SlaveView.this, newStateType, mAlbum)) {
                            moveTowardsState(newStateType);
                        }
                    }
                }
            }
        };

        mSyncContentObserver = new SyncContentObserver(this);
    }


    @Override
    protected BitmapDecoder createDecoder() throws StorageException {
        BitmapDecoder decoder;
        // Pairs an online cache config with a local one bound to the activity; a StorageException
        // from the factory propagates to the caller.
        decoder = BitmapDecoderFactory.createDecoder(mActivity, null, new OnlineCacheConfig(),
                new LocalCacheConfig(mActivity));
        return decoder;
    }

    @Override
    protected void doPrepareMenu(Menu menu, AlbumItem item, boolean multiSelecOpts) {

        // Cleared first so keys left from an earlier prepare cannot toggle items that doPrepare
        // did not set this time.
        mMenuItemArray.clear();
        mMenuHandler.doPrepare(mMenuItemArray, menu, item, multiSelecOpts);

        int arraySize = mMenuItemArray.size();
        for (int i = 0; i < arraySize; i++) {
            int key = mMenuItemArray.keyAt(i);
            boolean visible = mMenuItemArray.valueAt(i);
            MenuItem menuItem = menu.findItem(key);
            // Keys with no matching item in this menu are skipped rather than failing.
            if (menuItem != null) {
                menuItem.setVisible(visible);
            }
        }
    }

    @Override
    protected State createAlbumState(Adapter newAdapter) {
        // Local, burst camera and face albums always get the options menu, online ones only when
        // supportsOnlineOptions passes; any other album type gets a state without it.
        boolean optionsMenu = mAlbum instanceof LocalAlbum
                || supportsOnlineOptions()
                || mAlbum instanceof BurstCameraAlbum
                || mAlbum instanceof FaceAlbum;

        State result = new State(StateType.ALBUM, mAlbumPinchGridUiBase, optionsMenu);
        result.setAdapter(newAdapter);
        return result;
    }

    @Override
    public boolean supportsOnlineOptions() {
        if (mAlbum instanceof OnlineAlbum) {
            OnlineAlbum onlineAlbum = (OnlineAlbum)mAlbum;
            PluginInfo info = onlineAlbum.getPluginInfo();
            // All conditions must hold: plugin info present, and delete and add support on both
            // plugin and album; e.g. a plugin that deletes but an album without upload support
            // gives false.
            return info != null && info.getSupportsDelete() && onlineAlbum.hasDeleteSupport()
                    && info.getSupportsAddToAlbum() && onlineAlbum.hasUploadSupport();
        }
        return false;
    }

    @Override
    public Adapter createAlbumAdapter() {
        return mAlbum.createAdapter(mUiItemRequester, mPools, mActivity);
    }

    /**
     * Enters list directly and does not go into album. If a state already
     * exists, it will be used, otherwise the list is loaded from the
     * parent view.
     */
    public void enterList() {
        // An existing stack is reused unchanged; only an empty one gets a list built from the
        // parent's adapter and titled with the parent's title.
        if (mStates.empty()) {
            Adapter adapter = mParent.createAdapterForList();
            mStates.push(createListState(adapter, mParent.getViewTitle()));
        }
        mCurrentState = StateType.TOWARDS_LIST;
        super.initList();
        mStates.peek().enter(this, 10);
    }

    /**
     * Creates a list of the current album.
     */
    @Override
    public void initList() {
        Adapter adapter = createAlbumAdapter();
        // Unlike enterList this always pushes, so each call stacks another list state titled from
        // mAlbum above the current one.
        mStates.push(createListState(adapter, mAlbum.getTitle()));
        super.initList();
    }

    @Override
    public void init(DefaultStuff defaultStuff, Activity activity,
            ItemPools pool,
            UiItemRequester uiItemRequester)
            throws StorageException {
        super.init(defaultStuff, activity, pool, uiItemRequester);
        mRefreshClickListener = new RefreshClickController(activity);
        // Replaces the handler with the slave type, which the casts in onUiBasePaused,
        // updateOptionsMenu and the social methods rely on.
        mMenuHandler = new SlaveViewMenuHandler(mActivity, this);
    }

    @Override
    public void reinit() {
        if (mUiItemRequester != null) {
            mUiItemRequester.reInit();
        }
        // Every state is marked as needing resume, then only the top one resumes now and is
        // cleared; lower states stay marked.
        for (int i = 0; i < mStates.size(); i++) {
            mStates.elementAt(i).setItemsNeedsResume(true);
        }
        if (!mStates.empty()) {
            mStates.peek().getScrollUiBase().resumeItems();
            mStates.peek().setItemsNeedsResume(false);
        }
    }

    public void clean() {
        this.mInitialized = false;
        // Pops each state, detaching every registered adapter listener before release and destroy,
        // leaving the stack empty so enterList or enterAlbum can rebuild it.
        while (!mStates.empty()) {
            State state = mStates.pop();
            Adapter adapter = state.getAdapter();
            for (int i = 0; i < mAdapterListeners.size(); i++) {
                adapter.removeAdapterListener(mAdapterListeners.get(i));
            }
            state.release();
            state.destroy();
        }
    }

    /**
     * @return true if the view is initialized
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    public StateType getCurrStateType() {
        return mCurrentState;
    }

    @Override
    public void resume(boolean enterList) {
        super.resume(enterList);
        // True makes changes to URIs below IsSynching.URI notify the observer as well.
        mActivity.getContentResolver().registerContentObserver(IsSynching.URI, true, mSyncContentObserver);
    }

    @Override
    public void pause() {
        super.pause();
        mActivity.getContentResolver().unregisterContentObserver(mSyncContentObserver);
    }

    @Override
    public void destroy() {
        super.destroy();
        mSyncContentObserver = null;
        mRefreshClickListener = null;
    }


    @Override
    public void onUiBasePaused(ScrollUiBase<?> uiBase) {
        super.onUiBasePaused(uiBase);
        // Guarded because mMenuHandler is only assigned in init.
        if (mMenuHandler != null) {
            ((SlaveViewMenuHandler)mMenuHandler).hideMoreFaceSuggestionsMenuOption();
        }
    }

    @Override
    public void onUiBaseResumed(ScrollUiBase<?> uiBase) {
        super.onUiBaseResumed(uiBase);
        // Set before updateOptionsMenu, so setViewportForLayout works from the first resume on.
        this.mInitialized = true;
        updateOptionsMenu();
    }

    /**
     * Hides social options and invalidates the menu, then shows face suggestions only in ALBUM
     * state for a face album, and social options only when the adapter is a social list, using the
     * stored plugin id.
     */
    private void updateOptionsMenu() {
        ((SlaveViewMenuHandler) mMenuHandler).hideSocialMenuOptions();
        mViewCallback.invalidateOptionsMenu();
        if (mCurrentState == StateType.ALBUM && mAlbum instanceof FaceAlbum) {
            ((DashboardViewMenuHandler) mMenuHandler).showMoreFaceSuggestionsMenuOption();
        }
        if (getAdapter() instanceof SocialListAdapter) {
            ((SlaveViewMenuHandler) mMenuHandler).showSocialMenuOptions(getSocialPluginId());
        }
    }

    @Override
    public void setViewportForLayout(int index) {
        if (mInitialized) {
            // Passes the index straight to the top state's layout; the stack is assumed non-empty
            // once initialized.
            mStates.peek().getScrollUiBase().getLayout().setViewport(index);
        }
    }

    public boolean enterAlbum(Album album) {
        boolean result = false;
        // Returns false and changes nothing when the stack already has states or the album yields
        // no adapter; on success the state is LIST directly, unlike TOWARDS_LIST in enterList.
        if (mStates.empty()) {
            Adapter adapter = album.createAdapter(mUiItemRequester, mPools, mActivity);
            if (adapter != null) {
                result = true;
                mStates.push(createListState(adapter, album.getTitle()));
                mCurrentState = StateType.LIST;
                super.initList();
                mStates.peek().enter(this, 10);
            }
        }
        return result;
    }

    @Override
    public void showSpecifiedUnnamedFaces() {
        // Assumes the current album is a FaceAlbum; its album id serves as the face cluster id.
        FaceAlbum mCurrentFaceAlbum = (FaceAlbum) mAlbum;
        long clusterId = mCurrentFaceAlbum.getAlbumId();
        FaceUtils.showUnnamedFacesList(mActivity, clusterId);
    }

    @Override
    public Album getCurrentAlbum() {
        return mAlbum;
    }

    @Override
    public void setRefreshClickListener(MenuItem refreshMenuItem) {
        mRefreshIconActionView = refreshMenuItem.getActionView();
        // The action view must contain the social refresh click view; the shared refresh
        // controller handles its clicks.
        mRefreshIconActionView.findViewById(R.id.social_refresh_action_click)
                .setOnClickListener(mRefreshClickListener);
    }

    @Override
    public void reloadSyncState() {
        // A new task is made per call, since each task instance runs once, using the icon view
        // stored by setRefreshClickListener.
        new ReloadSyncStateTask(mActivity, mRefreshIconActionView, mRefreshClickListener).execute();
    }

    @Override
    public boolean isSlaveViewSharingScreen() {
        return mParent.isSlaveViewSharingScreen();
    }

    public void setSocialPluginId(String pluginId) {
        // Delegates to the refresh controller, so refresh clicks and the social menu options use
        // the same plugin id.
        mRefreshClickListener.setSocialPluginId(pluginId);
    }

    public String getSocialPluginId() {
        return mRefreshClickListener.getSocialPluginId();
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Removes the plugin, hides and redraws its social options, then lets the parent's
            // current album run its no-content handling; other ids return false for other
            // handlers.
            case R.id.option_remove_plugin:
                DashboardUtils.handleRemovePlugin(getSocialPluginId(), mActivity);
                ((SlaveViewMenuHandler)mMenuHandler).hideSocialMenuOptions();
                mActivity.invalidateOptionsMenu();
                Album currentAlbum = mParent.getCurrentAlbum();
                if (currentAlbum != null) {
                    currentAlbum.handleNoContent(mActivity, getCurrentScrollUiBase(), this);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPluginEnabled(String socialPluginId) {
        ((SlaveViewMenuHandler)mMenuHandler).showSocialMenuOptions(socialPluginId);
    }


    @Override
    public void onAdapterReady() {
        super.onAdapterReady();
        // An empty adapter whose status is not -1 makes the parent's current album run its
        // no-content handling.
        if (getAdapter().getSize() == 0 && getAdapter().getStatus() != -1) {
            Album currentAlbum = mParent.getCurrentAlbum();
            if (currentAlbum != null) {
                currentAlbum.handleNoContent(mActivity, getCurrentScrollUiBase(), this);
            }
        }
    }

    @Override
    public void onContentChange() {
        super.onContentChange();
        // Same empty check as onAdapterReady, so content that later becomes empty is handled too.
        if (getAdapter().getSize() == 0 && getAdapter().getStatus() != -1) {
            Album currentAlbum = mParent.getCurrentAlbum();
            if (currentAlbum != null) {
                currentAlbum.handleNoContent(mActivity, getCurrentScrollUiBase(), this);
            }
        }
    }
}

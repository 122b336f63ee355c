/*
 * Combines a master dashboard view and a slave view into one UI root and one scene graph, and
 * forwards lifecycle, input and menu calls to the two children. When the master's adapter is
 * ready, the first dashboard item is entered in the slave and the slave's UI is attached under the
 * shared root. A click in the master swaps the slave's content. A click in the slave that moves
 * towards an album animates the master out and hides the background, and returning the slave to
 * the list state reverses this. The nullable mSlaveUiBase and the flags mIsMasterAdded and
 * mIsMasterAnimatedOut record what is attached and visible. init must run before resume, because
 * the first resume uses the background manager that init creates.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.prirevik.album.Source;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.FullscreenAdapter;
import com.sonyericsson.album.background.BackgroundManager;
import com.sonyericsson.album.camera.SelectionManager;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.ErrorInfo;
import com.velnenor.photoanalyzer.util.PhotoAnalyzerServiceUtil;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.ui.UiBase;

import java.util.ArrayList;
import java.util.List;

/**
 * In split screen dashboard is always used as master view. Shows the dashboard in the master
 * part of the screen and the selected dashboard item in the slave part.
 */
public class SplitScreenView implements AlbumView, ViewChangedListener,
        com.sonyericsson.album.view.ViewParent, ViewCallback {

    /**
     * Index passed to selectDashboardItem once the master adapter reports it is ready, so the
     * slave opens with the master's first album.
     */
    private static final int FIRST_DASHBOARD_ITEM_INDEX = 0;

    /**
     * Depth passed as z to BackgroundManager.updateBackground on every background layout.
     */
    private static final int BACKGROUND_Z = -96;

    private static final String NODE_NAME = "SplitViewSceneNodeRoot";

    /**
     * Listeners of this split view. Each one is told onViewChanged(this) whenever either child
     * reports a change, so outside code never receives the child views themselves.
     */
    private List<ViewChangedListener> mSplitViewChangeLister = new ArrayList<ViewChangedListener>();

    /**
     * Outer adapter listeners. Master adapter events reach them through mMasterAdapterListener,
     * while the slave view gets the same listeners registered on it directly.
     */
    private List<AdapterListener> mAdapterListeners = new ArrayList<AdapterListener>();

    private LayoutSettings mLayoutSettings;
    private BackgroundManager mBackgroundManager;
    private DefaultStuff mDefaultStuff;
    private Activity mActivity;

    /**
     * UI base of the slave while it is attached under mRoot. null means detached, which
     * isSlaveViewAttachedToRoot relies on.
     */
    private UiBase mSlaveUiBase = null;
    /**
     * Field initializers run in declaration order, so this node must be created before mRoot,
     * whose constructor installs it as its root.
     */
    private SceneNode mRootSceneNode = new SceneNode(NODE_NAME);
    private UiBase mRoot = new SplitViewUiBase();

    /**
     * Set on the first resume so that the master UI and the background are added to the root only
     * once.
     */
    private boolean mIsMasterAdded = false;
    /**
     * True while the master is animated out. Meanwhile the slave gets viewport 0, the title comes
     * from the slave, and isVisibleInParent reports the master hidden.
     */
    private boolean mIsMasterAnimatedOut = false;

    private StateType mCurrentSlaveViewStateType = StateType.LIST;

    /**
     * Identity of the dashboard item shown in the slave. A master click on an item with this
     * identity changes nothing.
     */
    private long mSelectedDashIdentity;
    private String mSelectedDashTitle;
    private boolean mIsActive;
    private MasterView mMasterView;
    private SlaveView mSlaveView;

    private Album mAlbum;

    /**
     * View that receives key and focus events first. DPAD left and right toggle it between master
     * and slave.
     */
    private AlbumView mFocusedView;
    private ViewCallback mViewCallback;

    /**
     * Relays every master adapter event to the outer listeners. onAdapterReady selects item 0
     * before relaying, so listeners see the slave already populated.
     */
    private AdapterListener mMasterAdapterListener = new AdapterListener() {

        @Override
        public void onFirstItemsReady() {
            for (AdapterListener listener : mAdapterListeners) {
                listener.onFirstItemsReady();
            }
        }

        @Override
        public void onAdapterReady() {
            // Select first dash board item in list
            selectDashboardItem(FIRST_DASHBOARD_ITEM_INDEX);
            for (AdapterListener listener : mAdapterListeners) {
                listener.onAdapterReady();
            }
        }

        @Override
        public void onContentChange() {
            for (AdapterListener listener : mAdapterListeners) {
                listener.onContentChange();
            }
        }

        @Override
        public void onError(ErrorInfo info) {
            for (AdapterListener listener : mAdapterListeners) {
                listener.onError(info);
            }
        }
    };

    /**
     * The factory result is cast to DashboardView, so the DASHBOARD type must produce one. Focus
     * starts on the master.
     */
    public SplitScreenView(FullscreenViewer viewer, ActionBar actionBar) {
        mMasterView = (DashboardView)AlbumViewFactory.createView(
                ViewType.DASHBOARD, viewer, actionBar, this);
        mSlaveView = new SlaveView(viewer, actionBar, this);
        mFocusedView = mMasterView;
    }

    @Override
    public void init(DefaultStuff defaultStuff, Activity activity, ItemPools itemPools,
            UiItemRequester uiItemRequester) throws StorageException {
        mActivity = activity;
        mDefaultStuff = defaultStuff;
        mMasterView.init(mDefaultStuff, activity, itemPools, uiItemRequester);
        mSlaveView.init(mDefaultStuff, activity, itemPools, uiItemRequester);
        mBackgroundManager = new BackgroundManager(mDefaultStuff);
        mLayoutSettings = defaultStuff.mLayoutSettings;

        // Listeners are registered only after both children are initialised. The master adapter
        // listener is added last, so selectDashboardItem can already rely on initialised children.
        mMasterView.addViewChangedListener(this);
        mSlaveView.addViewChangedListener(this);

        mMasterView.addAdapterListener(mMasterAdapterListener);
    }

    @Override
    public void setSelectionManager(SelectionManager selectionManager) {
        mSlaveView.setSelectionManager(selectionManager);
    }

    @Override
    public void setViewCallback(ViewCallback viewCallback) {
        // The outer callback is kept, and this object becomes the children's callback, so their
        // invalidateOptionsMenu and itemLongPressed calls pass through here.
        mViewCallback = viewCallback;
        mMasterView.setViewCallback(this);
        mSlaveView.setViewCallback(this);
    }

    @Override
    public void addViewChangedListener(ViewChangedListener viewChangeListener) {
        mSplitViewChangeLister.add(viewChangeListener);
    }

    @Override
    public void addAdapterListener(AdapterListener adapterListener) {
        // The listener lands in both lists: directly on the slave, and on the relay for master
        // events.
        mAdapterListeners.add(adapterListener);
        mSlaveView.addAdapterListener(adapterListener);
    }

    @Override
    public boolean isResumed() {
        return mIsActive;
    }

    @Override
    public void resume(boolean isFromAnotherActivity) {
        // The children are resumed before the first attachment, which adds the master UI and then
        // the background to the root node.
        mIsActive = true;
        mMasterView.resume(isFromAnotherActivity);
        mSlaveView.resume(isFromAnotherActivity);
        if (!mIsMasterAdded) {
            mIsMasterAdded = true;
            addMasterViewToRoot();
            addBackgroundToNode(mRootSceneNode);
        }
    }

    @Override
    public void surfaceChanged() {
        // If portrait mode update viewport for master and slave
        // viewport
        int vpMaster;
        int vpSlave;
        // Portrait orientation with mSplitVertical false gives master 4 and slave 5. Any other
        // combination gives 2 and 3.
        if (mActivity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT && !mLayoutSettings.mSplitVertical) {
            vpMaster = 4;
            vpSlave = 5;
        } else {
            vpMaster = 2;
            vpSlave = 3;
        }
        // While the master is animated out, the slave uses viewport 0 whatever the orientation.
        if (mIsMasterAnimatedOut) {
            vpSlave = 0;
        }
        mMasterView.setViewportForLayout(vpMaster);
        mMasterView.surfaceChanged();
        mSlaveView.setViewportForLayout(vpSlave);
        mSlaveView.surfaceChanged();
        updateBackground();
    }

    /**
     * Binds the background to parentNode, sets its portrait and landscape materials, then lays it
     * out through updateBackground.
     */
    private void addBackgroundToNode(SceneNode parentNode) {
        mBackgroundManager.init(parentNode);
        mBackgroundManager.setBackgroundMaterial(mDefaultStuff.getLocalBackgroundMaterialPortrait(),
                mDefaultStuff.getLocalBackgroundMaterialLandscape());
        updateBackground();
    }

    private void updateBackground() {
        int vp;
        // Uses the same viewport index the slave gets in surfaceChanged before the animated-out
        // override. The box starts at the split line: with a surface width of 1080 and a split
        // fraction of 0.4, x is (int) 432.0 = 432. Width and height are GL sizes times
        // mGLToPxRatio, truncated to int.
        if (mActivity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT && !mLayoutSettings.mSplitVertical) {
            vp = 5;
        } else {
            vp = 3;
        }
        LayoutSettings.ViewportValues values = mLayoutSettings.mViewports[vp];
        int x = (int)(mLayoutSettings.mPXSurfaceWidth * mLayoutSettings.mSplitFraction);
        int y = 0;
        int z = BACKGROUND_Z;
        int width = (int)(values.mGLWidth * mLayoutSettings.mGLToPxRatio);
        int height = (int)(values.mGLHeight * mLayoutSettings.mGLToPxRatio);
        mBackgroundManager.updateBackground(x, y, z, width, height);
    }

    @Override
    public void reinit() {
        mMasterView.reinit();
        mSlaveView.reinit();
    }

    @Override
    public State getCurrentState() {
        // Once the slave is initialised its state wins. Before that, the master's state is
        // reported.
        return mSlaveView.isInitialized() ? mSlaveView.getCurrentState() : mMasterView
                .getCurrentState();

    }

    @Override
    public boolean isSelectionModeApplicable() {
        return mSlaveView.isInitialized() ? mSlaveView.isSelectionModeApplicable() : false;
    }

    @Override
    public void pause() {
        // The slave is paused before the master, the reverse of resume.
        mSlaveView.pause();
        mMasterView.pause();
        mIsActive = false;
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        mFocusedView.onFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The focused view gets the first chance at the key. Only an unconsumed DPAD left or
        // right, with the slave holding at least one state, moves focus. The old view is told it
        // lost focus before the new view is told it gained focus.
        boolean consumed = mFocusedView.onKeyDown(keyCode, event);
        if (!consumed) {
            if (!mSlaveView.mStates.isEmpty()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        mFocusedView.onFocusChanged(false);
                        mFocusedView = (mFocusedView == mMasterView) ? mSlaveView : mMasterView;
                        mFocusedView.onFocusChanged(true);
                        consumed = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return consumed;
    }

    @Override
    public boolean goBack() {
        // Back is handled only by an initialised slave. Otherwise false is returned.
        return mSlaveView.isInitialized() ? mSlaveView.goBack() : false;
    }

    @Override
    public void destroy() {
        mSlaveView.destroy();
        mMasterView.destroy();
    }

    @Override
    public void prepareMenu(Menu menu, AlbumItem focusedItem, boolean createdFromHardKey) {
        if (mSlaveView.isInitialized()) {
            mSlaveView.doPrepareMenu(menu, focusedItem, createdFromHardKey);
        }
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
        mSlaveView.setActionBar(actionBar);
        mMasterView.setActionBar(actionBar);
    }

    @Override
    public void setSelectionMode(boolean isOpening) {
        if (mSlaveView.isInitialized()) {
            mSlaveView.setSelectionMode(isOpening);
        }
    }

    @Override
    public void removeViewChangedListener(ViewChangedListener viewChangeListener) {
        // Beyond removing the given listener, this split view's own registration is removed from
        // both children.
        mSplitViewChangeLister.remove(viewChangeListener);
        mSlaveView.removeViewChangedListener(this);
        mMasterView.removeViewChangedListener(this);
    }

    @Override
    public void removeAdapterListener(AdapterListener adapterListener) {
        mAdapterListeners.remove(adapterListener);
        // The relay is detached from the master only when the last outer listener is removed.
        if (mAdapterListeners.isEmpty()) {
            mMasterView.removeAdapterListener(mMasterAdapterListener);
        }
        mSlaveView.removeAdapterListener(adapterListener);
    }

    @Override
    public Source getItemSource(String identifier, long imageId) {
        return mSlaveView.getItemSource(identifier, imageId);
    }

    @Override
    public void launchFullScreen(FullscreenAdapter fullscreenAdapter, int startIndex,
            boolean skipZoomIn) {
        mSlaveView.launchFullScreen(fullscreenAdapter, startIndex, skipZoomIn);
    }

    @Override
    public UiBase getUiBase() {
        return mRoot;
    }

    /**
     * Root UI whose scene root is mRootSceneNode. Master and slave UI bases are added as children
     * of it.
     */
    private class SplitViewUiBase extends UiBase {
        public SplitViewUiBase() {
            super(null);
            setRoot(mRootSceneNode);
        }
    }

    @Override
    public void onViewChanged(AlbumView currentView) {
        // Detaching and re-attaching makes mSlaveUiBase hold whatever the slave's getUiBase
        // returns after the change.
        if (isSlaveViewAttachedToRoot()) {
            removeSlaveViewFromRoot();
            addSlaveViewToRoot();
        }

        // getCurrStateType may be null. Only a return to LIST while the master is animated out
        // brings back the master and the background.
        StateType currentStateType = mSlaveView.getCurrStateType();
        if (currentStateType != null && currentStateType.equals(StateType.LIST)
                && mIsMasterAnimatedOut) {
            mMasterView.animateIn();
            mBackgroundManager.showBackground(true);
            mIsMasterAnimatedOut = false;
        }
        // Listeners receive this split view rather than currentView.
        for (ViewChangedListener listener : mSplitViewChangeLister) {
            listener.onViewChanged(this);
        }
    }

    @Override
    public boolean itemClicked(AlbumView currentView, StateType newState, Album itemClicked) {
        boolean isHandled = true;
        // Recorded for clicks from either child before branching.
        mCurrentSlaveViewStateType = newState;
        if (currentView == mMasterView) {
            // A new dashboard item is recorded before the slave is rebuilt, so setSocialPluginId
            // runs before enterList.
            if (mSelectedDashIdentity != itemClicked.getIdentity()) {
                mSelectedDashIdentity = itemClicked.getIdentity();
                mSelectedDashTitle = itemClicked.getTitle();
                mAlbum = itemClicked;
                if (isFaceDashboardItem()) {
                    PhotoAnalyzerServiceUtil.startService(mActivity.getApplicationContext());
                }
                if (isSocialDashboardItem()) {
                    AbstractDashboardItem abstractSlaveViewDashItem = (AbstractDashboardItem)mAlbum;
                    setSocialPluginId(abstractSlaveViewDashItem
                            .getDashboardTypeChildName());
                }
                // The attached slave is cleaned and detached first. enterList and re-attachment
                // then happen only if the slave reports itself uninitialised.
                if (isSlaveViewAttachedToRoot()) {
                    mSlaveView.clean();
                    removeSlaveViewFromRoot();
                }
                if (!mSlaveView.isInitialized()) {
                    mSlaveView.enterList();
                    addSlaveViewToRoot();
                }
            }
        } else {
            // Slave clicks always return false so the slave handles them itself. A TOWARDS_ALBUM
            // click also hides the master and background here, and mIsMasterAnimatedOut is set for
            // onViewChanged to undo later.
            if (mCurrentSlaveViewStateType.equals(StateType.TOWARDS_ALBUM)) {
                mMasterView.animateOut();
                mIsMasterAnimatedOut = true;
                mBackgroundManager.hideBackground(true);
            }
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    public Adapter createAdapterForList() {
        return mMasterView.createAlbumAdapter();
    }

    @Override
    public String getViewTitle() {
        // While the master is hidden, the slave's own title is used. Otherwise the selected
        // dashboard title is used, which is null until an item is chosen.
        return mIsMasterAnimatedOut ? mSlaveView.getViewTitle() : mSelectedDashTitle;
    }

    /**
     * Adds the master to both trees, the UI hierarchy and the scene graph, so that they stay in
     * step.
     */
    private void addMasterViewToRoot() {
        mRoot.addChild(mMasterView.getUiBase());
        mRootSceneNode.addChild(mMasterView.getUiBase().getRoot());
        mIsMasterAdded = true;
    }

    private void addSlaveViewToRoot() {
        mSlaveUiBase = mSlaveView.getUiBase();
        mRoot.addChild(mSlaveUiBase);
        mRootSceneNode.addChild(mSlaveUiBase.getRoot());
    }

    private void removeSlaveViewFromRoot() {
        mRoot.removeChild(mSlaveUiBase);
        mRootSceneNode.removeChild(mSlaveUiBase.getRoot());
        // Clearing the reference marks the slave as detached for isSlaveViewAttachedToRoot.
        mSlaveUiBase = null;
    }

    private boolean isSlaveViewAttachedToRoot() {
        return mSlaveUiBase != null;
    }

    @Override
    public boolean isVisibleInParent(AlbumView parentV) {
        // Only the master can be reported invisible, and only while it is animated out.
        return !(parentV == mMasterView && mIsMasterAnimatedOut);
    }

    @Override
    public void setActionBarHeight(int actionBarHeight) {
        mMasterView.setActionBarHeight(actionBarHeight);
        mSlaveView.setActionBarHeight(actionBarHeight);
    }

    @Override
    public boolean showBurst(int selectedAlbumId) {
        // Burst is not supported in split-screen mode.
        return false;
    }

    /**
     * Acts only when the slave is not yet initialised, an album exists at index i, and enterAlbum
     * accepts it. Only then are the identity and title stored, the item marked in the master, and
     * the slave attached.
     */
    private void selectDashboardItem(int i) {
        mAlbum = mMasterView.getAlbumAtIndex(i);
        if (!mSlaveView.isInitialized() && mAlbum != null &&
                mSlaveView.enterAlbum((mAlbum))) {
            if (isSocialDashboardItem()) {
                AbstractDashboardItem abstractSlaveViewDashItem = (AbstractDashboardItem)mAlbum;
                setSocialPluginId(abstractSlaveViewDashItem
                        .getDashboardTypeChildName());
            }
            mSelectedDashIdentity = mAlbum.getIdentity();
            mSelectedDashTitle = mAlbum.getTitle();
            mMasterView.setDashBoardItemMarked(i);
            addSlaveViewToRoot();
        }
    }

    @Override
    public void setSocialPluginId(String socialPluginId) {
        mSlaveView.setSocialPluginId(socialPluginId);
    }

    @Override
    public boolean isSlaveViewSharingScreen() {
        return !mIsMasterAnimatedOut;
    }

    @Override
    public void invalidateOptionsMenu() {
        mViewCallback.invalidateOptionsMenu();
    }

    @Override
    public void itemLongPressed() {
        mViewCallback.itemLongPressed();
    }

    @Override
    public void showSpecifiedUnnamedFaces() {
        mSlaveView.showSpecifiedUnnamedFaces();
    }

    /**
     * True only for an AbstractDashboardItem whose dashboard type is 6. itemClicked then starts
     * the photo analyzer service with the application context.
     */
    private boolean isFaceDashboardItem() {
        return mAlbum != null && mAlbum instanceof AbstractDashboardItem &&
                ((AbstractDashboardItem)mAlbum).getDashboardType() == 6;
    }

    @Override
    public boolean supportsOnlineOptions() {
        return mSlaveView.supportsOnlineOptions();
    }

    @Override
    public boolean isAlbumShared() {
        return mSlaveView.isAlbumShared();
    }

    @Override
    public Album getSelectedAlbum() {
        return mSlaveView.getSelectedAlbum();
    }

    /**
     * True only for an AbstractDashboardItem of dashboard type 1. Its child name is then passed to
     * the slave as the social plugin id.
     */
    private boolean isSocialDashboardItem() {
        return mAlbum != null && mAlbum instanceof AbstractDashboardItem &&
                ((AbstractDashboardItem)mAlbum).getDashboardType() == 1;
    }

    @Override
    public ScrollUiBase<?> getCurrentScrollUiBase() {
        return mSlaveView.getCurrentScrollUiBase();
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        return mSlaveView.handleOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Album getCurrentAlbum() {
        // Returns the item last chosen through the master, whether by selectDashboardItem or by
        // itemClicked. This can differ from the slave's getSelectedAlbum.
        return mAlbum;
    }
}

/*
 * Base for album views that keeps a stack of State objects, each pairing an adapter with a
 * ScrollUiBase, and moves between them in two steps. First, moveTowardsState either builds the
 * first state directly or asks the top state to leave. Then, once that state's ScrollUiBase
 * reports it has paused, onUiBasePaused finishes the move by initialising, pushing or popping
 * states and entering the new top. Fullscreen uses the same pause callback: launchFullScreen
 * pauses the top ScrollUiBase and the callback attaches the FullscreenViewer, and goBack resumes
 * the grid at the matching position. init must run before anything else, and subclasses supply the
 * album state, album adapter, decoder and menu contents.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.prirevik.album.Source;
import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.DlnaCursorAdapter;
import com.sonyericsson.album.adapter.FullscreenAdapter;
import com.sonyericsson.album.adapter.GridAdapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.adapter.OnlineCursorAdapter;
import com.sonyericsson.album.adapter.SelectedImagesAdapter;
import com.sonyericsson.album.animation.AlbumAnimator;
import com.sonyericsson.album.camera.SelectionManager;
import com.sonyericsson.album.camera.pinchgrid.uibase.PinchGridUiBase;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.UiItemAnimationPath;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.layout.GroupLayout;
import com.sonyericsson.album.ui.layout.LinearLayout;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.DualScreenLayoutUtils;
import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.NavigationBarUtils;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.WindowUtils;
import com.sonyericsson.album.util.logging.PerformanceLog;
import com.sonyericsson.scenic.ui.UiBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * Abstract view that that implemented standard functionality which is similar
 * for all views.
 */
public abstract class AbstractAlbumView implements ScrollUiBase.ScrollUiBaseListener, AlbumView, MenuOwner,
        AdapterListener {

    /**
     * Message code that initGrid and initList post with a delay. MyHandler answers it by showing
     * the indeterminate progress bar, and onUiBaseResumed removes it if it is still pending.
     */
    private static final int MSG_SHOW_SPINNER = 13;
    /**
     * Delay in milliseconds before the spinner appears, so a state that resumes within one second
     * never shows it.
     */
    private static final int SPINNER_DELAY_TIME = 1000;
    protected static final int TRUE_INT = 1;
    /**
     * Navigation stack whose top is the visible state. Many methods peek it without checking, so
     * they throw EmptyStackException until a first state is pushed; isSelectionModeApplicable and
     * getCurrentState catch that case.
     */
    protected Stack<State> mStates = new Stack<State>();
    /**
     * Album for the ALBUM state. showBurst sets it before moving towards the album, initAlbum
     * reads its title, and getSelectedAlbum returns it only while the top state is ALBUM.
     */
    protected Album mAlbum;
    protected UiItemRequester mUiItemRequester;
    protected DefaultStuff mDefaultStuff;
    protected Activity mActivity;
    protected ItemPools mPools;
    protected PinchGridUiBase mAlbumPinchGridUiBase;
    private AlbumAnimator mAlbumAnimator;
    private AlbumAnimator mListAnimator;
    /**
     * Static pool of animation paths shared by every AlbumAnimator of every instance. Clearing it
     * in destroy therefore affects the other instances too.
     */
    private static ArrayList<UiItemAnimationPath> sTransformationPathPool =
                                                       new ArrayList<UiItemAnimationPath>();

    protected SelectionManager mSelectionManager;
    protected List<ViewChangedListener> mStateChangedListeners =
                                                new ArrayList<ViewChangedListener>();
    private Handler mHandler;
    /**
     * Set when going back triggers a list reload, so the next onUiBaseResumed leaves the progress
     * bar visible once; that resume then clears the flag.
     */
    private boolean mDelayedHideProgress;
    protected List<AdapterListener> mAdapterListeners = new ArrayList<AdapterListener>();
    protected ViewCallback mViewCallback;
    /**
     * Separates the first resume, which always enters with event 3, from later ones, which depend
     * on parent visibility and removeCache.
     */
    private boolean mHasBeenResumedAtLeastOnce;
    private ActionBar mActionBar;
    /**
     * Shared fullscreen viewer. Whether it is detached, attaching or attached decides the path
     * taken by resume, pause, goBack and onUiBasePaused.
     */
    private final FullscreenViewer mFullscreenViewer;
    protected OnItemClickedListener mOnItemClickListener;
    protected boolean mIsActive;
    /**
     * Current step of the state machine. Besides settled types it holds TOWARDS_LIST,
     * TOWARDS_ALBUM and GOING_BACK, which onUiBasePaused resolves after the old state has paused.
     */
    protected StateType mCurrentState;
    protected MenuHandler mMenuHandler;
    /**
     * Filled by doPrepareMenu with menu item id to visibility pairs; prepareMenu then applies each
     * pair to the menu.
     */
    protected final SparseBooleanArray mMenuItemArray = new SparseBooleanArray();
    /**
     * Starts at 1 and is replaced by DeviceType.getType in init. The value 3 selects separate
     * pause events and layout handling in launchFullScreen and goBack.
     */
    private int mDeviceType;
    private static final int SPLIT_SCREEN_LAYOUT_DELAY = 50;
    /**
     * Cache limit given to the list ScrollUiBase in initList, together with quality 5.
     */
    private static final int LIST_CACHE_LIMIT = 100;

    /**
     * The type of the view.
     */
    protected final ViewType mViewType;
    /**
     * Optional parent view. When it is set, it decides whether later resumes enter, it gives the
     * list a non-zero viewport, and it changes the tab rules.
     */
    protected ViewParent mParent;

    /**
     * Create an abstract album view.
     *
     * @param fullscreenViewer The fullscreen instance.
     * @param actionBar        The actionbar to use.
     * @param viewtype         type of the view
     * @param parent           the information of the parent view
     */
    protected AbstractAlbumView(FullscreenViewer fullscreenViewer, ActionBar actionBar,
                                ViewType viewtype, ViewParent parent) {
        // Placeholder until init asks DeviceType for the real value.
        mDeviceType = 1;
        mActionBar = actionBar;
        mFullscreenViewer = fullscreenViewer;
        mViewType = viewtype;
        mParent = parent;
    }

    /**
     * Evicts the item's cached bitmap on a newly started thread, so the caller does not wait for
     * the cache. Each call starts its own thread.
     */
    protected void removeItemFromCache(final AlbumItem item) {
        new Thread(new Runnable() {
            public void run() {
                // mActivity is read when the thread runs, not when the thread is created.
                if (BitmapDecoderFactory.removeItemFromCache(item.isDrm(), item.getFileUri(),
                        item.getIdentity(), mActivity)) {
                }
            }
        }).start();
    }

    @Override
    public void launchFullScreen(FullscreenAdapter adapter, int startIndex,
            boolean disableEnterAnimation) {
        // The action bar is hidden first, and the navigation bar is also hidden unless the Semc
        // soft navigation bar is present.
        mActivity.getActionBar().hide();
        if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
            WindowUtils.hideNavigationBar(mActivity);
        }
        trackDependingOnAdapter(adapter);
        // The adapter maps the grid index to the viewer's position. goBack does the reverse by
        // adding back the dividers it passes.
        int position = adapter.getFullscreenPosition(startIndex);
        // The viewer is initialised lazily on the first launch, with the shared resource library,
        // scenic engine and fullscreen shader.
        if (!mFullscreenViewer.isInitiated()) {
            mFullscreenViewer.init(mActivity, mDefaultStuff.mResourceLibrary,
                    mDefaultStuff.mScenicEngine, mDefaultStuff.mFullScreenShader, null);
        }
        mFullscreenViewer.setAdapter(adapter, position);
        // Scissoring is disabled and the viewer is prepared before the top ScrollUiBase pauses.
        // onUiBasePaused then sees isAttaching and attaches the viewer with the clicked item's
        // texture.
        State state = mStates.peek();
        ScrollUiBase<?> scrollUiBase = state.getScrollUiBase();
        scrollUiBase.disableScissoring();
        mFullscreenViewer.prepareAttaching(mUiItemRequester.getBitmapDecoder());
        // Device type 3 pauses with event 14, or 0 when the enter animation is disabled. Other
        // devices use event 1, or 0 when the animation is disabled.
        if (mDeviceType == 3) {
            scrollUiBase.pause(this, disableEnterAnimation ? 0 : 14);
            // After 50 ms the viewer's state is checked again before the layout height is set,
            // because the user may already have left fullscreen.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mFullscreenViewer.isAttaching() || mFullscreenViewer.isAttached()) {
                        DualScreenLayoutUtils.setViewImageLayoutHeightFromSetting(mActivity);
                    }
                }
            }, SPLIT_SCREEN_LAYOUT_DELAY);
        } else {
            scrollUiBase.pause(this, disableEnterAnimation ? 0 : 1);
        }
    }

    /**
     * Picks a tracked page name from the adapter's class. A null adapter tracks nothing, and an
     * online adapter tracks only when it gives a page; for example, page "X" becomes
     * "FULLSCREEN_ONLINE_X".
     */
    private void trackDependingOnAdapter(FullscreenAdapter adapter) {
        if (adapter != null) {
            if (adapter instanceof DlnaCursorAdapter) {
                TrackingUtil.trackPage("FULLSCREEN_DLNA");
            } else if (adapter instanceof OnlineCursorAdapter) {
                /* TRACK */
                String analyticsPage = adapter.getAnalyticsPage();
                if (analyticsPage != null) {
                    TrackingUtil.trackPage("FULLSCREEN_ONLINE_" + analyticsPage);
                }
            } else {
                /*TRACK*/
                TrackingUtil.trackPage("FULLSCREEN_LOCAL");
            }
        }
    }

    /*-----------------------------------------------------
     * AlbumView interface methods
     *-----------------------------------------------------*/
    @Override
    public void init(DefaultStuff defaultStuff, Activity activity, ItemPools pools,
            UiItemRequester requester)
    throws StorageException {
        // Resets the view for a new activity: it clears the states, builds fresh animators over
        // the shared pool, binds a handler to the activity and gives the requester the subclass's
        // decoder. If createDecoder throws StorageException, init stops there and mDeviceType
        // keeps its earlier value.
        mDefaultStuff = defaultStuff;
        mPools = pools;
        mStates.clear();
        mAlbumAnimator = new AlbumAnimator(sTransformationPathPool);
        mListAnimator = new AlbumAnimator(sTransformationPathPool);
        mActivity = activity;
        mHandler = new MyHandler(mActivity);
        mUiItemRequester = requester;
        mUiItemRequester.setDecoder(createDecoder());
        mDeviceType = DeviceType.getType(activity);
    }

    @Override
    public void reinit() {
        // Every state is marked as needing its items resumed, but only the top state resumes them
        // now and clears its flag. Lower states keep the flag set.
        for (int i = 0; i < mStates.size(); i++) {
            mStates.elementAt(i).setItemsNeedsResume(true);
        }
        mStates.peek().getScrollUiBase().resumeItems();
        mStates.peek().setItemsNeedsResume(false);
    }

    @Override
    public void surfaceChanged() {
        // The surface change goes to every stacked ScrollUiBase, not only the visible one, so
        // hidden states stay in step with the surface.
        for (int i = 0; i < mStates.size(); i++) {
            mStates.elementAt(i).getScrollUiBase().surfaceChanged();
        }
        if (mAlbumPinchGridUiBase != null) {
            mAlbumPinchGridUiBase.resetTouchDetection();
        }
    }

    @Override
    public boolean isResumed() {
        return mIsActive;
    }

    @Override
    public void resume(boolean removeCache) {
        // While the viewer is not detached, resume only tracks the fullscreen page again.
        // Otherwise the top state enters with 3 the first time, and later with 5 or 4 depending on
        // removeCache.
        mIsActive = true;
        if (!mStates.empty()) {
            if (mFullscreenViewer.isDetached()) {
                if (!mHasBeenResumedAtLeastOnce) {
                    mHasBeenResumedAtLeastOnce = true;
                    mStates.peek().enter(this, 3);
                } else {
                    // Only enter if the parent (if any) shows this view
                    boolean doEnter = true;
                    if (mParent != null) {
                        // A parent that reports this view hidden stops the enter, but mIsActive is
                        // still set to true.
                        doEnter = mParent.isVisibleInParent(this);
                    }

                    if (doEnter) {
                        mStates.peek().enter(this, removeCache ? 5 : 4);
                    }
                }
            } else {
                trackDependingOnAdapter(mFullscreenViewer.getAdapter());
            }
        }
    }

    @Override
    public void pause() {
        // While the viewer is attached, pause only clears the active flag. Otherwise it restores
        // the action bar, detaches a viewer caught between detached and attached, and leaves the
        // top state with event 0.
        mIsActive = false;
        if (!mStates.empty() && !mFullscreenViewer.isAttached()) {
            if (mActionBar != null && !NavigationBarUtils.hasSemcSoftNavigationBar()) {
                mActionBar.show();
            }
            if (!mFullscreenViewer.isDetached()) {
                mFullscreenViewer.detachFromScene(mDefaultStuff.mScenicEngine.getRoot());
            }
            mStates.peek().leave(this, 0);
        }
    }

    @Override
    public void destroy() {
        // The static pool is cleared for all instances. Listeners are dropped before the states
        // are destroyed, and the stack ends up empty.
        if (sTransformationPathPool != null) {
            sTransformationPathPool.clear();
        }
        mViewCallback = null;
        mOnItemClickListener = null;
        mAdapterListeners.clear();
        mStateChangedListeners.clear();

        while (!mStates.empty()) {
            mStates.pop().destroy();
        }

        if (mUiItemRequester != null) {
            mUiItemRequester.destroy();
            mUiItemRequester = null;
        }
        mAlbumPinchGridUiBase = null;
        mPools = null;
    }

    /*--------------------------------------------------------------
     * Init functions
     *--------------------------------------------------------------*/
    protected void initGrid() {
        // Only schedules the delayed spinner, which a later onUiBaseResumed cancels.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SPINNER, SPINNER_DELAY_TIME);
    }

    protected void initList() {
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SPINNER, SPINNER_DELAY_TIME);
        // initList configures the state already on top of the stack and pushes nothing, so the
        // caller must have pushed the list state first.
        State state;
        state = this.mStates.peek();
        // Without a parent the viewport is 0. With a parent it is 5 in portrait without a vertical
        // split, and 3 otherwise, for example in landscape.
        int viewport = 0;
        if (mParent != null) {
            if (mActivity.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT && !mDefaultStuff.mLayoutSettings
                    .mSplitVertical) {
                viewport = 5;
            } else {
                viewport = 3;
            }
        }
        LinearLayout listLayout = new LinearLayout(mDefaultStuff.mLayoutSettings, viewport);
        Adapter listAdapter = state.getAdapter();
        // External listeners and this view are registered on the list adapter, so that
        // onFirstItemsReady and onAdapterReady can start the ScrollUiBase.
        for (int i = 0; i < mAdapterListeners.size(); i++) {
            listAdapter.addAdapterListener(mAdapterListeners.get(i));
        }
        listAdapter.addAdapterListener(this);

        listLayout.setAdapter(listAdapter);
        // View-changed listeners are told before the ScrollUiBase is initialised with the new
        // layout.
        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }

        ScrollUiBase<?> scrollUiBase = state.getScrollUiBase();
        scrollUiBase.init(mDefaultStuff, listLayout, mListAnimator);
        scrollUiBase.resetCacheLimitAndQuality(LIST_CACHE_LIMIT, 5);
    }

    protected void initDashboard() {
    }

    @Override
    public boolean inFullscreen() {
        return mFullscreenViewer.isAttached();
    }

    @Override
    public final void setActionBar(ActionBar actionbar) {
        this.mActionBar = actionbar;
    }

    @Override
    public void setActionBarHeight(int height) {

        if (mStates.empty()) {
            return;
        }
        mDefaultStuff.mLayoutSettings.setActionBarHeight(height);
        mStates.peek().getScrollUiBase().updateDimensions();

    }

    /**
     * Builds a list state but does not push it. The click listener is read now, so a listener set
     * later does not reach this state.
     */
    protected State createListState(Adapter adapter, String title) {
        ScrollUiBase<UiItem> scrollBase = new ScrollUiBase<UiItem>(mActivity);
        scrollBase.setOnItemClickedListener(this.mOnItemClickListener);
        State state = new State(StateType.LIST, scrollBase, false);
        state.setAdapter(adapter);
        state.setTitle(title);
        return state;
    }

    /**
     * Unlike initList, initAlbum creates the state and pushes it. The performance log started here
     * is stopped in onAdapterReady.
     */
    private void initAlbum() {
        PerformanceLog.startLog("ALBUM_LIST_ITEM_TO_ALBUM");

        Adapter albumAdapter = createAlbumAdapter();

        mAlbumPinchGridUiBase = new PinchGridUiBase(mActivity);
        mAlbumPinchGridUiBase.setOnItemClickedListener(this.mOnItemClickListener);
        GroupLayout albumLayout = new GroupLayout(mDefaultStuff.mLayoutSettings,
                0, mDefaultStuff.mLayoutSettings.mStartNbrOfColumns);
        // With a null adapter no listeners are registered, but the layout and state are still
        // built with it.
        if (albumAdapter != null) {
            for (int i = 0; i < mAdapterListeners.size(); i++) {
                albumAdapter.addAdapterListener(mAdapterListeners.get(i));
            }
            albumAdapter.addAdapterListener(this);
        }
        albumLayout.setAdapter(albumAdapter);
        State state = createAlbumState(albumAdapter);
        state.setTitle(mAlbum.getTitle());
        mStates.push(state);
        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }
        mAlbumPinchGridUiBase.init(mDefaultStuff, albumLayout, mAlbumAnimator);
    }

    @Override
    public void prepareMenu(Menu menu, AlbumItem item, boolean dynamicPlayOnNeedsUpdate) {
        // The array is cleared so that only the entries from this call's doPrepareMenu apply. Menu
        // items without an entry keep their current visibility.
        mMenuItemArray.clear();
        doPrepareMenu(menu, item, dynamicPlayOnNeedsUpdate);

        //Set menu visibility according what required by fetched menu data
        int sz = mMenuItemArray.size();
        for (int i = 0; i < sz; i++) {
            int id = mMenuItemArray.keyAt(i);
            MenuItem mi = menu.findItem(id);
            if (mi != null) {
                mi.setVisible(mMenuItemArray.valueAt(i));
            }
        }
    }

    @Override
    public void setSelectionMode(boolean inSelectionMode) {
        // Only a state that allows selection mode receives the flag; for other states the call has
        // no effect.
        if (mStates.peek() != null && mStates.peek().isApplicableForSelectMode()) {
            mStates.peek().getScrollUiBase().setSelectionMode(inSelectionMode);
        }
    }

    @Override
    public boolean isSelectionModeApplicable() {
        // Stays false when no state has been pushed yet.
        boolean state = false;
        try {
           state = mStates.peek().isApplicableForSelectMode();
        } catch (EmptyStackException e) {
           // No state has been pushed yet.
        }
        return state;
    }

    @Override
    public boolean goBack() {
        // If in fullscreen, we need to transfer back the texture
        if (mFullscreenViewer.isDetached()) {
            // We are already in not in fullscreen.
            // If we have background views, we go back
            if (mStates.size() <= 1) {
                // We don't have background views. Cancel back.
                return false;
            }
            // Outside fullscreen with at least two states, goBack only leaves the top state. The
            // pop happens later in the GOING_BACK branch of onUiBasePaused.
            if (mCurrentState == StateType.LIST && mViewType == ViewType.CAMERA) {
                /* TRACK */
                TrackingUtil.trackPage("PICTURES");
            }
            // Disable all events
            if (mCurrentState != StateType.GOING_BACK) {
                // The guard makes a repeated back press during the transition leave the state only
                // once, while still returning true.
                mCurrentState = StateType.GOING_BACK;
                mStates.peek().leave(this, 13);
            }
        } else if (mFullscreenViewer.isAttached()) {
            // Get background view
            State state = mStates.peek();
            // Converts the viewer's index back to a grid position by counting dividers at or
            // before it. For dividers {0,5} and index 3, divider 0 is counted (3>=0) and divider 5
            // is not (4<5), so lastPos is 4.
            if (getAdapter().getSize() > 0) {
                int viewSpaceIdx = mFullscreenViewer.getCurrentItemIndex();
                int nbrOfDividersSeen = 0;
                int[] dividers = getAdapter().getDividerPositions();
                for (int d = 0; d < dividers.length && (viewSpaceIdx + nbrOfDividersSeen >=
                        dividers[d]); d++) {
                    nbrOfDividersSeen++;
                }
                int lastPos = viewSpaceIdx + nbrOfDividersSeen;

                // Return to it and animate
                int pauseEvent = 2;
                if (mDeviceType == 3) {
                    pauseEvent = 0;
                    DualScreenLayoutUtils.resetLayout(mActivity);
                }
                if (mFullscreenViewer.getAdapter()
                        instanceof SelectedImagesAdapter) {
                    // The selection may have changed while in fullscreen, so the
                    // index need not match the original item; skip the animation.
                    pauseEvent = 0;
                }
                // The viewer's preview texture is handed back to the grid, which resumes at
                // lastPos.
                state.getScrollUiBase().resume(
                        this, pauseEvent, lastPos,
                        mFullscreenViewer.giveAwayCurrentPreviewTexture());
            } else {
                // With an empty adapter there is no item to return to. The top state is popped,
                // released and replaced by the previous one, entered with event 12; with a single
                // state it is just resumed with event 0.
                if (mStates.size() > 1) {
                    // Pop current view and go back
                    State poppedState = mStates.pop();
                    poppedState.leave(this, 0);
                    poppedState.release();
                    mCurrentState = mStates.peek().getType();
                    for (int i = 0; i < mStateChangedListeners.size(); i++) {
                        mStateChangedListeners.get(i).onViewChanged(this);
                    }
                    mStates.peek().enter(this, 12);
                } else {
                    state.getScrollUiBase().resume(this, 0);
                }
            }
            // Both fullscreen branches end by detaching the viewer and restoring the action bar.
            // Scissoring is re-enabled on the state peeked at the start, even if it was popped.
            mFullscreenViewer.detachFromScene(mDefaultStuff.mScenicEngine.getRoot());
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);

            mActionBar.show();
            state.getScrollUiBase().enableScissoring();

            if (mViewType == ViewType.CAMERA) {
                /* TRACK */
                TrackingUtil.trackPage("PICTURES");
            } else if (mViewType == ViewType.DASHBOARD || mViewType == ViewType.SPLIT_SLAVE) {
                /* TRACK */
                String analyticsPage = getAdapter().getAnalyticsPage();
                if (analyticsPage == null) {
                    analyticsPage = "DASHBOARD";
                }
                TrackingUtil.trackPage(analyticsPage);
            }
        }
        // Returns true in every case except outside fullscreen with a single state, including when
        // the viewer is neither detached nor attached.
        return true;
    }

    @Override
    public void onFocusChanged(boolean hasWindowFocus) {
        // Requires a pushed state; the focus change is passed on only when the state has a
        // ScrollUiBase.
        State state = mStates.peek();
        ScrollUiBase<?> scrollUiBase = state.getScrollUiBase();
        if (scrollUiBase != null) {
            scrollUiBase.onFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean swallowKeyEvent = false;
        State state = mStates.peek();
        ScrollUiBase<?> scrollUiBase = state.getScrollUiBase();
        if (scrollUiBase != null) {
            // The key is swallowed only when the top ScrollUiBase consumes it.
            swallowKeyEvent = scrollUiBase.onKeyDown(keyCode, event);
        }
        return swallowKeyEvent;
    }

    /**
     * With an empty stack the first state is built at once and TOWARDS_X becomes X, while any
     * other type is stored unchanged. Otherwise the top state leaves with event 11, and the stored
     * type, such as TOWARDS_ALBUM, is acted on in onUiBasePaused.
     */
    protected void moveTowardsState(StateType stateType) {
        if (mStates.empty()) {
            if (stateType == StateType.GRID || stateType == StateType.TOWARDS_GRID) {
                initGrid();
                stateType = StateType.GRID;
            } else if (stateType == StateType.LIST || stateType == StateType.TOWARDS_LIST) {
                initList();
                stateType = StateType.LIST;
            } else if (stateType == StateType.ALBUM || stateType == StateType.TOWARDS_ALBUM) {
                initAlbum();
                stateType = StateType.ALBUM;
            } else if (stateType == StateType.DASHBOARD
                    || stateType == StateType.TOWARDS_DASHBOARD) {
                initDashboard();
                stateType = StateType.DASHBOARD;
            }
        } else {
            mStates.peek().leave(this, 11);
        }
        mCurrentState = stateType;
    }

    /**
     * Tabs never show in fullscreen. With a parent they show when one state is stacked or the type
     * is LIST. Without a parent they show for GRID or DASHBOARD outside selection mode and not in
     * a burst grid, which needs mSelectionManager to be set.
     */
    private void setTabNavigationMode(StateType stateType) {
        int tabMode = ActionBar.NAVIGATION_MODE_STANDARD;
        if (!inFullscreen()) {
            if (mParent != null) {
                if ((mStates.size() == 1) || (stateType == StateType.LIST)) {
                    // Show the tab
                    tabMode = ActionBar.NAVIGATION_MODE_TABS;
                }
            } else if (((stateType == StateType.GRID) || (stateType == StateType.DASHBOARD))
                            && !mSelectionManager.inSelectionMode()
                            && !isBurstGrid()) {
                // Show the tab
                tabMode = ActionBar.NAVIGATION_MODE_TABS;
            }
        }
        setTabNavigationMode(tabMode);
    }

    private void setTabNavigationMode(int mode) {
        // The mode is set only when it differs from the current one.
        if (mActionBar.getNavigationMode() != mode) {
            mActionBar.setNavigationMode(mode);
        }
    }

    @Override
    public void onUiBasePaused(ScrollUiBase<?> scrollUiBase) {
        // A pause caused by launchFullScreen attaches the viewer with the clicked item's texture.
        // It then switches to navigation mode 0, which ActionBar defines as standard, hiding the
        // tabs.
        if (mFullscreenViewer.isAttaching()) {
            mFullscreenViewer.injectPreviewTexture(scrollUiBase.getClickedItemTexture());
            mFullscreenViewer.attachToScene(mDefaultStuff.mScenicEngine.getRoot());
             // Hide the tab
            setTabNavigationMode(0);
        } else if (mStates.peek().getScrollUiBase() == scrollUiBase) {
            switch (mCurrentState) {
                case TOWARDS_LIST:
                    // initList works on whatever state is on top, so the list state must already
                    // be pushed. initAlbum pushes its own state, so the peek on the next line sees
                    // the new album state.
                    initList();
                    State listState = mStates.peek();
                    listState.enter(this, 10);
                    mCurrentState = StateType.LIST;
                    setTabNavigationMode(mCurrentState);
                    break;
                case TOWARDS_ALBUM:
                    initAlbum();
                    State albumState = mStates.peek();
                    albumState.enter(this, 10);
                    mCurrentState = StateType.ALBUM;
                    setTabNavigationMode(mCurrentState);
                    break;
                case GOING_BACK:
                    // Release recourses from our hide state
                    State oldstate = mStates.pop();
                    oldstate.release();
                    // Transfer back to the true state
                    State newstate = mStates.peek();
                    mCurrentState = newstate.getType();

                    setTabNavigationMode(mCurrentState);
                    for (int i = 0; i < mStateChangedListeners.size(); i++) {
                        mStateChangedListeners.get(i).onViewChanged(this);
                    }
                    // Going back from a list to the only remaining list state clears and reloads
                    // its items. It also sets mDelayedHideProgress so the spinner stays up through
                    // the next resume.
                    if (mStates.size() == 1
                            && oldstate.getType() == StateType.LIST
                            && newstate.getType() == StateType.LIST) {
                        newstate.clearItemsFromUi();
                        newstate.setContentNeedsReload(true);
                        mDelayedHideProgress = true;
                        mActivity.setProgressBarIndeterminateVisibility(true);
                    }
                    newstate.enter(this, 12);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onUiBaseResumed(ScrollUiBase<?> scrollUiBase) {
        // Brings mCurrentState back to the top state's type, and cancels and hides the spinner
        // unless a reload asked to keep it.
        mCurrentState = mStates.peek().getType();
        setTabNavigationMode(mCurrentState);
        if (!mDelayedHideProgress) {
            mHandler.removeMessages(MSG_SHOW_SPINNER);
            mActivity.setProgressBarIndeterminateVisibility(false);
        }
        mDelayedHideProgress = false;
    }

    @Override
    public void setSelectionManager(SelectionManager selectionManager) {
        mSelectionManager = selectionManager;
    }

    @Override
    public void setViewCallback(ViewCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    @Override
    public ScrollUiBase<? extends UiItem> getCurrentScrollUiBase() {
        // Throws EmptyStackException when no state has been pushed.
        return mStates.peek().getScrollUiBase();
    }

    protected AlbumAnimator createAlbumAnimatorInstance() {
        return new AlbumAnimator(sTransformationPathPool);
    }
    public abstract void setViewportForLayout(int viewport);

    @Override
    public void setShareIntent(MenuItem item, Intent shareIntent) {
        // A null menu item is ignored; otherwise the item's action provider receives the share
        // intent.
        if (item != null) {
            ShareActionProvider shareActionProvider =
                    (ShareActionProvider)item.getActionProvider();
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public State getCurrentState() {
        // Returns null instead of throwing while no state exists.
        State state = null;
        try {
            state = mStates.peek();
        } catch (EmptyStackException e) {
            //The view is not ready yet
        }
        return state;
    }

    @Override
    public void addViewChangedListener(ViewChangedListener listener) {
        mStateChangedListeners.add(listener);
    }

    @Override
    public void removeViewChangedListener(ViewChangedListener listener) {
        mStateChangedListeners.remove(listener);
    }

    @Override
    public void addAdapterListener(AdapterListener adapterListener) {
        mAdapterListeners.add(adapterListener);
    }

    @Override
    public void removeAdapterListener(AdapterListener adapterListener) {
        // The listener is removed from every stacked adapter and from the list, so adapters
        // initialised later will not receive it.
        for (int i = 0; i < mStates.size(); i++) {
            Adapter adapter = mStates.elementAt(i).getAdapter();
            if (adapter != null) {
                adapter.removeAdapterListener(adapterListener);
            }
        }
        mAdapterListeners.remove(adapterListener);
    }

    @Override
    public Source getItemSource(String path, long identity) {
        return mUiItemRequester.getItemSource(path, identity);
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public Intent createShareIntent(AlbumItem item) {
        // An MPO image is shared as a file URI of its link path with type image/mpo. Any other
        // item uses its content URI and its own mime type.
        boolean representAsMulti = item.getSomcMediaType()
                == SomcMediaType.MPO_IMAGE;
        String mimeType = representAsMulti
                ? "image/mpo"
                : item.getMimeType();
        Uri uri = null;
        if (representAsMulti) {
            uri = Uri.parse("file://"
                    + item.getFileLinkPath());
        } else {
            uri = item.getContentUri();
        }
        return IntentHelper.createSendIntent(uri, mimeType);
    }

    @Override
    public boolean isBurstGrid() {
        return false;
    }

    @Override
    public boolean showBurst(final int groupId) {
        boolean result = false;
        final Adapter adapter = getAdapter();
        // Only a GridAdapter can open a burst. The album for the group id is created, the move
        // towards the album starts, and the viewer is detached; any other adapter returns false.
        if (adapter instanceof GridAdapter) {
            mAlbum = new LocalAlbum(mActivity.getResources().getString(
                    R.string.album_burst_header_txt), groupId, MediaStoreFilesWrapper.getContentUri());
            moveTowardsState(StateType.TOWARDS_ALBUM);
            mFullscreenViewer.detachFromScene(mDefaultStuff.mScenicEngine.getRoot());
            result = true;
        }
        return result;
    }

    @Override
    public Adapter getAdapter() {
        return mStates.peek().getAdapter();
    }

    @Override
    public UiBase getUiBase() {
        return mStates.peek().getScrollUiBase();
    }

    protected abstract State createAlbumState(Adapter albumAdapter);

    protected abstract Adapter createAlbumAdapter();

    protected abstract void doPrepareMenu(Menu menu, AlbumItem item,
            boolean forceUpdate);

    protected abstract BitmapDecoder createDecoder() throws StorageException;

    /**
     * Transitional states and an inactive view both make items unclickable.
     */
    protected boolean isClickable() {
        return (mCurrentState == StateType.GRID
                || mCurrentState == StateType.LIST
                || mCurrentState == StateType.ALBUM
                || mCurrentState == StateType.DASHBOARD)
                && mIsActive;
    }

    @Override
    public String getViewTitle() {
        // Returns an empty string while the stack is empty.
        String title = "";
        if (!mStates.empty()) {
            title = mStates.peek().getTitle();
        }
        return title;
    }

    @Override
    public boolean supportsOnlineOptions() {
        return false;
    }

    @Override
    public boolean isAlbumShared() {
        return false;
    }

    @Override
    public Album getSelectedAlbum() {
        Album album = null;

        // Returns null unless the top state is ALBUM, and throws on an empty stack.
        if (mStates.peek().getType() == StateType.ALBUM) {
            album = mAlbum;
        }
        return album;
    }

    @Override
    public void onFirstItemsReady() {
        // The first items are ready, so the top ScrollUiBase starts.
        getCurrentScrollUiBase().start();
    }

    @Override
    public void onAdapterReady() {
        // Closes the timing started in initAlbum before starting the top ScrollUiBase.
        PerformanceLog.stopLog("ALBUM_LIST_ITEM_TO_ALBUM");
        getCurrentScrollUiBase().start();
    }

    @Override
    public void onContentChange() {
        getCurrentScrollUiBase().handleContentChange();
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // An error message replaces content only when the adapter has no items.
        if (getAdapter().getSize() <= 0) {
            getCurrentScrollUiBase().showMessage(errorInfo.getMessage());
        }
    }

    /**
     * Static handler that holds the activity through a WeakReference, so a pending spinner message
     * does not keep the activity reachable. A message arriving after the activity is collected
     * does nothing.
     */
    private static class MyHandler extends Handler {

        WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SPINNER:
                    Activity activity = mActivity.get();
                    if (activity != null) {
                        activity.setProgressBarIndeterminateVisibility(true);
                    }
                    break;
                default:
            }
        }

    }

}

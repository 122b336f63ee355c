/*
 * Runs the main gallery screen by keeping a stack of view states (root grid, list, album), a
 * parallel stack of opened albums, and one fullscreen viewer that can be layered over the top
 * state. A navigation request records the target in mNextState and asks the top state to leave.
 * The state push or pop is then done in onUiBasePaused, once the top state's scroll UI base
 * reports it has paused, and mNextState settles on the new top's type in onUiBaseResumed. Adapter
 * results and content changes come back through onAdapterResult and onContentChange, which start
 * the scroll UI, show messages or leave fullscreen. The expected call order is constructor, init
 * with DefaultStuff, showView or resume, pause and destroy. A shared preference decides whether
 * the root grid adapter carries a banner.
 */
package com.sonyericsson.album.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ReinitListener;
import com.sonyericsson.album.SelectionMode;
import com.sonyericsson.album.SelectionModeManager;
import com.sonyericsson.album.UserInputListener;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.AlbumItemAdapter;
import com.sonyericsson.album.adapter.BannerAdapter;
import com.sonyericsson.album.adapter.BannerContentAdapter;
import com.sonyericsson.album.adapter.FaceDetectionAlbum;
import com.sonyericsson.album.adapter.FavoritesAlbum;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.adapter.HiddenAlbum;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.adapter.SocialCloudAlbum;
import com.sonyericsson.album.adapter.UpdatablePropertiesAdapter;
import com.sonyericsson.album.adapter.VideoAlbum;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.animation.AlbumAnimator;
import com.sonyericsson.album.banner.BannerSettingDialogFragment;
import com.sonyericsson.album.banner.idd.IddBannerInfoTracker;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.divider.Dividers;
import com.sonyericsson.album.drawer.OnlineItemPrefsHelper;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenFlags;
import com.sonyericsson.album.fullscreen.FullscreenInitProgress;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.PresentationListener;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.list.BurstGridAlbum;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.list.FaceListTypes;
import com.sonyericsson.album.listview.ListViewUiBase;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.online.sync.SyncStatus;
import com.sonyericsson.album.online.sync.SyncStatusListener;
import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.playon.ConnectionStatus;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.ScrollContainerUiBase;
import com.sonyericsson.album.scenic.component.scroll.ScrollResumeInfo;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.UiItemAnimationPath;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.DividerItemFactory;
import com.sonyericsson.album.ui.GridItemFactory;
import com.sonyericsson.album.ui.ListItemFactory;
import com.sonyericsson.album.ui.TextItemFactory;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.UiStateHandler;
import com.sonyericsson.album.ui.banner.BannerUiItemFactory;
import com.sonyericsson.album.ui.layout.GroupLayout;
import com.sonyericsson.album.ui.layout.ListLayout;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.IddEventSendUtil;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.OnlineUtils;
import com.velnenor.photoanalyzer.util.PhotoAnalyzerServiceUtil;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.util.ToastHelper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.logging.PerformanceLog;
import com.sonyericsson.album.util.permission.PhotoAnalyzerPermissions;
import com.sonyericsson.scenic.ui.UiBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;

/**
 * The MainView handles the view/states of the main screen.
 */
public class MainView implements CollectionListener, OnlineMenuOwner, SyncStatusListener,
        ScrollUiBase.ScrollUiBaseListener, MenuOwner, AdapterListener, UserInputListener, ReinitListener,
        InputManager.InputDeviceListener {

    /**
     * Depth that the viewer must at least have to have a valid state.
     */
    public static final int MIN_VIEW_DEPTH = 1;

    /**
     * Number of dividers to pre-generate for the starting screen.
     */
    private static final int NUM_PREGEN_DIVIDERS_STARTUP = 5;

    /**
     * Number of images to pre-generate for the starting screen.
     */
    private static final int NUM_PREGEN_IMAGES_STARTUP = 30;

    /**
     * Delay to show the loading spinner.
     */
    private static final int SPINNER_DELAY_TIME = 1000;

    /**
     * Delay to show startup hints.
     */
    private static final int HINT_DRAWER_DELAY = 2000;

    /**
     * Caching limit used for list view.
     */
    private static final int LIST_CACHE_LIMIT = 100;

    /**
     * Message that shows the loading spinner.
     */
    private static final int MSG_SHOW_SPINNER = 13;

    /**
     * Built in the constructor with this view as owner and destroyed in destroy(); cloud and
     * face-suggestion options are toggled on it by updateOptionsMenu and onContentChange.
     */
    private final MenuHandler mMenuHandler;

    /**
     * Supplied later through setActionBar; backFromFullscreen calls isShowing and show on it, so
     * it must be set before any return from fullscreen.
     */
    private ActionBar mActionBar;
    /**
     * Passed to every adapter created here (root grid, album and list adapters) so they can
     * request UI items.
     */
    private final UiItemRequester mUiItemRequester;
    /**
     * Pools of reusable UI items; createPools creates them lazily, adds factories once a
     * DefaultStuff is available, and destroy() releases and nulls them.
     */
    private ItemPools mPools;
    /**
     * One viewer reused for every fullscreen launch; its attached, attaching or detached state
     * decides where keys, focus, touches and back presses go.
     */
    private final FullscreenViewer mFullscreenViewer;
    /**
     * Layout of the root grid, rebuilt by createGridState and consumed by initGrid when the grid's
     * UI base is initialised.
     */
    private GroupLayout mPinchGridLayout;
    /**
     * Holds the most recently created pinch-grid UI base, whether for the root grid or an album;
     * each new grid or album state replaces it, and onReinit resets its touch detection.
     */
    private PinchGridUiBase mAlbumPinchGridUiBase;
    /**
     * All three animators share mTransformationPathList; album states use this one, list states
     * use mListAnimator and the root grid uses mGridAnimatator.
     */
    private AlbumAnimator mAlbumAnimator;
    private AlbumAnimator mListAnimator;
    private AlbumAnimator mGridAnimatator;

    /**
     * Shared transformation path list handed to each animator in init and emptied in destroy.
     */
    private final ArrayList<UiItemAnimationPath> mTransformationPathList;
    /**
     * Consulted on every click and long press so that, in selection mode, taps toggle selection
     * instead of navigating or opening fullscreen.
     */
    private final SelectionModeManager mSelectionModeManager;
    /**
     * Read and then reset to false in onUiBaseResumed; while it is true the loading spinner is not
     * hidden there.
     */
    private boolean mDelayedHideProgress;
    /**
     * Separates the very first resume, which enters the top state with transition code 3, from
     * later resumes that use other codes.
     */
    private boolean mHasBeenResumedAtLeastOnce;
    /**
     * Tracks resumed, paused and destroyed; most callbacks return early unless resumed, and
     * adapter or content callbacks are ignored once destroyed.
     */
    private LifeCycle mLifeCycle;
    /**
     * Optional hint posted with a delay each time the grid state finishes resuming.
     */
    private StartupHint mHint;
    /**
     * Set by init; its scenic engine root, layout settings and persisted column count are used by
     * every state and by the fullscreen viewer, so init must run before any state is built.
     */
    private DefaultStuff mDefaultStuff;
    /**
     * Receives UI events (clicks, fast scroll, gradient, action layer, system UI, menu
     * invalidation) that affect Android widgets outside the scenic view.
     */
    private AndroidUiController mAndroidUiController;
    /**
     * Root grid adapter, created once by createOrUpdateMainViewAdapter in the constructor and
     * reused by initGrid whenever the stack is rebuilt; banner show and hide change only its
     * flags.
     */
    private Adapter mGridAdapter;
    private final AppCompatActivity mActivity;
    /**
     * Passed to the menu handler on each prepareMenu call.
     */
    private final SparseBooleanArray mMenuItemArray =new SparseBooleanArray();
    /**
     * View states; the top is the visible one and the bottom is the root grid, which
     * popToFirstState keeps (depth MIN_VIEW_DEPTH).
     */
    private final Stack<State> mStates = new Stack<State>();
    /**
     * Albums opened on top of the root; getCurrentAlbum returns the top, and an empty stack means
     * the root grid is showing (the landing screen in normal launch mode).
     */
    private final Stack<Album> mAlbums = new Stack<Album>();
    /**
     * Stored by launchActivity; onUiBasePaused launches it once the top state has paused, and
     * resume calls its onResume after the top state is re-entered.
     */
    private BaseActivityLauncher mActivityLauncher;
    /**
     * True while fullscreen was opened from the banner; it changes how backFromFullscreen maps the
     * return position and how onContentChange reacts, and it is cleared on every return from
     * fullscreen.
     */
    private boolean mLaunchedFullscreenFromBanner;

    /**
     * Guards fullscreen launching: a launch moves to OPENING_FULLSCREEN and finishLaunchFullscreen
     * returns to IDLE, so a second launch arriving while the viewer is still initialising is
     * dropped.
     */
    private enum ActionState {
        IDLE,
        OPENING_FULLSCREEN
    }

    /**
     * Notified through onViewChanged every time a state is pushed, popped or re-shown, always
     * after the stack has changed and before the new top is entered.
     */
    private final List<ViewChangedListener> mStateChangedListeners = new ArrayList<>();
    /**
     * Launch mode read from the starting intent in the constructor; it picks the root adapter's
     * properties and content flags and gates landing-screen checks.
     */
    private ViewType mViewType = ViewType.NORMAL;
    /**
     * Controls the cloud refresh button and holds the current cloud service name used by menus and
     * plugin removal; nulled in destroy.
     */
    private RefreshClickController mRefreshClickListener;
    /**
     * IDLE or OPENING_FULLSCREEN; see the ActionState enum.
     */
    private ActionState mState = ActionState.IDLE;
    /**
     * Last presentation action given to startTrackingScreen; resume replays it and
     * isBurstScreenShowing reads it.
     */
    private PresentationListener.PresentationActionType mPresentationActionType =
            PresentationListener.PresentationActionType.NONE;
    /**
     * Bound to the looper of the thread that runs the constructor; it carries the delayed spinner
     * message, the startup hint and input device callbacks.
     */
    private final Handler mHandler;
    /**
     * Kept so the fullscreen viewer receives the current accessibility focus when it is prepared
     * for attaching later.
     */
    private boolean mHasAccessibilityFocus;
    /**
     * Cleared through enableUpdateUiWhenContentChange to stop onContentChange from refreshing the
     * current scroll UI.
     */
    private boolean mIsEnableUpdateUiWhenContentChange = true;

    /**
     * Static and holding the activity weakly, so a pending delayed spinner message does not keep
     * the activity alive; it only reacts to MSG_SHOW_SPINNER.
     */
    private static class MyHandler extends Handler {

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        WeakReference<Activity> mActivity;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_SPINNER:
                // The activity may already be collected when the delayed message is delivered, in
                // which case nothing is shown.
                Activity activity = mActivity.get();
                if (activity != null) {
                    activity.setProgressBarIndeterminateVisibility(true);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Shared by every grid and list UI base created here; it dispatches on the adapter item's
     * type: album item, album or banner.
     */
    private final OnItemClickedListener mOnItemClickListener = new OnItemClickedListener() {
        @Override
        public void onItemLongPressed(int itemIndex) {
            // Presses are ignored during transitions, while not resumed, or for out-of-range
            // automated test clicks (see isClickable).
            if (!isClickable(itemIndex)) {
                return;
            }

            // A long press on the banner opens the banner settings dialog; any other item starts
            // the controller's long-press handling, typically selection.
            if (getAdapter().getItem(itemIndex) instanceof BannerAdapter) {
                onBannerLongPressed();
            } else {
                mAndroidUiController.itemLongPressed();
            }
        }

        @Override
        public void onItemClicked(int itemIndex) {
            // The action layer is hidden on every tap, including taps that are then ignored.
            mAndroidUiController.hideActionLayer();
            if (!isClickable(itemIndex)) {
                return;
            }
            // Items of other types fall through all the branches and do nothing.
            Adapter adapter = getAdapter();
            Object item = adapter.getItem(itemIndex);
            if (item instanceof AlbumItem) {
                onAlbumItemClicked(adapter, itemIndex, (AlbumItem) item);
            } else if (item instanceof Album) {
                onAlbumClicked(adapter, itemIndex, (Album) item);
            } else if (item instanceof BannerAdapter) {
                onBannerClicked((BannerAdapter) item);
            }
        }

    };

    /**
     * The state being moved towards, or the type of the current state.
     */
    private StateType mNextState;

    /**
     * Fast scroll start and finish are forwarded to the Android UI controller; intermediate
     * fast-scroll ticks are ignored.
     */
    private final ScrollContainerUiBase.OnFastScrollListener mOnFastScrollListener =
            new ScrollContainerUiBase.OnFastScrollListener() {
        @Override
        public void onFastScrollStarted(ScrollContainerUiBase container) {
            mAndroidUiController.startFastScroll();
        }

        @Override
        public void onFastScrollFinished(ScrollContainerUiBase container) {
            mAndroidUiController.finishFastScroll();
        }

        @Override
        public void onFastScroll(ScrollContainerUiBase container) {
            // no op
        }
    };

    /**
     * Only the banner contents key triggers work; changing it shows or hides the banner
     * immediately when the landing screen is visible.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (mActivity.getString(R.string.prefs_banner_contents_type).equals(key)) {
                updateBannerVisibilityIfNeeded();
            }
        }
    };

    /**
     * Default shared preferences; mPrefsListener is registered in the constructor and unregistered
     * in destroy.
     */
    private final SharedPreferences mPrefs;
    /**
     * Handed to the banner UI item factory in createPools, so long-pressing the banner's tooltip
     * view behaves like long-pressing the banner item.
     */
    private final View.OnLongClickListener mBannerTooltipLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            onBannerLongPressed();
            return true;
        }
    };
    /**
     * The view receives device callbacks on mHandler through this manager; destroy unregisters
     * them.
     */
    private InputManager mInputManager;

    /**
     * Constructor.
     *
     * @param activity The activity.
     * @param androidUiController The userinterface controller.
     * @param uiItemRequester The scene requester.
     * @param selectionModeManager The selection mode manager.
     */
    public MainView(Activity activity, AndroidUiController androidUiController,
            UiItemRequester uiItemRequester, SelectionModeManager selectionModeManager) {
        // The cast requires an AppCompatActivity; any other Activity throws ClassCastException
        // here.
        mActivity = Preconditions.checkNotNull((AppCompatActivity) activity);
        this.mAndroidUiController = androidUiController;
        mSelectionModeManager = selectionModeManager;
        mTransformationPathList = new ArrayList<UiItemAnimationPath>();
        mMenuHandler = new MenuHandler(mActivity, this, false);
        mUiItemRequester = uiItemRequester;
        mFullscreenViewer = new FullscreenViewer();
        mLifeCycle = new LifeCycle();
        mHandler = new MyHandler(mActivity);
        mRefreshClickListener = new RefreshClickController(mActivity);
        // Must run before createOrUpdateMainViewAdapter, which reads mViewType to choose
        // properties and flags.
        mViewType = detectViewType();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
        // mDefaultStuff is still null here, so this only creates empty ItemPools; factories are
        // added when init supplies the defaults.
        createPools(mDefaultStuff);
        // Creating the root adapter now lets content start loading before init and the first
        // resume; it uses the pools created just before.
        createOrUpdateMainViewAdapter();
        mInputManager = (InputManager) mActivity.getSystemService(Context.INPUT_SERVICE);
        // Passing mHandler makes input device callbacks arrive on this view's looper.
        mInputManager.registerInputDeviceListener(this, mHandler);
    }

    /**
     * Album item clicked.
     *
     * @param adapter The adapter.
     * @param itemIndex The item index.
     * @param item The item clicked.
     */
    private void onAlbumItemClicked(Adapter adapter, int itemIndex, AlbumItem item) {
        // In selection mode a tap toggles the item's selection and never opens fullscreen.
        if (mSelectionModeManager.isInSelectionMode()) {
            mSelectionModeManager.toggleAlbumItemSelectionState(adapter, itemIndex, item);
            return;
        }
        // If the controller consumes the click, no fullscreen is launched and no screen is
        // tracked.
        if (mAndroidUiController.onItemClicked(item)) {
            return;
        }
        // The album is read before launching so screen tracking uses the album the item belongs
        // to.
        Album album = getCurrentAlbum();
        // DRM items go through a rights check first; other items open fullscreen directly at the
        // tapped index.
        if (!item.isDrm()) {
            PerformanceLog.startLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
            launchFullscreen(adapter, itemIndex, false, false);
        } else {
            onDrmItemClicked(adapter, itemIndex, item);
        }
        IddScreenTracker.startTrackingScreen(album);
    }

    /**
     * Drm item clicked.
     *
     * @param adapter The adapter.
     * @param itemIndex The item index.
     * @param item The item clicked.
     */
    private void onDrmItemClicked(Adapter adapter, int itemIndex, AlbumItem item) {
        Context appContext = mActivity.getApplicationContext();
        String fileUri = item.getFileUri();

        // Videos always open; other DRM media opens only with display rights, otherwise the
        // renew-rights activity is started and the item's cached image is dropped.
        if (item.getMediaType().equals(MediaType.VIDEO) || DrmManager.hasDisplayRights(fileUri)) {
            PerformanceLog.startLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
            launchFullscreen(adapter, itemIndex, false, false);
        } else {
            IntentHelper.startRenewRightsActivity(appContext, fileUri);
            // Remove the cached image of the locked item
            ImageUtil.removeItemFromCache(item.getIdentityAsString(), appContext);
        }
    }

    /**
     * Album clicked.
     *
     * @param adapter The adapter.
     * @param itemIndex The item index.
     * @param album The album clicked.
     */
    private void onAlbumClicked(Adapter adapter, int itemIndex, Album album) {
        // An album may handle the click itself through performClickedAction; only when that
        // returns false is it pushed and navigated to with changeState.
        if (!mSelectionModeManager.isInSelectionMode()) {
            if (!doPerformClickedAction(album)) {
                changeState(album, false);
            }
            IddScreenTracker.startTrackingScreen(album);
        } else {
            mSelectionModeManager.toggleAlbumSelectionState(adapter, itemIndex, album);
        }
        // The controller is told about the album click in both selection and normal mode.
        mAndroidUiController.onAlbumClicked(album);
    }

    /**
     * Banner clicked.
     *
     * @param adapter The banner adapter.
     */
    private void onBannerClicked(BannerAdapter adapter) {
        if (mSelectionModeManager.isInSelectionMode()) {
            return;
        }

        // The banner's broker supplies the shown position; a position the adapter rejects makes
        // the click do nothing.
        ContentTypes type = adapter.getContentType();
        int position = adapter.getBroker().getPosition();
        if (!adapter.isValidPosition(position)) {
            return;
        }

        Context context = mActivity.getApplicationContext();
        switch (type) {
        // The all-content banner shows an item of the whole library, so its position is looked up
        // in the grid adapter and shifted past banner and dividers before opening fullscreen
        // there.
        case LOCAL_ALL:
            AlbumItem item = adapter.getBroker().getItem();

            Adapter albumAdapter = getAdapter();
            position = albumAdapter.getPosition(item.getContentUri());
            // A negative position means the item is no longer in the grid adapter, so nothing
            // opens.
            if (position < 0) {
                return;
            }

            // Example: grid position 5, banner on, dividers at 0, 4 and 10 gives fullscreen index
            // 8 (see calculateAdapterIndexHasBannerAndDivider).
            int fixedPosition = calculateAdapterIndexHasBannerAndDivider(albumAdapter, position);
            launchFullscreen(albumAdapter, fixedPosition, false, true);
            Screen currentBannerScreen = getCurrentBannerScreen();
            if (currentBannerScreen != null) {
                IddBannerInfoTracker.sendBannerIddInfo(context, currentBannerScreen, item);
            }
            break;
        // The favorites banner opens fullscreen on the banner adapter itself, at the item's own
        // position in that adapter.
        case FAVORITES:
            item = adapter.getBroker().getItem(position);
            if(item == null){
                return;
            }
            launchFullscreen(adapter, adapter.getPosition(item.getContentUri()), false, true);
            IddBannerInfoTracker.sendBannerIddInfo(context, Screen.FAVORITES_BANNER, item);
            break;
        default:
            break;
        }
    }

    /**
     * Show banner setting dialog.
     * Disable tooltip banner when user do actions.
     */
    private void onBannerLongPressed() {
        // Ignored in selection mode; otherwise it shows the dialog, turns off the banner tooltip
        // and gives haptic feedback.
        if (mSelectionModeManager.isInSelectionMode()) {
            return;
        }
        showBannerSettingDialog();
        disableBannerTooltip();
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration length comes from an integer resource.
        vibrator.vibrate(mActivity.getResources().getInteger(R.integer.vibration_length));
    }

    public void showBannerSettingDialog() {
        // Skipped once the activity is destroyed; commitAllowingStateLoss lets the dialog be added
        // even after the activity state was saved.
        if (mActivity.isDestroyed()) {
            return;
        }
        BannerSettingDialogFragment fragment = new BannerSettingDialogFragment();
        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
        transaction.add(fragment, "banner_setting_fragment_id");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Writes false to the tooltip preference only while it is still true (the default), avoiding a
     * write on every long press.
     */
    public void disableBannerTooltip() {
        String key = mActivity.getString(R.string.prefs_tooltip_header_slideshow_setting);
        if (mPrefs.getBoolean(key, true)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, false);
            editor.apply();
        }
    }

    /**
     * Whether the landing screen (start page) is shown.
     *
     * @return true if the landing screen is shown.
     */
    public boolean isLandingScreen() {
        // Landing means a normal launch with no album open, which is the root grid at depth one.
        ViewType currentViewType = getViewType();
        Album currentAlbum = getCurrentAlbum();
        return currentViewType == ViewType.NORMAL &&
                currentAlbum == null;
    }

    /**
     * Whether the system UI should be hidden, i.e. on the landing screen with the banner shown.
     *
     * @return true if the system UI should be hidden.
     */
    public boolean shouldHideSystemUi() {
        return isLandingScreen() && !shouldHideBanner();
    }

    /**
     * Returns to landing screen / start page.
     *
     * @param animation The animation to use.
     * @return {@code true} If succeed
     */
    public boolean showLanding(int animation) {
        return goBackImpl(animation, true);
    }

    /**
     * Move backward.
     *
     * @param animation The animation to use.
     * @return {@code false} If we are at the end of the view chain
     */
    public boolean goBack(int animation) {
        return goBackImpl(animation, false);
    }

    /**
     * Move backward implementation.
     *
     * @param animation The animation to use.
     * @param shouldGoLanding Whether goBack to landing.
     * @return {@code false} If we are at the end of the view chain
     */
    private boolean goBackImpl(int animation, boolean shouldGoLanding) {
        // whether we are already in a state change
        boolean inStateChange = false;
        // Any TOWARDS, GOING_BACK or GOING_HOME value means a leave is already in flight, so no
        // second leave is requested.
        switch (mNextState) {
            case GOING_BACK:
            case GOING_HOME:
            case TOWARDS_ALBUM:
            case TOWARDS_GRID:
            case TOWARDS_LIST:
            case TOWARDS_LIST_CLEAR:
            case TOWARDS_ALBUM_CLEAR:
            case TOWARDS_ALBUM_FORCE_BACK_TO_OTHER_ALBUM:
                inStateChange = true;
                break;
            default:
                break;
        }

        // When paused or mid-transition, the request is swallowed but still reported as handled by
        // returning true.
        if (mLifeCycle.isResumed() && !inStateChange) {
            // Detached means a grid, list or album is on screen rather than fullscreen.
            if (mFullscreenViewer.isDetached()) {
                String albumShortCut = mActivity.getIntent()
                        .getStringExtra(mActivity.getResources().getString(R.string.album_shortcut_extra));
                // Don't go back past the state opened by a shortcut.
                if (mStates.size() > 1
                        && (TextUtils.isEmpty(albumShortCut) || mStates.size() != 2)) {
                    // Example: without a shortcut, depth 2 goes back and depth 1 returns false;
                    // with a shortcut, depth 2 returns false and depth 3 goes back.
                    prepareStateToGoBack();
                } else {
                    return false;
                }
            } else {
                // showLanding closes fullscreen directly, while goBack first lets the viewer
                // consume the back press and closes fullscreen only when it does not.
                if (shouldGoLanding) {
                    backFromFullscreen(animation);
                } else {
                    boolean onBackHandled = mFullscreenViewer.onBack();
                    if (!onBackHandled) {
                        backFromFullscreen(animation);
                    }
                }
            }
            // prepareStateToGoBack has already popped the album, so tracking restarts for the
            // album that is now current.
            IddScreenTracker.startTrackingScreen(getCurrentAlbum());
            return true;
        }
        return true;
    }

    private void backFromFullscreen(int animation) {
        // Three cases: the adapter has items, so the top scroll UI resumes on the shown item; the
        // adapter is empty above the root, so the state is popped; otherwise the root resumes
        // without a selection.
        State currentState = mStates.peek();
        Adapter adapter = getAdapter();
        boolean isBannerAdapter = false;
        if (!adapter.isEmpty()) {
            int requestedPosition = mFullscreenViewer.getCurrentItemIndex();
            // Only when the adapter shows a banner and fullscreen was opened from it is the index
            // passed unchanged and the resume marked for the banner; otherwise the fullscreen
            // index is mapped to the adapter index that includes banner and divider slots.
            isBannerAdapter = adapter.getContentFlags().contains(ContentFlags.SHOW_BANNER) && mLaunchedFullscreenFromBanner;
            if (!isBannerAdapter) {
                requestedPosition = calculateAdapterIndexHasBannerAndDivider(adapter, requestedPosition);
                if (adapter instanceof AlbumItemAdapter) {
                    // Item-only adapters, such as the one built from a selection, resume with
                    // animation 0.
                    animation = 0;
                }
            }
            TextureRef texture = mFullscreenViewer.getCurrentTexture();
            ScrollResumeInfo resumeInfo= new ScrollResumeInfo()
                    .selectIndex(requestedPosition)
                    .showTexture(texture)
                    .forBanner(isBannerAdapter)
                    .animation(animation)
                    .listener(this);
            // Releases the reference taken by getCurrentTexture after it has been given to the
            // resume info.
            Ref.decRef(texture);
            currentState.getScrollUiBase().resume(resumeInfo);
        } else if (mStates.size() > 1) {
            // With nothing left to show, the state is left, released and popped, listeners are
            // told, the state beneath re-enters with code 12 and its album is popped.
            State removedState = mStates.pop();
            removedState.leave(MainView.this, 0);
            removedState.release();
            mNextState = mStates.peek().getType();
            for (int i = 0; i < mStateChangedListeners.size(); i++) {
                mStateChangedListeners.get(i).onViewChanged(this);
            }
            mStates.peek().enter(MainView.this, 12);
            if (mAlbums.size() > 0) {
                mAlbums.pop();
            }
        } else {
            ScrollResumeInfo resumeInfo = new ScrollResumeInfo().animation(0).listener(this);
            currentState.getScrollUiBase().resume(resumeInfo);
        }
        // The viewer is detached from the scene root in all three cases, after the scroll UI was
        // asked to resume.
        mFullscreenViewer.detachFromScene(mDefaultStuff.mScenicEngine.getRoot());

		// Cleared so later returns and content changes do not treat fullscreen as opened from the
		// banner.
		mLaunchedFullscreenFromBanner = false;
        // Makes sure the action bar is visible again after fullscreen.
        if (!mActionBar.isShowing()) {
            mActionBar.show();
        }
    }

    /**
     * Moves to the first screen.
     *
     * @return {@code true} if go back immediately.
     */
    public boolean goHome() {
        // Returns true when there is nothing to wait for (not resumed, or already at the root);
        // false means a return has started and will finish in onUiBasePaused.
        if (!mLifeCycle.isResumed()) {
            return true;
        }
        if (mStates.size() <= MIN_VIEW_DEPTH) {
            return true;
        }
        // Albums are dropped at once; the states above the root are popped later in onUiBasePaused
        // under GOING_HOME.
        mAlbums.clear();
        // Repeated calls while already going home do not ask the state to leave again.
        if (mNextState != StateType.GOING_HOME) {
            mNextState = StateType.GOING_HOME;
            mStates.peek().leave(this, 13);
        }

        return false;
    }

    /**
     * Initializes the state stack.
     *
     * @param defaultStuff Default preferences and other items used in the system.
     */
    public void init(DefaultStuff defaultStuff) {
        // Pools can now get their factories because DefaultStuff is known; the state stack is
        // cleared so the next resume builds the root grid again with these defaults.
        mDefaultStuff = defaultStuff;
        createPools(defaultStuff);
        mStates.clear();
        mAlbumAnimator = new AlbumAnimator(mTransformationPathList);
        mListAnimator = new AlbumAnimator(mTransformationPathList);
        mGridAnimatator = new AlbumAnimator(mTransformationPathList);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Keys go to the fullscreen viewer when it is attached, otherwise to the top state's
        // scroll UI; the result is false when there is no state or UI base.
        if (mFullscreenViewer.isAttached()) {
            return mFullscreenViewer.onKeyDown(keyCode);
        } else {
            boolean consumed = false;
            State state = getCurrentState();
            if (state != null) {
                ScrollUiBase<?> currentUiBase = state.getScrollUiBase();
                if (currentUiBase != null) {
                    consumed = currentUiBase.onKeyDown(keyCode, keyEvent);
                }
            }
            return consumed;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Only the fullscreen viewer handles key-up; otherwise it is never consumed.
        if (mFullscreenViewer.isAttached()) {
            return mFullscreenViewer.onKeyUp(keyCode);
        }
        return false;
    }

    /**
     * Destroys all components used in the main view.
     */
    public void destroy() {
        // A resumed view is paused first so the top state leaves and listeners are removed; a
        // second destroy is logged and ignored.
        if (mLifeCycle.isResumed()) {
            Logger.w("MainView destroyed in resumed state. Will pause it first before destroying.");
            pause();
        } else if (mLifeCycle.isDestroyed()) {
            Logger.w("MainView destroyed in destroyed state!");
            return;
        }
        mTransformationPathList.clear();
        mStateChangedListeners.clear();
        // States are destroyed from the top down until the stack is empty.
        while (!mStates.empty()) {
            State state = mStates.pop();
            state.destroy();
        }
        mMenuHandler.destroy();
        if (mPools != null) {
            mPools.destroy();
            mPools = null;
        }
        mFullscreenViewer.destroy();
        mPinchGridLayout = null;
        mAlbumPinchGridUiBase = null;
        if (mRefreshClickListener != null) {
            mRefreshClickListener = null;
        }
        // After this, adapter and content callbacks are ignored.
        mLifeCycle.setDestroyed();
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        mInputManager.unregisterInputDeviceListener(this);
    }

    /**
     * Pauses the dashboard and fullscreen view.
     */
    public void pause() {
        // Idempotent: a second pause, or a pause before the first resume, does nothing.
        if (!mLifeCycle.isResumed()) {
            return;
        }

        mLifeCycle.setPaused();

        // When states exist and fullscreen is not attached, a viewer still mid-attach is detached,
        // and the top state leaves unless an activity launch already made it leave.
        if (!mStates.empty() && !mFullscreenViewer.isAttached()) {
            if (!mFullscreenViewer.isDetached()) {
                mFullscreenViewer.detachFromScene(mDefaultStuff.mScenicEngine.getRoot());
            }

            if (mNextState != StateType.LAUNCH_ACTIVITY) {
                mStates.peek().leave(this, 15);
            }

        }
        // The fullscreen viewer is paused even when it is not attached.
        mFullscreenViewer.pause();
        // The grid column count is persisted in the background so the next album state starts with
        // it.
        mDefaultStuff.savePersistentNbrOfColumnsAsync();

        // If slideshow fullscreen viewer is attached, don't clear entered action layer.
        if (!mFullscreenViewer.isAttached()) {
            mAndroidUiController.hideActionLayer();
        }

        // The listener is added back in resume, so sync updates reach the refresh button only
        // while resumed.
        SyncStatus.INSTANCE.removeListener(this);
    }

    @Override
    public void onShowProgress(boolean showProgress) {
        showProgress(showProgress);
    }

    @Override
    public void onUiBaseResumed(ScrollUiBase<?> uiBase) {
    	// Runs once the top scroll UI has finished entering; here a transition settles and
    	// mNextState takes the top state's type.
    	mAndroidUiController.onViewChanged();
        mNextState = mStates.peek().getType();
        Album album = getCurrentAlbum();
        // The spinner is hidden and its delayed show cancelled unless the delayed flag is set or
        // the current album wants it; for example, an album whose shouldShowProgressSpinner is
        // true keeps it visible.
        if (!(mDelayedHideProgress || (album != null && album.shouldShowProgressSpinner()))) {
            mHandler.removeMessages(MSG_SHOW_SPINNER);
            mActivity.setProgressBarIndeterminateVisibility(false);
        }
        mDelayedHideProgress = false;
        updateOptionsMenu();

        // Each time the grid resumes, the hint is posted to show after HINT_DRAWER_DELAY; the post
        // is never cancelled.
        if (mHint != null && mNextState.equals(StateType.GRID)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHint.show();
                }
            }, HINT_DRAWER_DELAY);
        }

        // Grids in normal launch mode get the system UI gradient, except the landing screen with
        // the banner turned off; grids in other launch modes, lists and albums get none.
        switch (mNextState) {
            case GRID:
                if (mViewType == ViewType.NORMAL && isLandingScreen() && shouldHideBanner()) {
                    mAndroidUiController.setSystemUiGradient(false);
                } else if (mViewType == ViewType.NORMAL) {
                    mAndroidUiController.setSystemUiGradient(true);
                } else {
                    mAndroidUiController.setSystemUiGradient(false);
                }
                break;

            case ALBUM:
            case LIST:
                mAndroidUiController.setSystemUiGradient(false);
                break;

            default:
            	break;
        }
    }

    @Override
    public void onUiBasePaused(ScrollUiBase<?> uiBase) {
        // While fullscreen is attaching, this pause came from finishLaunchFullscreen: the clicked
        // item's texture is given to the viewer as a preview and the viewer is attached over the
        // scene.
        if (mFullscreenViewer.isAttaching()) {
            TextureRef textureBuffer = uiBase.getClickedItemTexture();
            mFullscreenViewer.injectPreviewTexture(textureBuffer);
            // Releases the reference taken by getClickedItemTexture after the viewer has received
            // it.
            Ref.decRef(textureBuffer);
            mFullscreenViewer.attachToScene(
                    mDefaultStuff.mScenicEngine.getRoot(), EnumSet.noneOf(FullscreenFlags.class));
            mAndroidUiController.setSystemUiGradient(true);

        } else {
            State currentState = mStates.peek();
            // Pauses reported by UI bases that are not on top are ignored; otherwise the pending
            // transition in mNextState is carried out.
            if (currentState.getScrollUiBase() == uiBase) {
                if (mFullscreenViewer.isAttached()) {
                    mFullscreenViewer.detachFromScene(mDefaultStuff.mScenicEngine.getRoot());
                }
                switch (mNextState) {

                    // Pops and releases the top state and re-enters the one beneath, or rebuilds
                    // history when it is marked with a content type to go back to.
                    case GOING_BACK:
                        goingBack();
                        break;

                    // Drops every state above the root, notifies listeners, syncs the banner flags
                    // with the preference that may have changed meanwhile, then re-enters the root
                    // with code 12.
                    case GOING_HOME:
                        popToFirstState();
                        State firstState = mStates.peek();
                        mNextState = firstState.getType();
                        for (int i = 0; i < mStateChangedListeners.size(); i++) {
                            mStateChangedListeners.get(i).onViewChanged(this);
                        }
                        updateBannerVisibilityIfStateNotMatched();
                        firstState.enter(this, 12);
                        break;

                    // Pushes a new album state using the persisted column count, border value 1
                    // and animation -1.
                    case TOWARDS_ALBUM:
                        createAndEnterAlbumState(mDefaultStuff.mLayoutSettings
                                .mPersistedStartNbrOfColumns, 1, -1);
                        break;

                    case TOWARDS_LIST:
                        createAndEnterListState();
                        break;

                    // The CLEAR variants drop everything above the root first, so the new list or
                    // album sits directly on the root grid.
                    case TOWARDS_LIST_CLEAR:
                        popToFirstState();
                        createAndEnterListState();
                        break;

                    case TOWARDS_ALBUM_CLEAR:
                        popToFirstState();
                        createAndEnterAlbumState(mDefaultStuff.mLayoutSettings
                                .mPersistedStartNbrOfColumns, 1, -1);
                        break;

                    // The current state is marked so that going back from the new album rebuilds
                    // the all-content folder list instead of returning to it (see
                    // clearHistoryStackAndEnterStateIfNeeded).
                    case TOWARDS_ALBUM_FORCE_BACK_TO_OTHER_ALBUM:
                        currentState.setContentTypeToBack(ContentTypes.LOCAL_ALL);
                        createAndEnterAlbumState(mDefaultStuff.mLayoutSettings
                                .mPersistedStartNbrOfColumns, 1, -1);
                        break;

                    // If the launcher asks to return home, albums and states above the root are
                    // dropped before launching, so the next resume re-enters the root.
                    case LAUNCH_ACTIVITY:
                        if (mActivityLauncher.returnToHomeView()) {
                            while (mAlbums.size() > 0) {
                                mAlbums.pop();
                            }
                            popToFirstState();
                        }
                        mActivityLauncher.launchActivity();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onAdapterResult(AdapterResult result) {
        // Results that arrive after destroy are logged and dropped.
        if (mLifeCycle.isDestroyed()) {
            Logger.w("MainView got adapter notification after destroy. Ignoring.");
            return;
        }

        // Banner adapter results are ignored; only the main content adapter drives the scroll UI.
        if (result.getType() == AdapterResult.Type.BANNER) {
            return;
        }

        // Ends the timing started in createAndEnterAlbumState.
        PerformanceLog.stopLog("ALBUM_LIST_ITEM_TO_ALBUM");
        switch (result.getStatus()) {
            // An empty result with an error still starts the UI so that the adapter's message can
            // be shown.
            case ERROR_EMPTY:
                handleLoadingSpinner(false);
                getCurrentScrollUiBase().start();
                getCurrentScrollUiBase().showMessage(result.getMessage());
                break;
            // An invalid position only refreshes the current content, without restarting the UI.
            case ERROR_INVALID_POSITION:
                handleLoadingSpinner(false);
                getCurrentScrollUiBase().handleContentChange();
                break;
            // Empty content starts the UI, shows a no-content message, runs type-specific handling
            // for FACE or CLOUD results and marks the UI state as prepared.
            case EMPTY:
                handleLoadingSpinner(false);
                getCurrentScrollUiBase().start();
                handleNoContent(result.getMessage());
                // handleEmptyType throws IllegalArgumentException for any other non-null type.
                if (result.getType() != null) {
                    handleEmptyType(result);
                }
                UiStateHandler uiStateHandler = UiStateHandler.getInstance(mActivity);
                if (uiStateHandler != null) {
                    uiStateHandler.setPrepared(true);
                }
                break;
            case READY:
                handleLoadingSpinner(false);
                // Starts the UI, possibly on a specific first item (see getStartPosAndAnim).
                startCurrentScrollUiBase();
                break;
            case LOADING:
                // Only albums that support loading progress show the spinner.
                handleLoadingSpinner(true);
                break;
            case READY_AND_UI_UPDATE_NEEDED:
                handleLoadingSpinner(false);
                startCurrentScrollUiBase();
                getCurrentScrollUiBase().handleContentChange();
                break;
            default:
                break;
        }
        IddEventSendUtil.getInstance();
        // A launch event is sent after every non-banner result, whatever its status.
        IddEventSendUtil.sendLaunchEvent(mActivity);
    }

    @Override
    public void onContentChange(Uri uri) {
        // Notifications after destroy are logged and dropped.
        if (mLifeCycle.isDestroyed()) {
            Logger.w("MainView got content change notification after destroy. Ignoring.");
            return;
        }
        // The refresh can be turned off with enableUpdateUiWhenContentChange.
        if (mIsEnableUpdateUiWhenContentChange) {
            getCurrentScrollUiBase().handleContentChange();
        }

        // Banner fullscreen is handled separately and returns early, skipping the menu update
        // below.
        if (isBannerContentShowing()) {
            handleOnContentChangeForBanner();
            return;
        } else if (mFullscreenViewer.isAttaching()) {
            ItemAdapter fullscreenItemAdapter = mFullscreenViewer.getFullscreenItemAdapter();
            if (fullscreenItemAdapter != null) {
                int fullscreenPos = mFullscreenViewer.getCurrentItemIndex();
                if(fullscreenPos >= fullscreenItemAdapter.getSize()){
                    backFromFullscreen(0);
                }
            }
        }
        // With content, cloud menu options follow the album type; with no content, the view
        // returns to landing with animation 2 and the controller handles the empty state.
        if (!getAdapter().isEmpty()) {
            if (isSocialCloudAlbum()) {
                String serviceName = mRefreshClickListener.getServiceName();
                mMenuHandler.showCloudMenuOptions(serviceName);
            } else {
                mMenuHandler.hideCloudMenuOptions();
            }
        } else {
            showLanding(2);
            mAndroidUiController.handleNoContent();
        }
    }

    /**
     * Get current adapter if any.
     *
     * @return Adapter.
     */
    public Adapter getAdapter() {
        // Null before the root grid has been built.
        if (mStates.isEmpty()) {
            return null;
        }
        return mStates.peek().getAdapter();
    }

    /**
     * Get current titel if any.
     *
     * @return The title.
     */
    public String getViewTitle() {
        // Null before the root grid has been built.
        if (mStates.isEmpty()) {
            return null;
        }
        return mStates.peek().getTitle();
    }

    /**
     * @return The fullscreen adapter when attached to scene, otherwise null.
     */
    public ItemAdapter getFullScreenItemAdapter() {
        // Null while the viewer is detached or only attaching.
        if (mFullscreenViewer.isAttached()) {
            return mFullscreenViewer.getFullscreenItemAdapter();
        }
        return null;
    }

    /**
     * Get current album if any.
     *
     * @return Album.
     */
    public Album getCurrentAlbum() {
        // Null means no album is open, which is the root grid.
        if (mAlbums.size() > 0) {
            return mAlbums.peek();
        }
        return null;
    }

    /**
     * Gets the size of album stack.
     *
     * @return size of album stack.
     */
    public int getAlbumStackSize() {
        return mAlbums.size();
    }

    /**
     * Get current dashboard state if any.
     *
     * @return The current state.
     */
    public State getCurrentState() {
        // Null until a transition has set mNextState, even when states exist; a set mNextState
        // with an empty stack is logged as an error.
        if (mNextState != null) {
            if (!mStates.isEmpty()) {
                return mStates.peek();
            } else {
                Logger.e("State stack is empty");
            }
        }
        return null;
    }

    /**
     * If a selected {@link Album} is in dash board state.
     *
     * @return The selected album, if dash board state, otherwise null.
     */
    public Album getSelectedAlbum() {
        State state = getCurrentState();
        // Non-null only in album states; grid and list states return null even with an album open.
        return (null != state && StateType.ALBUM == state.getType() ? getCurrentAlbum() : null);
    }

    /**
     * Get the menu handler.
     *
     * @return The menu handler.
     */
    public MenuHandler getMenuHandler() {
        return mMenuHandler;
    }

    /**
     * Get the renderable base for the current state.
     *
     * @return The UiBase for the current state.
     */
    public UiBase getUiBase() {
        // Stack.peek throws EmptyStackException when no state exists, so call this only after the
        // root grid is built.
        return mStates.peek().getScrollUiBase();
    }

    @Override
    public void onFirstItemsReady() {
        // Starts the top scroll UI as soon as the first items are ready.
        getCurrentScrollUiBase().start();
    }

    /**
     * Show timeshift burst contents in grid view
     */
    public void showTimeShiftBurstContentsInGridView(@NonNull AlbumItem item) {
        String title = mActivity.getResources().getString(
                R.string.album_camera_timeshifts_txt);
        // The burst grid album is keyed by the item's bucket id and pushed on top of the current
        // album, so going back returns to it.
        BurstGridAlbum timeShiftBurstGridAlbum = new BurstGridAlbum(
                title, item.getBucketId(), ContentTypes.TIMESHIFT_BURST_GRID);
        changeState(timeShiftBurstGridAlbum, false);
    }

    /**
     * Show the folder picker for moving files. In the case where the current
     * Album is a local Album, its bucket id is passed to the picker.
     */
    public Album showFolderPicker() {
        Album currentAlbum = getCurrentAlbum();
        String title = mActivity.getResources().getString(
                R.string.manage_folder_action_bar_header_move_to_title);
        String noFolderString = mActivity.getResources().getString(R.string.album_toast_no_folder_txt);
        Album album;
        // A local source album passes its bucket id to the picker album; any other album produces
        // a picker without one.
        if (currentAlbum instanceof LocalAlbum) {
            LocalAlbum localAlbum = (LocalAlbum) currentAlbum;
            album = new LocalAlbum(title, null, null, ContentTypes.LOCAL_ALL_FOLDERS, localAlbum
                    .getBucketId(), noFolderString);
        } else {
            album = new LocalAlbum(title, null, null, ContentTypes.LOCAL_ALL_FOLDERS, noFolderString);
        }
        // Having sub folders makes changeState choose a list state for the picker.
        album.setHasSubFolders(true);

        changeState(album, false);
        return album;
    }

    /**
     * Changes state to the album view. When going back, the folder view
     * is shown.
     *
     * @param album The album.
     */
    public void showAlbumAndShowFolderViewByBack(Album album) {
        // Pushes the album directly, bypassing changeState's type mapping, so an album state is
        // always built and marked to go back to the folder list.
        mAlbums.push(album);
        moveTowardsState(StateType.TOWARDS_ALBUM_FORCE_BACK_TO_OTHER_ALBUM);
    }


    /**
     * Shows the content type .
     *
     * @param type The type to show content for.
     */
    public void showContent(ContentTypes type) {
        // Does nothing when the same content type is already the root album (see
        // isConditionMetForShowContent).
        if (isConditionMetForShowContent(type)) {
            Album album = createAlbumByContentType(type);
            showAlbum(album);
        }
    }

    /**
     * Shows album.
     *
     * @param album The album to change to.
     */
    public void showAlbum(Album album) {
        // A null album is ignored.
        if (album != null) {
            openAlbum(album);
        }

    }

    /**
     * Shows a social network, unless it is already shown.
     * @param name Name of social network to show as header.
     * @param pluginId The plugin id of the service.
     */
    public void showSocialContent(String name, String pluginId) {
        Album currentAlbum = getCurrentAlbum();
        // Skipped when the view is at depth 2 on an album with the same plugin id; otherwise the
        // social album replaces the album stack.
        if (mStates.size() != 2 ||
                currentAlbum == null || !currentAlbum.getPluginId().equals(pluginId)) {
            final String service = pluginId;
            Album socialCloudAlbum = new SocialCloudAlbum(name, pluginId);
            // The service name is stored before opening so refresh and menu options act on this
            // service.
            mRefreshClickListener.setServiceName(pluginId);
            openAlbum(socialCloudAlbum);

            Context appContext = mActivity.getApplicationContext();
            final Context context = appContext;
            // Runs on a background executor: sync is enabled for the service if needed, then
            // synced or login launched, only while resumed and online.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!OnlineUtils.isSyncEnabled(service, context)) {
                        OnlineUtils.enableSync(service, context);
                    }
                    // Only sync while resumed and connected.
                    if (mLifeCycle.isResumed()) {
                        if (Utils.hasNetworkConnectivity(context)) {
                            SocialCloudSyncHelper.syncServiceOrLaunchLogin(service, context, false);
                        }
                    }
                }
            };
            MultiThreadedExecutor.INSTANCE.submit(runnable);
        }
    }

    /**
     * Sets the menu item that will host the refresh button.
     *
     * @param item The menu item that shall display the cloud refresh button.
     */
    @Override
    public void setRefreshClickListener(MenuItem item) {
        // A menu item without an action view gets no refresh click handler.
        View view = MenuItemCompat.getActionView(item);
        if (view == null) {
            return;
        }
        view.findViewById(R.id.cloud_refresh_action_click).setOnClickListener(mRefreshClickListener);
        mRefreshClickListener.setActionView(view);
    }

    @Override
    public void onSyncStatusChanged() {
        reloadSyncState();
    }

    @Override
    public void reloadSyncState() {
        mRefreshClickListener.updateSpinner();
    }

    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Only the remove-plugin option is handled: the service is hidden in preferences,
        // disconnected in the background, a toast is shown and the view goes back with animation
        // 2; other ids return false.
        switch (item.getItemId()) {
            case R.id.option_remove_plugin:
                String serviceName = mRefreshClickListener.getServiceName();
                new OnlineItemPrefsHelper(mActivity).putAndApply(serviceName, false);
                OnlineUtils.disconnectServiceOnExecutor(serviceName, mActivity.getApplicationContext());
                Toast.makeText(mActivity, R.string.operator_service_hidden_information, Toast.LENGTH_LONG).show();
                goBack(2);
                mAndroidUiController.handleNoContent();
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled;
    }

    /**
     * @return The depth of the view.
     */
    public int getViewDepth() {
        return mStates.size();
    }

    /**
     * Sets the startup hint.
     *
     * @param hint The hint to show.
     */
    public void setHint(StartupHint hint) {
        mHint = hint;
    }

    @Override
    public void onFocusChanged(boolean focused) {
        // Focus goes to the viewer when it is attached; otherwise every state's UI base is told,
        // not only the top one.
        if (mFullscreenViewer.isAttached()) {
            mFullscreenViewer.setFocused(focused);
        } else {
            for (State state : mStates) {
                ScrollUiBase<?> uiBase = state.getScrollUiBase();
                if (uiBase != null) {
                    uiBase.onFocusChanged(focused);
                }
            }
        }
    }

    @Override
    public void onFocusCancelled() {
        getCurrentScrollUiBase().onFocusCancelled();
    }

    @Override
    public void onAccessibilityFocusChanged(boolean hasAccessibilityFocus) {
        // Stored so that a later fullscreen launch receives the same accessibility focus.
        mHasAccessibilityFocus = hasAccessibilityFocus;
        if (mFullscreenViewer.isAttached()) {
            mFullscreenViewer.setAccessibilityFocused(hasAccessibilityFocus);
        } else {
            ScrollUiBase<? extends UiItem> uiBase = getCurrentScrollUiBase();
            if (uiBase != null) {
                uiBase.onAccessibilityFocusChanged(hasAccessibilityFocus);
            }
        }
    }

    /**
     * Resume the currently shown view.
     *
     * @param reinit True if reinit, false if not.
     */
    private void resume(boolean reinit) {
        // Returns early when the life cycle does not switch to resumed.
        if (!mLifeCycle.setResumed()) {
            return;
        }

        // An empty stack builds the root grid at once through moveTowardsState; otherwise
        // listeners are told the existing view is shown again.
        if (mStates.empty()) {
            moveTowardsState(StateType.TOWARDS_GRID);
        } else {
            for (int i = 0; i < mStateChangedListeners.size(); i++) {
                mStateChangedListeners.get(i).onViewChanged(this);
            }
        }

        SyncStatus.INSTANCE.addListener(this);
        reloadSyncState();
        // Listeners are registered and the sync state is refreshed even when there is still
        // nothing to enter.
        if (mStates.empty()) {
            return;
        }
        boolean launchActivity = false;
        // The top state is entered only when fullscreen is detached: code 3 on the first resume, 0
        // after an activity launch, 5 on reinit and 4 otherwise.
        if (mFullscreenViewer.isDetached()) {
            if (!mHasBeenResumedAtLeastOnce) {
                mHasBeenResumedAtLeastOnce = true;
                mStates.peek().enter(MainView.this, 3);
            } else if (mNextState == StateType.LAUNCH_ACTIVITY) {
                mStates.peek().enter(MainView.this, 0);
                launchActivity = true;
            } else {
                int viewEnteringTransformation = reinit ? 5 : 4;
                mStates.peek().enter(MainView.this, viewEnteringTransformation);
            }
        }

        Album album = getCurrentAlbum();
        if (album != null) {
            // Restores the album's spinner visibility, which pause may have left stale.
            mActivity.setProgressBarIndeterminateVisibility(album.shouldShowProgressSpinner());
        }
        // Replays the last presentation action so screen tracking restarts after resume.
        startTrackingScreen(mPresentationActionType);
        // The launcher's onResume runs only after the state has been entered again.
        if (launchActivity) {
            mActivityLauncher.onResume();
        }
    }

    /**
     * Shows or hides the progress spinner of the current album.
     *
     * @param add True to show the spinner, false to hide it.
     */
    private void showProgress(boolean add) {
        // Nothing happens when no album is open.
        Album album = getCurrentAlbum();
        if (album != null) {
            album.setProgressSpinnerVisibility(add);
            if (!add) {
                // If the progress spinner is hidden, remove the
                // delayed show spinner message as well.
                mHandler.removeMessages(MSG_SHOW_SPINNER);
            }
            mActivity.setProgressBarIndeterminateVisibility(add);
        }
    }

    private void moveTowardsState(StateType nextState) {
        // An empty stack can only move to the grid; it is built synchronously and mNextState
        // becomes GRID, and any other target throws.
        if (mStates.empty()) {
            if (nextState != StateType.GRID && nextState != StateType.TOWARDS_GRID) {
                throw new IllegalStateException(
                        "With an empty state stack we should always be moving towards the grid.");
            }
            initGrid();
            mNextState = StateType.GRID;
        } else {
            // Otherwise the move is asynchronous: the top state leaves with code 11, and
            // onUiBasePaused later performs the push for the recorded target.
            mStates.peek().leave(this, 11);
            mNextState = nextState;
        }
    }

    private void handleLoadingSpinner(boolean add) {
        Album album = getCurrentAlbum();
        // Albums that do not support loading progress never change the spinner here.
        if (album != null && album.supportsLoadingProgress()) {
            mActivity.setProgressBarIndeterminateVisibility(add);
        }
    }

    private void handleNoContent(String message) {
        // Without an album, the generic no-content text is shown; an album shows the adapter's
        // message only when it is not empty.
        if (getCurrentAlbum() == null) {
            addNoContentMessage();
        } else if (!TextUtils.isEmpty(message)) {
            getCurrentScrollUiBase().showMessage(message);
        }
    }

    private void handleEmptyType(AdapterResult result) {
        AdapterResult.Type type = result.getType();
        // FACE starts a first-time task and CLOUD warns when offline; any other type throws, so
        // only these two may reach this method.
        switch (type) {
            case FACE:
                new FaceFirstTimeTask(mActivity).execute();
                break;

            case CLOUD:
                if (!Utils.hasNetworkConnectivity(mActivity)) {
                    ToastHelper.showNoNetworkConnection(mActivity);
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported type!");
        }

    }

    /**
     * Updates the generic menu options.
     */
    private void updateOptionsMenu() {
        // UNKNOWN is used when no album is open, which hides the cloud options.
        ContentTypes contentType = ContentTypes.UNKNOWN;
        Album album = getCurrentAlbum();
        if (album != null) {
            contentType = album.getType();
        }
        // Cloud options are forced visible for social and other cloud content types; face
        // suggestions show only in an album state of face content.
        if (isSocialContentType(contentType) || isAmazonContentType(contentType)) {
            String serviceName = mRefreshClickListener.getServiceName();
            mMenuHandler.forceShowCloudMenuOptions(serviceName);
        } else {
            mMenuHandler.hideCloudMenuOptions();
        }
        if (contentType == ContentTypes.LOCAL_IMAGE_FACE && mNextState == StateType.ALBUM) {
            mMenuHandler.showMoreFaceSuggestionsMenuOption();
        } else {
            mMenuHandler.hideMoreFaceSuggestionsMenuOption();
        }
    	
    	// Invalidating makes the platform call prepareMenu again with the new option flags.
    	mAndroidUiController.invalidateOptionsMenu();
    }

    private static boolean isSocialContentType(ContentTypes contentType) {
        return contentType == ContentTypes.SOCIAL_CLOUD;
    }

    private static boolean isAmazonContentType(ContentTypes contentType) {
        return contentType == ContentTypes.CLOUD_AMAZON ||
                contentType == ContentTypes.CLOUD_AMAZON_BURST;
    }

    /**
     * Pushes the album and moves towards the state that shows it.
     *
     * @param album The album to show.
     * @param backtoFirstState Whether to clear the state stack first.
     */
    private void changeState(Album album, boolean backtoFirstState) {
        // The album is pushed before moving so the state builders in onUiBasePaused find it
        // through getCurrentAlbum.
        mAlbums.push(album);
        StateType stateType = StateType.TOWARDS_ALBUM;
        // Example: an album with sub folders and backtoFirstState true maps to TOWARDS_LIST_CLEAR;
        // one without sub folders and false maps to TOWARDS_ALBUM.
        if (album.hasSubFolders()) {
            stateType = backtoFirstState ?
                    StateType.TOWARDS_LIST_CLEAR : StateType.TOWARDS_LIST;
        } else {
            stateType = backtoFirstState ?
                    StateType.TOWARDS_ALBUM_CLEAR : StateType.TOWARDS_ALBUM;
        }
        // Face albums override the sub-folder choice: the unnamed-faces list type opens as a list,
        // every other face list type as an album.
        if (album instanceof FaceAlbum) {
            FaceAlbum faceAlbum = (FaceAlbum) album;
            stateType = faceAlbum.getFaceListType() == FaceListTypes.UNNAMED ?
                    (backtoFirstState ?
                        StateType.TOWARDS_LIST_CLEAR : StateType.TOWARDS_LIST)
                    : (backtoFirstState ?
                        StateType.TOWARDS_ALBUM_CLEAR : StateType.TOWARDS_ALBUM);
        } else if (album.getType() == ContentTypes.LOCAL_IMAGE_FACE) {
            // Opening face detection content, which is not itself a face album, also starts photo
            // analysis when possible.
            startPhotoAnalyzerServiceIfAvailable();
        }
        moveTowardsState(stateType);
    }

    private void startPhotoAnalyzerServiceIfAvailable() {
        Context appContext = mActivity.getApplicationContext();
        // Both analyzer dependencies must be available and the permissions granted; otherwise
        // nothing is started.
        if (!DependencyManager.isAvailable(appContext,
                AlbumDependency.PHOTO_ANALYZER_SERVICE)
                || !DependencyManager.isAvailable(appContext,
                        AlbumDependency.PHOTO_ANALYZER_API_1_0)) {
            return;
        }

        if (PhotoAnalyzerPermissions.arePermissionsGranted(appContext, 1001)) {
            PhotoAnalyzerServiceUtil.launchPhotoAnalysis(appContext);
        }
    }

    private boolean doPerformClickedAction(Album album) {
        return album.performClickedAction(mActivity);
    }

    private State createGridState(Adapter adapter) {
        // A new pinch-grid UI base is wired to the shared click and fast-scroll listeners;
        // mDefaultStuff must already be set for the layout.
        mAlbumPinchGridUiBase = new PinchGridUiBase(mActivity);
        mAlbumPinchGridUiBase.setOnItemClickedListener(mOnItemClickListener);
        mAlbumPinchGridUiBase.setOnFastScrollListener(mOnFastScrollListener);
        State state = new State(StateType.GRID, mAlbumPinchGridUiBase, true);
        state.setAdapter(adapter);
        state.setTitle(mActivity.getResources().getString(R.string.album_title_appbar_all_contents_txt));
        mPinchGridLayout = new GroupLayout(mDefaultStuff.mLayoutSettings, 0);
        mPinchGridLayout.setAdapter(adapter);
        return state;
    }

    private String getBucketId() {
        // Returns the bucket id of the first album item in the current adapter, skipping non-item
        // entries such as dividers, or null when none exists.
        Adapter adapter = getCurrentState().getAdapter();
        int size = adapter.getSize();
        if (size > 0) {
            for (int position = 0; position < size; position++) {
                Object object = adapter.getItem(position);
                if (object instanceof AlbumItem) {
                    AlbumItem albumItem = (AlbumItem) object;
                    return albumItem.getBucketId();
                }
            }
        }
        return null;
    }

    private void assertFullscreenAttached() {
        // Throws IllegalStateException when the viewer is attached, so showView resumes only while
        // fullscreen is not shown.
        if (mFullscreenViewer.isAttached()) {
            throw new IllegalStateException("Fullscreen should not be in attached state");
        }
    }

    private void createAndEnterAlbumState(int numColumns, int newBorder, int animation) {
        // The timing started here is stopped in onAdapterResult when the adapter reports.
        PerformanceLog.startLog("ALBUM_LIST_ITEM_TO_ALBUM");
        Adapter adapter = createAlbumAdapter();
        // An album that yields no adapter pushes no state.
        if (adapter == null) {
            return;
        }
        mAlbumPinchGridUiBase = new PinchGridUiBase(mActivity);
        mAlbumPinchGridUiBase.setOnItemClickedListener(mOnItemClickListener);
        mAlbumPinchGridUiBase.setOnFastScrollListener(mOnFastScrollListener);
        GroupLayout layout = new GroupLayout(
                mDefaultStuff.mLayoutSettings, 0,
                numColumns, newBorder, animation);

        // The view listens to the adapter before the layout binds it, so no result is missed.
        adapter.addAdapterListener(MainView.this);
        layout.setAdapter(adapter);
        State state = createAlbumState(adapter);
        Album album = getCurrentAlbum();
        String title = album.getTitle();
        state.setTitle(title);

        // The state is pushed before listeners run so they see the new top; the UI base is
        // initialised, the state entered with code 10, and mNextState set to ALBUM immediately.
        mStates.push(state);
        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }
        mAlbumPinchGridUiBase.init(mDefaultStuff, layout, mAlbumAnimator, true);
        state.enter(MainView.this, 10);
        mNextState = StateType.ALBUM;
    }

    private State createAlbumState(Adapter adapter) {
        Album album = getCurrentAlbum();
        // Selectability follows the album and defaults to true when no album is open.
        boolean isSelectable = album != null ? album.supportsSelections() : true;
        State state = new State(StateType.ALBUM, mAlbumPinchGridUiBase, isSelectable);
        state.setAdapter(adapter);
        return state;
    }

    private Adapter createAlbumAdapter() {
        // Requires a current album; the new adapter shares this view's requester and pools.
        Album album = getCurrentAlbum();
        return album.createAdapter(mUiItemRequester, mPools, mActivity);
    }

    private void openAlbum(Album album) {
        if (mAlbums.size() == 1 && mAlbums.peek() == album) {
            return;
        }
        while (mAlbums.size() > 0) {
            mAlbums.pop();
        }
        changeState(album, true);
    }

    private Adapter createAdapter(Properties[] properties, Dividers dividers,
            Set<ContentFlags> flags) {
        // The banner adapter loads on the serial executor and reports to this view;
        // onAdapterResult filters out its BANNER results.
        BannerContentAdapter bannerContentAdapter = new BannerContentAdapter(mActivity,
                MultiThreadedExecutor.SERIAL_INSTANCE);
        bannerContentAdapter.addAdapterListener(this);
        Adapter createdAdapter = GridAdapterFactory.createAdapter(mActivity, mUiItemRequester, mPools, dividers,
                flags, bannerContentAdapter, MultiThreadedExecutor.SERIAL_INSTANCE, properties);
        // Loading starts only after the grid adapter that wraps the banner adapter has been built.
        bannerContentAdapter.load();
        return createdAdapter;
    }

    private void initGrid() {
        // Reuses the root adapter built in the constructor, so rebuilding the grid keeps the
        // already loaded content.
        Adapter adapter = mGridAdapter;
        adapter.addAdapterListener(MainView.this);
        State state = createGridState(adapter);
        mStates.push(state);

        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }

        // mPinchGridLayout comes from createGridState called just above.
        mAlbumPinchGridUiBase.init(mDefaultStuff, mPinchGridLayout, mGridAnimatator, true);
        // The spinner appears only if no resume cancels this message within SPINNER_DELAY_TIME.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SPINNER, SPINNER_DELAY_TIME);
    }

    public void onLayoutChanged() {
        // Only an attached viewer is relaid out.
        if (mFullscreenViewer != null && mFullscreenViewer.isAttached()) {
            LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
            mFullscreenViewer.onLayoutChanged(layoutSettings);
            mFullscreenViewer.updateDimension();
        }
    }

    private ViewType detectViewType() {
        ViewType viewType;
        Intent intent = mActivity.getIntent();
        // Bucket and burst launch types both give LAUNCH_FOLDER, the backup type gives
        // LAUNCH_ALBUM_BACKUP_FOLDER, and any other value gives NORMAL.
        switch (IntentHelper.getLaunchFolderType(intent)) {
            case "launch_type_bucket":
            case "launch_type_burst":
                viewType = ViewType.LAUNCH_FOLDER;
                break;
            case "launch_type_album_backup":
                viewType = ViewType.LAUNCH_ALBUM_BACKUP_FOLDER;
                break;
            default:
                viewType = ViewType.NORMAL;
                break;
        }
        return viewType;
    }

    private Set<ContentFlags> getContentFlags(ViewType viewType) {
        // When the banner preference is off, no flags are set in any mode; otherwise normal mode
        // shows the banner and the folder modes hide image sequence covers.
        if (shouldHideBanner()) {
            return EnumSet.noneOf(ContentFlags.class);
        }
        switch (viewType) {
            case NORMAL:
                return EnumSet.of(ContentFlags.SHOW_BANNER);
            default:
                return EnumSet.of(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER);
        }
    }

    private Dividers getDividers(ViewType viewType) {
        // Dividers are enabled for every view type.
        return Dividers.ENABLED;
    }

    private Properties[] getProperties(ViewType viewType) {
        Intent intent = mActivity.getIntent();
        Context appContext = mActivity.getApplicationContext();
        Properties[] properties;
        switch (viewType) {
            case LAUNCH_FOLDER:
                // Folder launches read the bucket id from the bucket_id query parameter of the
                // intent's data URI, so that data must be present.
                String bucketId = intent.getData().getQueryParameter("bucket_id");
                properties = PropertiesCreator.getBucketPublicProperties(appContext, bucketId, 0);
                break;
            case LAUNCH_ALBUM_BACKUP_FOLDER:
                properties = PropertiesCreator.getAlbumBackupProperties(appContext, 0);
                break;
            default:
                properties = PropertiesCreator.getAllPublicProperties(mActivity);
                break;
        }
        return properties;
    }

    private void createOrUpdateMainViewAdapter() {
        Properties[] properties = getProperties(mViewType);
        Dividers dividers = getDividers(mViewType);
        Set<ContentFlags> flags = getContentFlags(mViewType);
        // The first call creates the adapter; later calls only replace its properties, leaving its
        // flags unchanged.
        if (null == mGridAdapter) {
            mGridAdapter = createAdapter(properties, dividers, flags);
        } else {
            update(mGridAdapter, properties);
        }
    }

    private void update(Adapter adapter, Properties[] newProperties) {
        // Arrays.equals compares element by element, so properties are replaced only on a real
        // change; adapters that cannot be updated are just logged.
        if (adapter instanceof UpdatablePropertiesAdapter) {
            UpdatablePropertiesAdapter updatablePropertiesAdapter = (UpdatablePropertiesAdapter) adapter;
            if (!Arrays.equals(updatablePropertiesAdapter.getProperties(), newProperties)) {
                updatablePropertiesAdapter.setProperties(newProperties);
            }
        } else {
            Logger.w("The MainView adapter does not support updating properties.");
        }
    }

    /**
     * Flags are replaced only when they differ as sets; adapters that cannot be updated are just
     * logged.
     */
    private void update(Adapter adapter, Set<ContentFlags> newFlags) {
        if (adapter instanceof UpdatablePropertiesAdapter) {
            UpdatablePropertiesAdapter updatablePropertiesAdapter = (UpdatablePropertiesAdapter) adapter;
            Set<ContentFlags> oldFlags = updatablePropertiesAdapter.getContentFlags();
            if (!isSameFlags(oldFlags, newFlags)) {
                updatablePropertiesAdapter.setFlags(newFlags);
            }
        } else {
            Logger.w("The MainView adapter does not support updating properties.");
        }
    }

    private boolean isSameFlags(Set<ContentFlags> flags1, Set<ContentFlags> flags2) {
        // A null set never counts as equal; for example SHOW_BANNER against an empty set differs
        // by size, while two sets of equal size that contain each other match.
        if (flags1 == null || flags2 == null) {
            return false;
        }
        if (flags1.size() != flags2.size()) {
            return false;
        }
        return flags1.containsAll(flags2);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Hover events are never consumed here.
        return false;
    }

    /**
     * Called when a new input device has been added to the system.
     *
     * @param deviceId The id of the input device that was added.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        // no op
    }

    /**
     * Called when the properties of an input device have changed.
     *
     * @param deviceId The id of the input device that changed.
     */
    @Override
    public void onInputDeviceChanged(int deviceId) {
        // no op
    }

    /**
     * Called when an input device has been removed from the system.
     *
     * @param deviceId The id of the input device that was removed.
     */
    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Forwards the removal only to the top state's UI base, when one exists.
        ScrollUiBase<? extends UiItem> uiBase = getCurrentScrollUiBase();
        if (uiBase != null) {
            uiBase.onInputDeviceRemoved();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch events are never consumed here.
        return false;
    }

    /**
     * There is no duplicate check, so a listener added twice is notified twice.
     */
    public void addViewChangedListener(ViewChangedListener listener) {
        mStateChangedListeners.add(listener);
    }

    public void removeViewChangedListener(ViewChangedListener listener) {
        mStateChangedListeners.remove(listener);
    }

    /**
     * Used to change available options in option menu.
     * @param menu The menu to prepare.
     */
    public void prepareMenu(Menu menu) {
        AlbumItem selectedItem = null;
        // Check selected item when in fullscreen.
        if (isInFullscreen()) {
            selectedItem = mFullscreenViewer.getAlbumItem();
        }
        if (selectedItem == null || selectedItem.hasActionSupport(AlbumItemActions.MENU_SUPPORT)) {
            mMenuHandler.prepareMenu(mActivity.getApplicationContext(), mMenuItemArray, menu, selectedItem);
            MenuItem musicSlideShow = menu.findItem(R.id.option_musicslideshow);
            // Music slideshow is disabled whenever a DLNA connection is active.
            ConnectionStatus connectionStatus = getPlayOnManager().getConnectionStatus();
            if (musicSlideShow != null && musicSlideShow.isVisible()
                    && connectionStatus.isConnectedToDlna()) {
                // Music slideshow is disabled while connected to DLNA.
                musicSlideShow.setEnabled(false);
            }
        }

        // With no current state the type stays null, so the selection options stay hidden.
        StateType stateType = null;
        State state = getCurrentState();
        if (state != null) {
            stateType = state.getType();
        }
        prepareSelectionModeOption(menu, stateType, R.id.option_multi_select);
        prepareCreateHighlightMovieOption(menu, stateType);

        // Landing-only options are set visible here but never hidden here.
        boolean isLandingScreen = isLandingScreen() && !isInFullscreen();
        if (isLandingScreen) {
            MenuItem setHeaderPhotoItem = menu.findItem(R.id.option_set_header_photo);
            if (setHeaderPhotoItem != null) {
                setHeaderPhotoItem.setTitle(mActivity.getString(R.string.album_option_header_slideshow_setting_txt,
                        mActivity.getString(R.string.album_name_header_slideshow_txt)));
                setHeaderPhotoItem.setVisible(true);
            }
            MenuItem createFolderItem = menu.findItem(R.id.option_create_folder_select);
            if (createFolderItem != null) {
                createFolderItem.setVisible(true);
            }
            MenuItem moveItemItem = menu.findItem(R.id.option_move_items_select);
            if (moveItemItem != null) {
                moveItemItem.setVisible(true);
            }
        }
    }

    private void prepareSelectionModeOption(Menu menu, StateType stateType, @IdRes int id) {
        // Shown only in grid or album states, when selection is applicable, and not for the
        // all-content album; for example, the root grid with no album has a null type and shows
        // it.
        if ((!StateType.GRID.equals(stateType)) && (!StateType.ALBUM.equals(stateType))) {
            return;
        }
        if (!isSelectionModeApplicable()) {
            return;
        }
        Album album = getCurrentAlbum();
        ContentTypes contentType = album != null ? album.getType() : null;
        if (ContentTypes.LOCAL_ALL.equals(contentType)) {
            return;
        }
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    /**
     * Shows the Create highlight movie option if movie creator supports it
     * and selection mode is applicable.
     *
     * @param menu Menu for the item to check
     */
    private void prepareCreateHighlightMovieOption(Menu menu, StateType stateType) {
        // The highlight movie option follows the same rules as selection, but only when the movie
        // creator supports sending multiple items.
        if (!DependencyManager.isAvailable(mActivity,
                AlbumDependency.MOVIE_CREATOR_SEND_MULTIPLE_SUPPORT)) {
            return;
        }

        prepareSelectionModeOption(menu, stateType, R.id.option_create_highlight_movie_select);
    }

    private PlayOnManagerInterface getPlayOnManager() {
        // The Application must implement PlayOnManagerFactoryInterface, otherwise this cast
        // throws.
        return ((PlayOnManagerFactoryInterface) mActivity.getApplication()).getPlayOnManager();
    }

    public void onSelectionModeChanged(SelectionMode selectionMode) {
        // Leaving selection mode clears selections in the viewer's adapter or the grid adapter,
        // and the top UI base redraws its selection state.
        if (SelectionMode.NONE == selectionMode) {
            ItemAdapter itemAdapter;
            if (isInFullscreen()) {
                itemAdapter = getFullScreenItemAdapter();
            } else {
                itemAdapter = getAdapter();
            }
            if (itemAdapter != null) {
                itemAdapter.clearSelections();
            }
            mStates.peek().getScrollUiBase().refreshSelectionState();
        }
        // The new mode reaches the top UI base only outside fullscreen and when its state supports
        // selection.
        if (!isInFullscreen() && mStates.peek() != null && mStates.peek().isApplicableForSelectMode()) {
            mStates.peek().getScrollUiBase().setSelectionMode(selectionMode);
        }
    }

    /**
     * If support selection, select all items from current adapter.
     */
    public void selectAll() {
        // Selects every item of the current adapter when the top state supports selection, then
        // redraws.
        State state = mStates.peek();
        if (state != null && state.isApplicableForSelectMode()) {
            mSelectionModeManager.selectAll(getAdapter());
            mStates.peek().getScrollUiBase().refreshSelectionState();
        }
    }

    public void createAnimationFromBurst() {
        // Uses the bucket of the first item shown; an invalid bucket id does nothing.
        String bucketId = getBucketId();
        if (!MediaStoreUtil.isValidId(bucketId)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Activity activity = mActivity;
                if (activity == null) {
                    return;
                }

                // Runs on a background executor and queries the ids in that bucket that match the
                // selection.
                Cursor c = QueryWrapper.query(activity.getContentResolver(), SomcMediaStoreHelper.getContentUri(),
                        new String[] {
                            "_id"
                        },
                        "bucket_id=? AND somctype=2", new String[] {
                            String.valueOf(bucketId)
                        });
                if (null != c) {
                    try {
                        // Only the first matching row is used, because of the break; the intent is
                        // started on the UI thread unless the activity is finishing.
                        while (c.moveToNext()) {
                            final int idColumn = c.getColumnIndex("_id");
                            final Uri uri = ContentUris.withAppendedId(
                                    SomcMediaStoreHelper.getContentUri(), c.getLong(idColumn));
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        IntentHelper.createAnimationFromBurst(activity,
                                                uri);
                                    }
                                }

                            });
                            break;
                        }
                    } finally {
                        // The cursor is closed in every case, including after the early break.
                        c.close();
                    }
                }

            }
        };
        MultiThreadedExecutor.INSTANCE.execute(runnable);
    }

    /**
     * Updates the fullscreen viewer.
     */
    public void updateFullScreen() {
        mFullscreenViewer.update();
    }

    /**
     * Get the fullscreenviewer.
     * @return The fullscreen viewer.
     */
    public FullscreenViewer getFullscreenViewer() {
        return mFullscreenViewer;
    }

    /**
     * If MainView is in fullscreen attached state.
     *
     * @return True, if so. False, otherwise.
     */
    public boolean isInFullscreen() {
        return mFullscreenViewer.isAttached();
    }

    /**
     * If selection mode applicable in the current state.
     *
     * @return True, if so. False, otherwise.
     */
    @Override
    public boolean isSelectionModeApplicable() {
        boolean isApplicableForSelectMode = false;
        try {
            if (mFullscreenViewer.isDetached()) {
                isApplicableForSelectMode = mStates.peek().isApplicableForSelectMode();
            }
        } catch (EmptyStackException e) {
            Logger.e("State stack is empty", e);
        }
        return isApplicableForSelectMode;
    }

    /**
     * Start launch external activity.
     *
     * @param activityLauncher user defined implemented activity launcher.
     */
    public void launchActivity(BaseActivityLauncher activityLauncher) {
        mActivityLauncher = activityLauncher;
        moveTowardsState(StateType.LAUNCH_ACTIVITY);
    }

    /**
     * Start fullscreen slide show for selected items.
     */
    public void launchFullscreen() {
        // Works only from a detached viewer in selection mode; the selected items are wrapped in
        // their own adapter and opened as a slideshow from index 0.
        if (mFullscreenViewer.isDetached() && mSelectionModeManager.isInSelectionMode()) {
            List<AlbumItem> list = getSelectedList();
            if (!list.isEmpty()) {
                boolean isSlideshow = true;
                launchFullscreen(new AlbumItemAdapter(list), 0, isSlideshow, false);
            }
        }
    }

    /**
     * See {@link FullscreenViewer#dispatchTouchEvent(MotionEvent)}.
     * @param motionEvent Motion event.
     * @return See {@link FullscreenViewer#dispatchTouchEvent(MotionEvent)}.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return mFullscreenViewer.dispatchTouchEvent(motionEvent);
    }

    /**
     * See {@link FullscreenViewer#dispatchHoverEvent(MotionEvent)}.
     * @param motionEvent Motion event.
     * @return See {@link FullscreenViewer#dispatchHoverEvent(MotionEvent)}.
     */
    public boolean dispatchHoverEvent(MotionEvent motionEvent) {
        return mFullscreenViewer.dispatchHoverEvent(motionEvent);
    }

    /**
     * Sets MainView in fullscreen mode.
     * The current adapter will be wrapped in an items-only adapter.
     *
     * @param rootAdapter The current adapter. Must not be null.
     * @param position Start position.
     * @param selectedOnly If only show selected items.
     * @param launchedByBanner If launched from the top banner.
     */
    private void launchFullscreen(ItemAdapter rootAdapter, int position,
            boolean selectedOnly, boolean launchedByBanner) {
        // Dropped while another launch is still opening.
        if (mState != ActionState.IDLE) {
            return;
        }
        mLaunchedFullscreenFromBanner = launchedByBanner;
        mState = ActionState.OPENING_FULLSCREEN;
        // The adapter is rewrapped so fullscreen sees only items, without banner or divider slots.
        ItemAdapter reWrappedAdapter =
                GridAdapterFactory.createItemsOnlyAdapter(rootAdapter);
        // The first launch initialises the viewer and finishes in its callback; later launches
        // finish at once.
        if (!mFullscreenViewer.isInitiated()) {
            mFullscreenViewer.init(mActivity, mDefaultStuff, new FullscreenInitProgress() {
                @Override
                public void onFullScreenInitiated() {
                    finishLaunchFullscreen(selectedOnly, reWrappedAdapter, position);
                }
            });
        } else {
            finishLaunchFullscreen(selectedOnly, reWrappedAdapter, position);
        }
    }

    /**
     * Sets a {@link FullscreenListener} to this main view.
     * @param fullscreenChangedListener The listener to set. Replaces any previously set listener.
     */
    public void setFullscreenListener(FullscreenListener fullscreenChangedListener) {
        mFullscreenViewer.setFullscreenChangedListener(fullscreenChangedListener);
    }

    /**
     * Sets a {@link DrmListener} to this main view.
     * @param drmListener The listener to set. Replaces any previously set listener.
     */
    public void setDrmListener(DrmListener drmListener) {
        mFullscreenViewer.setDrmListener(drmListener);
    }

    /**
     * Gets the list of selected items.
     *
     * @return List of currently selected items.
     */
    public List<AlbumItem> getSelectedList() {
        // In fullscreen the selection is the shown item alone, or an empty list when there is
        // none.
        if (isInFullscreen()) {
            List<AlbumItem> selectedList = new ArrayList<AlbumItem>();
            AlbumItem item = mFullscreenViewer.getAlbumItem();
            if (item != null) {
                selectedList.add(item);
            }
            return selectedList;
        }
        return mSelectionModeManager.getSelectedItemList();
    }

    /**
     * Resumes the view. Fullscreen must not be attached.
     *
     * @throws StorageException If storage is not available.
     */
    public void showView() throws StorageException {
        // Throws if fullscreen is attached, otherwise resumes without reinit.
        assertFullscreenAttached();
        resume(false);
    }

    /**
     * Starts the slideshow.
     */
    public void startSlideShow() {
        mFullscreenViewer.startSlideShow(
                getPlayOnManager().createPlayOnSlideShowCondition(), mActivity.getWindow().getDecorView());
    }

    /**
     * Starts multi image view mode.
     */
    public void startMultiImageViewMode() {
        mFullscreenViewer.startMultiImageViewMode();
    }

    /**
     * Starts selected image view mode.
     *
     * @param pos position of the image.
     */
    public void startSelectedImageViewMode(int pos) {
        mFullscreenViewer.startSelectedImageViewMode(pos);
    }

    /**
     * Starts burst view mode.
     *
     * @return Always {@code true}.
     */
    public boolean startManualBurstViewMode() {
        mFullscreenViewer.startManualBurstViewMode();
        return true;
    }

    /**
     * Sets the action bar instance.
     *
     * @param actionBar ActionBar instance.
     */
    public void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    /**
     * Sets the action bar height.
     *
     * @param height Height of Action bar.
     */
    public void setActionBarHeight(int height) {
        // Ignored before any state exists; otherwise the new height goes to the layout settings
        // and the top UI base is redimensioned.
        if (!mStates.empty()) {
            mDefaultStuff.mLayoutSettings.setActionBarHeight(height);
            mStates.peek().getScrollUiBase().updateDimensions();
        }
    }

    /**
     * Sets the action layer height.
     *
     * @param height Height of action layer.
     */
    public void setActionLayerHeight(int height) {
        // Requires init to have set mDefaultStuff; the viewer is relaid out with the new height.
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        layoutSettings.setActionLayerHeight(height);
        if (mFullscreenViewer != null) {
            mFullscreenViewer.onLayoutChanged(layoutSettings);
        }
    }

    public ViewType getViewType() {
        return mViewType;
    }

    /**
     * Adds no content message.
     */
    public void addNoContentMessage() {
        String message = mActivity.getResources().getString(R.string.album_toast_no_content_txt);
        getCurrentScrollUiBase().showMessage(message);
    }

    @Override
    public void onReinit(boolean orientationChanged) {
        // Every state's UI base is told of the surface change, not only the top one.
        for (int i = 0; i < mStates.size(); i++) {
            mStates.elementAt(i).getScrollUiBase().surfaceChanged();
        }
        if (mAlbumPinchGridUiBase != null) {
            mAlbumPinchGridUiBase.resetTouchDetection();
        }
        mFullscreenViewer.surfaceChanged(orientationChanged);
        // On rotation the view resumes with reinit, all states are marked to resume their items,
        // the top state does so now and clears its mark, and the viewer reinitialises.
        if (orientationChanged) {
            resume(true);
            for (int i = 0; i < mStates.size(); i++) {
                mStates.elementAt(i).setItemsNeedsResume(true);
            }
            State state = getCurrentState();
            if (state != null) {
                state.getScrollUiBase().resumeItems();
                state.setItemsNeedsResume(false);
            }
            mFullscreenViewer.reInit();
        }
    }

    /**
     * Get count of items that supports selection among all shown item list. If enters in slideshow fullscreen, only
     * passed items are taken into count.
     *
     * @return Count of items that supports selection.
     */
    public int getSelectableItemCount() {
        // Counts from the viewer's adapter in fullscreen, otherwise from the grid adapter, giving
        // 0 when neither exists.
        ItemAdapter itemAdapter;
        if (isInFullscreen()) {
            itemAdapter = getFullScreenItemAdapter();
        } else {
            itemAdapter = getAdapter();
        }
        return itemAdapter != null ? itemAdapter.getSelectableItemCount() : 0;
    }

    /**
     * True only for the social cloud type, not for other cloud types.
     */
    private boolean isSocialCloudAlbum() {
        Album album = getCurrentAlbum();
        return album != null && isSocialContentType(album.getType());
    }

    private void popToFirstState() {
        // States above the root are released without leaving or notifying listeners, and the album
        // stack is left untouched.
        while (mStates.size()>MIN_VIEW_DEPTH) {
            State removedState = mStates.pop();
            removedState.release();
        }
    }

    private boolean isClickable(int itemIndex) {
        // Clicks count only in settled GRID, LIST or ALBUM states while resumed, so taps during a
        // transition are dropped.
        return (mNextState == StateType.GRID
                || mNextState == StateType.LIST
                || mNextState == StateType.ALBUM)
                && mLifeCycle.isResumed()
                && !isMonkeyClick(itemIndex);
    }

    private boolean isMonkeyClick(int itemIndex) {
        // Only under automated test input does an index at or beyond the adapter size count as
        // invalid.
        if (ActivityManager.isUserAMonkey()
                && itemIndex >= mStates.peek().getAdapter().getSize()) {
            Logger.e(Debug.Log.format(getClass(), " Monkey clicked on an invalid postion in adapter"));
            return true;
        }
        return false;
    }

    private void finishLaunchFullscreen(boolean selectedOnly, ItemAdapter reWrappedAdapter, int position) {
        // A null wrapped adapter aborts the launch and resets the guard to IDLE.
        if (reWrappedAdapter == null) {
            mState = ActionState.IDLE;
            return;
        }
        // Banner adapters abort when empty or when the position is out of range; for example
        // position 3 with 3 items aborts.
        if (reWrappedAdapter instanceof BannerContentAdapter) {
            if (reWrappedAdapter.isEmpty() || position >= reWrappedAdapter.getSize()) {
                mState = ActionState.IDLE;
                return;
            }
        }
        // Still opening: the viewer is prepared with adapter and position, and the top UI base is
        // paused with code 0 for selected-only or 1 otherwise; onUiBasePaused then attaches the
        // viewer.
        if (mState == ActionState.OPENING_FULLSCREEN) {
            mState = ActionState.IDLE;
            State currentState = mStates.peek();
            mFullscreenViewer.prepareAttaching(reWrappedAdapter, position);
            mFullscreenViewer.setAccessibilityFocused(mHasAccessibilityFocus);
            currentState.getScrollUiBase().pause(MainView.this, selectedOnly ? 0 : 1);
        }
        // Action layer and system UI are hidden even when the launch was no longer pending.
        mAndroidUiController.hideActionLayer();
        mAndroidUiController.hideSystemUi();
    }

    private void createAndEnterListState() {
        // An album that yields no adapter pushes no state.
        Adapter adapter = createAlbumAdapter();
        if (adapter == null) {
            return;
        }

        // The state is pushed before the layout is built, and the delayed spinner message is
        // posted as for the grid.
        mStates.push(createListState(adapter, getCurrentAlbum().getTitle()));
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SPINNER, SPINNER_DELAY_TIME);
        ListLayout layout = new ListLayout(mDefaultStuff.mLayoutSettings, 0);
        adapter.addAdapterListener(MainView.this);
        layout.setAdapter(adapter);
        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }
        State state = mStates.peek();
        ScrollUiBase<? extends UiItem> uiBase = state.getScrollUiBase();
        uiBase.init(mDefaultStuff, layout, mListAnimator, false);
        // List states cache up to LIST_CACHE_LIMIT items and pass NUM_PREGEN_DIVIDERS_STARTUP as
        // the second value; they enter with code 10 and mNextState becomes LIST.
        uiBase.resetCacheLimitAndQuality(LIST_CACHE_LIMIT, NUM_PREGEN_DIVIDERS_STARTUP);
        state.enter(MainView.this, 10);
        mNextState = StateType.LIST;
    }

    private State createListState(Adapter adapter, String title) {
        ListViewUiBase uiBase = new ListViewUiBase(mActivity);
        uiBase.setOnItemClickedListener(mOnItemClickListener);
        uiBase.setOnFastScrollListener(mOnFastScrollListener);
        State state = new State(StateType.LIST, uiBase, true);
        state.setAdapter(adapter);
        state.setTitle(title);
        return state;
    }

    private ScrollUiBase<? extends UiItem> getCurrentScrollUiBase() {
        // Null when no state exists.
        if (mStates.empty()) {
            return null;
        }

        return mStates.peek().getScrollUiBase();
    }

    private boolean isConditionMetForShowContent(ContentTypes type) {
        // Example: at depth 2 showing favorites, showing favorites again is refused while showing
        // videos proceeds.
        Album currentAlbum = getCurrentAlbum();
        // Do not open when the same content type is already shown as root album.
        return mStates.size() != 2 ||
                currentAlbum == null || currentAlbum.getType() != type;
    }

    private void createPools(DefaultStuff defaultStuff) {
        // Idempotent: factories are added only once, and with null defaults only the empty pools
        // exist.
        if (mPools == null) {
            mPools = new ItemPools();
        }
        if (mPools.getNumFactories() != 0 || defaultStuff == null) {
            return;
        }
        GridItemFactory gridItemFactory = new GridItemFactory(defaultStuff);
        TextItemFactory textItemFactory = new TextItemFactory(defaultStuff);
        DividerItemFactory dividerItemFactory = new DividerItemFactory(defaultStuff);
        // The list item factory receives the pools themselves.
        ListItemFactory listItemFactory = new ListItemFactory(mPools, defaultStuff);
        BannerUiItemFactory bannerItemFactory = new BannerUiItemFactory(defaultStuff, mBannerTooltipLongClickListener);
        mPools.addFactory(gridItemFactory);
        mPools.addFactory(textItemFactory);
        mPools.addFactory(listItemFactory);
        mPools.addFactory(dividerItemFactory);
        mPools.addFactory(bannerItemFactory);

        // Dividers and images are pregenerated on a background executor; failures are only
        // printed.
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    mPools.generateItems(ItemTypes.DIVIDER, NUM_PREGEN_DIVIDERS_STARTUP);
                    mPools.generateItems(ItemTypes.IMAGE, NUM_PREGEN_IMAGES_STARTUP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        MultiThreadedExecutor.INSTANCE.submit(callable);
    }

    /**
     * Tracks screen for PresentationAction.
     * @param action PresentationAction
     */
    public void startTrackingScreen(PresentationListener.PresentationActionType action) {
        // The two capture actions are tracked only when the shown file is recognised by
        // isPredictiveCaptureUri; the action is always stored afterwards.
        switch (action) {
            case PREDICTIVE_CAPTURE:
                AlbumItem item = mFullscreenViewer.getAlbumItem();
                if (item != null && PdcFileNameUtil.isPredictiveCaptureUri(item.getFileUri())) {
                    IddScreenTracker.startTrackingScreen(Screen.PDC_BEST_IMAGE);
                }
                break;
            case MULTI_IMAGES:
                item = mFullscreenViewer.getAlbumItem();
                if (item != null && PdcFileNameUtil.isPredictiveCaptureUri(item.getFileUri())) {
                    IddScreenTracker.startTrackingScreen(Screen.PDC_MULTI_IMAGE);
                }
                break;
            case MANUAL_BURST:
                 IddScreenTracker.startTrackingScreen(Screen.BURST_VIEW_AND_SELECT);
                 break;
            case IMAGE:
            case NONE:
                trackCurrentScreen();
                break;
            default:
                break;
        }
        mPresentationActionType = action;
    }

    /**
     * Whether is burst screen showing or not.
     *
     * @return true, if so. false, otherwise.
     */
    public boolean isBurstScreenShowing() {
        return mPresentationActionType == PresentationListener.PresentationActionType.MANUAL_BURST;
    }

    private void trackCurrentScreen() {
        // An open album is tracked as its own screen, banner fullscreen as the screen for the
        // chosen banner type, and anything else as home.
        Album currentAlbum = getCurrentAlbum();
        if (currentAlbum != null) {
            IddScreenTracker.startTrackingScreen(getCurrentAlbum());
        } else if (isBannerContentShowing()) {
            Screen screen = getCurrentBannerScreen();
            if (screen != null) {
                IddScreenTracker.startTrackingScreen(screen);
            }
        } else {
            IddScreenTracker.startTrackingScreen(Screen.HOME);
        }
    }

    /**
     * Shows or hides the banner on the landing screen according to preferences.
     *
     * @see R.string#prefs_banner_contents_type
     */
    private void updateBannerVisibilityIfNeeded() {
        // Acts only on the landing screen; changes made elsewhere are applied on return by
        // updateBannerVisibilityIfStateNotMatched.
        if (mStates.isEmpty()) {
            return;
        }
        if (!isLandingScreen()) {
            return;
        }
        if (shouldHideBanner()) {
            hideBanner();
        } else {
            showBanner();
        }
    }

    private void hideBanner() {
        // On the landing screen the top state is the root, so its UI base is refreshed,
        // redimensioned and resurfaced, and the gradient is turned off.
        update(mGridAdapter, EnumSet.noneOf(ContentFlags.class));
        State currentState = mStates.peek();
        currentState.getScrollUiBase().handleContentChange();
        currentState.getScrollUiBase().updateDimensions(true);
        currentState.getScrollUiBase().surfaceChanged();
        mAndroidUiController.setSystemUiGradient(false);
        mAndroidUiController.onViewChanged();
    }

    private void showBanner() {
        // Mirrors hideBanner with the banner flag set and the gradient on.
        update(mGridAdapter, EnumSet.of(ContentFlags.SHOW_BANNER));
        State currentState = mStates.peek();
        currentState.getScrollUiBase().handleContentChange();
        currentState.getScrollUiBase().updateDimensions(true);
        currentState.getScrollUiBase().surfaceChanged();
        mAndroidUiController.setSystemUiGradient(true);
        mAndroidUiController.onViewChanged();
    }

    /**
     * Whether hide top banner wallpaper or not.
     *
     * @return true, if hide top banner wallpaper. false, otherwise.
     */
    public boolean shouldHideBanner() {
        // The default is the recommend value, so the banner is hidden only when the preference
        // equals the off value.
        String key = mActivity.getString(R.string.prefs_banner_contents_type);
        return mPrefs.getString(key, mActivity.getString(R.string.prefs_banner_recommend)).equals(
                mActivity.getString(R.string.prefs_banner_off));
    }

    /**
     * Whether is bringing top banner wallpaper onto fullscreen or not.
     * @return true, if bringing top banner wallpaper onto fullscreen. false, otherwise.
     */
    private boolean isBannerContentShowing() {
        // True only while the viewer is attached after a banner launch.
        return mLaunchedFullscreenFromBanner && isInFullscreen();
    }

    /**
     * Banner wallpaper shown on fullscreen. Delete images would act on displayed wallpaper.
     * @see MainView#onContentChange(Uri)
     */
    private void handleOnContentChangeForBanner() {
        // An emptied viewer adapter leaves fullscreen with animation 2, and an empty grid adapter
        // lets the controller handle the empty state.
        ItemAdapter fullscreenItemAdapter = mFullscreenViewer.getFullscreenItemAdapter();
        if (fullscreenItemAdapter != null && fullscreenItemAdapter.isEmpty()) {
            goBack(2);
        }
        if (getAdapter().isEmpty()) {
            mAndroidUiController.handleNoContent();
        }
    }

    /**
     * CalculateOriginalAdapterIndex takes the banner and divider into count.
     *
     * @param adapter top adapter.
     * @param fullscreenPosition launch position
     * @return index of original adapter.
     */
    private int calculateAdapterIndexHasBannerAndDivider(Adapter adapter, int fullscreenPosition) {
        // Converts an item index into an adapter index by adding one for the banner slot and one
        // for each divider at or before it, with divider positions read in ascending order.
        if (adapter.getContentFlags().contains(ContentFlags.SHOW_BANNER)) {
            fullscreenPosition += 1;
        }
        int[] dividerPositions = adapter.getDividerPositions();
        int compensation = 0;
        // Example: index 5, banner on gives 6; dividers at 0, 4 and 10 fail 6<0 and 7<4, stop at
        // 8<10, so compensation is 2 and the result is 8.
        for (compensation = 0; compensation < dividerPositions.length; compensation++) {
            if (fullscreenPosition + compensation < dividerPositions[compensation]) {
                break;
            }
        }
        fullscreenPosition += compensation;
        return fullscreenPosition;
    }

    private void updateBannerVisibilityIfStateNotMatched() {
        // Outside the landing screen nothing is updated.
        if (!isLandingScreen()) {
            return;
        }
        if (isShowBannerAdapter() != shouldShowBanner()) {
            updateBanner();
        }
    }

    private boolean isShowBannerAdapter() {
        // Reads the flags of the top state's adapter, which is the root grid when landing.
        return mStates.peek().getAdapter().getContentFlags().contains(ContentFlags.SHOW_BANNER);
    }

    private boolean shouldShowBanner() {
        return !shouldHideBanner();
    }

    private void updateBanner() {
        // Like showBanner and hideBanner, but without a surface change or gradient update.
        if (shouldHideBanner()) {
            update(mGridAdapter, EnumSet.noneOf(ContentFlags.class));
        } else {
            update(mGridAdapter, EnumSet.of(ContentFlags.SHOW_BANNER));
        }
        State currentState = mStates.peek();
        currentState.getScrollUiBase().handleContentChange();
        currentState.getScrollUiBase().updateDimensions(true);
    }

    public void enableUpdateUiWhenContentChange(boolean enble) {
        mIsEnableUpdateUiWhenContentChange = enble;
    }

    private Pair<Integer, Integer> getStartPosAndAnim() {
        // Only local albums give a start position; the result pairs the position with transition
        // 17, and null means the default start.
        Album album = getCurrentAlbum();
        if (album instanceof LocalAlbum) {
            Adapter adapter = getAdapter();
            if (adapter == null) {
                return null;
            }
            LocalAlbum localAlbum = (LocalAlbum) album;
            int transition = 17;

            // A first-content URI is looked up in the adapter and mapped past banner and divider
            // slots.
            Uri uri = localAlbum.getFirstContentIdentity(LocalAlbum.CONTENT_URI_FIRST_CONTENT_IDENTITY);
            if (uri != null) {
                int pos = adapter.getPosition(uri);
                int startPos = calculateAdapterIndexHasBannerAndDivider(adapter, pos);
                return new Pair<Integer, Integer>(startPos, transition);
            }

            // Otherwise a bucket id selects the index of the first local album in the adapter with
            // that bucket; each item is cast to Album.
            String bucketId = localAlbum.getFirstContentIdentity(LocalAlbum.BUCKET_ID_FIRST_CONTENT_IDENTITY);
            if (!TextUtils.isEmpty(bucketId)) {
                int size = adapter.getSize();
                for (int i = 0; i < size; i++) {
                    Album iAlbum = (Album) adapter.getItem(i);
                    if (iAlbum == null) {
                        continue;
                    }
                    if (iAlbum instanceof LocalAlbum) {
                        LocalAlbum iLocalAlbum = (LocalAlbum) iAlbum;
                        if (bucketId.equals(iLocalAlbum.getBucketId())) {
                            int startPos = i;
                            return new Pair<Integer, Integer>(startPos, transition);
                        }
                    }
                }
            }
        }
        return null;
    }

    private void startCurrentScrollUiBase() {
        // All UI components are removed first so the start builds the view from scratch.
        getCurrentScrollUiBase().removeAllUiComponents();
        final Pair<Integer, Integer> startPosAndAnim = getStartPosAndAnim();
        if (startPosAndAnim != null) {
            getCurrentScrollUiBase().start(
                    startPosAndAnim.first.intValue(), startPosAndAnim.second.intValue(), true);
        } else {
            getCurrentScrollUiBase().start();
        }
    }

    /**
     * Goes back even when it's in the paused state.
     * @param animation The animation to use.
     */
    public void goBackForPausedState(int animation) {
        // While paused, goBack would do nothing, so the leave is requested and the pop done
        // immediately rather than waiting for onUiBasePaused.
        if (mLifeCycle.isPaused()) {
            prepareStateToGoBack();
            goingBack();
        } else {
            goBack(animation);
        }
    }

    private void prepareStateToGoBack() {
        // Marks the move as GOING_BACK and asks the top state to leave; its album is popped now,
        // and the state itself is popped later in goingBack.
        mNextState = StateType.GOING_BACK;
        mStates.peek().leave(MainView.this, 13);

        if (mAlbums.size() > 0) {
            mAlbums.pop();
        }
    }

    private void goingBack() {
        // Pops and releases the top state and settles mNextState on the new top's type before any
        // rebuild.
        State removedState = mStates.pop();
        removedState.release();

        State firstState = mStates.peek();
        mNextState = firstState.getType();

        // A state marked with a content type to go back to is rebuilt, and the normal re-enter
        // below is skipped.
        if (clearHistoryStackAndEnterStateIfNeeded(firstState)) {
            return;
        }

        for (int i = 0; i < mStateChangedListeners.size(); i++) {
            mStateChangedListeners.get(i).onViewChanged(this);
        }
        // Popping a list back to depth 1 must leave a non-list root, otherwise
        // IllegalStateException is thrown.
        if (mStates.size() == 1 && removedState.getType() == StateType.LIST) {
            if (firstState.getType() == StateType.LIST) {
                throw new IllegalStateException("The bottom state is not home state");
            }
        }
        // The banner flags are synced with the preference before the state is re-entered with code
        // 12.
        updateBannerVisibilityIfStateNotMatched();
        firstState.enter(MainView.this, 12);
    }


    private boolean clearHistoryStackAndEnterStateIfNeeded(State firstState) {
        // With no marked type, the normal back path continues; otherwise the album stack is
        // replaced by a fresh album for that type and a list or album state is built over the
        // root.
        ContentTypes typeToBack = firstState.getContentTypeToBack();
        if (typeToBack == null) {
            return false;
        }

        mAlbums.clear();
        Album album = createAlbumByContentType(typeToBack);
        mAlbums.push(album);

        popToFirstState();
        // Example: a state marked with LOCAL_ALL yields a folders album with sub folders, so going
        // back shows a list state.
        if (album.hasSubFolders()) {
            createAndEnterListState();
        } else {
            createAndEnterAlbumState(mDefaultStuff.mLayoutSettings
                    .mPersistedStartNbrOfColumns, 1, -1);
        }

        return true;
    }

    private Album createAlbumByContentType(ContentTypes type) {
        Album album;
        // Seven types are supported; LOCAL_ALL, LOCAL_CAMERA_ALL and USB open as folder lists
        // because they have sub folders, and any other type throws IllegalStateException.
        switch (type) {
            case LOCAL_ALL:
                String folders = mActivity.getString(R.string.drawer_item_title_folders);
                album = new LocalAlbum(folders, null, null, type);
                album.setHasSubFolders(true);
                break;
            case FAVORITES:
                String title_favourites = mActivity.getString(R.string.drawer_item_title_favourites);
                album = new FavoritesAlbum(title_favourites);
                break;
            case LOCAL_CAMERA_ALL:
                String title_camera = mActivity.getString(R.string.drawer_item_title_xperia_camera);
                album = new LocalAlbum(title_camera, null, null, type);
                album.setHasSubFolders(true);
                break;
            case HIDDEN:
                String title_hidden = mActivity
                    .getString(R.string.album_drawer_title_hidden);
                album = new HiddenAlbum(title_hidden);
                break;
            case LOCAL_IMAGE_FACE:
                String title_face = mActivity.getString(R.string.drawer_item_title_faces);
                album = new FaceDetectionAlbum(title_face, type);
                break;
            case VIDEOS:
                String title_videos = mActivity.getString(R.string.drawer_item_title_videos);
                album = new VideoAlbum(title_videos);
                break;
            case USB:
               String title_usb = mActivity
                    .getString(R.string.album_dashboard_tile_usb_txt);
                album = new LocalAlbum(title_usb, null, null, type);
                album.setHasSubFolders(true);
                break;
            default:
                throw new IllegalStateException("Content type " + type + " is not supported");
        }
        return album;
    }

    private Screen getCurrentBannerScreen() {
        // Maps the banner preference to a tracking screen; an unrecognised value gives null, and
        // callers then skip tracking.
        String key = mActivity.getString(R.string.prefs_banner_contents_type);
        String value = mPrefs.getString(key, mActivity.getString(R.string.prefs_banner_recommend));

        Screen screen = null;
        if (value.equals(mActivity.getString(R.string.prefs_banner_recommend))) {
            screen = Screen.LOCAL_BANNER;
        } else if(value.equals(mActivity.getString(R.string.prefs_banner_favorites))){
            screen = Screen.FAVORITES_BANNER;
        } else if(value.equals(mActivity.getString(R.string.prefs_banner_random))){
            screen = Screen.RANDOM_BANNER;
        }
        return screen;
    }
}

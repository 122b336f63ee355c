/*
 * Hosts the main media browser screen. It inflates the scenic view and connects the scenic app to
 * the host activity's toolbar, drawer, system bars and key events. Drawer picks, toolbar menu
 * clicks and action-layer actions are routed to do-methods that act on the scenic app's current
 * selection. The toolbar runs a small state machine (drawer, back with or without title, single
 * select and multiple select): setToolbarState swaps the navigation icon, click listener and
 * selection-count view, then invalidates the menu so it is rebuilt for the new state. Menu
 * building, showContent and back handling wait for the scenic app's onInitialized callback, which
 * sets mIsInitialized. Lifecycle methods pair setup with teardown: the mount receiver is
 * registered in onResume and unregistered in onPause, and listeners attached in onCreateView are
 * detached in onDestroyView.
 */
package com.sonyericsson.album;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.actionlayer.ActionLayer;
import com.sonyericsson.album.actionlayer.actions.ActionType;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.PlayMemoriesCollection;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.monkey.MonkeySetting;
import com.sonyericsson.album.debug.monkey.MonkeyUtils;
import com.sonyericsson.album.dialogs.CreateFolderDialog;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.drawer.DrawerHighlight;
import com.sonyericsson.album.drawer.DrawerItem;
import com.sonyericsson.album.drawer.DrawerManager;
import com.sonyericsson.album.drawer.DrawerStatusListener;
import com.sonyericsson.album.drawer.DrawerType;
import com.sonyericsson.album.event.KeyEventHandler;
import com.sonyericsson.album.event.StorageEventListener;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.faceeditor.content.InternalIntent;
import com.sonyericsson.album.folders.MoveToHelper;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.mediaencoder.ShareSoundPhoto;
import com.sonyericsson.album.mediaprovider.SomcMediaStore;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.online.Downloader;
import com.sonyericsson.album.online.OnlineDownloader;
import com.sonyericsson.album.online.SyncHelper;
import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.ReplaceItemHelper;
import com.sonyericsson.album.online.playmemories.collections.AddToCollectionHelper;
import com.sonyericsson.album.online.share.RecipientsActivity;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.online.sync.SyncStatus;
import com.sonyericsson.album.playon.PlayOnAvailabilityManager;
import com.sonyericsson.album.print.PrintHelper;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.selection.ExecutorActions;
import com.sonyericsson.album.selection.MenuExecutor;
import com.sonyericsson.album.selection.SelectionData;
import com.sonyericsson.album.selection.SelectionListener;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.ApplicationSettings;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.NfcUtils;
import com.sonyericsson.album.util.PlayMemoriesAvailability;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.SaveImageTask;
import com.sonyericsson.album.util.SdkUtils;
import com.sonyericsson.album.util.Shortcut;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.album.util.ThreadSafeFileUtils;
import com.sonyericsson.album.util.UsbUtils;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.logging.PerformanceLog;
import com.sonyericsson.album.view.ActivityLauncher;
import com.sonyericsson.album.view.BaseActivityLauncher;
import com.sonyericsson.album.view.ContentView;
import com.sonyericsson.album.view.PlayMemoriesLoginLauncher;
import com.sonyericsson.album.view.StartupHint;
import com.sonyericsson.album.view.State;
import com.sonyericsson.album.view.ViewCallback;
import com.sonyericsson.album.view3d.ViewHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AlbumFragment shows the user's media.
 * The media is shown and manipulated through the {@link AlbumScenicApp}
 * which is contained in the {@link AlbumScenicView}.
 */
public class AlbumFragment extends AbstractAlbumFragment implements SelectionListener, AdapterListener,
        DrawerStatusListener {
    /**
     * Timed views 'selected count glow text' animation duration.
     */
    private static final int SELECT_COUNT_GLOW_ANIMATION_DURATION = 400;

    /**
     * Id of this fragment.
     */
    public static final String FRAGMENT_ID = "album";

    /**
     * Limit for showing progress bar.
     */
    private static final int SHOW_PROGRESS_THRESHOLD = 300;

    /**
     * Scenic app that owns content, selection and fullscreen state. It is taken from
     * mAlbumScenicView in onCreateView and set to null in onDestroyView, which is why the mount
     * receiver's callback checks it for null before reinitializing.
     */
    private AlbumScenicApp mAlbumScenicApp;
    /**
     * Visibility table keyed by select-mode menu item id. updateMenuItems reuses it and clears it
     * at the start of every call; setMenuOption decides how the values from several items combine
     * into one entry.
     */
    private final SparseBooleanArray mMenuSettings = new SparseBooleanArray();
    /**
     * Selection-count text in the select-mode toolbar view. It is created anew each time
     * setToolbarState enters SELECT_MODE_MULTIPLE, and onSelectionChange writes the count into it
     * and into its glow copy.
     */
    private TextView mSelectionModeTitleText;
    /**
     * Glow copy of the count; mTextGlowAnimation fades its alpha from 1 to 0 each time the count
     * is rewritten or the orientation changes.
     */
    private TextView mSelectionModeTitleGlow;
    /**
     * Background save started by the save-image-separately menu item, kept so onDestroyView can
     * cancel it if the view goes away while it runs.
     */
    private AsyncTask<Void, Void, File> mSaveTask;

    /**
     * Whether the fragment was launched to show a folder.
     */
    private boolean mIsLaunchFolderIntent = false;

    /**
     * Boolean is showing if the intent is to show review burst.
     */
    private boolean mIsLaunchReviewBurstIntent = false;

    /**
     * Support action bar of the host activity, fetched in onCreateView and cleared in
     * onDestroyView. The global layout listener reads its height, and doShowBurst sets its title.
     */
    private ActionBar mActionBar;
    /**
     * Receiver for media mounted, removed, bad-removal and eject broadcasts. It is created in
     * onCreate, registered on the application context in onResume, unregistered in onPause and
     * dropped in onDestroy.
     */
    private BroadcastReceiver mMountReceiver;

    /**
     * State of the toolbar.
     */
    private ToolbarState mCurrentToolbarState;

    /**
     * The view for scenic view.
     */
    private AlbumScenicView mAlbumScenicView;

    /**
     * Owns the navigation drawer. It is created in onCreateView, receives this fragment's resume,
     * pause, configuration-change and destroy calls, and is enabled or disabled by each toolbar
     * state.
     */
    private DrawerManager mDrawerManager;

    /**
     * Sends the action bar height to the scenic app after every global layout pass. It is removed
     * from the view tree observer in onDestroyView before the view is destroyed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    // Helper class for moving objects to other folders
    private MoveToHelper mMoveToHelper;
    /**
     * Most recent launcher handed to the scenic app to open another screen (extension tile, places
     * or login). It is replaced on each launch and destroyed in onDestroyView if one exists.
     */
    private BaseActivityLauncher mActivityLauncher;

    // The selected count glow animation.
    private ObjectAnimator mTextGlowAnimation;

    /**
     * Sound-photo share in progress. It is held so onPause can cancel it and then cleared; the
     * next share creates a new instance.
     */
    private ShareSoundPhoto mShareSoundPhoto;

    /**
     * Drawer hint shown at startup. It is loaded in onCreateView, given to the content view once
     * the app is initialized, and suppressed as soon as the drawer opens or slides.
     */
    private StartupHint mDrawerStartupHint;

    /**
     * Set to true by the scenic app's onInitialized callback and back to false on a storage
     * failure there or in onDestroyView. It gates menu creation, showContent and handleBack.
     */
    private boolean mIsInitialized = false;

    /**
     * Scenic app callback built in init(). It has to exist before onCreateView passes it to
     * addListener, and onDestroyView removes it.
     */
    private AbstractAlbumScenicApp.Callback mAppCallback;

    /**
     * Background lookup of the folder title for a folder launch, kept so onDestroyView can cancel
     * it.
     */
    private AsyncTask<Void, Void, String> mFolderTitleTask;

    /**
     * True only while the select-mode menu is inflated in the toolbar. createToolbarActionMenu
     * resets it before each rebuild, and onContentChange checks it so updateMenuItems only looks
     * up select-mode items that actually exist in the menu.
     */
    private boolean mIsSelectModeMenuAvailable;

    /**
     * Locale seen at creation or at the last resync. onConfigurationChanged compares the new
     * locale with it to decide whether to start a service resync.
     */
    private Locale mLocale;

    /**
     * Last known orientation. It starts at 0, is set in onCreateView and is compared in
     * onConfigurationChanged, so orientation work runs only on a real change.
     */
    private int mOrientation;

    /**
     * Host activity, cast in onAttach. It is told whenever a StorageException stops the scenic app
     * from showing its view.
     */
    private StorageEventListener mStorageListener;

    /**
     * Toolbar found in the activity layout. createToolbarActionMenu rebuilds its menu, and
     * setToolbarState replaces its navigation icon and click listener and adds or removes the
     * selection-count view.
     */
    private Toolbar mToolbar;

    /**
     * Request code for the recipients screen started by doShareAlbum. onActivityResult answers it
     * with a toast and stores the new recipient count on the shared album.
     */
    private static final int SHARING_REQUEST_CODE = 1002;

    /**
     * Request code passed to AddToCollectionHelper.addToCollection. onActivityResult hands the
     * matching result back to the same helper.
     */
    private static final int ADD_TO_COLLECTION_REQUEST_CODE = 1003;

    /**
     * Records the starting locale and builds the mount receiver. Registration waits until
     * onResume, so broadcasts are only received while the fragment is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocale = Locale.getDefault();

        mMountReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.d("AbstractAlbumFragment BroadcastReceiver onReceive: " + action);
                // Only mount and eject lead to a reinit; removed and bad-removal broadcasts fall
                // through to the USB preference update alone.
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    // Wait until the external storage location is ready before reinitializing.
                    ThreadSafeFileUtils.getExternalCacheDirAsync(context, new ThreadSafeFileUtils.CacheDirListener() {

                        @Override
                        public void onExternalCacheDir(File dir) {
                            // The reinit runs only when a cache directory came back and the scenic
                            // app still exists; the app reference is null after onDestroyView.
                            if (dir != null && mAlbumScenicApp != null) {
                                mAlbumScenicApp.reinit(true);
                            }
                        }
                    });
                }
                // Runs for every action the filter lets through, so the stored USB availability
                // flag is refreshed on each storage change.
                updateUsbPrefs(context);
            }
        };
    }

    /**
     * Drops the receiver, which onPause has already unregistered, and destroys the move helper.
     * The helper is kept across view recreation and is released only here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMountReceiver = null;
        if (mMoveToHelper != null) {
            mMoveToHelper.destroy();
            mMoveToHelper = null;
        }
    }

    /**
     * Called with false when the drawer opens and with true when it closes and in onResume. It
     * does nothing while no view exists.
     */
    @Override
    public void setScenicViewFocusability(boolean focusable) {
        if (mAlbumScenicView != null) {
            mAlbumScenicView.setFocusable(focusable);
        }

    }

    /**
     * AlbumFragment factory method.
     *
     * @return The new created instance.
     */
    public static Fragment newInstance() {
        // An empty bundle is attached because onCreateView and onInitialized call getArguments()
        // without a null check. The keys read there are show_folder, bucket_id and fragment_burst.
        Fragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails fast with IllegalStateException unless the host activity implements
     * StorageEventListener, so a listener is always in place for later storage failures.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof StorageEventListener)) {
            throw new IllegalStateException(activity + " must implement storage event listener");
        }
        mStorageListener = (StorageEventListener) activity;
    }

    /**
     * Builds the view in a fixed order. init() runs first so mAppCallback and mMenuExecutor exist.
     * Then the scenic view and app listeners are set up, followed by the view host's button
     * handlers, the view callback, the drawer and system UI manager, the launch flags from the
     * arguments, and finally the toolbar state, startup hint and system bars. The host activity
     * must be an AppCompatActivity and a KeyEventHandler, and it must contain the drawer_layout
     * and album_toolbar views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Clears any indeterminate progress indicator left visible on the activity;
        // onContentChange clears it again later.
        activity.setProgressBarIndeterminateVisibility(false);
        ((KeyEventHandler) activity).addKeyEventCallback(this);

        // Must come before addListener(mAppCallback) further down, because init() is what creates
        // that callback.
        init();
        setHasOptionsMenu(true);
        // Stores the current orientation as the baseline that onConfigurationChanged compares
        // against.
        int newOr = getResources().getConfiguration().orientation;
        if (mOrientation != newOr) {
            mOrientation = newOr;
        }
        mActionBar = activity.getSupportActionBar();

        // Inflated without attaching to the container; the returned view becomes this fragment's
        // root view.
        mAlbumScenicView = (AlbumScenicView) inflater.inflate(R.layout.album_scenic_view, container, false);
        mAlbumScenicApp = mAlbumScenicView.getAlbumScenicApp();
        mAlbumScenicApp.setActionBar(mActionBar);
        mAlbumScenicApp.setFullscreenChangedListener(this);
        mAlbumScenicApp.setDrmListener(this);
        mAlbumScenicApp.addAdapterListener(this);

        // Whenever the view host creates a view, click handlers are attached to its get-started,
        // more-info and login-again buttons. Each lookup is checked for null because a given view
        // may contain none of them.
        ViewHost viewHost = new ViewHost(activity);
        viewHost.setOnViewCreatedListener(new ViewHost.OnViewCreatedListener() {
            @Override
            public void onViewCreated(View v) {
                View getStarted = v.findViewById(R.id.get_started_button);
                if (getStarted != null) {
                    getStarted.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Highlights the login entry in the drawer before starting the login
                            // flow, the same way choosing that entry from the drawer would.
                            mDrawerManager.setHighlight(DrawerType.PLAYMEMORIES_LIBRARY_LOGIN);
                            launchPlayMemoriesLogin();
                        }
                    });
                }
                View serviceStatusOffline = v.findViewById(R.id.more_info);
                if (serviceStatusOffline != null) {
                    serviceStatusOffline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = getActivity();
                            // A click can arrive after the fragment has detached, so the browser
                            // is opened only while an activity is present.
                            if (activity != null) {
                                // More Info link for the offline service status state.
                                IntentHelper.startBrowser(activity, Uri
                                        .parse("http://guide.playmemoriesonline.com/info/"));
                            }
                        }
                    });
                }
                View serviceStatusUnauthorized = v.findViewById(R.id.login_again);
                if (serviceStatusUnauthorized != null) {
                    serviceStatusUnauthorized.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Restarts the login screen from the unauthorized status view.
                            IntentHelper.startPlayMemoriesLoginActivity(getActivity(), false, true);
                        }
                    });
                }
            }
        });
        mAlbumScenicApp.setViewHost(viewHost);
        mAlbumScenicApp.setContainer(container);
        // This callback lets the scenic app reach UI owned by the fragment: the options menu,
        // action layer, system bars, drawer and drawer highlight.
        mAlbumScenicApp.setViewCallback(new ViewCallback() {
            @Override
            public void invalidateOptionsMenu() {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void itemLongPressed() {
                // A long press enters multiple selection only when selection applies here and is
                // not already active, and the device vibrates for the configured length.
                if (mAlbumScenicApp.isSelectionModeApplicable() && !mAlbumScenicApp.inSelectionMode()) {
                    Context context = getActivity();
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(context.getResources().getInteger(R.integer.vibration_length));
                    setToolbarState(ToolbarState.SELECT_MODE_MULTIPLE);
                }
            }

            @Override
            public void hideActionLayer() {
                // The action layer is removed only if one is currently present.
                ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
                if (actionLayer != null) {
                    mActionLayerFragmentManager.removeActionLayerFragment();
                }
            }

            @Override
            public void hideSystemUi() {
                mSystemUiManager.hideSystemUi();
            }

            @Override
            public void setSystemUiTransparent(boolean isTransparent) {
                if (isTransparent) {
                    mSystemUiManager.setTransparentSystemUi();
                } else {
                    mSystemUiManager.setColoredSystemUi();
                }
            }

            @Override
            public boolean onItemClicked(AlbumItem item) {
                // Returning true tells the scenic app the click was consumed. That happens only
                // for a video with THROW support while a DLNA device is connected. Burst covers
                // clear the drawer highlight but still return false.
                boolean handled = false;
                if (isConnectedToDlnaDevice() && item.getMediaType() == MediaType.VIDEO
                        && item.hasActionSupport(AlbumItemActions.THROW)) {
                    playVideoOnDevice(AlbumFragment.this, item);
                    handled = true;
                }
                if (item.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                    mDrawerManager.clearHighlight();
                }
                return handled;
            }

            @Override
            public void handleNoContent() {
                // When the view has no content and the previous view is the start view, the drawer
                // highlight returns to START.
                if (isPreviousViewTheStartView()) {
                    mDrawerManager.setHighlight(DrawerHighlight.Action.START);
                }
            }

            @Override
            public void onBannerClicked(AlbumItem bannerItem) {
                // A favorite banner highlights the favorites entry in the drawer; any other banner
                // clears the highlight.
                if (bannerItem.isFavorite()) {
                    mDrawerManager.setHighlight(DrawerType.FAVORITES);
                } else {
                    mDrawerManager.clearHighlight();
                }
            }

            @Override
            public void setDrawerEnabled(boolean enabled) {
                if (enabled) {
                    mDrawerManager.enableDrawer();
                } else {
                    mDrawerManager.disableDrawer();
                }
            }
        });

        // Registers the callback created in init(); its onInitialized sets mIsInitialized and
        // shows the view.
        mAlbumScenicApp.addListener(mAppCallback);

        // The action bar height is sent again after each layout pass, so the scenic app always has
        // the current value.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mAlbumScenicApp.setActionBarHeight(mActionBar.getHeight());
            }
        };
        mAlbumScenicView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // createSystemUiManager provides mSystemUiManager, which the transparent-bar call below
        // and the select-mode toolbar state both use.
        mDrawerManager = new DrawerManager(activity);
        View drawer = activity.findViewById(R.id.drawer_layout);
        createSystemUiManager((AppCompatActivity) getActivity(), drawer);
        BarUtils.setDefaultSystemUiVisibility(activity.getWindow(), drawer);
        mDrawerManager.createDrawer(inflater, (DrawerLayout) drawer);

        // These launch flags choose the default toolbar state: BACK_TITLE for a folder or burst
        // launch, DRAWER otherwise.
        Bundle args = getArguments();
        // Intent with show folder.
        mIsLaunchFolderIntent = args.getBoolean("show_folder", false);
        // Intent with show review burst.
        mIsLaunchReviewBurstIntent = args.containsKey("fragment_burst");

        // The toolbar must be found before setToolbarState, which sets its navigation icon and
        // listener. mCurrentToolbarState is still null at this point, so no select-mode teardown
        // runs.
        mToolbar = (Toolbar) getActivity().findViewById(R.id.album_toolbar);
        setToolbarState(getDefaultToolbarState());

        if (mIsLaunchReviewBurstIntent || mIsLaunchFolderIntent) {
            // Only a folder launch loads a title; a burst launch affects only the toolbar state. A
            // missing bucket_id makes getLong return 0.
            if (mIsLaunchFolderIntent) {
                long bucketId = args.getLong("bucket_id");
                mFolderTitleTask = FolderTitleTask.setFolderTitleAsync(getActivity(), mActionBar, bucketId);
            }
        }

        // Loaded now; onInitialized later attaches it to the content view.
        mDrawerStartupHint = new DrawerStartupHint(mDrawerManager, activity.getApplicationContext());
        mDrawerStartupHint.load();

        // Starts with transparent system bars; updateNavigationBar then sets the navigation bar
        // from the device type and orientation.
        mSystemUiManager.setTransparentSystemUi();
        updateNavigationBar();

        return mAlbumScenicView;
    }

    /**
     * Maps action-layer types to do-methods. EDIT and EDIT_TIMESHIFT_VIDEO both use doEdit, DELETE
     * passes no follow-up Runnable, and any type not listed is ignored.
     */
    @Override
    public void onAction(ActionType actionType) {
        if (actionType == ActionType.DELETE) {
            doDelete(null);
        } else if (actionType == ActionType.DOWNLOAD) {
            doDownload();
        } else if (actionType == ActionType.EDIT) {
            doEdit();
        } else if (actionType == ActionType.EDIT_TIMESHIFT_VIDEO) {
            doEdit();
        } else if (actionType == ActionType.ROTATE_RIGHT) {
            doRotateRight();
        } else if (actionType == ActionType.SHOW_ON_MAP) {
            doShowOnMap();
        } else if (actionType == ActionType.GEOTAG) {
            doGeoTag();
        } else if (actionType == ActionType.PLAY_BURST) {
            doPlayBurst();
        } else if (actionType == ActionType.SHOW_BURST) {
            doShowBurst();
        }
    }

    /**
     * The future highlight is reset to NONE first and the screen is tracked. The entry then
     * switches content in the scenic app. Entries that open another screen through
     * mActivityLauncher (extension and places) change the future highlight to START.
     */
    @Override
    public void onDrawerItemSelected(DrawerItem item) {
        DrawerHighlight.Action action = DrawerHighlight.Action.NONE;
        mDrawerManager.setFutureHighlightAction(action);

        DrawerType type = item.getType();

        startGATracking(type, item.getServiceName());

        switch (type) {
            case HOME: {
                mAlbumScenicApp.goHome();
            }
                break;
            case CAMERA: {
                mAlbumScenicApp.showContent(ContentTypes.CAMERA_ALL);
            }
                break;
            case FOLDERS: {
                mAlbumScenicApp.showContent(ContentTypes.LOCAL_ALL);
            }
                break;
            case FAVORITES: {
                mAlbumScenicApp.showContent(ContentTypes.LOCAL_FAVORITES);
            }
                break;
            case FACES: {
                mAlbumScenicApp.showContent(ContentTypes.LOCAL_IMAGE_FACE);
            }
                break;
            // The drawer closes first, then the tile intent is checked with resolveActivity. If
            // nothing can handle it, a toast is shown and the method returns before any highlight
            // or launcher is set, although the screen has already been tracked.
            case EXTENSION: {
                mDrawerManager.closeDrawer();
                ComponentName id = item.getComponent();
                Intent intent = new Intent("com.velnenor.media.dashboard.ACTION_VIEW_ALBUM_TILE");
                intent.setComponent(id);
                Activity activity = getActivity();
                if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                    Logger.w("No activity found to handle intent "
                            + intent.getAction());
                    IntentHelper.showNoActivityAvailableToast(activity);
                    return;
                }
                mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.START);
                mActivityLauncher = new ActivityLauncher(activity, intent);
                mAlbumScenicApp.launchActivity(mActivityLauncher);
            }
                break;
            case PLACES: {
                mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.START);
                mActivityLauncher = new ActivityLauncher(getActivity(),
                        new Intent("com.sonyericsson.album.places.ACTION_VIEW"));
                mAlbumScenicApp.launchActivity(mActivityLauncher);
            }
                break;
            case DEVICES: {
                mAlbumScenicApp.showDevices(ContentTypes.DEVICES);
            }
                break;
            // Both signed-in and signed-in-unauthorized open the library; any other state starts
            // the login flow.
            case PLAYMEMORIES_LIBRARY_LOGIN: {
                PlayMemoriesState state = PlayMemoriesState.getState(getActivity().getApplicationContext());
                if (state == PlayMemoriesState.SIGNED_IN || state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED) {
                    mAlbumScenicApp.showPlayMemoriesLibrary();
                } else {
                    launchPlayMemoriesLogin();
                }
            }
                break;
            case PLAYMEMORIES_COLLECTIONS: {
                mAlbumScenicApp.showPlayMemoriesCollections();
            }
                break;
            case SOCIAL_CLOUD: {
                mAlbumScenicApp.showSocialContent(item.getTitle(), item.getServiceName());
            }
                break;
            case USB: {
                mAlbumScenicApp.showContent(ContentTypes.USB);
            }
                break;
            // HIDDEN has no case in startGATracking, so no screen is tracked for it.
            case HIDDEN: {
                mAlbumScenicApp.showContent(ContentTypes.LOCAL_AND_ONLINE_HIDDEN);
            }
                break;
        }
    }

    /**
     * Gives key focus back to the scenic view; onDrawerOpened makes it non-focusable so it cannot
     * take focus while the drawer is open.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        setScenicViewFocusability(true);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening or sliding the drawer suppresses the startup hint, because the user has found
        // the drawer.
        mDrawerStartupHint.suppress();
        setScenicViewFocusability(false);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mDrawerStartupHint.suppress();
    }

    /**
     * Any state change of the drawer, opening or closing, cancels the scenic app's focus.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        // Drawer is opening or closing, cancel the focus.
        mAlbumScenicApp.onFocusCancelled();
    }

    /**
     * The menu is built only after initialization and once the scenic app has a current state;
     * before that the toolbar menu is left as it is.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mIsInitialized && mAlbumScenicApp.getCurrentState() != null) {
            createToolbarActionMenu();
        }
    }

    /**
     * Uses the same gate as onCreateOptionsMenu, so preparation never runs on a menu that was not
     * built for the current state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mIsInitialized && mAlbumScenicApp.getCurrentState() != null) {
            prepareToolbarActionMenu(menu);
        }
    }

    /**
     * A pinch-out in fullscreen is treated like a back press, with animation type 14 passed
     * through to goBack.
     */
    @Override
    public void onFullScreenPinchOut() {
        handleBack(14);
    }

    /**
     * The action layer is shown only while the fullscreen viewer is attached; in the grid the
     * request is ignored.
     */
    @Override
    protected void showActionLayer() {
        if (getFullscreenViewer().isAttached()) {
            super.showActionLayer();
        }
    }

    /**
     * Writes the selected count into both title views, replays the glow fade and recomputes
     * select-mode item visibility. For three selected items both views show "3". It relies on the
     * title views and the select-mode menu, which exist only after SELECT_MODE_MULTIPLE has been
     * entered.
     */
    @Override
    public void onSelectionChange() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        String selectedCount = Integer.toString(selectedItems.size());
        mSelectionModeTitleText.setText(selectedCount);
        mSelectionModeTitleGlow.setText(selectedCount);
        mTextGlowAnimation.start();
        updateMenuItems(mToolbar.getMenu(), selectedItems);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter needs the file data scheme because these media broadcasts carry a file URI,
        // and an IntentFilter without a data scheme does not match intents that have data.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        Context appContext = getActivity().getApplicationContext();
        // Registered on the application context; onPause unregisters it from the same context.
        appContext.registerReceiver(mMountReceiver, filter);
        mAlbumScenicView.onResume();

        mDrawerManager.onResume();

        if (mMoveToHelper != null) {
            mMoveToHelper.resume();
        }
        // The online library sync starts only when its provider is not already syncing, so
        // resuming repeatedly does not stack syncs.
        if (!SyncStatus.INSTANCE.isSyncing(
                "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider")) {
            PlayMemoriesUtils.syncPlayMemories(appContext, false);
        } else {
            Logger.d("pmo sync not started since already syncing");
        }
        // Hash values are synchronized only when the media store offers file hashes.
        if (SomcMediaStore.isFileHashAvailable()) {
            PlayMemoriesSyncServiceLauncher.synchronizeHashValues(appContext);
        }

        // When returning to a fullscreen item while a DLNA device is connected and nothing is in
        // progress or showing there, the item is sent to the device again.
        if (mAlbumScenicApp.isInFullscreen() && isConnectedToDlnaDevice() && !(isMediaInProgressOrShowing())) {
            throwItem(mAlbumScenicApp.getFullscreenViewer().getAlbumItem());
        }
        setScenicViewFocusability(true);
    }

    @Override
    public void onPause() {
        // The drawer is paused before super.onPause, the reverse of onResume, where it resumes
        // after super.
        mDrawerManager.onPause();
        super.onPause();

        // A pending sound-photo share is cancelled and forgotten; the next share creates a new
        // one.
        if (mShareSoundPhoto != null) {
            mShareSoundPhoto.cancel();
            mShareSoundPhoto = null;
        }
        if (mMoveToHelper != null) {
            mMoveToHelper.pause();
        }

        // Matches the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        getActivity().getApplicationContext().unregisterReceiver(mMountReceiver);
        mAlbumScenicView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAlbumScenicView.onStop();
    }

    /**
     * Undoes onCreateView. It removes the key callback and every listener given to the scenic app
     * before dropping it, removes the layout listener while the view tree is still reachable,
     * cancels background tasks, and releases the drawer, system UI manager and launcher.
     * mIsInitialized is reset, so a recreated view waits for a new onInitialized.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((KeyEventHandler) getActivity()).removeKeyEventCallback(this);

        mAlbumScenicApp.removeListener(mAppCallback);
        mAlbumScenicApp.removeAdapterListener(this);
        mAlbumScenicApp.setFullscreenChangedListener(null);
        mAlbumScenicApp.setDrmListener(null);
        mAlbumScenicApp.setViewCallback(null);
        // From here on the mount receiver's callback and any other null-checked path see no scenic
        // app.
        mAlbumScenicApp = null;

        // Removed before destroy() so the listener is never called on a destroyed view.
        SdkUtils.removeOnGlobalLayoutListener(mAlbumScenicView.getViewTreeObserver(), mOnGlobalLayoutListener);
        mAlbumScenicView.destroy();

        if (mFolderTitleTask != null) {
            mFolderTitleTask.cancel(true);
            mFolderTitleTask = null;
        }

        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }

        mAlbumScenicView = null;
        mOnGlobalLayoutListener = null;
        mMenuExecutor = null;
        mActionBar = null;
        mIsInitialized = false;

        mDrawerManager.destroy();
        mSystemUiManager.destroy();
        // A new one is created by createSystemUiManager in the next onCreateView.
        mSystemUiManager = null;
        if (mActivityLauncher != null) {
            mActivityLauncher.destroy();
        }
    }

    /**
     * Only successful results that come with data are handled; each request code reads its own
     * extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                // A face name returned by the name editor becomes the title of the current state.
                case InternalIntent.EDIT_NAME_REQUEST_CODE:
                    if (extras != null) {
                        String faceName = extras.getString("face_name");
                        if (faceName != null) {
                            State state = mAlbumScenicApp.getCurrentState();
                            if (state != null) {
                                // Used to update title when returning from
                                // assign name of a cluster
                                state.setTitle(faceName);
                            }
                        }
                    }
                    break;
                // The selected album is cast to the collection type that doShareAlbum shared; if
                // no album is selected the result is ignored.
                case SHARING_REQUEST_CODE:
                    if (extras != null) {
                        PlayMemoriesCollection album = (PlayMemoriesCollection) mAlbumScenicApp.getSelectedAlbum();
                        if (album == null) {
                            break;
                        }
                        int nbrOfRecipients = extras.getInt("nbr_of_recipients", 0);
                        String toastText;
                        // Exactly one recipient gives a toast naming that recipient. Any other
                        // count uses the plural text with the number, so 3 recipients shows 3, and
                        // a missing extra (default 0) also uses the count form.
                        if (nbrOfRecipients == 1) {
                            toastText =
                                    getString(R.string.album_toast_album_is_now_shared_txt, album.getTitle(),
                                            extras.getString("recipient"));
                        } else {
                            toastText =
                                    getString(
                                            R.string.album_toast_album_is_now_shared_with_some_people_txt,
                                            album.getTitle(),
                                            nbrOfRecipients);
                        }
                        Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                        // The new count is stored on the album, and doShareAlbum sends it as
                        // nbr_of_recipients the next time sharing opens.
                        album.setRecipientsCount(nbrOfRecipients);
                    }
                    break;
                case ADD_TO_COLLECTION_REQUEST_CODE:
                    AddToCollectionHelper.onActivityResult(getActivity(), data);
                    break;
                default:
                    Logger.w("Not handling activity result for request code: " + requestCode);
                    break;
            }
        }
    }

    /**
     * Public entry that asks the scenic app to show its view once the fragment is initialized;
     * before that it does nothing. A StorageException is reported to the storage listener instead
     * of being thrown further.
     */
    public void showContent() {
        if (mIsInitialized) {
            try {
                mAlbumScenicApp.showView();
            } catch (StorageException e) {
                Logger.e("Storage exception occured. Is memory full?", e);
                mStorageListener.onStorageUnavailable();
            }
        }
    }

    /**
     * Forwards the new configuration to the drawer. A locale change starts a resync of the
     * syncable services. An orientation change notifies the action layer, replays the count glow
     * and updates the navigation bar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerManager.configurationChanged(newConfig);

        // isAdded is checked because getActivity() supplies the context. mLocale changes only when
        // a sync actually starts, so a locale change seen while detached is retried on the next
        // configuration change.
        if (!mLocale.equals(newConfig.locale) && isAdded()) {
            SyncServices syncTask = new SyncServices(getActivity().getApplicationContext());
            syncTask.execute();
            mLocale = newConfig.locale;
        }

        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;
            ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
            if (actionLayer != null && actionLayer.isAdded()) {
                actionLayer.onOrientationChange();
            }
            // The glow is replayed only if select mode has created its views at some point.
            if (mSelectionModeTitleGlow != null && mTextGlowAnimation != null) {
                mTextGlowAnimation.start();
            }
            updateNavigationBar();
        }
    }

    /**
     * Required by AdapterListener; this fragment takes no action when the first items or adapter
     * results arrive.
     */
    @Override
    public void onFirstItemsReady() {
    }

    @Override
    public void onAdapterResult(AdapterResult result) {
    }

    /**
     * In multiple select mode with its menu inflated, the selection-dependent items are refreshed.
     * The progress indicator is then cleared, and if the current state has no items left, the
     * fragment backs out just as a back press would.
     */
    @Override
    public void onContentChange(Uri uri) {
        if (mCurrentToolbarState == ToolbarState.SELECT_MODE_MULTIPLE && mIsSelectModeMenuAvailable) {
            onSelectionChange();
        }
        getActivity().setProgressBarIndeterminateVisibility(false);

        // Go back when the current state has no items left.
        State state = mAlbumScenicApp.getCurrentState();
        if (state != null && state.getItemCount() == 0) {
            handleBack(2);
        }
    }

    /**
     * The scenic view gets the key first. After that, back closes an open drawer before any back
     * navigation. D-pad down moves focus into an open drawer that is not focused, but the key is
     * still reported as unhandled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = mAlbumScenicView.onKeyUp(keyCode, event);
        if (!handled) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mDrawerManager.isDrawerOpen()) {
                        mDrawerManager.closeDrawer();
                        handled = true;
                    } else {
                        handled = handleBack(2);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mDrawerManager.isDrawerOpen() && !mDrawerManager.isFocused()) {
                        mDrawerManager.requestFocus();
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * Delegates to the scenic app, so it can only be used between onCreateView and onDestroyView.
     */
    @Override
    public FullscreenViewer getFullscreenViewer() {
        return mAlbumScenicApp.getFullscreenViewer();
    }

    /**
     * Fullscreen shows a back arrow without a title and ends the grid-to-fullscreen timing log.
     */
    @Override
    public void onFullscreenAttached(AlbumItem item) {
        super.onFullscreenAttached(item);
        setToolbarState(ToolbarState.BACK_NO_TITLE);
        PerformanceLog.stopLog("ALBUM_GRID_ITEM_TO_FULLSCREEN");
    }

    /**
     * Leaving fullscreen restores the launch-dependent toolbar state and then lets doRate run.
     */
    @Override
    public void onFullscreenDetached() {
        super.onFullscreenDetached();

        if (mIsLaunchReviewBurstIntent || mIsLaunchFolderIntent) {
            setToolbarState(ToolbarState.BACK_TITLE);
        } else {
            setToolbarState(ToolbarState.DRAWER);
        }
        doRate();
    }

    /**
     * Upload-original support is added only for local items; doUploadOriginal removes it again
     * when it is used.
     */
    @Override
    public void onMenuActionUploadOriginalSupport(AlbumItem item) {
        if (item.isLocal()) {
            item.addActionSupport(AlbumItemActions.UPLOAD_ORIGINAL);
        }
    }

    /**
     * Computes select-mode menu visibility in three passes. First every selection-dependent item
     * is hidden. Then mMenuSettings is filled by combining per-item rules through setMenuOption.
     * Finally each entry in the table is applied to the menu, and items never entered in the table
     * stay hidden. Example: two local images that both support SHARE, with a photo editor present,
     * show share and create-collage.
     */
    private void updateMenuItems(Menu menu, List<AlbumItem> selectedItems) {
        // ////////////////// Calculate menu items needed ///////////////
        Activity activity = getActivity();
        SparseBooleanArray menuSettings = mMenuSettings;
        // Feature availability is read once here instead of once per selected item.
        boolean usePlayOn = PlayOnAvailabilityManager.isPlayOnAvailable(activity);
        boolean useMusicSlideshow = MusicSlideshowUtil.isMusicSlideshowAvailable(activity);
        boolean useAddToAlbum =
                PlayMemoriesAvailability.isAvailable(activity)
                        && mAlbumScenicApp.supportsOnlineOptions();
        PlayMemoriesState state = PlayMemoriesState.getState(activity.getApplicationContext());
        // Add-to-album also needs a signed-in or signed-in-unauthorized state, besides
        // availability and online-option support.
        boolean addToAlbumEnabled =
                state == PlayMemoriesState.SIGNED_IN || state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED;
        boolean ratingSupported = RatingHelper.isRatingSupported();

        final int count = selectedItems.size();

        // ////////////////// Now check the compatibility of the items ///////
        MenuItem addGeoTagItem = menu.findItem(R.id.selectmode_option_addgeotag);
        addGeoTagItem.setVisible(false);

        MenuItem playOnItem = menu.findItem(R.id.selectmode_option_playon);
        playOnItem.setVisible(false);

        MenuItem musicSlideShowItem = menu.findItem(R.id.selectmode_option_musicslideshow);
        musicSlideShowItem.setVisible(false);

        MenuItem deleteMenuItem = menu.findItem(R.id.selectmode_option_delete);
        deleteMenuItem.setVisible(false);

        MenuItem shareMenuItem = menu.findItem(R.id.selectmode_option_share);
        shareMenuItem.setVisible(false);

        MenuItem hideMenuItem = menu.findItem(R.id.selectmode_option_unhide);
        hideMenuItem.setVisible(false);

        MenuItem addToAlbumItem = menu.findItem(R.id.selectmode_option_add_to_album);
        addToAlbumItem.setVisible(false);

        MenuItem createCollageItem = menu.findItem(R.id.selectmode_option_create_collage);
        createCollageItem.setVisible(false);

        MenuItem addFavorite = menu.findItem(R.id.selectmode_option_add_as_favorite);
        addFavorite.setVisible(false);

        MenuItem removeFavorite = menu.findItem(R.id.selectmode_option_remove_as_favorite);
        removeFavorite.setVisible(false);

        MenuItem hideItem = menu.findItem(R.id.selectmode_option_hide);
        hideItem.setVisible(false);

        MenuItem selectAllItem = menu.findItem(R.id.selectmode_option_select_all);
        // Select-all is shown while fewer items are selected than can be selected: 10 of 12 shows
        // it, 12 of 12 hides it. It is not in the table, so the last loop leaves it alone.
        selectAllItem.setVisible(count < mAlbumScenicApp.getContentView().getSelectableItemCount());

        menuSettings.clear();

        // Above 500 selected items, share, geotag, collage and add-to-album are withheld; exactly
        // 500 still allows them.
        boolean limitedOptions = count > 500;
        Album currentAlbum = mAlbumScenicApp.getCurrentAlbum();
        ContentTypes currentType = ContentTypes.UNKNOWN;
        if (currentAlbum != null) {
            currentType = currentAlbum.getType();
        }

        // Remove-as-favorite depends only on the album type and a non-empty selection, not on the
        // individual items.
        setMenuOption(menuSettings, R.id.selectmode_option_remove_as_favorite,
                count > 0 && (currentType == ContentTypes.LOCAL_AND_ONLINE_FAVORITES));

        boolean moveToEnabled = false;
        if (currentAlbum != null) {
            // Move depends on the current album's MOVE support, not on the items; without an album
            // it stays hidden.
            moveToEnabled = (count > 0 && currentAlbum.hasActionSupport(AlbumActions.MOVE));
        }
        setMenuOption(menuSettings, R.id.selectmode_option_move_to, moveToEnabled);

        boolean addAsFavoriteEnabled = false;

        // Set menu options dependent on specific action support in in items
        for (AlbumItem selectedItem : selectedItems) {
            // Because of setMenuOption, delete stays visible only if every selected item supports
            // DELETE or REMOVE_FROM_ALBUM.
            setMenuOption(menuSettings, R.id.selectmode_option_delete,
                    selectedItem.hasActionSupport(AlbumItemActions.DELETE)
                            || selectedItem.hasActionSupport(AlbumItemActions.REMOVE_FROM_ALBUM));

            // Private items decide unhide and the others decide hide, so a mixed selection can
            // show both, each judged only by its own group.
            if (selectedItem.isPrivate()) {
                setMenuOption(menuSettings, R.id.selectmode_option_unhide,
                        selectedItem.hasActionSupport(AlbumItemActions.HIDE));
            } else {
                setMenuOption(menuSettings, R.id.selectmode_option_hide,
                        selectedItem.hasActionSupport(AlbumItemActions.HIDE));
                // Add-as-favorite becomes visible as soon as one non-private item is rateable and
                // not yet a favorite. The flag prevents further entries, so later items cannot
                // hide it.
                if (!addAsFavoriteEnabled && ratingSupported
                        && selectedItem.hasActionSupport(AlbumItemActions.RATE) && !selectedItem.isFavorite()) {
                    addAsFavoriteEnabled = true;
                    // Only add one entry
                    setMenuOption(menuSettings, R.id.selectmode_option_add_as_favorite, true);
                }

                setMenuOption(menuSettings, R.id.selectmode_option_share,
                        selectedItem.hasActionSupport(AlbumItemActions.SHARE) && !limitedOptions);

                // Local items decide geotag, play-on, music slideshow and collage. Collage also
                // requires each local item to be an image, so one video among them hides it.
                if (selectedItem.isLocal()) {
                    setMenuOption(menuSettings, R.id.selectmode_option_addgeotag,
                            DependencyManager.isAvailable(activity, Dependency.MAPS) && !limitedOptions);
                    setMenuOption(menuSettings, R.id.selectmode_option_playon, usePlayOn);
                    setMenuOption(menuSettings, R.id.selectmode_option_musicslideshow, useMusicSlideshow);

                    setMenuOption(menuSettings, R.id.selectmode_option_create_collage,
                            DependencyManager.isAvailable(activity, Dependency.PHOTO_EDITOR)
                                    && MediaType.IMAGE == selectedItem.getMediaType() && !limitedOptions);
                } else {
                    // A single non-local item hides geotag, play-on and collage for the whole
                    // selection.
                    setMenuOption(menuSettings, R.id.selectmode_option_addgeotag, false);
                    setMenuOption(menuSettings, R.id.selectmode_option_playon, false);
                    setMenuOption(menuSettings, R.id.selectmode_option_create_collage, false);

                    // For a non-local item the slideshow entry is touched only when slideshow is
                    // available and the item can be shared; otherwise that item leaves the entry
                    // unchanged.
                    if (useMusicSlideshow && selectedItem.hasActionSupport(AlbumItemActions.SHARE)) {
                        setMenuOption(
                                menuSettings,
                                R.id.selectmode_option_musicslideshow,
                                MusicSlideshowUtil.isOnlineMusicSlideshowAvailable(activity.getApplicationContext()));
                    }
                }
                // The value depends only on the count and flags, so it is the same for every item.
                // It is entered only if at least one non-private item is selected.
                setMenuOption(menuSettings, R.id.selectmode_option_add_to_album,
                        (count > 0 && useAddToAlbum && addToAlbumEnabled && !limitedOptions));
            }
        }

        // Now do the actual menu visibility settings
        for (int i = 0, n = mMenuSettings.size(); i < n; ++i) {
            // Applies the table. Ids missing from it keep the hidden state set in the first pass.
            int menuItemId = mMenuSettings.keyAt(i);
            boolean visible = mMenuSettings.valueAt(i);
            MenuItem menuItem = menu.findItem(menuItemId);
            menuItem.setVisible(visible);
        }
    }

    /**
     * Update Navigation bar. Transparent on tablets and in portrait mode.
     */
    private void updateNavigationBar() {
        // The bar is transparent on tablets in either orientation and on phones in portrait; a
        // phone in landscape gets an opaque bar.
        Activity activity = getActivity();
        DeviceType deviceType = DeviceType.fromConfiguration(getResources().getConfiguration());
        boolean transparentNav = deviceType.equals(DeviceType.TABLET)
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        BarUtils.setNavigationBarTransparency(activity.getWindow(), transparentNav);

        // A layout is requested so the view adjusts to the changed bar.
        mAlbumScenicView.requestLayout();
    }

    /**
     * Set menu option in configuration table.
     *
     * @param menuSettings the configuration table
     * @param item the predefined id for menu option
     * @param show if it should be shown.
     */
    private void setMenuOption(final SparseBooleanArray menuSettings, final int item, final boolean show) {
        // Only change it to non visible, don't set it again to visible
        if (menuSettings.get(item, true)) {
            // get(item, true) treats an id that is not yet in the table as visible, so the first
            // call stores show; once false is stored it stays false. Example: items whose delete
            // support is true, false, true store true, then false, then leave false, so delete is
            // hidden.
            menuSettings.put(item, show);
        }
    }

    /**
     * Handling of pressing the Back button
     *
     * @param animationType which animation to be played on return to grid
     * @return true if the back was handled
     */
    private boolean handleBack(int animationType) {
        // Returns false only when the fragment is not initialized or has no current state; callers
        // then fall back to restarting the main activity. Select modes always return true.
        // Otherwise the action layer gets the first chance, then it is removed and the result of
        // the scenic app's goBack with the given animation type is returned.
        boolean handled = true;
        if (mIsInitialized && mAlbumScenicApp.getCurrentState() != null) {
            switch (mCurrentToolbarState) {
                case SELECT_MODE_SINGLE:
                    // No break: after going back, control falls through so single mode also
                    // returns the toolbar to its default state.
                    mAlbumScenicApp.goBack(2);
                case SELECT_MODE_MULTIPLE:
                    setToolbarState(getDefaultToolbarState());
                    break;
                default:
                    ActionLayer actionLayer = mActionLayerFragmentManager.getActionLayer();
                    // An action layer that consumes the back press ends handling here, and true is
                    // reported.
                    if (actionLayer != null && actionLayer.handleBackPressed()) {
                        return handled;
                    }

                    mActionLayerFragmentManager.removeActionLayerFragment();
                    if (isPreviousViewTheStartView()) {
                        mDrawerManager.setHighlight(DrawerHighlight.Action.START);
                    }

                    return mAlbumScenicApp.goBack(animationType);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @SuppressLint("NewApi")
    private void init() {
        final Activity activity = getActivity();
        // Set up nfc beam callback
        if (!DependencyManager.isAvailable(activity, Dependency.BEAM)
                || !NfcUtils
                    .setNfcAdapter(activity, new NfcAdapter.CreateBeamUrisCallback() {
                        @Override
                        public Uri[] createBeamUris(NfcEvent event) {
                            List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
                            Uri[] arr = null;
                            // Beam sends the URIs of the current selection; with nothing selected
                            // it returns null.
                            if (selectedItems.size() > 0) {
                                SelectionData selectionData = SelectionData.newInstance(selectedItems);
                                List<Uri> uris = selectionData.getUris();
                                arr = uris.toArray(new Uri[0]);
                            }
                            return arr;
                        }
                    })) {
            Logger.w("Android NFC push is not available");
        }

        mMenuExecutor = new MenuExecutor(activity);

        mAppCallback = new AbstractAlbumScenicApp.Callback() {
            @Override
            public void onInitialized() {
                // Set first, so handleBack, showContent and menu creation are enabled from here
                // on; a StorageException below sets it back to false.
                mIsInitialized = true;
                mDrawerManager.setDrawerListener(AlbumFragment.this);
                try {
                    mAlbumScenicApp.showView();

                    ContentView contentView = mAlbumScenicApp.getContentView();
                    contentView.setHint(mDrawerStartupHint);

                    Bundle args = getArguments();
                    // A burst launch gets an up arrow on the home button.
                    if (args.containsKey("fragment_burst")) {
                        ActionBar bar = (((AppCompatActivity) activity).getSupportActionBar());
                        bar.setHomeButtonEnabled(true);
                        bar.setDisplayHomeAsUpEnabled(true);
                    }
                } catch (StorageException e) {
                    Logger.e("Storage exception occured. Is memory full?", e);
                    mIsInitialized = false;
                    mStorageListener.onStorageUnavailable();
                }
            }
        };
    }

    /**
     * Rebuilds the toolbar menu from scratch. Multiple select inflates the select-mode menu,
     * installs a selection listener that forwards to onSelectionChange, and calls it once so the
     * count and items match the current selection right away. Every other state clears that
     * listener and inflates the normal options menu.
     */
    private void createToolbarActionMenu() {
        Menu menu = mToolbar.getMenu();
        menu.clear();
        mIsSelectModeMenuAvailable = false;
        switch (mCurrentToolbarState) {
            case SELECT_MODE_MULTIPLE:
                setSelectModeOptionsMenu();
                mAlbumScenicApp.setSelectionListener(new SelectionListener() {
                    @Override
                    public void onSelectionChange() {
                        AlbumFragment.this.onSelectionChange();
                    }
                });
                onSelectionChange();
                break;
            default:
                mAlbumScenicApp.setSelectionListener(null);
                setOptionsMenu();
                break;
        }
    }

    /**
     * In multiple select only the add-to-album title changes: 2 or more selected items give the
     * plural text, 1 or 0 the singular.
     */
    private void prepareToolbarActionMenu(final Menu menu) {
        switch (mCurrentToolbarState) {
            case SELECT_MODE_MULTIPLE:
                MenuItem album = menu.findItem(R.id.selectmode_option_add_to_album);
                if (album != null) {
                    if (mAlbumScenicApp.getSelectedList().size() > 1) {
                        album.setTitle(R.string.album_options_add_items_to_album_txt);
                    } else {
                        album.setTitle(R.string.album_options_add_to_album_txt);
                    }
                }
                break;
            default:
                // In every other state the scenic app prepares the normal options menu.
                mAlbumScenicApp.prepareMenu(menu);
                break;
        }
    }

    /**
     * Inflates the normal options menu and routes its clicks. Every id except home is tracked. Ids
     * that are not listed return false so the click passes on.
     */
    private void setOptionsMenu() {

        mToolbar.inflateMenu(R.menu.options_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                int itemId = menuItem.getItemId();
                if (itemId != android.R.id.home) {
                    AlbumGaHelper.trackEvent(itemId);
                }
                switch (itemId) {
                    case R.id.social_refresh_action_click:
                    case R.id.option_remove_plugin:
                        handled = mAlbumScenicApp.handleOptionsItemSelected(menuItem);
                        break;
                    case R.id.option_playon:
                    case R.id.option_playon_dynamic:
                        doPlayOn();
                        break;
                    case R.id.option_playon_four_k:
                        do4Kswitch();
                        break;
                    case R.id.option_face_recognition_suggestions_available:
                        mAlbumScenicApp.showSpecifiedUnnamedFaces();
                        break;
                    case R.id.option_share:
                        shareItem();
                        break;
                    case R.id.option_delete_collection:
                        doDeleteCollection();
                        break;
                    case R.id.option_share_album:
                        doShareAlbum();
                        break;
                    case R.id.option_share_sound_photo:
                        shareSoundPhoto();
                        break;
                    case R.id.option_delete:
                        doDelete(null);
                        break;
                    case R.id.option_add_to_album:
                        doAddToAlbum(null);
                        break;
                    case R.id.option_musicslideshow:
                        mAlbumScenicApp.startMusicSlideshow(getActivity());
                        break;
                    case R.id.option_slideshow:
                        doStartSlideshow();
                        break;
                    case R.id.option_edit_photo:
                    case R.id.option_edit_video:
                        doEdit();
                        break;
                    case R.id.option_trim_video:
                        doTrim();
                        break;
                    case R.id.option_use_as:
                        doUseAs();
                        break;
                    case R.id.option_rotate_right:
                        doRotateRight();
                        break;
                    case R.id.option_details:
                        doShowDetails();
                        break;
                    case R.id.option_select_mode:
                        // Selection mode can be entered only from the grid; in fullscreen the
                        // click is reported as unhandled.
                        if (mAlbumScenicApp.getFullscreenViewer().isDetached()) {
                            setToolbarState(ToolbarState.SELECT_MODE_MULTIPLE);
                        } else {
                            handled = false;
                        }

                        break;
                    case R.id.option_download:
                        doDownload();
                        break;
                    case R.id.option_add_geo_tag:
                    case R.id.option_edit_geo_tag:
                        doGeoTag();
                        break;
                    case R.id.option_edit_name_tags:
                        doEditNameTags();
                        break;
                    case R.id.option_face_detection_setting:
                        doShowFaceDetectionSetting();
                        break;
                    case R.id.option_create_animation_from_burst:
                        mAlbumScenicApp.createAnimationFromBurst();
                        break;
                    case R.id.option_burst_playback:
                        mAlbumScenicApp.handleOptionsItemSelected(menuItem);
                        break;
                    case R.id.option_save_image_separately:
                        // Saves the fullscreen item into DCIM in the background. The task is
                        // stored so onDestroyView can cancel it.
                        AlbumItem item = getFullscreenViewer().getAlbumItem();
                        if (item != null) {
                            Context context = getActivity().getApplicationContext();
                            mSaveTask =
                                    new SaveImageTask(context, item.getContentUri(), item.getMimeType(),
                                            Environment.DIRECTORY_DCIM)
                                            .execute();
                        }
                        break;
                    case R.id.option_edit_name:
                        doEditName();
                        break;
                    case R.id.option_pmo_source_setting:
                        IntentHelper.startSettingsActivity(getActivity());
                        break;
                    case R.id.option_remote_share_settings:
                        RemoteShareUtils.startRemoteShareSettings(getActivity());
                        break;
                    case R.id.option_disconnect_remote_share:
                        mAlbumScenicApp.handleOptionsItemSelected(menuItem);
                        break;
                    case R.id.option_print:
                        doPrint();
                        break;
                    case R.id.option_upload_original:
                        doUploadOriginal();
                        break;
                    case R.id.option_hide:
                        doHide(null);
                        break;
                    case R.id.option_unhide:
                        setPrivate(ExecutorActions.UNHIDE);
                        break;
                    case R.id.option_debug:
                        IntentHelper.startDebugActivity(getActivity());
                        break;
                    case R.id.option_create_shortcut:
                        // A debug setting can turn off shortcut creation.
                        if (!MonkeyUtils.isDisabled(MonkeySetting.CREATE_SHORTCUTS)) {
                            doCreateShortcut();
                        }
                        break;
                    case R.id.option_create_folder:
                        doCreateFolder();
                        break;
                    // Finishes a move started by the select-mode move-to entry, using the folder
                    // chosen in the picker.
                    case R.id.option_confirm_folder_move:
                        doMove();
                        break;
                    // The scenic app handles home first, then it acts as back. If handleBack
                    // returns false, the main activity is started and this one is finished.
                    case android.R.id.home:
                        mAlbumScenicApp.handleOptionsItemSelected(menuItem);
                        boolean result = handleBack(2);
                        if (!result) {
                            startAlbumFinishCurrent();
                        }
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });
    }

    /**
     * Inflates the select-mode menu and marks it available. Most actions start and then return the
     * toolbar to its default state at once. Delete, add-to-album and hide pass that reset as a
     * Runnable for their own flow to run. Select-all keeps select mode, and play-on leaves the
     * reset to doPlayOn.
     */
    private void setSelectModeOptionsMenu() {
        mToolbar.inflateMenu(R.menu.selectmode_options_menu);
        mIsSelectModeMenuAvailable = true;
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                int itemId = menuItem.getItemId();
                if (itemId != android.R.id.home) {
                    AlbumGaHelper.trackEvent(itemId);
                }
                switch (itemId) {
                    case R.id.selectmode_option_playon:
                        doPlayOn();
                        break;
                    case R.id.selectmode_option_share:
                        doShare();
                        setToolbarState(getDefaultToolbarState());
                        break;
                    case R.id.selectmode_option_delete:
                        doDelete(new Runnable() {
                            @Override
                            public void run() {
                                setToolbarState(getDefaultToolbarState());
                            }
                        });
                        break;
                    case R.id.selectmode_option_add_to_album:
                        doAddToAlbum(new Runnable() {
                            @Override
                            public void run() {
                                setToolbarState(getDefaultToolbarState());
                            }
                        });
                        break;
                    case R.id.selectmode_option_addgeotag:
                        doGeoTag();
                        setToolbarState(getDefaultToolbarState());
                        break;

                    case R.id.selectmode_option_create_collage:
                        doAddToCollage();
                        setToolbarState(getDefaultToolbarState());
                        break;
                    case R.id.selectmode_option_musicslideshow:
                        // Items without a sharable URI are skipped, so the slideshow gets only the
                        // items that have one.
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (AlbumItem item : mAlbumScenicApp.getSelectedList()) {
                            Uri localUri = Utils.createSharableUri(getActivity(), item);
                            if (localUri != null) {
                                uris.add(localUri);
                            }
                        }
                        MusicSlideshowUtil.startSlideshow(getActivity(), uris);
                        setToolbarState(getDefaultToolbarState());
                        break;
                    case R.id.selectmode_option_add_as_favorite:
                        doSetFavorite(true);
                        setToolbarState(getDefaultToolbarState());
                        break;
                    case R.id.selectmode_option_remove_as_favorite:
                        doSetFavorite(false);
                        setToolbarState(getDefaultToolbarState());
                        break;
                    case R.id.selectmode_option_select_all:
                        AlbumFragment.this.mAlbumScenicApp.getContentView().selectAll();
                        break;
                    case R.id.selectmode_option_hide:
                        doHide(new Runnable() {
                            @Override
                            public void run() {
                                setToolbarState(getDefaultToolbarState());
                            }
                        });
                        break;
                    case R.id.selectmode_option_unhide:
                        setPrivate(ExecutorActions.UNHIDE);
                        setToolbarState(getDefaultToolbarState());
                        break;
                    case R.id.selectmode_option_move_to:
                        // The helper is created lazily and reused across moves until onDestroy.
                        if (mMoveToHelper == null) {
                            mMoveToHelper = new MoveToHelper();
                        }
                        // The selected items are captured before setToolbarState leaves selection
                        // mode. The picker then waits in SELECT_MODE_SINGLE for the confirm or
                        // create-folder option.
                        mMoveToHelper.setItemsToMove(mAlbumScenicApp.getSelectedList());
                        mAlbumScenicApp.showFolderPicker();
                        setToolbarState(ToolbarState.SELECT_MODE_SINGLE);
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });
    }

    /**
     * In fullscreen, the current item is thrown once a device connects through the picker. In
     * selection mode with items, a device that is already connected leads straight to fullscreen;
     * otherwise the picker opens and fullscreen starts on connection. An empty selection or any
     * other state just shows the picker.
     */
    private void doPlayOn() {
        if (mAlbumScenicApp.isInFullscreen()) {
            setDeviceConnectedListener(new ConnectionListener() {
                @Override
                public void onDlnaDeviceConnected() {
                    throwItem(mAlbumScenicApp.getFullscreenViewer().getAlbumItem());
                }
            });
            showDevicePicker();
        } else if (mAlbumScenicApp.inSelectionMode()) {
            List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
            if (!items.isEmpty()) {
                if (isConnectedToAnyPlayOnDevice()) {
                    endSelectionModeAndStartFullscreen();
                } else {
                    showDevicePicker();
                    setDeviceConnectedListener(new ConnectionListener() {
                        @Override
                        public void onDlnaDeviceConnected() {
                            endSelectionModeAndStartFullscreen();
                        }
                    });
                }
            } else {
                showDevicePicker();
            }
        } else {
            showDevicePicker();
        }
    }

    /**
     * Fullscreen starts before the toolbar resets; leaving SELECT_MODE_MULTIPLE then calls
     * leaveSelectionMode.
     */
    private void endSelectionModeAndStartFullscreen() {
        mAlbumScenicApp.launchFullScreen();
        setToolbarState(getDefaultToolbarState());
    }

    private void doShare() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        // Exactly one item uses the single-item chooser. Any other count, zero included, builds a
        // SelectionData and passes its URIs and mime type.
        if (selectedItems.size() == 1) {
            IntentHelper.startSendItemChooser(getActivity(), selectedItems.get(0));
        } else {
            SelectionData selectionData = SelectionData.newInstance(selectedItems);
            IntentHelper.startSendItemsChooser(getActivity(), selectionData.getUris(), selectionData.getMimeType());
        }
    }

    private void startAlbumFinishCurrent() {
        Intent intent = new Intent();
        // Starts the main activity through an explicit component and finishes this one only while
        // the fragment is still attached.
        ComponentName name = new ComponentName("com.sonyericsson.album", "com.sonyericsson.album.MainActivity");
        intent.setComponent(name);
        startActivity(intent);
        if (isAdded()) {
            getActivity().finish();
        }
    }

    private void doDownload() {
        // Acts only when exactly one item is selected. A DLNA item is downloaded through a
        // broadcast; any other item is treated as online and needs network connectivity, or a
        // toast is shown instead.
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (selectedItems.size() == 1) {
            AlbumItem item = selectedItems.get(0);
            if (item.isDlna()) {
                getActivity().sendBroadcast(DlnaUtils.createDownloadIntent(item));
            } else {
                // Online item
                Context context = getActivity().getApplicationContext();
                if (Utils.hasNetworkConnectivity(context)) {
                    Downloader downloder = new OnlineDownloader(context, item);
                    downloder.singleDownload(false);
                } else {
                    Resources resources = context.getResources();
                    Toast.makeText(context, resources.getString(R.string.album_online_update_no_network_toast_txt),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only when exactly one item is selected, and removes the upload-original support first.
     * An item from the online provider needs a matching local file, which is looked up by hash on
     * a worker thread: if found it is used for the replacement, otherwise an error toast appears.
     * Any other item is replaced directly.
     */
    private void doUploadOriginal() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (selectedItems.size() == 1) {
            final Activity activity = getActivity();
            final ContentResolver resolver = activity.getContentResolver();
            final AlbumItem item = selectedItems.get(0);
            item.removeActionSupport(AlbumItemActions.UPLOAD_ORIGINAL);
            if (item.getContentUri().getAuthority()
                    .equals("com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider")) {
                MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
                    @Override
                    public void run() {
                        AlbumItem mediaStoreItem = MediaStoreUtil.getAlbumItemFromHash(resolver, item.getFileHash());
                        if (mediaStoreItem != null) {
                            ReplaceItemHelper.replaceItem(activity, mediaStoreItem);
                        } else {
                            // This branch runs on an executor thread, so the toast is posted to
                            // the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getResources().getString(R.string.generic_error_toast),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            } else {
                ReplaceItemHelper.replaceItem(getActivity(), item);
            }
        }
    }

    /**
     * An empty selection does nothing; otherwise runLast goes to the delete dialog along with the
     * items.
     */
    private void doDelete(Runnable runLast) {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (selectedItems.size() > 0) {
            showDeleteDialog(selectedItems, runLast);
        }
    }

    /**
     * If in fullscreen, the current item is thrown again once a device connects; the output state
     * is toggled in every case.
     */
    private void do4Kswitch() {
        if (mAlbumScenicApp.isInFullscreen()) {
            setDeviceConnectedListener(new ConnectionListener() {
                @Override
                public void onDlnaDeviceConnected() {
                    throwItem(mAlbumScenicApp.getFullscreenViewer().getAlbumItem());
                }
            });
        }
        togglePlayOnOutputState();
    }

    /**
     * Progress is shown only when the count from clampNumberOfSelectedForAction is above
     * SHOW_PROGRESS_THRESHOLD: 301 shows it, 300 does not. The whole selected list is still passed
     * to the executor.
     */
    private void doGeoTag() {
        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        int itemsToGeotagCount = items.size();

        if (itemsToGeotagCount > 0) {
            int actualItemsToGeotagCount = clampNumberOfSelectedForAction(
                    ExecutorActions.GEOTAG, itemsToGeotagCount);

            if (actualItemsToGeotagCount > SHOW_PROGRESS_THRESHOLD) {
                showProgress(R.string.album_msg_tag_txt, 0, actualItemsToGeotagCount, null);
            }
            mMenuExecutor.startAction(ExecutorActions.GEOTAG, items);
        }
    }

    /**
     * Uses only the first item. A valid location opens the map; otherwise the location editor
     * opens for that item.
     */
    private void doShowOnMap() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!(selectedItems.isEmpty())) {
            AlbumItem item = selectedItems.get(0);
            if (Utils.isValidLocation(item.getLatitude(), item.getLongitude())) {
                IntentHelper.startShowOnMap(getActivity(), item.getContentUri());
            } else {
                IntentHelper.startEditLocation(getActivity(), item.getMimeType(), item.getContentUri());
            }
        }
    }

    private void doAddToCollage() {
        // Items without a content URI are skipped, and the collage starts only if at least one URI
        // remains.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        for (AlbumItem albumItem : selectedItems) {
            Uri uri = albumItem.getContentUri();
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (uris.size() > 0) {
            IntentHelper.startCreateCollage(getActivity(), uris);
        }
    }

    private void doHide(final Runnable runLast) {
        // A confirmation dialog appears unless the user has opted out. Ticking its box stores the
        // inverse (ticked gives false, so no dialog next time), but only in the editor, which is
        // applied by the OK listener. Cancel dismisses without applying, so the choice is not
        // saved. runLast runs only after the items are hidden.
        SharedPreferences prefs = ApplicationSettings.getSharedPrefs();
        final String hidePrefs = getString(R.string.prefs_show_hide_dialog);
        boolean showHideDialog = prefs.getBoolean(hidePrefs, true);

        if (showHideDialog) {
            final SharedPreferences.Editor editor = prefs.edit();
            DialogInterface.OnClickListener listenter = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.apply();
                    setPrivate(ExecutorActions.HIDE);
                    if (runLast != null) {
                        runLast.run();
                    }
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            CompoundButton.OnCheckedChangeListener checkBoxCheckListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editor.putBoolean(hidePrefs, !isChecked);
                }
            };
            DialogHelper.showHideDialog(getActivity(), listenter, cancelListener, checkBoxCheckListener);
        } else {
            setPrivate(ExecutorActions.HIDE);
            if (runLast != null) {
                runLast.run();
            }
        }
    }

    private void setPrivate(ExecutorActions executorAction) {
        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        // More than SHOW_PROGRESS_THRESHOLD items shows progress: 301 does, 300 does not.
        if (items.size() > SHOW_PROGRESS_THRESHOLD) {
            showProgress(R.string.album_msg_updating_message_txt, 0, null);
        }
        mMenuExecutor.startAction(executorAction, items);

    }

    private void doRotateRight() {
        // Starts the rotation first, then shows progress if the first selected item is a timeshift
        // cover.
        mMenuExecutor.startAction(ExecutorActions.ROTATE_RIGHT, mAlbumScenicApp.getSelectedList());

        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        AlbumItem item = items.get(0);

        SomcMediaType type = item.getSomcMediaType();
        if (type == SomcMediaType.TIMESHIFT_COVER) {
            showProgress(R.string.album_msg_updating_title_txt, 0, null);
        }
    }

    private void doEdit() {
        // Edit, trim, use-as, name-tag and details actions all act on the first selected item only
        // and ignore an empty selection.
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!selectedItems.isEmpty()) {
            AlbumItem item = selectedItems.get(0);
            IntentHelper.startEditor(getActivity(), item.getContentUri());
        }
    }

    private void doTrim() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!selectedItems.isEmpty()) {
            AlbumItem item = selectedItems.get(0);
            IntentHelper.startVideoTrimmer(getActivity(), item.getContentUri());
        }
    }

    private void doShowBurst() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!selectedItems.isEmpty()) {
            AlbumItem albumItem = selectedItems.get(0);
            // The burst is opened by the first item's bucket id. If that fails, the fragment backs
            // out; if it works, the action layer goes away and the action bar shows the burst
            // header.
            boolean handled = mAlbumScenicApp.showBurst(albumItem.getBucketId());
            if (!handled) {
                handleBack(2);
            } else {
                mActionLayerFragmentManager.removeActionLayerFragment();
                mActionBar.show();
                mActionBar.setDisplayShowTitleEnabled(true);
                mActionBar.setTitle(R.string.album_burst_header_txt);
            }
        }
    }

    private void doPlayBurst() {
        // The fullscreen UI is hidden before playback or the slideshow starts; the slideshow
        // interval comes from a resource.
        hideFullscreenUi();
        mAlbumScenicApp.startBurstPlayback();
    }

    private void doStartSlideshow() {
        hideFullscreenUi();
        mAlbumScenicApp.startFullScreenSlideshow(getResources()
                .getInteger(R.integer.fullscreen_slideshow_timer));
    }

    private void doUseAs() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!selectedItems.isEmpty()) {
            AlbumItem item = selectedItems.get(0);
            doUseAs(item);
        }
    }

    private void doEditNameTags() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!selectedItems.isEmpty()) {
            AlbumItem item = selectedItems.get(0);
            Uri contentUri = item.getContentUri();
            FaceUtils.startEditNameTags(getActivity(), contentUri);
        }
    }

    private void doEditName() {
        // The selected album's id is cast to int and passed to the face-name editor as the cluster
        // id.
        final Album album = mAlbumScenicApp.getSelectedAlbum();
        if (album != null) {
            final int clusterId = (int) album.getAlbumId();
            FaceUtils.startEditName(this, clusterId);
        }
    }

    private void doCreateShortcut() {
        final Album album = mAlbumScenicApp.getSelectedAlbum();
        if (album != null) {
            // The shortcut is built from the album's title and id and broadcast on an executor
            // thread.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Shortcut shortcut = new Shortcut();
                    Intent intent = shortcut.create(getActivity(), album.getTitle(), String.valueOf(album.getAlbumId()));
                    getActivity().sendBroadcast(intent);
                }
            };
            MultiThreadedExecutor.INSTANCE.execute(runnable);
        }
    }

    private void doShowFaceDetectionSetting() {
        Intent intent = FaceUtils.createSettingScreenIntent();
        startActivity(intent);
    }

    private void doShowDetails() {
        List<AlbumItem> selectedItems = mAlbumScenicApp.getSelectedList();
        if (!selectedItems.isEmpty()) {
            AlbumItem item = selectedItems.get(0);
            DetailsFragment frag = DetailsFragment.newInstance(item);
            frag.show(getFragmentManager(), "details_fragment");
        }
    }

    private void doAddToAlbum(Runnable runLast) {
        Activity activity = getActivity();
        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        // An empty selection does nothing; otherwise runLast and the request code go to the
        // helper.
        if (!items.isEmpty()) {
            AddToCollectionHelper.addToCollection(activity, runLast, items, AlbumFragment.ADD_TO_COLLECTION_REQUEST_CODE);
        }
    }

    private void doSetFavorite(boolean isFavorite) {
        // Filters the selected list down to items that support RATE and whose favorite state would
        // change, then starts the action. Example with isFavorite true and items [favorite, not,
        // not]: index 0 is removed (count 2), and the other two are kept, so 2 items are sent.
        // More than 300 remaining shows progress.
        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        int count = items.size();
        // Keep only the items whose favorite state would change.
        for (int i = 0; i < count;) {
            AlbumItem item = items.get(i);
            if (item.hasActionSupport(AlbumItemActions.RATE) && (isFavorite != item.isFavorite())) {
                i++;
            } else {
                items.remove(i);
                count--;
            }
        }
        count = items.size();
        if (count > 0) {
            if (count > SHOW_PROGRESS_THRESHOLD) {
                int msgId = isFavorite ? R.string.album_msg_adding_to_favorites_txt
                        : R.string.album_msg_removing_from_favorites_txt;
                showProgress(0, msgId, 0, null);
            }
            // The executor reports progress back to this fragment.
            mMenuExecutor.setProgressListener(this);
            ExecutorActions action = isFavorite ? ExecutorActions.SET_FAVORITE : ExecutorActions.CLEAR_FAVORITE;
            mMenuExecutor.startAction(action, items);
        }
    }

    private void doShareAlbum() {
        Album album = mAlbumScenicApp.getSelectedAlbum();
        // Only a shared-collection album opens the recipients screen; its current recipient count
        // and ids travel as extras, and the result arrives under SHARING_REQUEST_CODE.
        if (album != null && album instanceof PlayMemoriesCollection) {
            PlayMemoriesCollection albumSelected = (PlayMemoriesCollection) album;
            Intent intent = new Intent(getActivity(), RecipientsActivity.class);
            intent.putExtra("nbr_of_recipients", albumSelected.getRecipientsCount());
            intent.putExtra("online_collection_id", albumSelected.getOnlineId());
            intent.putExtra("collection_id", albumSelected.getAlbumId());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, SHARING_REQUEST_CODE);
        }
    }

    private void shareSoundPhoto() {
        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        // Shares the first selected item and keeps the share so onPause can cancel it.
        AlbumItem albumItem = items.get(0);
        mShareSoundPhoto = new ShareSoundPhoto(this, albumItem);
        mShareSoundPhoto.share();
    }

    private void shareItem() {
        // Uses the item showing in fullscreen, not the selection.
        AlbumItem item = getFullscreenViewer().getAlbumItem();
        if (item != null) {
            IntentHelper.startSendItemChooser(getActivity(), item);
        }
    }

    private void doDeleteCollection() {
        final PlayMemoriesCollection collection = (PlayMemoriesCollection) mAlbumScenicApp.getSelectedAlbum();
        if (collection != null) {
            String message;
            // An album that supports UNSUBSCRIBE gets a message naming its owner; others get the
            // standard message. On confirm, progress appears and the online album delete starts.
            if (collection.hasActionSupport(AlbumActions.UNSUBSCRIBE)) {
                message = getActivity().getString(R.string.album_msg_remove_friends_album_from_pmo_message_txt,
                        collection.getOwner());
            } else {
                message = getActivity().getString(R.string.album_msg_remove_standard_album_from_pmo_message_txt);
            }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgress(R.string.album_msg_delete_txt, 0, null);
                    mMenuExecutor.startAction(ExecutorActions.DELETE_ONLINE_ALBUM, collection);
                }
            };
            DialogHelper.showDeleteAlbumDialog(getActivity(), listener, message);
        }
    }

    private void doPrint() {
        // Prints the first selected item, titled with its file name. A FileNotFoundException is
        // logged and nothing is printed.
        List<AlbumItem> items = mAlbumScenicApp.getSelectedList();
        if (items.size() > 0) {
            PrintHelper printer = new PrintHelper(getActivity());
            try {
                AlbumItem item = items.get(0);
                String title = Utils.getFileNameFromPath(item.getFileUri(), false);
                printer.print(title, item.getContentUri(),
                        item.getWidth(), item.getHeight(), item.getRotation());
            } catch (FileNotFoundException e) {
                Logger.e("File not found during print", e);
            }
        }
    }

    private void doMove() {
        // The destination is the path of the first album picked in the folder picker; with none
        // picked a toast asks for a folder.
        List<Album> items = mAlbumScenicApp.getSelectedAlbumList();
        if (items.size() > 0) {
            Album album = items.get(0);
            String destDir = album.getPath();
            completeMove(destDir);
        } else {
            Toast.makeText(getActivity(), R.string.manage_folder_toast_select_folder,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void doCreateFolder() {
        // A newly created folder's path becomes the move destination right away.
        DialogHelper.showCreateNewFolderDialog(getActivity(), new CreateFolderDialog.OnClickListener() {
            @Override
            public void onClickOk(String path) {
                completeMove(path);
            }
        });
    }

    /**
     * Move to folder
     * @param destDir destination
     */
    private void completeMove(String destDir) {
        // Start move
        if (mMoveToHelper == null) {
            // Also created here, because this path can be reached before any move-to has created
            // the helper.
            mMoveToHelper = new MoveToHelper();
        }
        mMoveToHelper.doMove(getActivity(), destDir);
        // The toolbar resets before goBack leaves the folder picker, with animation type 0.
        setToolbarState(getDefaultToolbarState());
        mAlbumScenicApp.goBack(0);
    }

    /**
     * Maps drawer entries to tracked screens; extension and social-cloud entries are tracked under
     * their service name.
     */
    private static void startGATracking(DrawerType drawerType, String serviceName) {
        switch (drawerType) {
            case HOME:
                AlbumGaHelper.startTrackingScreen(Screen.HOME);
                break;
            case CAMERA:
                AlbumGaHelper.startTrackingScreen(Screen.CAMERA);
                break;
            case FOLDERS:
                AlbumGaHelper.startTrackingScreen(Screen.FOLDERS);
                break;
            case FAVORITES:
                AlbumGaHelper.startTrackingScreen(Screen.FAVORITES);
                break;
            case FACES:
                AlbumGaHelper.startTrackingScreen(Screen.FACES);
                break;
            case EXTENSION:
                AlbumGaHelper.startTrackingScreen(serviceName);
                break;
            case DEVICES:
                AlbumGaHelper.startTrackingScreen(Screen.DEVICES);
                break;
            case PLAYMEMORIES_LIBRARY_LOGIN:
                AlbumGaHelper.startTrackingScreen(Screen.PLAYMEMORIES_LIBRARY);
                break;
            case PLAYMEMORIES_COLLECTIONS:
                AlbumGaHelper.startTrackingScreen(Screen.PLAYMEMORIES_COLLECTIONS);
                break;
            case SOCIAL_CLOUD:
                AlbumGaHelper.startTrackingScreen(serviceName);
                break;
            case USB:
                AlbumGaHelper.startTrackingScreen(Screen.USB);
                break;
        }
    }

    private void launchPlayMemoriesLogin() {
        final Activity activity = getActivity();
        // When the login screen returns, only a fully signed-in state opens the library; any other
        // state puts the START highlight back now and for the future.
        mActivityLauncher = new PlayMemoriesLoginLauncher(activity) {
            @Override
            public void onResume() {
                if (PlayMemoriesState.getState(activity.getApplicationContext()) == PlayMemoriesState.SIGNED_IN) {
                    mAlbumScenicApp.showPlayMemoriesLibrary();
                } else {
                    mDrawerManager.setFutureHighlightAction(DrawerHighlight.Action.START);
                    mDrawerManager.setHighlight(DrawerHighlight.Action.START);
                }
            }
        };
        mAlbumScenicApp.launchActivity(mActivityLauncher);
    }

    private boolean isPreviousViewTheStartView() {
        ContentView contentView = mAlbumScenicApp.getContentView();
        // True only when a content view exists, is not in fullscreen and is at view depth 2.
        return contentView != null && !contentView.isInFullscreen() && (contentView.getViewDepth() == 2);
    }

    private ToolbarState getDefaultToolbarState() {
        // BACK_TITLE for folder or burst launches, DRAWER otherwise; select modes and fullscreen
        // return here when they end.
        return (mIsLaunchReviewBurstIntent || mIsLaunchFolderIntent) ? ToolbarState.BACK_TITLE : ToolbarState.DRAWER;
    }

    private void setToolbarState(ToolbarState toolbarState) {
        // Leaving multiple select tears it down first: selection mode ends, semi-transparent bars
        // are undone unless the bars are colored, the count view is removed, the title returns and
        // the menu is invalidated. This runs even when multiple select is entered again.
        if (mCurrentToolbarState != null && mCurrentToolbarState == ToolbarState.SELECT_MODE_MULTIPLE) {
            mAlbumScenicApp.leaveSelectionMode();

            if (!mSystemUiManager.isColoredSystemUi()) {
                mSystemUiManager.leaveSemiTransparentSystemUi();
            }

            mToolbar.removeView(mToolbar.findViewById(R.id.selection_mode_view));
            mActionBar.setDisplayShowTitleEnabled(true);
            getActivity().invalidateOptionsMenu();
        }
        mCurrentToolbarState = toolbarState;

        switch (toolbarState) {
            // In single select, back goes back in the scenic app and then moves straight to DRAWER
            // rather than to the default state.
            case SELECT_MODE_SINGLE:
                BidiHelper.setUpNavigationIcon(getActivity(), mToolbar);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAlbumScenicApp.goBack(2);
                        setToolbarState(ToolbarState.DRAWER);
                    }
                });
                mActionBar.setDisplayShowTitleEnabled(true);
                break;
            case SELECT_MODE_MULTIPLE: {
                // The count view and glow animation are built fresh on each entry: alpha fades
                // from 1 to 0 over 400 ms. The drawer is disabled, and the navigation click
                // returns to the default state.
                mAlbumScenicApp.enterSelectionMode(false);
                if (!mSystemUiManager.isColoredSystemUi()) {
                    mSystemUiManager.setSemiTransparentSystemUi();
                }
                View selectionModeView = getActivity().getLayoutInflater()
                        .inflate(R.layout.selection_mode_title, null);
                mSelectionModeTitleText = (TextView) selectionModeView.findViewById(R.id.selection_mode_title_text);
                mSelectionModeTitleGlow = (TextView) selectionModeView.findViewById(R.id.selection_mode_title_shadow);
                mTextGlowAnimation = ObjectAnimator.ofFloat(mSelectionModeTitleGlow, "alpha", 1.0f, 0.0f);
                mTextGlowAnimation.setDuration(SELECT_COUNT_GLOW_ANIMATION_DURATION);
                mToolbar.addView(selectionModeView);
                mActionBar.setDisplayShowTitleEnabled(false);
                mDrawerManager.disableDrawer();
                BidiHelper.setUpNavigationIcon(getActivity(), mToolbar);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setToolbarState(getDefaultToolbarState());
                    }
                });
                getActivity().invalidateOptionsMenu();
                break;
            }
            case DRAWER:
                // In drawer state the navigation icon toggles the drawer open and closed.
                mDrawerManager.enableDrawer();
                mActionBar.setDisplayShowTitleEnabled(true);
                mToolbar.setNavigationIcon(R.drawable.ic_ab_drawer);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDrawerManager.toggleDrawer();
                    }
                });
                break;
            case BACK_TITLE:
            case BACK_NO_TITLE:
                // Both back states share this setup, and only BACK_TITLE shows the title. When
                // handleBack returns false, the navigation click starts the main activity and
                // finishes this one.
                mActionBar.setDisplayShowTitleEnabled(toolbarState == ToolbarState.BACK_TITLE);
                mDrawerManager.disableDrawer();
                BidiHelper.setUpNavigationIcon(getActivity(), mToolbar);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        boolean result = handleBack(2);
                        if (!result) {
                            Intent intent = new Intent();
                            ComponentName name = new ComponentName("com.sonyericsson.album",
                                    "com.sonyericsson.album.MainActivity");
                            intent.setComponent(name);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                });
                break;
        }
    }

    private static void updateUsbPrefs(Context context) {
        // Stores whether a USB device is connected under the preference key from resources; apply
        // writes it asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        String usbAvailable = context.getString(R.string.prefs_usb_available);
        edit.putBoolean(usbAvailable, UsbUtils.isUsbDeviceConnected(context));
        edit.apply();
    }

    /**
     * Collects a token for each syncable service in doInBackground, off the main thread, then
     * launches a forced content sync for each service in onPostExecute on the main thread.
     */
    private static class SyncServices extends AsyncTask<Void, Void, List<ServiceHolder>> {
        private final Context mContext;
        private static final boolean FORCED_SYNC = true;

        /**
         * Create an async task for synchronization of the list of services.
         *
         * @param context a context for accessing the services.
         */
        public SyncServices(Context context) {
            // A null context is rejected at construction, not later on the worker thread.
            mContext = Preconditions.checkNotNull(context);
        }

        @Override
        protected List<ServiceHolder> doInBackground(Void... params) {
            List<String> serviceNames = SyncHelper.getSyncableServices(mContext);
            List<ServiceHolder> toSync = new ArrayList<ServiceHolder>();
            for (String serviceName : serviceNames) {
                ServiceHolder holder = new ServiceHolder();
                holder.mServiceName = serviceName;
                ServiceTokenHandler tokenhandler = ServiceTokenHandlerFactory.create(holder.mServiceName, mContext);
                holder.mToken = tokenhandler.getToken();
                toSync.add(holder);
            }
            return toSync;
        }

        @Override
        protected void onPostExecute(List<ServiceHolder> syncables) {
            for (ServiceHolder toSync : syncables) {
                SocialCloudSyncHelper.launchContentSync(mContext, toSync.mServiceName, toSync.mToken, FORCED_SYNC);
            }
        }
    }

    /**
     * Pairs a service name with the token read for it, carrying both from doInBackground to
     * onPostExecute.
     */
    private static class ServiceHolder {
        private String mServiceName;
        private String mToken;
    }
}

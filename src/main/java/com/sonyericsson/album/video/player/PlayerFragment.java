/*
 * Drives the video player screen. It reads the launching Intent and any saved state, runs
 * preprocessing tasks, then asks a bound player service either to create a new player controller
 * or to attach to one that is still playing in the background. Control flows from onViewCreated
 * through startPreProcess and initPlayer to createPlayer or attachPlayer; the service answers
 * through mPlayerServiceListener, which leads to setupPlayer and setPlaybackStatus, and
 * mMediaPlayerListener then turns playback events into show and hide calls on the on-screen
 * controls. The flags mIsReadyToPlay, mIsError, mAutoStartPlayback and
 * mShouldAttachVideoPlayerService carry state between lifecycle callbacks. onStop detaches the
 * player and sets the attach flag so the next start reattaches instead of recreating. A playback
 * error is handled once: it shows a dialog, and closing that dialog finishes the player.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.ActivityUtil;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.OrientationManager;
import com.sonyericsson.album.common.util.ScapeModeHelper;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.idd.IddCinemaLaunchEditorEvent;
import com.sonyericsson.album.idd.IddCinemaScreenEventDelegate;
import com.sonyericsson.album.idd.IddCinemaScreenName;
import com.sonyericsson.album.idd.IddSlowMotionUtil;
import com.sonyericsson.album.idd.IddVideoPlaybackEvent;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.playon.dialog.PlayOnCautionDialogInterface;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.common.ConnectedManagerWrapper;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.PathUtils;
import com.sonyericsson.album.video.common.RemotePlaybackChecker;
import com.sonyericsson.album.video.common.ResourceUtils;
import com.sonyericsson.album.video.common.ScreenStatusChecker;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.common.WindowSizeChangeNotifier;
import com.sonyericsson.album.video.common.WindowUtils;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.album.video.player.service.IVideoPlayerController;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListener;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListenerWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceConnectionHandler;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceListener;
import com.sonyericsson.album.video.scenesearch.SceneInfo;
import com.sonyericsson.album.video.security.PermissionDenyRequiredDialog;
import com.sonyericsson.mediaproxy.player.IPlayer;

import java.io.File;

/**
 * This fragment represents video player UI.
 */
public class PlayerFragment extends Fragment {

    /**
     * The fragment tag.
     */
    public static final String FRAGMENT_TAG = "PlayerFragment";

    /**
     * Bundle keys used by both the newInstance arguments and onSaveInstanceState.
     * BUNDLE_AUTO_START is read from the arguments on first creation and from saved state on
     * recreation, so a saved value overrides what the caller passed to newInstance.
     */
    private static final String BUNDLE_AUTO_START = "auto_start";
    private static final String BUNDLE_KEY_ERROR_STATE = "bundle_key_error_state";
    private static final String BUNDLE_MIME_TYPE = "mime_type";
    private static final String BUNDLE_STREAM_METADATA = "stream_metadata";
    private static final String BUNDLE_KEY_STRETCH_VIDEO = "stretch_video";
    private static final String BUNDLE_KEY_REOPEN_SUBTITLE_DIALOG = "reopen_subtitle_dialog";
    /**
     * Written only when the user setting allows background play and isEnableBackgroundPlayback
     * also holds. A recreated fragment then starts with the attach flag set and reattaches to the
     * player still running in the service instead of creating a new one.
     */
    private static final String BUNDLE_SHOULD_ATTACH_VIDEO_PLAYER_SERVICE =
            "shouldAttachVideoPlayerService";
    /**
     * The remote, hq and throwable keys are only ever read from the arguments. onSaveInstanceState
     * never writes them, so they keep the values given to newInstance across recreation.
     */
    private static final String BUNDLE_KEY_IS_REMOTE_PLAYBACK = "is_remote_playback";
    private static final String BUNDLE_KEY_HQ_AVAILABLE = "hq_available";
    private static final String BUNDLE_KEY_THROWABLE = "throwable";

    /**
     * Holds the resume position, duration, buffering state and download percent fed by
     * mMediaPlayerListener. It is cleared in onDestroy and at the start of a track change so that
     * a new track does not inherit the old position.
     */
    private final PlayerResumeParams mPlayerResumeParams = new PlayerResumeParams();
    /**
     * Wraps whichever service-side controller is current. setVideoPlayerController swaps it in
     * onCreated and onAttached and clears it in onRelease and detachPlayer. Between those calls
     * the fragment still calls into the wrapper, and isVideoPlayerControllerAvailable tells
     * whether a controller is actually set.
     */
    private final VideoPlayerControllerWrapper mController =
            new VideoPlayerControllerWrapper();
    /**
     * Runs the tasks added by PlayerPreProcessTaskSetuper. Only after they report success does
     * startPreProcess hand the playlist seed to mPlayerControllerParams. onSaveInstanceState
     * cancels them, and onStart re-adds and restarts them when wasCanceled is true.
     */
    private final PreProcessTaskManager mPreProcessTaskManager = new PreProcessTaskManager();
    private final PlayerErrorDialogController mErrorDialogController =
            new PlayerErrorDialogController();
    /**
     * Collects the service interface, playlist seed and surface holder that createPlayer needs.
     * These arrive from separate paths: service connection, preprocessing completion and surface
     * creation. Each path calls initPlayer, and createPlayer and attachPlayer return early until
     * isReadyToCreate holds, so whichever input arrives last starts the player.
     */
    private final VideoPlayerControllerWrapper.Params mPlayerControllerParams =
            new VideoPlayerControllerWrapper.Params();
    /**
     * Remembers the playlist seed against the service when the player is detached in detachPlayer.
     * onStart reads it back to resume the same playlist, and onDestroy removes it.
     */
    private final SavedPlaylistSeedController mSavedPlaylistSeedController =
            new SavedPlaylistSeedController();
    private final BgPlayDisableToastShower mBgPlayDisableToastShower =
            new BgPlayDisableToastShower();
    /**
     * Given to OrientationManager, which exists only on API 28 and above. It lets the manager show
     * the controls and ask whether they are visible, and it reports false before a
     * ShowHideController has been created.
     */
    private final OrientationManager.ShowUiStrategy mShowUiStrategy =
            new OrientationManager.ShowUiStrategy() {
        @Override
        public void showUi() {
            showControllers(true);
        }
        @Override
        public boolean isUiShowing() {
            if (mShowHideController == null) {
                return false;
            }
            return mShowHideController.isShowing();
        }
    };
    /**
     * Registered in onStart and cleared in onStop. It reapplies the horizontal navigation-bar
     * margin to the controller group and the action bar padding. It does nothing once the fragment
     * is detached and mActivity is null.
     */
    private final ScapeModeHelper.ScapeModeChangeListener mScapeModeChangeListener =
            new ScapeModeHelper.ScapeModeChangeListener() {

                @Override
                public void onScapeModeChanged() {
                    if (mActivity == null) {
                        return;
                    }
                    if (mRootView != null) {
                        RelativeLayout controllerGroup = (RelativeLayout)
                                mRootView.findViewById(R.id.controller_group);
                        if (controllerGroup != null) {
                            WindowUtils.adjustHorizontalMarginForNavibar(controllerGroup, mActivity);
                        }
                    }
                    if (mActionBarController != null) {
                        mActionBarController.updateHorizontalPaddingForNavibar();
                    }
                }
            };

    private final SceneSearchManagerWrapper.Listener mSceneSearchListener =
            new SceneSearchManagerWrapper.Listener() {

                // Forwards scene-search progress to the controller view. When scene search stops,
                // the chosen position and the resume decision go through onStopSceneSearch.
                @Override
                public void onProgressUpdate(int progress) {
                    if (mControllerView != null) {
                        mControllerView.progressUpdatedDuringSceneSearch(progress);
                    }
                }

                @Override
                public void onStop(int position, boolean shouldPlay) {
                    onStopSceneSearch(position, shouldPlay);
                }
            };

    /**
     * Declared after mSceneSearchListener because Java runs field initializers in textual order.
     * If this field came first, the wrapper would be built with a null listener.
     */
    private final SceneSearchManagerWrapper mSceneSearchManagerWrapper =
            new SceneSearchManagerWrapper(mSceneSearchListener);

    /**
     * Created only on API 24 and above in onViewCreated, and destroyed in onDestroyView. Size
     * changes reach adjustLayoutWithNavigationBar with real dimensions, which also updates the
     * screen size held by mPlayerViewsController.
     */
    private final WindowSizeChangeNotifier.OnWindowSizeChangeListener mOnWindowSizeChangeListener =
            new WindowSizeChangeNotifier.OnWindowSizeChangeListener() {

                @Override
                public void onWindowSizeChanged(int screenWidth, int screenHeight) {
                    adjustLayoutWithNavigationBar(screenWidth, screenHeight);
                }
            };
    /**
     * Receives gesture and surface events from mPlayerViewsController. It must be declared above
     * mPlayerViewsController, whose initializer reads it together with mController and
     * mPlayerControllerParams.
     */
    private final PlayerViewsController.Listener mControllerListener =
            new PlayerViewsController.Listener() {

                @Override
                public void onScaling(float deltaX, float deltaY, float distanceY) {
                    // While the user pinches, the play controls are hidden at once and the extra
                    // reverse target view (the scale indicator group set in
                    // prepareControllerViewGroup) is shown. onScaleEnd hides that view again after
                    // 3000 ms.
                    if (mShowHideController != null && mShowHideController.isShowing()) {
                        hidePlayController(0);
                    }
                    if (mShowHideController != null && !mShowHideController
                            .isShowExtraReverseView()) {
                        mShowHideController.showExtraReverseTargetView();
                    }
                }

                @Override
                public void onScaleEnd(float viewDistance) {
                    if (mShowHideController != null) {
                        mShowHideController.hideExtraReverseTargetView(3000);
                    }
                }

                @Override
                public void onSingleTapConfirmed(boolean isTapPlayBackArea, boolean isVideoArea) {
                   // Taps outside the video area never toggle the controls; they only bring back
                   // the navigation. Inside the video area, a tap on the playback area toggles the
                   // controls between hidden and shown-with-delayed-hide.
                   if (isVideoArea) {
                        if (mShowHideController != null && isTapPlayBackArea) {
                            if (mShowHideController.isShowing()) {
                                hidePlayController(0);
                            } else {
                                showControllers(true);
                            }
                        }
                    } else if (mShowHideController != null) {
                        mShowHideController.showNavigation();
                    }
                }

                @Override
                public void onDoubleTap() {
                    // Double tap is ignored while a zoom is in progress. mIsZooming is set by
                    // onZoomStarted and cleared by onZoomFinish.
                    if (mShowHideController != null && !mIsZooming) {
                        if (mShowHideController.isShowing()) {
                            hidePlayController(0);
                        } else {
                            showControllers(true);
                        }
                    }
                }

                @Override
                public void onScroll(float distanceX, float distanceY, float focusY) {
                    if (mShowHideController != null && mShowHideController.isShowing()) {
                        hidePlayController(0);
                    }
                    if (mShowHideController != null) {
                        if (mShowHideController.isShowExtraReverseView()) {
                            mShowHideController.hideExtraReverseTargetView(3000);
                            mShowHideController.hideNavigation(3000);
                        } else {
                            mShowHideController.showExtraReverseTargetView();
                            mShowHideController.showNavigation();
                        }
                    }
                }

                @Override
                public void onPagePositionChanged(int position,
                        SurfaceHolderWrapper holderWrapper) {
                    // Page scrolling is disabled until the new track is set up, because
                    // setupPlayer turns it back on. The service is then moved to the new playlist
                    // position with that page's surface, and the new page is fitted to full
                    // screen.
                    mPlayerViewsController.setPageScrollEnable(false);
                    mController.setPlaylistPosition(position, holderWrapper);
                    mPlayerViewsController.fitScreenToFullScreen(position);
                }

                @Override
                public void onSurfaceCreated(boolean hasSurface) {
                    // A surface can appear after the service and the preprocessing are already
                    // done, so this path also starts the player. The availability check stops a
                    // second controller from being created when the surface is recreated while one
                    // already exists.
                    if (hasSurface && !mController.isVideoPlayerControllerAvailable()) {
                        initPlayer();
                    }
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    // Stores the new size in the metadata, then allows scaling only for on-device
                    // playback with both dimensions positive. Auto-hide is allowed when either
                    // dimension is non-zero. For example, a size of 0x0 turns hide off; if it had
                    // been on, the controls are shown and stay up. A later 1920x1080 turns hide
                    // back on and hides them.
                    mVideoMetadata.setWidth(width);
                    mVideoMetadata.setHeight(height);
                    boolean enabled = isPlayingOnDevice() && isValidVideoSize();
                    mPlayerViewsController.setScalingEnable(enabled);
                    if (mShowHideController != null) {
                        boolean hideEnabledBeforeUpdate = mShowHideController.isHideEnabled();
                        boolean enable = width != 0 || height != 0;
                        mShowHideController.enableHide(enable);
                        if (hideEnabledBeforeUpdate && !mShowHideController.isHideEnabled()) {
                            showControllers(true);
                        } else if (!hideEnabledBeforeUpdate && mShowHideController.isHideEnabled()) {
                            hideControllers(0);
                        }
                    }
                }

                @Override
                public void onZoomStarted() {
                    mIsZooming = true;
                }

                @Override
                public void onZoomFinish() {
                    mIsZooming = false;
                }

                @Override
                public void onPageScrollStarted() {
                    // Scrolling between pages asks the background colour controller to keep the
                    // controller background on, and onPageScrollFinished releases that request.
                    // onPageScrolling re-requests it only if it is not already set.
                    mBGCController.setRequestedForController(true, mRootView.getRootView());
                }

                @Override
                public void onPageScrollFinished() {
                    mBGCController.setRequestedForController(false, mRootView.getRootView());
                }

                @Override
                public void onPageScrolling() {
                    if (!mBGCController.isRequestForController()) {
                        mBGCController.setRequestedForController(true, mRootView.getRootView());
                    }
                }
    };

    /**
     * Its constructor takes the listener, the controller wrapper and the params object, so all
     * three fields must be initialised above this line.
     */
    private final PlayerViewsController mPlayerViewsController =
            new PlayerViewsController(mControllerListener, mController, mPlayerControllerParams);
    /**
     * Created once in onCreateView and kept while the fragment lives, so it outlives view
     * recreation. It is re-fed capability and metadata every time the view is built.
     */
    private PlayerOptionMenuController mOptionMenuController;
    private ShowHideController mShowHideController;
    private LoadingViewController mLoadingViewController;

    private LayoutInflater mInflater;
    private PlayerControllerView mControllerView;

    /**
     * Whether playback should start on its own when the player becomes ready. It is consumed (set
     * to false) by setPlaybackStatus, onAttached and autoStartPlayback, and recomputed by
     * setAutoStartPlayback in onStop.
     */
    private boolean mAutoStartPlayback;
    /**
     * Set once by handlePlaybackError and saved across recreation. While true, onCreateView
     * returns no view and onStart only re-shows the error dialog.
     */
    private boolean mIsError;
    private Activity mActivity;
    private ViewGroup mRootView;
    private String mMimeType;
    private PlaylistSeed mPlaylistSeed;
    private VideoMetadata mVideoMetadata;
    /**
     * True between setupPlayer and the next release, detach, controller change or view
     * destruction. onStart and onResume use it to decide whether initPlayer must run again.
     */
    private boolean mIsReadyToPlay;
    /**
     * Set at the end of onSaveInstanceState and cleared in onStart (and also in onResume on API
     * 23). While set, createPlayer, attachPlayer and the delete dialog are skipped, and dialog
     * display is deferred through mErrorDialogController.
     */
    private boolean mIsSavedInstanceStateCalled;
    private Capability mCapability;
    private ScreenRotateController mScreenRotateController;
    private ConnectedManagerWrapper mConnectionManager;
    /**
     * The orientation and font scale last applied to the layout. onConfigurationChanged compares
     * against them and rebuilds the controller group only when one of them differs.
     */
    private float mFontScale;
    private int mOrientation;
    private WindowSizeChangeNotifier mWindowSizeChangeNotifier;
    private ActionBarController mActionBarController;
    private boolean mIsZooming;
    private ScapeModeHelper mScapeModeHelper;
    /**
     * True from onTrackChangeStarted until onTrackChanged. During that span setPlaybackStatus and
     * autoStartPlayback do nothing.
     */
    private boolean mIsTrackChanging;
    /**
     * Set when the sound settings menu is opened and cleared by the matching onActivityResult.
     * While set, the loading indicator is not shown, the controls are not auto-hidden on menu
     * close, and only the seek bar is shown after a rotation.
     */
    private boolean mUserIsNavigatingSoundMenu;
    private IntentExtraMetadata mExtraMetadata;
    private boolean mIsRemotePlayback;
    /**
     * Set when createPlayer starts remote playback. While set, showControllers does nothing and
     * prepareControllerViewGroup keeps the loading indicator. It is cleared at the first
     * onPlaybackStarted.
     */
    private boolean mIsStartingRemotePlayback;
    /**
     * When true, initPlayer attaches to an existing service player instead of creating one. onStop
     * always sets it, and it is cleared after a successful attach, an attach error or a controller
     * change.
     */
    private boolean mShouldAttachVideoPlayerService;
    private boolean mHQPushAvailable;
    /**
     * Taken from the arguments with a default of true. When false, showCastOptionIfAvailable
     * leaves the cast menu item untouched.
     */
    private boolean mThrowable;
    private NfcAdapter mNfcAdapter;
    private IddCinemaScreenEventDelegate mCinemaScreenEventDelegate;
    private OrientationManager mOrientationManager;

    /**
     * Creates a new instance of PlayerFragment.
     *
     * @param intent                   The intent.
     * @param isRemotePlayback         true if in remote playback.
     * @param isHqAvailable            true if hq push available.
     * @param autoStartPlayback        true if the playback automatically starts. Otherwise false.
     * @param throwable                true if throwable.
     * @return The new instance of PlayerFragment.
     */
    public static PlayerFragment newInstance(Intent intent, boolean isRemotePlayback,
            boolean isHqAvailable, boolean autoStartPlayback, boolean throwable) {
        // The Intent travels inside the arguments bundle under "intent", and later methods read it
        // back from there rather than from the activity.
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        args.putBoolean(BUNDLE_KEY_IS_REMOTE_PLAYBACK, isRemotePlayback);
        args.putBoolean(BUNDLE_KEY_HQ_AVAILABLE, isHqAvailable);
        args.putBoolean(BUNDLE_AUTO_START, autoStartPlayback);
        args.putBoolean(BUNDLE_KEY_THROWABLE, throwable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The ScapeModeHelper lives from attach to detach. Its listener is only connected between
        // onStart and onStop.
        super.onAttach(activity);
        mActivity = activity;
        mScapeModeHelper = new ScapeModeHelper(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the method returns before any field is set up, so nothing below runs.
        Bundle arguments = getArguments();
        if (arguments == null) {
            Logger.e("arguments are null.");
            return;
        }

        // Records the current orientation so later configuration changes can be detected.
        mOrientation = mActivity.getResources().getConfiguration().orientation;

        // On recreation, auto-start, error state, mime type, stretch mode, the subtitle-dialog
        // reopen flag and the attach flag come from saved state. On first creation, auto-start
        // comes from the arguments and defaults to true.
        if (savedInstanceState != null) {
            mAutoStartPlayback = savedInstanceState.getBoolean(BUNDLE_AUTO_START);
            mIsError = savedInstanceState.getBoolean(BUNDLE_KEY_ERROR_STATE, false);
            mMimeType = savedInstanceState.getString(BUNDLE_MIME_TYPE);
            mPlayerViewsController.setStretchVideo(
                    savedInstanceState.getBoolean(BUNDLE_KEY_STRETCH_VIDEO, false));
            mDialogCallbackReceiver
                    .setShouldReopenSubtitleDialog(
                            savedInstanceState.getBoolean(BUNDLE_KEY_REOPEN_SUBTITLE_DIALOG));
            mShouldAttachVideoPlayerService = savedInstanceState.getBoolean(
                    BUNDLE_SHOULD_ATTACH_VIDEO_PLAYER_SERVICE);
        } else {
            mMimeType = null;
            mAutoStartPlayback = arguments.getBoolean(BUNDLE_AUTO_START, true);
        }
        mIsRemotePlayback = false;

        final Intent intent = (Intent)arguments.get("intent");
        // Setting the extras class loader lets the application's own Parcelable types, such as the
        // playlist seed and capability, be read back out of the Intent extras.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        mExtraMetadata = new IntentExtraMetadata(intent);

        mIsRemotePlayback = arguments.getBoolean(BUNDLE_KEY_IS_REMOTE_PLAYBACK, false);
        mHQPushAvailable = arguments.getBoolean(BUNDLE_KEY_HQ_AVAILABLE, false);
        mThrowable = arguments.getBoolean(BUNDLE_KEY_THROWABLE, true);
        // A mime type restored from saved state takes priority over the Intent type. setupPlayer
        // may still fill it in from the video metadata later.
        if (mMimeType == null) {
            mMimeType = intent.getType();
        }
        mPlayerViewsController.setIsRemote(mIsRemotePlayback);

        // A seed passed directly in the Intent wins. Otherwise one is built from the Intent data.
        // If neither is available, creation fails with IllegalArgumentException.
        mPlaylistSeed = intent.getParcelableExtra("playlist_seed");
        if (mPlaylistSeed == null) {
            mPlaylistSeed = PlaylistSeed.createFromIntent(getActivity(), intent, mExtraMetadata);
        }
        if (mPlaylistSeed == null) {
            throw new IllegalArgumentException("must input uri or playlist seed in the Intent");
        }

        // A capability passed in the Intent wins. Otherwise it is derived from the Intent, the
        // remote flag and the seed.
        mCapability = intent.getParcelableExtra("capability_prefs");
        if (mCapability == null) {
            mCapability = CapabilityFactory.createCapability(mActivity, intent, mIsRemotePlayback,
                    mPlaylistSeed);
        }

        // The "attach_player" extra overrides the restored attach flag and is then removed. A
        // recreated fragment reads the same Intent object from its arguments, so it will fall back
        // to its saved-state value instead of seeing the extra again.
        mShouldAttachVideoPlayerService = intent.getBooleanExtra("attach_player",
                mShouldAttachVideoPlayerService);
        intent.removeExtra("attach_player");

        setHasOptionsMenu(true);

        mBgPlayDisableToastShower.init(mActivity);
        mScreenRotateController = new ScreenRotateController(mActivity);
        mConnectionManager = new ConnectedManagerWrapper(mActivity);

        mCinemaScreenEventDelegate = new IddCinemaScreenEventDelegate();
        String launcherPackage = ActivityUtil.getLauncherPackage(mActivity);
        // When the reported launcher package equals this literal, the screen event delegate
        // records the launch as coming from IddCinemaScreenName.CAMERA.
        if ("com.velnenor.cinemapro".equals(launcherPackage)) {
            mCinemaScreenEventDelegate.setLaunchedFrom(IddCinemaScreenName.CAMERA);
        }
        // The orientation manager exists only on API 28 and above. It is enabled here and again in
        // onStart, disabled in onStop, and disabled once more in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mOrientationManager = new OrientationManager(getActivity(), mShowUiStrategy);
            mOrientationManager.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaving the background state restores the normal colours that onStop set when the screen
        // went off.
        if (mBGCController.isSetBackground()) {
            mBGCController
                    .setIsBackground(false, mRootView.getRootView(), mPlayerViewsController);
        }

        // Only on API 23 is the saved-state flag reset here; on every version it is also reset in
        // onStart.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            mIsSavedInstanceStateCalled = false;
        }

        // If not in error, not yet ready, and all inputs are present, the player is started.
        // Otherwise only the surface is re-prepared, for example after onPause destroyed it
        // outside multi-window mode.
        if (!mIsError && !mIsReadyToPlay && mPlayerControllerParams.isReadyToCreate()) {
            initPlayer();
        } else {
            mPlayerViewsController.prepareSurfaceIfNecessary();
        }

        setupNFCBeamPush(mActivity);

        // A subtitle dialog that was open before recreation is reopened once, and the flag is
        // cleared so it is not reopened again.
        if (mDialogCallbackReceiver.shouldReopenSubtitleDialog()) {
            if (mOptionMenuController != null) {
                mOptionMenuController.startStreamSelection(IPlayer.StreamType.Subtitle);
            }
            mDialogCallbackReceiver.setShouldReopenSubtitleDialog(false);
        }
    }

    private void setupNFCBeamPush(Activity activity) {
        // getDefaultAdapter returns null on devices without NFC, and then no beam callback is
        // installed. Clearing the static URIs first lets the callback supply the URI when a beam
        // starts.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mNfcAdapter == null) {
            return;
        }

        mNfcAdapter.setBeamPushUris(null, activity);
        mNfcAdapter.setBeamPushUrisCallback(new NfcAdapter.CreateBeamUrisCallback() {
            @Override
            public Uri[] createBeamUris(NfcEvent event) {
                // The MediaStore URI is preferred and the raw video URI is the fallback. When
                // metadata is not loaded yet the callback returns null, so nothing is offered.
                Uri[] uris = null;

                if (mVideoMetadata != null) {
                    Uri uri = mVideoMetadata.getMediaStoreUri();
                    uri = uri == null ? mVideoMetadata.getUri() : uri;
                    uris = new Uri[] {uri};
                }
                return uris;
            }
        }, activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // In the error state no view is created, so onViewCreated does not run and only the error
        // dialog shown by onStart remains.
        if (mIsError) {
            return null;
        }

        setActionBarTitle();

        // Makes the hardware volume keys control the music stream while the player view exists.
        // onDestroyView restores the default.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // getService may not be connected yet. The listener added here stores the binder and calls
        // initPlayer once the connection arrives, so a null interface at this point is recovered
        // later.
        if (mPlayerControllerParams.getPlayerServiceInterface() == null) {
            VideoPlayerServiceConnectionHandler serviceConnectionHandler =
                    PlayerServiceHandleable.Accessor.get(mActivity);
            serviceConnectionHandler.addListener(mServiceConnectionHandlerListener);
            IVideoPlayerService servicePlayerInterface = serviceConnectionHandler.getService();
            mPlayerControllerParams.setPlayerServiceInterface(servicePlayerInterface);
        }

        mInflater = inflater;
        View rootView = mInflater.inflate(R.layout.player_fragment, container, false);
        StreamMetadata streamMetadata = null;
        // Stream metadata saved by onSaveInstanceState is restored into the options menu so stream
        // choices survive recreation.
        if (savedInstanceState != null) {
            streamMetadata = savedInstanceState.getParcelable(BUNDLE_STREAM_METADATA);
        }

        if (mOptionMenuController == null) {
            mOptionMenuController = new PlayerOptionMenuController(mActivity,
                    mOptionMenuActionListener);
        }
        mOptionMenuController.updateCapability(mCapability);
        mOptionMenuController.updateMetadata(mVideoMetadata);
        mOptionMenuController.updateStreamMetadata(streamMetadata);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases everything tied to the view. destroyView nulls mRootView and clears the surface
        // holder before the show/hide and loading controllers are dropped, and the service
        // connection listener is removed so that a late connection does not call initPlayer on a
        // dead view.
        super.onDestroyView();
        if (mScreenRotateController != null) {
            mScreenRotateController.stopOnOrientationEventListener();
        }
        if (mWindowSizeChangeNotifier != null) {
            mWindowSizeChangeNotifier.destroy();
            mWindowSizeChangeNotifier = null;
        }
        mPreProcessTaskManager.clear();

        if (mShowHideController != null) {
            mShowHideController.cancelShowHideRequest();
        }
        mDialogCallbackReceiver.unregister(mActivity);
        if (mActionBarController != null) {
            mActionBarController.destroy(mMenuVisibilityListener);
        }
        mSceneSearchManagerWrapper.destroy();
        destroyView();

        mShowHideController = null;
        mLoadingViewController = null;
        mPlayerViewsController.destroy();
        mPlayerControllerParams.setPlaylistSeed(null);

        PlayerServiceHandleable.Accessor.get(mActivity)
                .removeListener(mServiceConnectionHandlerListener);
        mActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView. It drops resume data and the seed stored in the service, and
        // stops rotation and orientation tracking.
        super.onDestroy();
        mPlayerResumeParams.clearAll();
        mSavedPlaylistSeedController.removeSavedPlaylistSeed(
                mPlayerControllerParams.getPlayerServiceInterface());
        if (mScreenRotateController != null) {
            mScreenRotateController.destroy();
            mScreenRotateController = null;
        }
        if (mOrientationManager != null) {
            mOrientationManager.disable();
        }
        mBgPlayDisableToastShower.destroy();
    }

    @Override
    public void onDetach() {
        // mActivity becomes null here. Callbacks that check mActivity, such as startPreProcess's
        // done and finishMe, then do nothing.
        mActivity = null;
        mScapeModeHelper.destroy();
        mScapeModeHelper = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_AUTO_START, mAutoStartPlayback);
        outState.putBoolean(BUNDLE_KEY_ERROR_STATE, mIsError);
        outState.putString(BUNDLE_MIME_TYPE, mMimeType);
        outState.putBoolean(BUNDLE_KEY_REOPEN_SUBTITLE_DIALOG,
                mDialogCallbackReceiver.shouldReopenSubtitleDialog());
        if (mOptionMenuController != null) {
            outState.putParcelable(BUNDLE_STREAM_METADATA,
                    mOptionMenuController.getStreamMetadata());
        }
        if (mPlayerViewsController.hasSurface()) {
            outState.putBoolean(BUNDLE_KEY_STRETCH_VIDEO,
                    mPlayerViewsController.isVideoStretched());
        }
        UserSetting userSetting = UserSetting.getInstance(mActivity);
        if (userSetting.isBackgroundPlay() && isEnableBackgroundPlayback()) {
            outState.putBoolean(BUNDLE_SHOULD_ATTACH_VIDEO_PLAYER_SERVICE, true);
        }
        mPreProcessTaskManager.cancel();
        mPreProcessTaskManager.saveState(outState);

        mIsSavedInstanceStateCalled = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In the error state the view setup is skipped because onCreateView returned no view.
        if (mIsError) {
            return;
        }
        mOrientation = mActivity.getResources().getConfiguration().orientation;
        mFontScale = mActivity.getResources().getConfiguration().fontScale;
        if (mScreenRotateController != null) {
            mScreenRotateController.setOrientationDegree(mOrientation);
        }
        if (mOptionMenuController != null) {
            mOptionMenuController.updateMenus();
        }
        // Everything below depends on mRootView. It is cleared again in destroyView.
        mRootView = (ViewGroup)view.findViewById(R.id.player_fragment);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mWindowSizeChangeNotifier = new WindowSizeChangeNotifier(mRootView,
                    mOnWindowSizeChangeListener);
        }

        // Screen capture permission comes from the playlist seed parameters.
        mPlayerViewsController.init(mActivity, mRootView,
                mPlaylistSeed.getParams().isScreenCaptureAllowed(mActivity));
        mActionBarController = new ActionBarController(mActivity, mMenuVisibilityListener);
        RelativeLayout controllerGroup = (RelativeLayout)view.findViewById(R.id.controller_group);
        initializeControllerViewGroup(controllerGroup);
        initializeShowHideController(true);
        showLoadingIndicator();
        // An unsupported mime type or URI goes straight to handlePlaybackError with a local
        // message, so preprocessing and the dialog receiver are never started for that content.
        if (VideoTypeChecker.isUnsupportedFormat(mMimeType)
                || VideoTypeChecker.isUnsupportedUri(mPlaylistSeed.getParams().getUri())) {
            Bundle bundle = new Bundle();
            bundle.putString("error_message",
                    getString(R.string.mv_dialog_body_unsupported_file_txt));
            handlePlaybackError(bundle);
        } else {
            // The task list is rebuilt from scratch each time the view is created. The attach flag
            // tells the setuper whether the player will be attached or created.
            mPreProcessTaskManager.clear();
            PlayerPreProcessTaskSetuper.addTasks(mPreProcessTaskManager, mActivity, mPlaylistSeed,
                    mCapability, mShouldAttachVideoPlayerService);
            startPreProcess();
            // The dialog callback receiver is registered only in the playable path. It is
            // unregistered in onDestroyView.
            mDialogCallbackReceiver.register(mActivity, mController);
        }
    }

    private void startPreProcess() {
        // Preprocessing completes asynchronously. If the activity is gone or finishing, the result
        // is dropped. On success the seed is handed to the params and the player starts; on
        // failure the player screen is finished.
        mPreProcessTaskManager.start(
                new PreProcessTaskManager.PreProcessTaskCallback() {
                    @Override
                    public void done(boolean isSucceed) {
                        if (mActivity == null || mActivity.isFinishing()) {
                            return;
                        }
                        if (isSucceed) {
                            mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
                            initPlayer();
                        } else {
                            finishMe();
                        }
                    }
                });
    }

    /**
     * Starting is postponed when Wi-Fi is on and remote playback was requested but no DLNA or cast
     * device is connected. A later initPlayer call must retry.
     */
    private void initPlayer() {
        // If WiFi is ON, the remote device is selected and no dlna/cast device are available,
        // the video cannot be played. In that case the initPlayer is postponed.
        ConnectedManagerWrapper connectionManager = mConnectionManager;
        if (connectionManager.isWiFiConnected() && mIsRemotePlayback) {
            PlayOnManagerInterface playOnManager = getPlayOnManager();
            if (playOnManager != null && !playOnManager.isConnectedToDlnaOrCastDevice()) {
                return;
            }
        }

        if (mShouldAttachVideoPlayerService) {
            attachPlayer();
        } else {
            createPlayer();
        }
    }

    /**
     * Sends the seed, configuration, surface and listeners to the service. The outcome arrives
     * asynchronously through mPlayerServiceListener.onCreated or onCreateError. A RemoteException
     * is only logged, leaving no controller.
     */
    private void createPlayer() {
        if (mIsSavedInstanceStateCalled || !mPlayerControllerParams.isReadyToCreate()) {
            return;
        }

        VideoConfig.Builder configBuilder = new VideoConfig.Builder();
        configBuilder.setNeedToLockBitmapManager(false);
        MediaButtonControl.Builder controlBuilder = new MediaButtonControl.Builder();
        controlBuilder.setIsEnableWinding(mCapability.isEnableWinding());
        Intent intent = (Intent)getArguments().get("intent");
        try {
            mPlayerControllerParams.getPlayerServiceInterface().create(
                mPlayerControllerParams.getPlaylistSeed(), configBuilder.build(),
                        isPlayingOnDevice(), isPauseBeforeSeek(),
                        controlBuilder.build(), mMediaPlayerListener,
                        mPlayerServiceListener,
                        new SurfaceHolderWrapper(
                    mPlayerControllerParams.getSurfaceHolder()),
                    mCapability, intent);
        } catch (RemoteException e) {
            Logger.e("failed to create VideoPlayerController");
        }

        // Remote playback starts with the controls suppressed until the first onPlaybackStarted.
        if (!isPlayingOnDevice()) {
            mIsStartingRemotePlayback = true;
        }
        if (mControllerView != null) {
            mControllerView.destroy();
        }
        // The loading indicator is shown only when there is a surface to show it over.
        if (mPlayerViewsController.hasSurface()) {
            showLoadingIndicator();
        }
    }

    /**
     * Requests that the service hand back its existing controller. The result comes through
     * onAttached or onAttachError, and onAttachError falls back to createPlayer.
     */
    private void attachPlayer() {
        if (mIsSavedInstanceStateCalled || !mPlayerControllerParams.isReadyToCreate()) {
            return;
        }
        try {
            mPlayerControllerParams.getPlayerServiceInterface().attach(
                    mPlayerServiceListener);
        } catch (RemoteException e) {
            Logger.e("failed to attach VideoPlayerController");
        }
    }

    /**
     * Called when the controller is created, attached or ready. It refreshes metadata, computes
     * the resume position with getSeekToPosition before the controller view is built (that view
     * reads mPlayerResumeParams), rebuilds the controller view and options menu, then marks the
     * player ready and reports screen and playback events.
     */
    private void setupPlayer(VideoPlayerControllerWrapper controller) {
        int duration = controller.getDuration();
        mVideoMetadata = controller.getVideoMetadata();
        updateVideoMetadataToOptionMenuController(mVideoMetadata);
        mPlayerResumeParams.setPlayPosition(getSeekToPosition());
        mPlayerResumeParams.setDuration(duration);
        destroyControllerView();
        mPlayerViewsController.setPageScrollEnable(true);
        prepareControllerViewGroup(mVideoMetadata);
        // Fills in the mime type from the metadata only if neither saved state nor the Intent
        // supplied one.
        if (mMimeType == null) {
            mMimeType = mVideoMetadata != null ? mVideoMetadata.getMimeType() : null;
        }
        prepareOptionsMenu();
        // Reopens a subtitle dialog that was pending when the player was not ready in onResume.
        if (mDialogCallbackReceiver.shouldReopenSubtitleDialog()) {
            if (mOptionMenuController != null) {
                mOptionMenuController.startStreamSelection(IPlayer.StreamType.Subtitle);
            }
            mDialogCallbackReceiver.setShouldReopenSubtitleDialog(false);
        }
        mIsReadyToPlay = true;
        if (mVideoMetadata != null) {
            Uri videoUri = mVideoMetadata.getUri();
            if (videoUri != null) {
                mCinemaScreenEventDelegate.trackScreenEventIfNeed(videoUri.getPath());
            }
            sendVideoPlaybackEvent(mVideoMetadata, duration);
            showCastCautionDialog(mVideoMetadata);
        }
    }

    private void sendVideoPlaybackEvent(VideoMetadata metadata, int duration) {
        // When the file is tracked by IddCinemaHelper, that replaces the generic playback event
        // and the method returns.
        Uri uri = metadata.getUri();
        File file = PathUtils.getFile(uri);
        if (file != null && IddCinemaHelper.trackPlayEventIfNeeded(file.getAbsolutePath())) {
            return;
        }
        // The content type is the first match in this order: time-shift, high frame rate metadata,
        // then the HDR and 4K combinations, then URI-based high frame rate, then slow motion, with
        // NORMAL as the default. The three HDR/4K branches together cover any HDR or 4K video, so
        // the URI checks are only reached when it is neither.
        IddVideoPlaybackEvent.VideoContentType type =
                IddVideoPlaybackEvent.VideoContentType.NORMAL;
        String uriString = uri != null ? uri.toString() : null;
        String captureRateType = IddSlowMotionUtil.getCaptureRateType(uriString);
        // A video counts as 4K if either the decoded size or the original size qualifies, for
        // example a 4K original that is decoded at a smaller size.
        boolean is4K = Utils.is4K(metadata.getWidth(), metadata.getHeight())
                || Utils.is4K(metadata.getOriginalWidth(), metadata.getOriginalHeight());
        if (metadata.isTimeShiftVideo()) {
            type = IddVideoPlaybackEvent.VideoContentType.TIMESHIFT;
            captureRateType = "P120F";
        } else if (metadata.isHighFrameRate()) {
            type = IddVideoPlaybackEvent.VideoContentType.V120F;
            captureRateType = "120F";
        } else if (metadata.isHdr() && is4K) {
            type = IddVideoPlaybackEvent.VideoContentType.V4K_HDR;
        } else if (metadata.isHdr() && !is4K) {
            type = IddVideoPlaybackEvent.VideoContentType.HDR;
        } else if (!metadata.isHdr() && is4K) {
            type = IddVideoPlaybackEvent.VideoContentType.V4K;
        } else if (IddSlowMotionUtil.isHighFrameRate(uriString)) {
            type = IddVideoPlaybackEvent.VideoContentType.HIGH_FRAME_RATE;
        } else if (IddSlowMotionUtil.isSlowMotion(uriString)) {
            type = IddVideoPlaybackEvent.VideoContentType.SLOW_MOTION;
        }
        // The location is CAMERA for camera content, then ONLINE if the URI is online content, and
        // LOCAL otherwise.
        IddVideoPlaybackEvent.Location location;
        if (metadata.isCameraContent()) {
            location = IddVideoPlaybackEvent.Location.CAMERA;
        } else if (VideoTypeChecker.isOnlineContent(mActivity, uri)) {
            location = IddVideoPlaybackEvent.Location.ONLINE;
        } else {
            location = IddVideoPlaybackEvent.Location.LOCAL;
        }
        IddVideoPlaybackEvent.trackEvent(type, location, duration, captureRateType,
                metadata.getMimeType(), metadata.getDateTaken());
    }

    /**
     * Applies the start decision after create or ready. Nothing happens during a track change. It
     * seeks only to a positive resume position, so position 0 causes no seek. Playback then starts
     * if shouldRestart holds (and the auto-start flag is consumed) or is paused.
     */
    private void setPlaybackStatus(boolean seekToResumePosition) {
        if (mIsTrackChanging) {
            return;
        }
        if (mPlayerResumeParams.getPlayPosition() > 0 && seekToResumePosition) {
            mController.seekTo(mPlayerResumeParams.getPlayPosition());
        }
        if (shouldRestart()) {
            mController.play();
            mAutoStartPlayback = false;
        } else {
            mController.pause();
        }
    }

    private final VideoPlayerServiceListener mPlayerServiceListener =
            new VideoPlayerServiceListener() {
                @Override
                public IBinder asBinder() {
                    return null;
                }

                @Override
                public void onCreated(final IVideoPlayerController controller)
                        throws RemoteException {
                    // If the surface disappeared before the service answered, the new controller
                    // is not adopted and the screen stays as it is.
                    if (!mPlayerViewsController.hasSurface()) {
                        return;
                    }
                    mController.setVideoPlayerController(controller);
                    mPlayerViewsController
                            .moveCurrentPagePosition(mController.getVideoMetadata());
                    mPlayerViewsController.setScreenTransparent(true);
                    setupPlayer(mController);
                    setPlaybackStatus(true);
                    prepareSurfaceIfNecessary();
                }

                @Override
                public void onCreateError(Bundle args) throws RemoteException {
                    handlePlaybackError(args);
                }

                @Override
                public void onAttached(IVideoPlayerController controller) throws RemoteException {
                    if (!mPlayerViewsController.hasSurface()) {
                        return;
                    }

                    // If the fragment already shows a video and the service holds a different
                    // playlist, it does not attach. It hands over its own seed and creates a fresh
                    // player instead.
                    if (mVideoMetadata != null) {
                        PlaylistSeed remotePlaylistSeed = controller.getPlaylistSeed();
                        if (remotePlaylistSeed != null
                                && !remotePlaylistSeed.isSameSeed(mPlaylistSeed)) {
                            // do not attach player if services has another video
                            mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
                            createPlayer();
                            return;
                        }
                    }

                    mController.setVideoPlayerController(controller);
                    // The background-finish listener added in detachPlayer is replaced by the
                    // foreground listener, so end-of-playback handling returns to
                    // mMediaPlayerListener.
                    mController.removeListener(mBGPlaybackFinishListener);
                    mController.addListener(mMediaPlayerListener);
                    mPlayerViewsController.moveCurrentPagePosition(mController.getVideoMetadata());
                    mPlayerViewsController.setScreenTransparent(true);
                    setupPlayer(mController);
                    // Scaling is re-evaluated only when a surface was actually prepared here.
                    if (prepareSurfaceIfNecessary()) {
                        mPlayerViewsController.setScalingEnable(
                                isPlayingOnDevice() && isValidVideoSize());
                    }
                    // Visible controls get a 16 ms progress refresh. Hidden controls are shown
                    // briefly for on-device playback and then auto-hide.
                    if (mShowHideController != null) {
                        if (mShowHideController.isShowing()) {
                            mController.setProgressRefreshInterval(16);
                        } else if (isPlayingOnDevice()) {
                            mShowHideController.showAndDelayedHide();
                        }
                    }
                    // Attaching continues the service's current playback without calling
                    // setPlaybackStatus, so the pending auto-start and attach flags are consumed
                    // here.
                    mAutoStartPlayback = false;
                    mShouldAttachVideoPlayerService = false;
                    mPlayerViewsController.startObservePagerOnTouch();
                }

                @Override
                public void onAttachError() throws RemoteException {
                    // Failure to attach falls back to creating a new player from this fragment's
                    // own seed.
                    mShouldAttachVideoPlayerService = false;
                    mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
                    createPlayer();
                }

                @Override
                public void onChanged(IVideoPlayerController controller) throws RemoteException {
                    // Another client changed the service's controller. Clearing readiness makes
                    // onStart or onResume run initPlayer again.
                    mShouldAttachVideoPlayerService = false;
                    mIsReadyToPlay = false;
                }

                // Returns whether a surface was prepared. If the orientation changed while the
                // player was detached, onConfigurationChanged is replayed so the controller layout
                // matches the current orientation before the video is fitted to the screen.
                private boolean prepareSurfaceIfNecessary() {
                    if (mPlayerViewsController.prepareSurfaceIfNecessary()) {
                        if (mActivity != null) {
                            Resources resources = mActivity.getResources();
                            Configuration config = resources.getConfiguration();
                            if (mOrientation != config.orientation) {
                                onConfigurationChanged(config);
                            }
                        }
                        mPlayerViewsController.fitScreenToFullScreen();
                        return true;
                    }
                    return false;
                }
    };

    private final VideoPlayerControllerListener mMediaPlayerListener =
            new VideoPlayerControllerListenerWrapper() {

        @Override
        public void onPlaybackReady(VideoMetadata metadata, boolean canSeek, boolean canPause,
                int width, int height) {
            // Scaling stays off between ready and started; onPlaybackStarted re-enables it for a
            // valid on-device video.
            mPlayerViewsController.setScalingEnable(false);
            setupPlayer(mController);

            setPlaybackStatus(true);
        }

        @Override
        public void onPlaybackStarted() {
            mPlayerViewsController.setScalingEnable(isPlayingOnDevice() && isValidVideoSize());

            // For remote playback the first start shows the controls and hides loading once,
            // guarded by mIsStartingRemotePlayback. On-device playback hides the controls after
            // 3000 ms.
            if (!isPlayingOnDevice()) {
                if (mIsStartingRemotePlayback) {
                    mIsStartingRemotePlayback = false;

                    showControllers(true);

                    hideLoadingIndicator();
                }
            } else {
                hideControllers(3000);
            }
            mPlayerViewsController.setCenterBufferingIconVisibility(View.GONE);
            mPlayerResumeParams.setIsBuffering(false);

            mPlayerViewsController.startObservePagerOnTouch();
            // Lets the hosting PlayerActivity process its queued work once playback has settled
            // into playing or paused.
            dispatchQueue();
        }

        @Override
        public void onLoadingVideo() {
            mPlayerViewsController.stopObservePagerOnTouch();
            mPlayerViewsController.setPageScrollEnable(false);
        }

        @Override
        public void onPlaybackFinished() {
            // Reaching the end while winding pauses instead of finishing. Otherwise the screen
            // finishes, except in the cinema view modes where needRewindOnPlaybackEnd holds and
            // the controls stay shown without auto-hide.
            if (mControllerView != null && mControllerView.isWinding()) {
                mController.pause();
            } else {
                if (!needRewindOnPlaybackEnd()) {
                    PlayerFragment.this.finishMe();
                    // The resume position is set to the duration because finishing goes through
                    // the transition manager and the fragment remains alive for a while after
                    // finishMe.
                    mPlayerResumeParams.setPlayPosition(mPlayerResumeParams.getDuration());
                } else {
                    showControllers(false);
                }
            }
        }

        @Override
        public void onBuffering() {
            // Controls are forced up during buffering only for on-device playback whose capability
            // enables buffering UI.
            showCenterLoading();
            if (isPlayingOnDevice() && mCapability.isEnableBuffering()) {
                showControllers(true);
            }
            mPlayerResumeParams.setIsBuffering(true);
        }

        @Override
        public void onDurationChange(int duration) {
            mPlayerResumeParams.setDuration(duration);
        }

        @Override
        public void onPlaybackPaused() {
            mPlayerViewsController.setCenterBufferingIconVisibility(View.GONE);
            showControllers(true);
            mPlayerResumeParams.setIsBuffering(false);
            mPlayerViewsController.setScalingEnable(isPlayingOnDevice() && isValidVideoSize());
            mPlayerViewsController.startObservePagerOnTouch();
            dispatchQueue();
        }

        @Override
        public void onRelease() {
            // The service released its controller, so the wrapper lets go of it and readiness is
            // cleared. The next onStart or onResume runs initPlayer again.
            if (mController.isVideoPlayerControllerAvailable()) {
                mController.setVideoPlayerController(null);
            }
            mPlayerViewsController.setCenterBufferingIconVisibility(View.GONE);
            mPlayerResumeParams.setIsBuffering(false);
            mIsReadyToPlay = false;
        }

        @Override
        public void onRequestStreamMetadataCompleted(StreamMetadata metadata) {
            updateStreamMetadataToOptionMenuController(metadata);
        }

        @Override
        public void onPlaybackError(Bundle args) {
            handlePlaybackError(args);
        }

        @Override
        public void onProgressUpdated(int progress) {
            mPlayerResumeParams.setPlayPosition(progress);
        }

        @Override
        public void onPlayableRangeUpdated(int downloadPercent) {
            mPlayerResumeParams.setDownloadPercent(downloadPercent);
        }

        @Override
        public void onTrackChangeStarted() {
            mIsTrackChanging = true;
            mPlayerViewsController.setPageScrollEnable(false);
            mPlayerViewsController.moveCurrentPagePosition(mVideoMetadata);
            if (mShowHideController != null && mShowHideController.isShowing()) {
                hideControllers(0);
            }
            stopSceneSearch();
            if (mLoadingViewController != null) {
                mLoadingViewController.showLoadingIndicator();
            }
            mPlayerViewsController.resetVideoSurfaceView();
            mPlayerResumeParams.clearAll();
            destroyControllerView();
        }

        @Override
        public void onTrackChanged(VideoMetadata metadata) {
            mVideoMetadata = metadata;
            updateVideoMetadataToOptionMenuController(mVideoMetadata);

            // Updating the seed's start position with the new track number, database id and URI
            // makes a later recreation start at the current track instead of the original one.
            PlaylistSeedParams param = mPlaylistSeed.getParams();
            Uri uri = metadata.getUri();
            param.updateStartPosition(
                    metadata.getTrackNumber(),
                    metadata.getDatabaseId(),
                    uri != null ? uri.toString() : null);
            mIsTrackChanging = false;
            mPlayerViewsController.setStretchVideo(false);
            mPlayerViewsController
                    .moveCurrentPagePosition(mController.getVideoMetadata());
            showControllers(true);
        }

        @Override
        public void onMetadataUpdated(VideoMetadata metadata) {
            updateMetadata(metadata);
        }

        private void updateMetadata(VideoMetadata metadata) {
            // Null metadata keeps the previous metadata, but the options menu is refreshed either
            // way.
            if (metadata != null) {
                mVideoMetadata = metadata;
                if (mControllerView != null) {
                    mControllerView.updateMetadata(mVideoMetadata);
                }
                updateVideoMetadataToOptionMenuController(mVideoMetadata);
            }
            prepareOptionsMenu();
        }

        @Override
        public void onFlashCompleted(int numberOfFlashHighlights, boolean success) {
            //No implementation needed for this callback.
        }

        private void dispatchQueue() {
            // The cast assumes the host activity is a PlayerActivity, and the call is skipped
            // after detach.
            if (mActivity != null) {
                ((PlayerActivity) mActivity).dispatchQueue();
            }
        }
    };

    /**
     * Installed by detachPlayer only for background play, while the fragment has no view. It
     * finishes the player screen when background playback ends, unless a cinema mode needs
     * rewinding, and forwards errors.
     */
    private final VideoPlayerControllerListener mBGPlaybackFinishListener =
            new VideoPlayerControllerListenerWrapper() {

        @Override
        public void onPlaybackFinished() {
            if (!needRewindOnPlaybackEnd()) {
                PlayerFragment.this.finishMe();
            }
        }

        @Override
        public void onPlaybackError(Bundle args) {
            handlePlaybackError(args);
        }
    };

    private final IPlayerControllerViewListener mControllerViewListener =
            new IPlayerControllerViewListener() {

        @Override
        public void onEvent(IPlayerControllerViewListener.Event eventType, int progress,
                boolean fromUser) {
            // Seek and wind starts show the controls. Their stops schedule a 3000 ms hide only if
            // playback continues. Progress changes move the scene search when the user drags.
            // Keep-showing shows the controls without auto-hide.
            switch (eventType) {
                case EVENT_START_SEEK:
                    PlayerFragment.this.showControllers(true);
                    break;
                case EVENT_STOP_SEEK:
                    boolean isPlaying =
                            PlayerFragment.this.mController.isPlaying();
                    if (isPlaying) {
                        PlayerFragment.this.hideControllers(3000);
                    }
                    break;
                case EVENT_START_WIND:
                    PlayerFragment.this.showControllers(true);
                    break;
                case EVENT_STOP_WIND:
                    isPlaying =
                    PlayerFragment.this.mController.isPlaying();
                    if (isPlaying) {
                        PlayerFragment.this.hideControllers(3000);
                    }
                    break;
                case EVENT_PROGRESS_CHANGE:
                    onSeekBarProgressChange(progress, fromUser);
                    break;
                case EVENT_START_SCENE_SEARCH:
                    startSceneSearch(progress, false);
                    break;
                case EVENT_SHOW_CONTROLLER:
                    showControllers(true);
                    break;
                case EVENT_SHOW_PLAY_MODE:
                    // The play mode dialog records whether playback was running before pausing, so
                    // the dialog receiver can resume it after dismissal.
                    mDialogCallbackReceiver.setShouldPlayAfterDialogDismiss(
                            mController.isPlaying());
                    DialogFragment playModeSelectDialogFragment =
                            new PlayModeSelectDialogFragment();
                    playModeSelectDialogFragment.show(getFragmentManager(),
                            PlayModeSelectDialogFragment.TAG);
                    PlayerFragment.this.mController.pause();
                    break;
                case EVENT_KEEP_SHOWING_CONTROLLER:
                    PlayerFragment.this.showControllers(false);
                    break;
                case EVENT_MANUAL_ROTATE:
                    if (PlayerFragment.this.mScreenRotateController != null) {
                        PlayerFragment.this.mScreenRotateController
                                .requestOrientation();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTogglePlayPause(boolean isPlaying) {
            showCenterLoading();
        }
    };

    /**
     * When the overflow menu closes during playback, the controls hide after 3000 ms unless the
     * user went into the sound menu. Opening the menu keeps the controls shown.
     */
    private final ActionBar.OnMenuVisibilityListener mMenuVisibilityListener =
            new ActionBar.OnMenuVisibilityListener() {

        @Override
        public void onMenuVisibilityChanged(boolean visible) {
            if (!visible) {
                if (PlayerFragment.this.mController.isPlaying() && !mUserIsNavigatingSoundMenu) {
                    PlayerFragment.this.hideControllers(3000);
                }
            } else {
                if (PlayerFragment.this.mShowHideController != null) {
                    PlayerFragment.this.mShowHideController.show();
                }
            }
        }
    };

    private final PlayerOptionMenuController.IOptionMenuActionListener mOptionMenuActionListener =
            new PlayerOptionMenuController.IOptionMenuActionListener() {

        // Only the seek bar remains visible while the sound settings activity is in front.
        // onActivityResult restores all controls for that request code.
        @Override
        public void selectSoundSettings() {
            if (mControllerView != null) {
                mControllerView.showSeekBarOnly();
            }
            mUserIsNavigatingSoundMenu = true;
        }

        @Override
        public void onVideoEditorSelected() {
            // The editor works only for an existing local file with an existing parent directory.
            // It receives the MediaStore URI, the current play position, a "SCREEN_GRABS" folder
            // beside the file, and the parent folder itself.
            if (mActivity == null || mVideoMetadata == null || mVideoMetadata.getUri() == null) {
                return;
            }

            File file = PathUtils.getFile(mVideoMetadata.getUri());
            if (file == null || !file.exists()) {
                return;
            }

            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                return;
            }

            File screenGrabDir = new File(parentFile, "SCREEN_GRABS");

            boolean success = IntentHelper.startVideoEditor(mActivity,
                    mVideoMetadata.getMediaStoreUri(),
                    mVideoMetadata.getMimeType(), mPlayerResumeParams.getPlayPosition(),
                    screenGrabDir.getAbsolutePath(),
                    parentFile.getAbsolutePath());
            if (!success) {
                Logger.e("Can't find photo capture app");
            }  else {
                // A file name without "-edited-" counts as a first trim. For example, clip.mp4
                // gives true and clip-edited-1.mp4 gives false.
                if (IddCinemaHelper.trackScreenGrabEventIfNeeded(file.getAbsolutePath())) {
                    IddCinemaLaunchEditorEvent.create()
                            .setIsFirstTrim(!file.getName().contains("-edited-"))
                            .trackEvent();
                }
            }
        }

        @Override
        public void onHqSelected() {
        }

        @Override
        public void onStreamSelected() {
            if (!mDialogCallbackReceiver.shouldReopenSubtitleDialog()) {
                mDialogCallbackReceiver
                        .setShouldPlayAfterDialogDismiss(mController.isPlaying());
            }
            mController.pause();
            mController.requestStreamMetadata();
        }

        @Override
        public void onDeleteSelected() {
            // Deleting is refused after state has been saved, without an activity, or before
            // metadata exists. The URI is captured now so the delete event refers to this item
            // even if the metadata changes while the dialog is open.
            if (mIsSavedInstanceStateCalled || mActivity == null || mVideoMetadata == null) {
                return;
            }
            final Uri uri = mVideoMetadata.getUri();
            DeleteDialogCreator deleteDialogCreator = new DeleteDialogCreator(mActivity,
                    mVideoMetadata, new DeleteDialogCreator.DeleteDialogListener() {

                        @Override
                        public void onShowDialog(DialogFragment dialogFragment, String tag) {
                            mErrorDialogController.showErrorDialogIfPossible(
                                    getFragmentManager(), dialogFragment,
                                    tag, mIsSavedInstanceStateCalled);
                        }

                        @Override
                        public void onFinish() {
                            File file = PathUtils.getFile(uri);
                            if (file != null) {
                                IddCinemaHelper.trackDeleteEventIfNeeded(file.getAbsolutePath());
                            }
                            finishMe();
                        }
                    });
            deleteDialogCreator.create();
        }

        @Override
        public void onDetailsSelected() {
            if (mVideoMetadata == null) {
                return;
            }
            // Details are shown only once metadata is known.
            PlayerDetailsFragment.newInstance(mVideoMetadata)
                    .show(mActivity.getFragmentManager(), "details_fragment");
        }
    };

    /**
     * Tracks dialog state across recreation: whether to reopen the subtitle dialog and whether to
     * resume after a dialog closes. When the stream select dialog is released, this listener tells
     * the options menu controller to drop it too.
     */
    private final PlayerDialogCallbackReceiver mDialogCallbackReceiver =
            new PlayerDialogCallbackReceiver(new PlayerDialogCallbackReceiver.Listener() {

                @Override
                public void onReleaseStreamSelectDialog() {
                    if (mOptionMenuController != null) {
                        mOptionMenuController.releaseStreamSelectDialog();
                    }
                }
            });

    /**
     * Switches the root view background between normal, controller and background states. Several
     * callbacks request or release the controller background through it.
     */
    private final BackGroundColorController mBGCController = new BackGroundColorController();

    /**
     * Dismissing the playback error dialog and finishing from it both close the player screen.
     */
    private final PlaybackErrorFragment.Listener mPlaybackErrorFragmentListener =
            new PlaybackErrorFragment.Listener() {

        @Override
        public void onDismiss(DialogInterface dialog, String errorMessage) {
            PlayerFragment.this.finishMe();
        }

        @Override
        public void onFinish() {
            PlayerFragment.this.finishMe();
        }
    };

    private final VideoPlayerServiceConnectionHandler.Listener mServiceConnectionHandlerListener =
            new VideoPlayerServiceConnectionHandler.Listener() {

                @Override
                public void onServiceConnected(IVideoPlayerService binder) {
                    // A new connection fills in the service interface and retries initPlayer. A
                    // disconnect clears it, so createPlayer and attachPlayer are expected to wait
                    // until the next connection.
                    mPlayerControllerParams.setPlayerServiceInterface(binder);
                    initPlayer();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mPlayerControllerParams.setPlayerServiceInterface(null);
                }
    };

    /**
     * The listener for playon event
     */
    private final PlayOnCautionDialogInterface.PlayOnCautionDialogListener
            mPlayOnCautionDialogListener =
            new PlayOnCautionDialogInterface.PlayOnCautionDialogListener() {

                @Override
                public void onDismissed() {
                    // If an error occurred while the cast caution dialog was up, the error dialog
                    // is shown once that dialog closes.
                    if (mIsError) {
                        mErrorDialogController.showErrorDialog(getFragmentManager(), false);
                    }
                }
            };

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Clears stream metadata shown in the menu, then shows or hides the controls depending on
        // playback state.
        updateStreamMetadataToOptionMenuController(null);
        showControllersIfNeeded();
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Handles an event of a hardware key press.
     *
     * @param keyCode the key code
     * @param event the KeyEvent
     * @return true if an event is handled.
     * @see {@link android.app.Activity#onKeyDown(int keyCode, android.view.KeyEvent)}
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Before the view exists, no key is handled.
        if (mRootView == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // D-pad keys only toggle the controls and return false, so the activity still
                // processes them. Visible controls are scheduled to hide after 3000 ms when
                // playing; hidden controls are shown.
                if (mShowHideController != null && mShowHideController.isShowing()) {
                    if (mController.isPlaying()) {
                        hideControllers(3000);
                    }
                    return false;
                }
                showControllers(true);
                return false;
            case KeyEvent.KEYCODE_BACK:
                // Back first detaches the player, keeping background playback if the setting
                // allows. It then falls through with the media keys, so that a running scene
                // search is stopped and the key is consumed.
                detach(UserSetting.getInstance(mActivity).isBackgroundPlay());
                // fall through
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Returns true only when a scene search was running and has just been stopped.
                // Otherwise the key is left to the activity.
                if (stopSceneSearch()) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Handles an event of a hardware key release.
     *
     * @param keyCode the key code
     * @param event the KeyEvent
     * @return true if an event is handled.
     * @see {@link android.app.Activity#onKeyUp(int keyCode, android.view.KeyEvent)}
     */
    boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Key releases are never consumed here.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Returning from sound settings ends the sound-menu state and shows every control again.
        case SoundEnhancementLauncher.REQUEST_CODE_SOUND_SETTINGS:
            mUserIsNavigatingSoundMenu = false;
            if (PlayerFragment.this.mControllerView != null) {
                PlayerFragment.this.mControllerView.showAllController();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mCinemaScreenEventDelegate.onStart();
        mScapeModeHelper.setScapeModeChangeListener(mScapeModeChangeListener);
        // In the error state only the error dialog is re-shown. The rest of start-up, including
        // the saved-state flag reset below, is skipped.
        if (mIsError) {
            mErrorDialogController.showErrorDialog(getFragmentManager(), true);
            return;
        }
        // Controls left visible from before the player was ready are allowed to hide and are
        // hidden immediately.
        if (!mIsReadyToPlay && mShowHideController.isShowing()) {
            mShowHideController.enableHide(true);
            hideControllers(0);
        }

        if (mPreProcessTaskManager.wasCanceled()) {
            mPreProcessTaskManager.clear();
            // If the TaskManager is canceled, add the tasks again here.
            PlayerPreProcessTaskSetuper.addTasks(mPreProcessTaskManager, mActivity, mPlaylistSeed,
                    mCapability, mShouldAttachVideoPlayerService);
            startPreProcess();
        }

        if (mRootView != null && mBGCController.isSetBackground()) {
            mBGCController.setIsBackground(
                    false, mRootView.getRootView(), mPlayerViewsController);
        }
        mIsSavedInstanceStateCalled = false;
        // A seed the service saved during detach replaces the current one so the same playlist
        // position resumes. It is only passed to the params if they already held a seed, so
        // preprocessing that has not finished yet is not bypassed.
        PlaylistSeed savedPlaylistSeed = mSavedPlaylistSeedController
                .getSavedPlaylistSeed(mPlayerControllerParams.getPlayerServiceInterface());
        if (savedPlaylistSeed != null) {
            mPlaylistSeed = savedPlaylistSeed;
            if (mPlayerControllerParams.getPlaylistSeed() != null) {
                mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
            }
        }

        if (!mIsReadyToPlay && mPlayerControllerParams.isReadyToCreate()) {
            initPlayer();
        }

        // A remote start that is still pending gets its automatic play here.
        if (mIsStartingRemotePlayback) {
            autoStartPlayback();
        }
        if (mOrientationManager != null) {
            mOrientationManager.enable();
        }
        mBgPlayDisableToastShower.reset();
    }

    @Override
    public void onStop() {
        super.onStop();
        mCinemaScreenEventDelegate.onStop();
        mScapeModeHelper.setScapeModeChangeListener(null);
        // The surface is made opaque while stopped. onCreated and onAttached make it transparent
        // again.
        mPlayerViewsController.setScreenTransparent(false);

        // If the screen is off, switch to the background state.
        if (mRootView != null && !ScreenStatusChecker.isScreenOn(getActivity())) {
            mBGCController
                    .setIsBackground(true, mRootView.getRootView(), mPlayerViewsController);
        }

        UserSetting userSetting = UserSetting.getInstance(mActivity);
        boolean isBackgroundPlay = userSetting.isBackgroundPlay();

        // The auto-start decision is computed before detach, because detach may pause the player
        // and isPlaying would then be false.
        setAutoStartPlayback(isBackgroundPlay);

        if (mShowHideController != null) {
            mShowHideController.cancelShowHideRequest();
        }
        detach(isBackgroundPlay);

        if (isBackgroundPlay) {
            mBgPlayDisableToastShower.show(mVideoMetadata);
        }
        // Every stop sets the attach flag so the next start reattaches to whatever the service
        // still holds. onAttachError falls back to creation if nothing is there.
        mShouldAttachVideoPlayerService = true;
        mPlayerViewsController.stopObservePagerOnTouch();
        if (null != mOrientationManager) {
            mOrientationManager.disable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UserSetting userSetting = UserSetting.getInstance(mActivity);
        // The progress refresh slows to 1000 ms when background play is on and to 3000 ms
        // otherwise.
        if (userSetting.isBackgroundPlay()) {
            mController.setProgressRefreshInterval(1000);
        } else {
            mController.setProgressRefreshInterval(3000);
        }

        // In multi-window mode a paused activity can stay visible, so its surface is kept.
        if (!MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            mPlayerViewsController.destroySurface();
        }
        closeStreamSelectDialog();

        if (mNfcAdapter != null) {
            mNfcAdapter.setBeamPushUrisCallback(null, mActivity);
            mNfcAdapter = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Acts only when orientation or font scale changed and a surface exists. It rebuilds the
        // controller group from the layout and carries over the loading text, control visibility,
        // scale indicator state, progress and any running scene search.
        if (isConfigurationChanged(newConfig) && mPlayerViewsController.hasSurface()) {
            mOrientation = newConfig.orientation;
            mFontScale = newConfig.fontScale;
            if (mScreenRotateController != null) {
                mScreenRotateController.setOrientationDegree(mOrientation);
            }

            String loadingText = null;
            if (mLoadingViewController != null) {
                loadingText = mLoadingViewController.getText();
            }
            boolean isVisible = false;
            boolean isShowExtraReverseView = false;
            if (mShowHideController != null) {
                isVisible = mShowHideController.isShowing();
                isShowExtraReverseView = mShowHideController.isShowExtraReverseView();
                mShowHideController.cancelShowHideRequest();
            }

            mPlayerViewsController.fitScreenToFullScreen();
            if (mBGCController.isSetBackground()) {
                mBGCController.clearBackgroundForcibly(mRootView.getRootView(),
                        mPlayerViewsController);
            }

            // -1 marks an unknown progress; scene search is restarted below only when both it and
            // the stored scene-search position are known.
            int progress = -1;
            if (mControllerView != null) {
                progress = mControllerView.getCurrentProgress();
            } else {
                progress = getSeekToPosition();
            }

            int sceneSearchPosition = mSceneSearchManagerWrapper.getStoredPosition();
            boolean shouleResumePlayOnSceneSearch =
                    mSceneSearchManagerWrapper.shouldPlayAfterSceneSearch();
            // Scene search is stopped with skipPlay true so playback does not resume in the middle
            // of the rebuild. It is started again below with its original resume decision, and
            // that restart records the playing state again.
            stopSceneSearch(sceneSearchPosition, true);

            // The old controller group is removed and a freshly inflated one is added, so
            // orientation-specific layout resources take effect.
            View oldControllerGroup = mRootView.findViewById(R.id.controller_group);
            mRootView.removeView(oldControllerGroup);
            destroyControllerView();

            RelativeLayout controllerGroup = (RelativeLayout)mInflater.inflate(
                    R.layout.player_controller, mRootView, false);
            mRootView.addView(controllerGroup);
            mPlayerViewsController.centeringVideoSurfaceView();

            initializeControllerViewGroup(controllerGroup);
            initializeShowHideController(false);

            if (mLoadingViewController != null && loadingText != null) {
                mLoadingViewController.setText(loadingText);
            }

            // Controls are rebuilt only when the player is ready and there is no error. Previously
            // visible controls come back, auto-hiding if playing.
            if (mIsReadyToPlay) {
                if (!mIsError) {
                    prepareControllerViewGroup(mVideoMetadata);
                    if (isVisible) {
                        if (mController.isPlaying()) {
                            mShowHideController.showAndDelayedHide();
                        } else {
                            mShowHideController.show();
                        }
                    }
                }
            }
            if (isShowExtraReverseView) {
                mShowHideController.hideExtraReverseTargetView(0);
            }

            if (sceneSearchPosition != -1 && progress != -1) {
                boolean isStarted = startSceneSearch(sceneSearchPosition,
                        shouleResumePlayOnSceneSearch);
                if (isStarted) {
                    mSceneSearchManagerWrapper.moveToCenter(progress);
                }
            } else if (mUserIsNavigatingSoundMenu && mControllerView != null) {
                mControllerView.showSeekBarOnly();
            }

            // When the activity has a fixed requested orientation and auto-rotate is on, the
            // orientation listener is restarted so manual rotation keeps following the device.
            if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    && mScreenRotateController != null) {
                if (mScreenRotateController.isAutoRotate()) {
                    mScreenRotateController.startOnOrientationEventListener();
                }
            }

        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiwindowMode) {
        super.onMultiWindowModeChanged(isInMultiwindowMode);
        if (mControllerView != null) {
            mControllerView.updateButtonLayout(isInMultiwindowMode);
        }
        // The controller background is kept in multi-window mode or while any controls are
        // visible. Otherwise it is released.
        if (shouldClearBackground(isInMultiwindowMode)) {
            mBGCController.setRequestedForController(false, mRootView.getRootView());
        } else {
            mBGCController.setRequestedForController(true, mRootView.getRootView());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The cast item is handled after the player menu is built.
        super.onCreateOptionsMenu(menu, menuInflater);
        if (mOptionMenuController != null) {
            mOptionMenuController.onCreateOptionsMenu(menu);
            mOptionMenuController.updateMenus();
        }
        showCastOptionIfAvailable(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Stale stream metadata is cleared before fresh metadata is requested. The answer arrives
        // in onRequestStreamMetadataCompleted, which updates the menus.
        updateStreamMetadataToOptionMenuController(null);
        mController.requestStreamMetadata();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (mOptionMenuController != null) {
            // The audio session id goes to the options menu controller with the item, and the
            // platform default is used only when no controller exists.
            int audioSessionId = mController.getAudioSessionId();
            result = mOptionMenuController.onOptionsItemSelected(item.getItemId(), mVideoMetadata,
                    audioSessionId);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    boolean isHqButtonEnabled() {
        // False until the options menu controller exists.
        return (mOptionMenuController != null) ? mOptionMenuController.isHqButtonEnabled() : false;
    }

    boolean getHqPushAvailable() {
        return mHQPushAvailable;
    }

    /**
     * Checks whether the current content is a file whose path starts with the given prefix.
     *
     * @param uriEnd the path prefix. Ex: "/sdcard"
     * @return true if the current content is a "file" uri whose path starts with the prefix
     */
    boolean isUnmountedContents(String uriEnd) {
        if (mVideoMetadata == null) {
            return false;
        }
        Uri uri = mVideoMetadata.getUri();
        String path = null;
        String scheme = null;
        if (uri != null) {
            path = uri.getPath();
        }
        if (uri != null) {
            scheme = uri.getScheme();
        }

        if (!TextUtils.isEmpty(path) && path.startsWith(uriEnd)
                && !TextUtils.isEmpty(scheme) && "file".equals(scheme)) {
            return true;
        }
        return false;
    }

    /**
     * Destroys the current controller view and drops the reference, so later null checks skip it
     * until prepareControllerViewGroup finds a new one.
     */
    private void destroyControllerView() {
        if (mControllerView != null) {
            mControllerView.destroy();
            mControllerView = null;
        }
    }

    /**
     * Whether the center buffering icon was showing is carried over from the previous
     * LoadingViewController into the new one, so a rebuild keeps the loading state.
     */
    private void initializeControllerViewGroup(RelativeLayout controllerGroup) {
        boolean isCenterBufferingIconShown = false;
        if (mLoadingViewController != null) {
            isCenterBufferingIconShown = mLoadingViewController.isShownLoadingIndicator();
        }
        mLoadingViewController = new LoadingViewController(mRootView,
                isCenterBufferingIconShown);
        mSceneSearchManagerWrapper.init(mActivity, controllerGroup);
        mPlayerViewsController.setupCenterBufferingIcon(mRootView, !isPlayingOnDevice());
    }

    /**
     * A new show/hide controller is made for each controller group. Only the first build in
     * onViewCreated hides the action bar; rebuilds after rotation keep it as it was.
     */
    private void initializeShowHideController(boolean isHideActionBar) {
        mShowHideController = new ShowHideController(mActivity, mActionBarController, mRootView,
                mOnShowHideListener);
        mShowHideController.cancelShowHideRequest();
        if (isHideActionBar) {
            mShowHideController.hideActionBarWithoutAnimation();
        }
        mShowHideController.initPlayerModeDisplay();
    }

    private final ShowHideController.OnShowHideListener mOnShowHideListener =
            new ShowHideController.OnShowHideListener() {

        // Visible controls refresh progress every 16 ms and hidden controls every 3000 ms.
        @Override
        public void onShow() {
            mController.setProgressRefreshInterval(16);
        }

        @Override
        public void onHide() {
            mController.setProgressRefreshInterval(3000);
        }

        @Override
        public void onRequestBackGroundSettings() {
            mBGCController.setRequestedForController(true, mRootView.getRootView());
        }

        @Override
        public void onRequestBackGroundClear() {
            // The controller background is released only when shouldClearBackground agrees: not in
            // multi-window mode and nothing visible.
            boolean isInMultiWindow = MultiWindowUtil.isInMultiWindowMode(mActivity);
            if (shouldClearBackground(isInMultiWindow)) {
                mBGCController.setRequestedForController(false, mRootView.getRootView());
            }
        }

        @Override
        public void onHideAnimationEnd() {}
    };

    private void prepareControllerViewGroup(VideoMetadata videoMetadata) {
        // Needs both the view and the capability; without them the controller view is left unset.
        if (getView() == null) {
            return;
        }
        if (mCapability == null) {
            return;
        }
        mControllerView = (PlayerControllerView)getView().findViewById(R.id.controller_view);
        // The controller view receives the controller, resume params and scene-search state.
        // Widget seeking is on when the metadata has no scene info, and the rewind-at-end flag
        // decides whether finishing is replaced by showing the controls.
        mControllerView.init(mController, mCapability, mControllerViewListener, videoMetadata,
                shouldPerformSeekInWidget(videoMetadata),
                mPlaylistSeed.getParams().isOnlineContent(mActivity),
                mExtraMetadata, mPlayerResumeParams,
                mSceneSearchManagerWrapper.shouldPlayAfterSceneSearch(), mPlayerViewsController,
                mOrientation, null, mIsRemotePlayback, MultiWindowUtil.isInMultiWindowMode(
                        mActivity), isScreenOrientationSensor(), needRewindOnPlaybackEnd());
        mShowHideController.setExtraTargetView(
                mControllerView.findViewById(R.id.controller_view_group));
        mShowHideController.setExtraReverseToggleTargetView(
                mRootView.findViewById(R.id.scale_indicator_group));
        mControllerView.enableUserInput();
        mControllerView.setNextFocus(mPlayerViewsController.getPager());
        // On-device playback hides loading and shows the controls only in the review mode checked
        // by needShowControllers. Remote playback hides loading once it is no longer starting.
        if (isPlayingOnDevice()) {
            hideLoadingIndicator();
            if (needShowControllers()) {
                showControllers(true);
            }
        } else if (!mIsStartingRemotePlayback) {
            hideLoadingIndicator();
            showControllers(true);
        }
        // -1 stands for unknown size. Auto-hide is off only for a confirmed 0x0 video, for example
        // an audio-only track, so missing metadata still lets the controls hide.
        int mediaWidth = -1;
        int mediaHeight = -1;
        if (videoMetadata != null) {
            mediaWidth = videoMetadata.getWidth();
            mediaHeight = videoMetadata.getHeight();
        }
        mShowHideController.enableHide(mediaWidth == 0 && mediaHeight == 0 ? false : true);
        // When the controls end up hidden, progress refresh slows to 3000 ms and, outside
        // multi-window mode, the controller background is released.
        if (!mShowHideController.isShowing()) {
            mController.setProgressRefreshInterval(3000);
            if (!MultiWindowUtil.isInMultiWindowMode(mActivity)) {
                mBGCController.setRequestedForController(false, mRootView.getRootView());
            }
        }
        // -1 dimensions adjust margins only and leave the screen dimensions in
        // mPlayerViewsController untouched.
        adjustLayoutWithNavigationBar(-1, -1);
    }

    private boolean shouldPerformSeekInWidget(VideoMetadata metadata) {
        // Videos with scene info seek through scene search instead of the widget. Null metadata
        // defaults to widget seeking.
        if (metadata == null) {
            return true;
        }
        return metadata.getSceneInfo() == null;
    }

    private int getSeekToPosition() {
        // The bookmark is the starting point, but a bookmark equal to the duration means the video
        // was watched to the end and restarts at 0. For example, bookmark 60000 with duration
        // 60000 gives 0.
        int initialPosition = 0;
        if (mVideoMetadata != null) {
            int endPosition = mVideoMetadata.getBookmark();
            initialPosition = endPosition;
            if (endPosition == mController.getDuration()) {
                initialPosition = 0;
            }
        }

        // After a detach the flag is set, so the bookmark replaces the stored resume position
        // once. A negative bookmark leaves it as it was.
        if (mPlayerResumeParams.isNeedToPlayPositionUpadte()) {
            if (initialPosition > -1) {
                mPlayerResumeParams.setPlayPosition(initialPosition);
            }
            mPlayerResumeParams.setIsNeedToPlayPositionUpadte(false);
        }

        // A stored position of 0 or more wins, then a non-negative bookmark, and 0 otherwise.
        if (mPlayerResumeParams.getPlayPosition() > -1) {
            return mPlayerResumeParams.getPlayPosition();
        }

        if (initialPosition > -1) {
            return initialPosition;
        }
        return 0;
    }

    private void prepareOptionsMenu() {
        // Mode 1 is chosen for the cinema view modes and mode 0 otherwise. While a scene search
        // runs, the mode set by startSceneSearch (2) is kept and only the menus are refreshed.
        if (mOptionMenuController != null) {
            if (!mSceneSearchManagerWrapper.isStarted()) {
                if (isCinemaOptionsMenu()) {
                    setModeToOptionMenuController(1);
                } else {
                    setModeToOptionMenuController(0);
                }
            }
            mOptionMenuController.updateMenus();
        }
    }

    private boolean startSceneSearch(int progress, boolean wasPlaying) {
        // Returns false without side effects when already running or when there is no controller
        // view, metadata or scene info. Otherwise it remembers whether playback should resume
        // afterwards, pauses, switches the menu to mode 2 and makes the pager unfocusable.
        if (mSceneSearchManagerWrapper.isStarted()) {
            return false;
        }
        if (mControllerView == null) {
            return false;
        }
        if (mVideoMetadata == null) {
            return false;
        }
        SceneInfo sceneInfo = mVideoMetadata.getSceneInfo();
        if (sceneInfo == null) {
            return false;
        }
        boolean isPlaying = mController.isPlaying();
        mSceneSearchManagerWrapper.start(sceneInfo, progress, wasPlaying || isPlaying);
        mControllerView.startSceneSearch();
        if (isPlaying) {
            mController.pause();
        }
        setModeToOptionMenuController(2);

        if (mActionBarController != null) {
            mActionBarController.clearBackground();
        }
        mPlayerViewsController.setPagerFocusable(false);
        return true;
    }

    private boolean stopSceneSearch() {
        // Returns whether a scene search was running. The stop uses the stored position and
        // resumes playback if it was playing before.
        if (mSceneSearchManagerWrapper.isStarted()) {
            stopSceneSearch(mSceneSearchManagerWrapper.getStoredPosition(), false);
            return true;
        }
        return false;
    }

    private void stopSceneSearch(int progress, boolean skipPlay) {
        if (!mSceneSearchManagerWrapper.isStarted()) {
            return;
        }
        // The requested progress is snapped to the nearest playable position before the search is
        // stopped. Playback resumes only if it was playing and skipPlay is false.
        int position = mSceneSearchManagerWrapper.getClosestPlayPosition(progress);
        boolean wasPlaying = mSceneSearchManagerWrapper.shouldPlayAfterSceneSearch();
        mSceneSearchManagerWrapper.stop();
        onStopSceneSearch(position, !skipPlay && wasPlaying);
    }

    private void onStopSceneSearch(int position, boolean shouldPlay) {
        // Seeks to the chosen position and optionally plays, then restores the controller view,
        // the menu mode and pager focus.
        mController.seekTo(position);
        if (shouldPlay) {
            mController.play();
        }
        if (mControllerView != null) {
            mControllerView.stopSceneSearch();
        }
        prepareOptionsMenu();
        mPlayerViewsController.setPagerFocusable(true);
    }

    private void onSeekBarProgressChange(int progress, boolean fromUser) {
        // Seek bar changes matter only when made by the user during a scene search, which
        // recentres the search.
        if (fromUser) {
            if (mSceneSearchManagerWrapper.isStarted()) {
                mSceneSearchManagerWrapper.moveToCenter(progress);
            }
        }
    }

    /**
     * Releases the controller view, surface and root view reference and clears readiness, so a new
     * view must run the full setup path again.
     */
    private void destroyView() {
        destroyControllerView();
        mPlayerViewsController.destroySurface();
        mPlayerControllerParams.setSurfaceHolder(null);
        mRootView = null;
        mIsReadyToPlay = false;
    }

    private boolean shouldAutoStart() {
        // Returns false when no capability exists. Remote playback and live content always
        // auto-start; only local non-live content honours mAutoStartPlayback.
        if (mCapability == null) {
            return false;
        }
        return isPlayingOnDevice() && (mVideoMetadata == null || !mVideoMetadata.isLiveContent())
                ? mAutoStartPlayback : true;
    }

    private void detach(boolean isBackgroundPlay) {
        // When background playback is impossible the player always pauses, remembering if it was
        // playing so the toast can explain why. When it is possible, it still pauses if the user
        // setting is off or the user is mid-seek. Otherwise it keeps playing while detached.
        if (!isEnableBackgroundPlayback()) {
            if (mController.isPlaying()) {
                mBgPlayDisableToastShower.setIsPausedForDisableBackgroundPlayback(true);
            }
            mController.pause();
        } else if (!isBackgroundPlay || mControllerView != null && mControllerView.isSeeking()) {
            mController.pause();
        }

        if (mShowHideController != null && mShowHideController.isShowing()) {
            mShowHideController.hide(0);
        }
        if (mControllerView != null) {
            mControllerView.destroy();
        }

        mPlayerViewsController.destroySurface();
        detachPlayer(isBackgroundPlay);
        mIsReadyToPlay = false;
    }

    private void detachPlayer(boolean isBackgroundPlay) {
        // The seed is saved before the controller is unhooked so onStart can resume it. The
        // listeners are swapped and the resume-position flag is set before the service is told to
        // detach, so the next setup rereads the bookmark.
        IVideoPlayerService player = mPlayerControllerParams.getPlayerServiceInterface();

        mSavedPlaylistSeedController.savePlaylistSeed(player, mController);
        mController.removeListener(mMediaPlayerListener);
        if (isBackgroundPlay) {
            mController.addListener(mBGPlaybackFinishListener);
        }
        mController.setVideoPlayerController(null);
        mPlayerResumeParams.setIsNeedToPlayPositionUpadte(true);
        if (player != null) {
            try {
                player.detach(mPlayerServiceListener);
            } catch (RemoteException e) {
                Logger.e("detachPlayer failed");
            }
        }
        stopSceneSearch();
    }

    private void finishMe() {
        // Does nothing once detached from the activity.
        if (mActivity == null) {
            return;
        }

        // In the error state the default background colour is forced onto the root view first.
        if (mIsError && mRootView != null) {
            int color = ResourceUtils.getColor(mActivity, R.color.default_background_color);
            mBGCController.forceSetBackGround(mRootView.getRootView(), true, color);
        }

        // Finishing is requested as a transition through the activity's PlayerTransitionManager,
        // not by finishing the activity directly. Nothing happens when no manager is available.
        PlayerTransitionManager manager = PlayerTransitionManagerAccessible.Accessor.get(mActivity);
        if (manager != null) {
            Intent intent = new Intent("com.sonyericsson.album.video.action.FINISH_PLAYER");
            manager.start(mActivity, intent);
        }
    }

    private void handlePlaybackError(Bundle args) {
        // Only the first error is handled. mIsError blocks later ones and keeps the player from
        // being set up again.
        if (mActivity == null || args == null || mIsError) {
            return;
        }
        mIsError = true;

        // Integer.MIN_VALUE marks a missing DRM code. Both a code and a content URI are needed to
        // take the DRM dialog path.
        final int drmErrorCode = args.getInt("drm_rights", Integer.MIN_VALUE);
        final Uri contentUri = (Uri)args.getParcelable("content_uri");
        String errorMessageTitle = args.getString("error_title");
        String errorMessageBody = args.getString("error_message");

        if (drmErrorCode != Integer.MIN_VALUE && contentUri != null) {
            // if error is DRM error. Show drm error dialog
            DrmErrorDialogCreator dialogCreator =
                    new DrmErrorDialogCreator(mActivity, contentUri, mMimeType,
                            new DrmErrorDialogCreator.DrmErrorDialogListener() {

                        @Override
                        public void onShowDialog(DialogFragment dialogFragment, String tag) {
                            mErrorDialogController.showErrorDialogIfPossible(
                                    getFragmentManager(), dialogFragment,
                                    tag, mIsSavedInstanceStateCalled);
                        }

                        @Override
                        public void onFinish() {
                            finishMe();
                        }
                    });
            dialogCreator.create(drmErrorCode);
        } else {
            // When the permission-deny dialog is already showing, no error dialog is stacked over
            // it, but the error state stays set.
            DialogFragment permissionDenyRequiredDialog =
                    (DialogFragment)mActivity.getFragmentManager().findFragmentByTag(
                            PermissionDenyRequiredDialog.TAG_PERMISSION_DENY_REQUIRED_DIALOG);
            if (permissionDenyRequiredDialog != null
                    && permissionDenyRequiredDialog.getDialog() != null
                    && permissionDenyRequiredDialog.getDialog().isShowing()) {
                // If PermissionDenyRequiredDialog is shown, do not perform any thing.
                return;
            } else {
                mErrorDialogController.showErrorDialogIfPossible(getFragmentManager(),
                        PlaybackErrorFragment.newInstance(mPlaybackErrorFragmentListener,
                                errorMessageTitle, errorMessageBody, false),
                                "PlaybackErrorFragment", mIsSavedInstanceStateCalled);
            }
        }
    }

    /**
     * Both helpers are derived only from the remote flag, so local playback both counts as
     * on-device and pauses before seeking.
     */
    private boolean isPlayingOnDevice() {
        return !mIsRemotePlayback;
    }

    private boolean isPauseBeforeSeek() {
        return !mIsRemotePlayback;
    }

    private void showLoadingIndicator() {

        if (mLoadingViewController != null) {
            // Loading is shown only before the player is ready and while the user is not in the
            // sound menu.
            if (!mIsReadyToPlay && !mUserIsNavigatingSoundMenu) {
                mLoadingViewController.showLoadingIndicator();
            }
        }
    }

    private void hideLoadingIndicator() {
        if (mLoadingViewController != null) {
            mLoadingViewController.hideLoadingIndicator();
        }
    }

    private void showControllers(boolean withPlayButton) {
        // Nothing is shown before the controller view is initialised or while a remote start is
        // pending. Any scale indicator is hidden first. With withPlayButton true and no buffering,
        // the controls auto-hide; otherwise they stay up.
        if (mControllerView != null && mControllerView.isInitialized()
                && !mIsStartingRemotePlayback) {
            hideScaleIndicatorViewIfNeed(0);
            if (mShowHideController != null) {
                if (!(mController.isBuffering() || !withPlayButton)) {
                    mShowHideController.showAndDelayedHide();
                } else {
                    mShowHideController.show();
                }
            }
        }
    }

    private void hideControllers(int delay) {
        // Controls never hide while buffering.
        if (mController.isBuffering()) {
            return;
        }
        if (mShowHideController != null) {
            mShowHideController.hide(delay);
        }
    }

    private void hidePlayController(int delay) {
        if (mController.isBuffering()) {
            return;
        }
        if (mShowHideController != null) {
            mShowHideController.hidePlayController(delay);
        }
    }

    private void hideScaleIndicatorViewIfNeed(int delay) {
        if (mShowHideController != null && mShowHideController.isShowExtraReverseView()) {
            mShowHideController.hideExtraReverseTargetView(delay);
        }
    }

    private void showControllersIfNeeded() {
        // Playing without buffering hides the controls at once; any other state shows them.
        if (mController.isPlaying() && !mController.isBuffering()) {
            hideControllers(0);
        } else {
            showControllers(true);
        }
    }

    private void showCenterLoading() {
        if (mLoadingViewController != null) {
            // The center icon is shown only while the loading indicator itself is showing, and a
            // layout pass is requested so it appears.
            if (mLoadingViewController.isShownLoadingIndicator()) {
                mPlayerViewsController.setCenterBufferingIconVisibility(View.VISIBLE);
                mRootView.requestLayout();
            }
        }
    }

    private void updateStreamMetadataToOptionMenuController(StreamMetadata streamMetadata) {
        if (mOptionMenuController != null) {
            mOptionMenuController.updateStreamMetadata(streamMetadata);
            mOptionMenuController.updateMenus();
        }
    }

    private void updateVideoMetadataToOptionMenuController(VideoMetadata videoMetadata) {
        if (mOptionMenuController != null) {
            mOptionMenuController.updateMetadata(videoMetadata);
            mOptionMenuController.updateMenus();
        }
    }

    /**
     * Mode 0 is the normal menu, 1 the cinema menu and 2 the scene-search menu, as chosen by
     * prepareOptionsMenu and startSceneSearch.
     */
    private void setModeToOptionMenuController(int mode) {
        if (mOptionMenuController != null) {
            mOptionMenuController.setMode(mode);
            mOptionMenuController.updateMenus();
        }
    }

    private boolean isValidVideoSize() {
        // Both dimensions must be positive, so a 0x0 or unknown size disables scaling.
        return mVideoMetadata != null
                && mVideoMetadata.getWidth() > 0
                && mVideoMetadata.getHeight() > 0;
    }

    private boolean isConfigurationChanged(Configuration newConfig) {
        // Compares exactly against the last applied orientation and font scale. Either difference
        // triggers a rebuild.
        if (mOrientation != newConfig.orientation) {
            return true;
        }
        if (mFontScale != newConfig.fontScale) {
            return true;
        }
        return false;
    }

    private void closeStreamSelectDialog() {
        if (mOptionMenuController != null) {
            mOptionMenuController.closeStreamSelectDialog();
        }
    }

    /**
     * Adjusts controller-group and action-bar spacing for the navigation bar. Only positive
     * dimensions, which come from the window size notifier, update the screen size.
     */
    private void adjustLayoutWithNavigationBar(int screenWidth, int screenHeight) {
        if (mActivity == null) {
            return;
        }
        if (mRootView != null) {
            RelativeLayout controllerGroup = (RelativeLayout)mRootView.findViewById(
                    R.id.controller_group);
            if (controllerGroup != null) {
                WindowUtils.adjustHorizontalMarginForNavibar(controllerGroup, mActivity);
                View upperView = controllerGroup.findViewById(R.id.player_controller_upper);
                if (upperView != null) {
                    WindowUtils.adjustPaddingBottomForNavibar(upperView, mActivity);
                }
            }
        }
        if (mActionBarController != null) {
            mActionBarController.updateHorizontalPaddingForNavibar();
        }

        if (screenWidth > 0 && screenHeight > 0) {
            mPlayerViewsController.updateScreenDimensions(screenWidth, screenHeight);
        }
    }

    void setAutoStartPlayback(boolean isBackgroundPlay) {
        // If a controller exists and playback will not continue in the background, the flag
        // remembers whether it was playing or buffering. Audio focus playback forces auto-start on
        // regardless.
        boolean isBackgroundPlayEnabled = isEnableBackgroundPlayback();
        if (mController.isVideoPlayerControllerAvailable()
                && (!isBackgroundPlay || !isBackgroundPlayEnabled)) {
            mAutoStartPlayback = mController.isPlaying() || mController.isBuffering();
        }
        if (mController.isPlayOnAudioFocus()) {
            mAutoStartPlayback = true;
        }
    }

    boolean getAutoStartPlayback() {
        return mAutoStartPlayback;
    }

    private boolean isEnableBackgroundPlayback() {
        // Requires capability support and metadata that Utils.isBackgroundPlayable accepts. It is
        // false before metadata is loaded.
        return (mCapability != null && mCapability.isEnableBackgroundPlayback()
                && (mVideoMetadata != null && Utils.isBackgroundPlayable(mVideoMetadata)));
    }

    private void setActionBarTitle() {
        if (mActivity == null) {
            return;
        }
        // The action bar starts without a title and hidden; ShowHideController brings it back with
        // the controls.
        ActionBarWrapper acitonBarWrapper = ActionBarWrapper.get(mActivity);
        if (acitonBarWrapper != null) {
            acitonBarWrapper.setTitle(null);
            acitonBarWrapper.show(false);
        }
    }

    private void autoStartPlayback() {
        // Plays only when the player is ready, no track change is running, shouldAutoStart holds
        // and playback is not already running, and then consumes the flag.
        if (mIsReadyToPlay && (!mIsTrackChanging && shouldAutoStart()
                    && !mController.isPlaying())) {
            mController.play();
            mAutoStartPlayback = false;
        }
    }

    private boolean shouldRestart() {
        // A fragment that is not visible never restarts playback.
        if (!isVisible()) {
            return false;
        }

        boolean shouldRestart = false;
        KeyguardManager km = null;
        if (mActivity != null) {
            km =
                    (KeyguardManager)mActivity.getSystemService(Context.KEYGUARD_SERVICE);
        }
        // Without a keyguard the normal auto-start rule applies. The same holds behind the lock
        // screen when the Intent asks to show over it. Otherwise background playback must also be
        // supported and enabled by the user.
        boolean isKeyguardLocked = km != null ? km.inKeyguardRestrictedInputMode() : false;
        if (!isKeyguardLocked) {
            shouldRestart =
                    shouldAutoStart();
        } else {
            Intent intent = (Intent)getArguments().get("intent");
            boolean showOverLockScreen =
                    intent.getBooleanExtra("show_over_lock_screen", false);
            if (showOverLockScreen) {
                shouldRestart =
                        shouldAutoStart();
            } else {
                shouldRestart = shouldAutoStart()
                        && mCapability != null
                        && mCapability.isEnableBackgroundPlayback()
                        && mActivity != null
                        && UserSetting.getInstance(mActivity).isBackgroundPlay();
            }
        }
        return shouldRestart;
    }

    private PlayOnManagerInterface getPlayOnManager() {
        // The cast assumes the host activity is a PlayerActivity. A detached fragment gets null.
        PlayerActivity playerActivity = (PlayerActivity)mActivity;
        if (playerActivity != null) {
            return playerActivity.getPlayOnManager();
        }
        return null;
    }

    private boolean shouldClearBackground(boolean isInMultiWindowMode) {
        // The controller background is kept in multi-window mode, before a ShowHideController
        // exists, and while the controls or the scale indicator are visible.
        if (isInMultiWindowMode) {
            return false;
        }
        if (mShowHideController == null) {
            return false;
        }
        if (mShowHideController.isShowExtraReverseView()
                || mShowHideController.isShowing()) {
            return false;
        }

        return true;
    }

    private void showCastOptionIfAvailable(Menu menu) {
        // When throwable is false the cast item is left as the menu defined it. Otherwise the
        // manager adds its entries and the item is shown only when casting is available.
        if (!mThrowable) {
            return;
        }
        PlayOnManagerInterface playOnManager = getPlayOnManager();
        if (playOnManager == null) {
            return;
        }
        playOnManager.onCreateOptionsMenu(menu);
        if (playOnManager.isAvailable()) {
            MenuItem castItem = menu.findItem(R.id.album_playon_menu_item_cast_dynamic);
            if (castItem != null) {
                castItem.setVisible(true);
            }
        }
    }

    private void showCastCautionDialog(VideoMetadata metadata) {
        // A caution is shown only for remote playback connected to a cast device, not in the error
        // state, and only for 4K HDR, HDR or 4K content. Other content returns without a dialog.
        if (mActivity == null || metadata == null) {
            return ;
        }

        if (mIsError) {
            return;
        }

        if (!RemotePlaybackChecker.isRemotePlayback(mActivity)) {
            return;
        }

        PlayOnManagerInterface playOnManager = getPlayOnManager();
        if (playOnManager == null) {
            return;
        }

        if (!playOnManager.isConnectedToGoogleCastDevice()) {
            return;
        }

        boolean is4K = Utils.is4K(metadata.getWidth(), metadata.getHeight())
                || Utils.is4K(metadata.getOriginalWidth(), metadata.getOriginalHeight());
        PlayOnCautionDialogInterface.VideoContentType type = null;
        if (mVideoMetadata.isHdr() && is4K) {
            type = PlayOnCautionDialogInterface.VideoContentType.VIDEO_4KHDR;
        } else if (metadata.isHdr()) {
            type = PlayOnCautionDialogInterface.VideoContentType.VIDEO_HDR;
        } else if (is4K) {
            type = PlayOnCautionDialogInterface.VideoContentType.VIDEO_4K;
        }

        if (type == null) {
            return;
        }

        IThemeManager themeManager =
                ((IThemeManagerAccessor) mActivity.getApplication()).getThemeManager();
        // The dialog style follows the application's theme manager: dark style for the DARK theme,
        // light style otherwise.
        if (IThemeManager.AppTheme.DARK.equals(themeManager.getTheme())) {
            playOnManager.showCastCautionDialog(mActivity, type, mPlayOnCautionDialogListener,
                    R.style.Theme_Dark_AlertDialog);
        } else {
            playOnManager.showCastCautionDialog(mActivity, type, mPlayOnCautionDialogListener,
                    R.style.Theme_Light_AlertDialog);
        }
    }

    private boolean isScreenOrientationSensor() {
        // Reads "screen_orientation_sensor" from the Intent stored in the arguments and passes it
        // to the controller view.
        Intent intent = (Intent)getArguments().get("intent");
        return intent != null && intent.getBooleanExtra("screen_orientation_sensor", false);
    }

    private boolean needShowControllers() {
        // True only in the "cinema_review" view mode when the CINEMA_PRO dependency is available.
        // Controls are then shown as soon as the controller view is prepared.
        Intent intent = (Intent)getArguments().get("intent");
        return intent != null && "cinema_review".equals(intent.getStringExtra("view_mode"))
                && DependencyManager.isAvailable(getActivity(), CommonDependency.CINEMA_PRO);
    }

    private boolean needRewindOnPlaybackEnd() {
        // True in the "cinema_review" or "cinema_view" modes when CINEMA_PRO is available. The
        // player then stays open at the end of playback instead of finishing.
        Intent intent = (Intent)getArguments().get("intent");
        return intent != null && ("cinema_review".equals(intent.getStringExtra("view_mode"))
                || "cinema_view".equals(intent.getStringExtra("view_mode"))) && DependencyManager
                .isAvailable(getActivity(), CommonDependency.CINEMA_PRO);

    }

    private boolean isCinemaOptionsMenu() {
        // Uses the same condition as needRewindOnPlaybackEnd and selects menu mode 1 in
        // prepareOptionsMenu.
        Intent intent = (Intent)getArguments().get("intent");
        return intent != null && ("cinema_review".equals(intent.getStringExtra("view_mode"))
                || "cinema_view".equals(intent.getStringExtra("view_mode"))) && DependencyManager
                .isAvailable(getActivity(), CommonDependency.CINEMA_PRO);
    }
}

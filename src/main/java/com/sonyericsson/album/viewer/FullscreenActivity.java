/*
 * Shows media full screen. The launching intent is classified first, and a background task checks
 * whether the item belongs to a burst or predictive-capture group. Properties built from the
 * intent type become the adapter, which is handed to a FullscreenScenicView once the adapter
 * reports its first result. Menu items and action-layer actions pass through onOptionsItemSelected
 * or onAction, which may wait for a running save or ask for the keyguard to be dismissed, and then
 * call UserActionExecutor with mFullscreenItem, which FullscreenListenerImpl keeps in step with
 * the focused image. Two ItemSaveStateHandler instances suspend the viewer while
 * predictive-capture or manual-burst photos are saved and refresh the adapter's properties when
 * files are written.
 */
package com.sonyericsson.album.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sonyericsson.album.BaseActivity;
import com.sonyericsson.album.MainActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.SelectionMode;
import com.sonyericsson.album.SelectionModeManager;
import com.sonyericsson.album.SystemUiVisibilityManager;
import com.sonyericsson.album.ToolbarVisibilityManager;
import com.sonyericsson.album.UiVisibilityInfo;
import com.sonyericsson.album.UserActionExecutor;
import com.sonyericsson.album.actionlayer.AbstractActionLayerFragment;
import com.sonyericsson.album.actionlayer.ActionLayer;
import com.sonyericsson.album.actionlayer.ActionLayerFragmentManager;
import com.sonyericsson.album.actionlayer.ActionLayerType;
import com.sonyericsson.album.actionlayer.ActionLayerViewMode;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.actionlayer.KeyguardHelper;
import com.sonyericsson.album.actionlayer.ManualBurstListActionLayerFragment;
import com.sonyericsson.album.actionlayer.MultipleSelectionController;
import com.sonyericsson.album.actionlayer.actions.ActionType;
import com.sonyericsson.album.actionlayer.data.ActionLayerData;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.adapter.SkeletonAdapter;
import com.sonyericsson.album.adapter.UpdatablePropertiesAdapter;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.burst.IManualBurstSaveTaskCanceler;
import com.sonyericsson.album.common.util.ActivityUtil;
import com.sonyericsson.album.common.util.AppSignValidator;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.ManualBurstUtil;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.editdate.EditDateTimeExecutor;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.PresentationListener;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.idd.IddCinemaScreenEventDelegate;
import com.sonyericsson.album.idd.IddCinemaScreenName;
import com.sonyericsson.album.idd.IddSaveBurstImageEvent;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.playon.CastManager;
import com.sonyericsson.album.selection.FocusItem;
import com.sonyericsson.album.selection.ItemSaveListener;
import com.sonyericsson.album.selection.ItemSaveResult;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.selection.SelectionListener;
import com.sonyericsson.album.selection.idd.IddActionRotateEvent;
import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.DownloadUtils;
import com.sonyericsson.album.util.IddEventSendUtil;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.IntentTypes;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.MimeTypeResolver;
import com.sonyericsson.album.util.NfcUtils;
import com.sonyericsson.album.util.ProgressUiManager;
import com.sonyericsson.album.util.SaveImageTask;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.PhotoAnalyzerPermissions;
import com.sonyericsson.album.view.MenuHandler;
import com.sonyericsson.album.view.MenuOwner;
import com.sonyericsson.album.view.State;
import com.sonyericsson.album.viewer.ui.FullscreenScenicView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the main fullscreen viewer activity.
 */
public class FullscreenActivity extends BaseActivity implements AdapterListener, MenuOwner, ActionListener,
        AbstractActionLayerFragment.ActionLayerSizeChangedListener,
        ManualBurstListActionLayerFragment.ItemSelectionChangedListener,
        MultipleSelectionController.MultipleSelectionListener, IManualBurstSaveTaskCanceler, KeyguardHelper,
        EditDateTimeExecutor.DateEditListener {

    /**
     * Broadcast action sent, after DELAY_MILLIS, when an image finishes showing (or fails to) in
     * fast view mode.
     */
    private static final String ACTION_FAST_VIEW_MODE_LAUNCHED =
            "com.sonyericsson.album.intent.action.FAST_VIEW_MODE_LAUNCHED";
    /**
     * Bundle key for the focused item's content URI; onRestoreInstanceState reads it back into
     * mRestoreContentUri, which onAdapterResult prefers over the intent data when the start
     * position has to be looked up.
     */
    private static final String CONTENT_URI_INSTANCE_STATE_KEY = "content_uri_instance_state_key";
    /**
     * Boolean intent extra selecting fast view mode: a transparent window and theme, the fast-view
     * layout, and a scenic view kept off-screen until the first image has been shown.
     */
    private static final String EXTRA_FAST_VIEW_MODE =
            "com.sonyericsson.album.intent.extra.FAST_VIEW_MODE";
    /**
     * Delay in milliseconds before ACTION_FAST_VIEW_MODE_LAUNCHED is broadcast.
     */
    private static final int DELAY_MILLIS = 100;
    /**
     * Start position for multiple-URI, restricted and directory intents; getProperties and
     * onAdapterResult replace it with -1 or a real index for single items.
     */
    private static final int DEFAULT_START_POS = 0;

    /**
     * The intent being served. onNewIntent replaces it, and LoadTask may rewrite its data when a
     * downloads URI resolves to a media provider URI, so later readers see the resolved URI.
     */
    private Intent mIntent;
    private TalkBackHelper mTalkBackHelper;
    private FullscreenScenicView mScenicView;
    /**
     * Background metadata lookup started in handleFirstStartupPostOnResume; cancelled in
     * onDestroy.
     */
    private AsyncTaskWrapper<Void, Void, MetadataHolder> mLoadTask;
    /**
     * Copy-to-storage task from doSave; a new save cancels the previous one, and onDestroy cancels
     * the last one.
     */
    private AsyncTaskWrapper<Void, Void, File> mSaveTask;
    /**
     * Starts as a SkeletonAdapter so that onPause, onDestroy and handleStartupPostOnResume have an
     * adapter to call before LoadTask.onPostExecute installs the real one.
     */
    private Adapter mAdapter = new SkeletonAdapter();
    /**
     * Item focused in the viewer, set by FullscreenListenerImpl.onFocusedItemChanged; null until
     * the first focus, and most user actions act on it as a one-element list.
     */
    private AlbumItem mFullscreenItem;
    /**
     * Adapter index to open at. -1 means unknown: onAdapterResult then resolves it by looking up
     * the restored or intent URI in the adapter.
     */
    private int mStartPosition = DEFAULT_START_POS;
    /**
     * Classification of mIntent set in handleFirstStartupPostOnResume; getProperties, the save
     * handlers and screen tracking branch on it.
     */
    private IntentTypes mType = IntentTypes.UNKNOWN;
    private boolean mFastViewMode;
    /**
     * Last presentation type passed to startTrackingScreen (NONE in place of null);
     * selectionChanged compares it with MANUAL_BURST.
     */
    private PresentationListener.PresentationActionType mPresentationActionType;
    private FullscreenListener mFullscreenListener;
    /**
     * Loading label found in the inflated layout; made visible only for ONLINE_URI intents and
     * hidden once the first image is shown or fails.
     */
    private View mLoadingText;
    /**
     * Cached result of isLaunchedFromAmbientRecallMemory; null means it has not been worked out
     * yet.
     */
    private Boolean mIsLaunchedFromAmbientRecallMemory;
    /**
     * True from the moment showLockScreen posts a keyguard request until one of its dismiss
     * callbacks runs; while true, FullscreenListenerImpl refuses image changes.
     */
    private boolean mIsLockScreenShowing;
    /**
     * Created only on API 26 and later; it is the callback object handed to
     * requestDismissKeyguard. Its inner callback is cleared in onStop, so a result arriving after
     * the activity stops is dropped.
     */
    private KeyguardDismissCallbackWrapper mKeyguardDismissCallbackWrapper;
    /**
     * Content URI restored from the saved state, or null on a fresh launch.
     */
    private Uri mRestoreContentUri;
    private Toolbar mToolbar;
    private SelectionModeManager mSelectionModeManager;
    private ToolbarVisibilityManager mToolbarVisibilityManager;
    private UserActionExecutor mUserActionExecutor;
    /**
     * Created lazily on the first predictive-capture save; while it is saving with property
     * updates enabled, adapter callbacks are ignored.
     */
    private ItemSaveStateHandler mPdcSaveHandler;
    /**
     * Created lazily by createManualBurstSaveTaskActionManager; checked in the same way as
     * mPdcSaveHandler.
     */
    private ItemSaveStateHandler mManualBurstSaveHandler;
    private IddCinemaScreenEventDelegate mCinemaScreenEventDelegate;
    /**
     * True between onStop and the next onStart; a name-tag permission result arriving while
     * stopped does not open the editor.
     */
    private boolean mIsStopped;

    /**
     * Nulled in onDestroy; each progress helper checks for null before use.
     */
    private ProgressUiManager mProgressUiManager;

    /**
     * When the app theme changes, the activity is finished rather than re-themed in place; the
     * listener is registered in onCreate and unregistered in onDestroy.
     */
    private final IThemeManager.ThemeChangeListener mThemeChangeListener = new IThemeManager.ThemeChangeListener() {
        @Override
        public void onThemeChanged() {
            finish();
        }
    };

    /**
     * On screen off, the viewer closes when it was launched from ambient recall memory, or when it
     * runs in fast view mode from a secure camera launch, so it does not stay reachable over the
     * lock screen.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (isLaunchedFromAmbientRecallMemory()) {
                    finish();
                    return;
                }
                if (mFastViewMode && shouldShowOverLockScreen()) {
                    finish();
                }
            }
        }
    };

    /**
     * Menu item state passed to MenuHandler.prepareMenu on each options menu creation.
     */
    private final SparseBooleanArray mMenuItemArray = new SparseBooleanArray();
    private MenuHandler mMenuHandler;

    /**
     * Fast view mode, requested orientation and the theme listener are set up before
     * super.onCreate; everything registered here (theme listener, screen-off receiver) is released
     * in onDestroy.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIntent = getIntent();
        mFastViewMode = mIntent.getBooleanExtra(EXTRA_FAST_VIEW_MODE, false);
        // A boolean extra chooses between sensor-driven and user-preference orientation.
        if (mIntent.getBooleanExtra("screen_orientation_sensor", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        IThemeManager themeManager = ((IThemeManagerAccessor) getApplication()).getThemeManager();
        themeManager.registerOnChangeListener(mThemeChangeListener);
        super.onCreate(savedInstanceState);
        mMenuHandler = new MenuHandler(this, this, true);

        mUserActionExecutor = new UserActionExecutor(this);
        mFullscreenListener = new FullscreenListenerImpl();
        mProgressUiManager = new ProgressUiManager(this);
        mTalkBackHelper = new TalkBackHelper(this);

        // KeyguardManager.KeyguardDismissCallback exists only from API 26, so older releases get
        // no wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mKeyguardDismissCallbackWrapper = new KeyguardDismissCallbackWrapper();
        }
        // NFC push is set up only when the beam dependency is present. The callback supplies the
        // focused item's URI at push time; if either the dependency check or the adapter setup
        // fails, only a warning is logged.
        if (!DependencyManager.isAvailable(this, AlbumDependency.BEAM)
                || !NfcUtils.setNfcAdapter(this, new NfcAdapter.CreateBeamUrisCallback() {
            @Override
            public Uri[] createBeamUris(NfcEvent event) {
                return new Uri[] {mFullscreenItem.getContentUri()};
            }
        })) {
            Logger.w("Android NFC push is not available");
        }

        // Default result; handleFirstStartupPostOnResume switches it to RESULT_CANCELED when a
        // calling app sent an intent without data or scheme.
        setResult(RESULT_OK);
        ColorRecentUtils.applyColorToRecentView(this);

        // In fast view mode the window is transparent, so whatever lies behind stays visible while
        // the scenic view is parked off-screen.
        if (mFastViewMode) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } else {
            getWindow().setBackgroundDrawableResource(android.R.color.black);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A transparent status bar lets the viewer draw under it on API 21 and later.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Only screen-off broadcasts are delivered to mScreenReceiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);

        // The cinema delegate is told the launch came from the camera only when the launching
        // package equals one fixed package name.
        mCinemaScreenEventDelegate = new IddCinemaScreenEventDelegate();
        String pkgName = ActivityUtil.getLauncherPackage(this);
        if ("com.velnenor.cinemapro".equals(pkgName)) {
            mCinemaScreenEventDelegate.setLaunchedFrom(IddCinemaScreenName.CAMERA);
        }
    }

    /**
     * Action layers are hosted in the action_layer container, with this activity acting as both
     * listeners the manager takes.
     */
    @Override
    protected ActionLayerFragmentManager createActionLayerManager() {
        FragmentManager fragmentManager = getFragmentManager();
        return new ActionLayerFragmentManager(fragmentManager, R.id.action_layer, this, this);
    }

    /**
     * Only stores the new intent; nothing is reloaded, but later reads of mIntent (for example in
     * onHomePressed) see it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIntent = intent;
    }

    /**
     * The URI is saved only once an item has been focused; otherwise a recreated activity falls
     * back to the intent data.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFullscreenItem != null) {
            outState.putParcelable(CONTENT_URI_INSTANCE_STATE_KEY, mFullscreenItem.getContentUri());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mRestoreContentUri = savedInstanceState.getParcelable(CONTENT_URI_INSTANCE_STATE_KEY);
    }

    /**
     * After rotation the action layer is re-laid out and rebound to the current item, and
     * navigation bar translucency is re-evaluated for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleFullscreenOrientationChanged();
        updateNavigationBar();
    }

    /**
     * Storage paths are invalidated on every resume because mounts may have changed while paused.
     * A progress UI that is still showing but already marked dismissed is removed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DependencyManager.refresh(getApplicationContext());
        StoragePaths.invalidate();
        if (mScenicView != null) {
            mScenicView.onResume();
        }
        if (mProgressUiManager != null && mProgressUiManager.isShowing() && mProgressUiManager.isDismissed()) {
            mProgressUiManager.dismissProgress();
        }
        CastManager.CastDrawableManager.setIsLight(true);
    }

    /**
     * The adapter stops delivering to this activity while paused; handleStartupPostOnResume
     * resumes it and adds the listener back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.pause();
        mAdapter.removeAdapterListener(this);
        mUserActionExecutor.pause();
        if (mScenicView != null) {
            mScenicView.onPause();
        }
    }

    /**
     * The show-over-lock-screen flag is re-evaluated on every start, so it is set only while the
     * device is actually locked.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsStopped = false;
        if (mScenicView != null) {
            mScenicView.onStart();
        }
        setShowOverLockScreenIfNeeded();
        mCinemaScreenEventDelegate.onStart();
    }

    /**
     * Rating runs on every stop. The pending keyguard callback is cleared so that a dismissal
     * finishing after the stop triggers nothing here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mScenicView != null) {
            mScenicView.onStop();
        }
        doRate();
        if (mKeyguardDismissCallbackWrapper != null) {
            mKeyguardDismissCallbackWrapper.setCallback(null);
        }
        mIsStopped = true;
        mCinemaScreenEventDelegate.onStop();
    }

    /**
     * The flag is set only when the launch qualifies and the keyguard is active; in every other
     * case it is cleared, so a later start on an unlocked device removes it.
     */
    private void setShowOverLockScreenIfNeeded() {
        boolean isSecureCamera = shouldShowOverLockScreen();
        boolean keyguardActive = isDeviceLockedCompat();
        setShowOverLockScreen(isSecureCamera && keyguardActive);
    }

    /**
     * True at once for an ambient-recall launch. Otherwise the launching package must be one of
     * five camera packages; all but the first must also pass signature validation. Even then the
     * result is the allowed-only flag: the ALLOWED_ONLY extra for the album VIEW action, a
     * secure-mode extra for the camera REVIEW action, and false for any other action.
     */
    private boolean shouldShowOverLockScreen() {
        if (isLaunchedFromAmbientRecallMemory()) {
            return true;
        }

        String pkgName = ActivityUtil.getLauncherPackage(this);
        boolean isStockCamera = "com.sonyericsson.android.camera".equals(pkgName);
        boolean isDualCameraEffectSecurelyLaunched = "com.velnenor.addoncamera.dualcameraeffect".equals(pkgName)
                && AppSignValidator.validate(getApplicationContext(), pkgName,
                AppSignValidator.SOMC_CERT_FINGERPRINTS);
        boolean isPortraitSelfieSecurelyLaunched = "com.velnenor.addoncamera.portraitselfie".equals(pkgName)
                && AppSignValidator.validate(getApplicationContext(), pkgName,
                AppSignValidator.SOMC_CERT_FINGERPRINTS);
        boolean isMTKCameraSecurelyLaunched = "com.mediatek.camera".equals(pkgName)
                && AppSignValidator.validate(getApplicationContext(), pkgName,
                AppSignValidator.SOMC_CERT_FINGERPRINTS);
        boolean isODMDualCameraEffectSecurelyLaunched =
                "com.velnenor.addoncamera.odmdualcameraeffect".equals(pkgName)
                && AppSignValidator.validate(getApplicationContext(), pkgName,
                AppSignValidator.SOMC_CERT_FINGERPRINTS);
        boolean isCameraSecurelyLaunched = isStockCamera
                || isDualCameraEffectSecurelyLaunched
                || isPortraitSelfieSecurelyLaunched
                || isMTKCameraSecurelyLaunched
                || isODMDualCameraEffectSecurelyLaunched;
        if (!isCameraSecurelyLaunched) {
            return false;
        }
        boolean allowedOnly = false;
        Intent intent = getIntent();
        if ("com.velnenor.album.action.VIEW".equals(intent.getAction())) {
            allowedOnly = intent.getBooleanExtra("com.sonyericsson.album.intent.extra.ALLOWED_ONLY", false);
        } else if ("com.android.camera.action.REVIEW".equals(intent.getAction())) {
            allowedOnly = intent.getBooleanExtra("com.google.android.apps.photos.api.secure_mode", false);
        }
        return allowedOnly;
    }

    /**
     * Computed once and cached. Below API 26 it is always false; otherwise the launcher must be
     * the system UI package and must pass signature validation.
     */
    private boolean isLaunchedFromAmbientRecallMemory() {
        if (mIsLaunchedFromAmbientRecallMemory != null) {
            return mIsLaunchedFromAmbientRecallMemory;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mIsLaunchedFromAmbientRecallMemory = false;
            return false;
        }

        String launcherPackage = ActivityUtil.getLauncherPackage(this);
        mIsLaunchedFromAmbientRecallMemory = "com.android.systemui".equals(launcherPackage)
                && AppSignValidator.validate(getApplicationContext(), launcherPackage,
                AppSignValidator.SOMC_CERT_FINGERPRINTS);
        return mIsLaunchedFromAmbientRecallMemory;
    }

    /**
     * The keyguard is demanded only for ambient-recall launches while the device is locked; other
     * launches run actions directly.
     */
    private boolean shouldShowKeyguard() {
        return isLaunchedFromAmbientRecallMemory() && isDeviceLockedCompat();
    }

    private void setShowOverLockScreen(boolean show) {
        Window window = getWindow();
        if (show) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * Reads the live window flags, so it reflects every earlier setShowOverLockScreen call.
     */
    private boolean isShownOverLockScreen() {
        return ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    /**
     * Releases everything acquired in onCreate and the startup path: background tasks, the
     * adapter, the scenic view, the progress UI, the theme listener and the screen receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
        mAdapter.close();
        mUserActionExecutor.destroy();
        if (mScenicView != null) {
            mScenicView.destroy();
            mScenicView = null;
        }
        if (mProgressUiManager != null) {
            mProgressUiManager.dismissProgress();
            mProgressUiManager = null;
        }
        IThemeManager themeManager = ((IThemeManagerAccessor) getApplication()).getThemeManager();
        themeManager.unregisterOnChangeListener(mThemeChangeListener);
        unregisterReceiver(mScreenReceiver);
    }

    /**
     * Storage-access request codes resume the action that was waiting for SD card permission, only
     * on RESULT_OK and always with the current item. A name-tag result without RESULT_OK or data,
     * or any unknown code that fails the same test, returns before the play-on manager sees it;
     * every other result is also forwarded to the play-on manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PhotoAnalyzerPermissions.REQUEST_NAME_TAGS_EDIT:
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }
                // The editor opens only if the activity is not stopped and the photo analyzer
                // permissions were actually granted.
                if (!mIsStopped && PhotoAnalyzerPermissions.arePermissionsGranted(this, requestCode)) {
                    doEditNameTags();
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_DELETE_BURST:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.deleteBurstSdCard(Collections.singletonList(mFullscreenItem), null);
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_DELETE:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.deleteSdCard(Collections.singletonList(mFullscreenItem), null);
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ACTION_FAVORITE:
                if (resultCode == RESULT_OK) {
                    getActionLayerManager().getActionLayer().redraw();
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ROTATE_RIGHT:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_RIGHT,
                            Collections.singletonList(mFullscreenItem));
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ROTATE_LEFT:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_LEFT,
                            Collections.singletonList(mFullscreenItem));
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ROTATE_180:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_180,
                            Collections.singletonList(mFullscreenItem));
                }
                break;
            // Both date-edit request codes finish the same pending date change.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_EDIT_DATE_CUSTOM:
                // fall-through
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_EDIT_DATE:
                if (resultCode == RESULT_OK) {
                    mUserActionExecutor.onDateTimeSet();
                }
                break;
            // The request code itself tells saveBurstImageSd whether to save separately or save
            // and delete.
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY:
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_AND_DELETE:
                if (resultCode == RESULT_OK) {
                    saveBurstImageSd(requestCode);
                }
                break;
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_SELECTED_PDC:
            case UserActionExecutor.REQUEST_STORAGE_ACCESS_ALL_PDC:
                // Predictive-capture saves use the item currently shown by the scenic view rather
                // than mFullscreenItem.
                if (resultCode == RESULT_OK) {
                    AlbumItem albumItem = null;
                    if (mScenicView != null) {
                        albumItem = mScenicView.getAlbumItem();
                    }
                    savePdcPhoto(requestCode, albumItem);
                }
                break;
            default:
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }
                break;
        }
        getPlayOnManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The scenic view gets the first chance to consume a key; an unconsumed BACK finishes the
     * activity instead of using default back handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (mScenicView != null) {
            handled = mScenicView.onKeyUp(keyCode, event);
        }
        if (handled) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Menu invalidation is suppressed whenever the selection mode manager says the menu should
     * stay as it is.
     */
    @Override
    protected void onInvalidateOptionsMenu() {
        if (mSelectionModeManager.shouldInvalidateOptionsMenu()) {
            super.onInvalidateOptionsMenu();
        }
    }

    /**
     * Before the activity is fully created the menu is left empty. Item-specific entries and
     * play-on are added only for items that support the menu. In multiple selection mode a
     * listener is installed and selectionChanged runs once at once, so the toolbar count and menu
     * items match the current selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isActivityCreated()) {
            return true;
        }

        getMenuInflater().inflate(mSelectionModeManager.getMenuResId(), menu);

        if (mScenicView != null) {
            AlbumItem albumItem = mScenicView.getAlbumItem();
            if (albumItem != null) {
                if (albumItem.hasActionSupport(AlbumItemActions.MENU_SUPPORT)) {
                    getPlayOnManager().onCreateOptionsMenu(menu);
                    mMenuHandler.prepareMenu(getApplicationContext(), mMenuItemArray, menu, albumItem);
                }
            }
        }

        if (!mSelectionModeManager.isInMultipleSelectionMode()) {
            mSelectionModeManager.setSelectionListener(null);
        } else {
            mSelectionModeManager.setSelectionListener(new SelectionListener() {

                @Override
                public void onSelectionChange() {
                    selectionChanged();
                }
            });
            selectionChanged();
        }

        return true;
    }

    /**
     * No menu is prepared once the activity is destroyed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isActivityDestroyed()) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * While a save is running, the item is wrapped in a SaveWaitingAction and replayed from
     * onSaveComplete. Home always runs at once. Other items run at once unless the keyguard is
     * required; then they run after a successful dismissal, and false is returned for now.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        trackOptionItemSelectedEvent(item);
        if (showSavingDialogIfNecessary(new SaveWaitingAction(item), getAlbumItem())) {
            return true;
        }
        if (item.getItemId() == android.R.id.home || !shouldShowKeyguard()) {
            return executeMenuItem(item);
        }

        showLockScreen(new KeyguardDismissCallbackListenerBase() {
            @Override
            public void onDismissSucceeded() {
                executeMenuItem(item);
            }
        });

        return false;
    }

    /**
     * With the keyguard required, the menu is closed at once and reopened only after a successful
     * dismissal.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (shouldShowKeyguard()) {
            showLockScreen(new KeyguardDismissCallbackListenerBase() {
                @Override
                public void onDismissSucceeded() {
                    openOptionsMenu();
                }
            });
            closeOptionsMenu();
            return false;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onMediaMountStatusChanged(Intent intent) {
        super.onMediaMountStatusChanged(intent);
        StoragePaths.invalidate();
    }

    /**
     * A null action comes from onRemarkEffectPressed and means multi-image view; otherwise the
     * stored menu item or action type is replayed.
     */
    @Override
    protected void onSaveComplete(SaveWaitingAction saveWaitingAction) {
        if (saveWaitingAction == null) {
            startMultiImage();
        } else if (saveWaitingAction.getMenuItem() != null) {
            executeMenuItem(saveWaitingAction.getMenuItem());
        } else if (saveWaitingAction.getActionType() != null) {
            doAction(saveWaitingAction.getActionType(), null);
        }
    }

    /**
     * Maps menu ids to user actions; unknown ids return false so the caller reports the item as
     * unhandled.
     */
    private boolean executeMenuItem(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.option_edit_photo:
                // fall-through
            case R.id.option_edit_video:
                doEdit();
                break;
            case R.id.option_use_as:
                doUseAs();
                break;
            case R.id.option_details:
                doShowDetails();
                break;
            case R.id.option_slideshow:
                startSlideshow();
                break;
            case R.id.option_rotate:
                doRotate();
                break;
            case R.id.option_add_geo_tag:
                // fall-through
            case R.id.option_edit_geo_tag:
                doGeoTag();
                break;
            case R.id.option_show_geo_tag:
                doShowOnMap();
                break;
            case R.id.option_edit_name_tags:
                startNameTagsEditIfAvailable();
                break;
            case R.id.option_download:
                doDownload();
                break;
            case R.id.option_save_image:
                // The plain save writes to the Pictures directory, while the save-separately
                // option writes to DCIM.
                doSave(Environment.DIRECTORY_PICTURES);
                break;
            case R.id.option_save_image_separately:
                doSave(Environment.DIRECTORY_DCIM);
                break;
            case R.id.option_musicslideshow:
                // The slideshow gets a sharable URI for the focused item and the whole adapter as
                // its playlist.
                Uri sharableContentUri = Utils.createSharableUri(getApplicationContext(), mFullscreenItem);
                MusicSlideshowUtil.startSlideshow(getApplicationContext(), mAdapter, sharableContentUri);
                break;
            case R.id.option_playon:
                doPlayOn();
                break;
            case R.id.album_playon_menu_item_dynamic:
                doPlayOn();
                break;
            case R.id.option_print:
                doPrint();
                break;
            case R.id.option_create_animation:
                doCreateManualBurstAnimation();
                break;
            case R.id.option_trim_video:
                doTrim();
                break;
            case R.id.selectmode_option_select_all:
                doSelectAll();
                break;
            case R.id.selectmode_option_save_manual_burst:
                doSaveSelectedManualBurstPhotos();
                break;
            case android.R.id.home:
                onHomePressed();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Burst save cancellation and status are handled entirely by UserActionExecutor.
     */
    @Override
    public void cancelManualBurstSaveTask() {
        mUserActionExecutor.cancelManualBurstSaveTask();
    }

    @Override
    public boolean hasManualBurstSaveTask() {
        return mUserActionExecutor.hasManualBurstSaveTask();
    }

    /**
     * The KeyguardHelper methods expose the same keyguard rule and lock-screen request used by the
     * menus.
     */
    @Override
    public boolean isKeyguardNeeded() {
        return shouldShowKeyguard();
    }

    @Override
    public void showKeyguard(KeyguardDismissCallbackListener callback) {
        showLockScreen(callback);
    }

    @Override
    public void onAction(ActionType actionType) {
        onAction(actionType, null);
    }

    /**
     * Like menu items, actions requested during a save are deferred through SaveWaitingAction and
     * replayed by onSaveComplete.
     */
    @Override
    public void onAction(final ActionType actionType, Object param) {
        if (showSavingDialogIfNecessary(new SaveWaitingAction(actionType), getAlbumItem())) {
            return;
        }
        doAction(actionType, param);
    }

    /**
     * param is not used; action types not listed here are ignored.
     */
    private void doAction(final ActionType actionType, Object param) {
        switch (actionType) {
            case SHARE:
                doShare();
                break;
            case SHARE_TO_LATEST:
                doShareToLatestApp();
                break;
            case SHARE_SOUND_PHOTO:
                doShareSoundPhoto();
                break;
            case SHARE_BURST_PHOTO:
                doShareBurstPhoto();
                break;
            case DELETE:
                doDelete(null);
                break;
            case EDIT:
                // fall-through
            case EDIT_TIMESHIFT_VIDEO:
                doEdit();
                break;
            case ROTATE:
                doRotate();
                break;
            case DOWNLOAD:
                doDownload();
                break;
            case SAVE_SELECTED_PDC_PHOTO:
                doSaveSelectedPdcPhoto();
                break;
            case SAVE_ALL_PDC_PHOTOS:
                doSaveAllPdcPhotos();
                break;
            case SHOW_TIMESHIFT_BURST_GRID_VIEW:
                // Opens the burst folder of the focused item under the time-shift title.
                doShowBurst(getString(R.string.album_camera_timeshifts_txt));
                break;
            default:
                break;
        }
    }

    /**
     * Toolbar clicks from the action layer go through onOptionsItemSelected so they get the same
     * save and keyguard gating.
     */
    @Override
    public void onActionMenuItemClicked(MenuItem item) {
        onOptionsItemSelected(item);
    }

    /**
     * Ignored while a save handler with property updates is saving, since the adapter's properties
     * are replaced during the save. An empty adapter shows a toast and finishes, and setupScenic
     * is then skipped because the activity is finishing. An unknown start position is resolved by
     * URI; if the URI is not in the adapter, the viewer closes.
     */
    @Override
    public void onAdapterResult(AdapterResult result) {
        if (checkSaving(mPdcSaveHandler)) {
            return;
        }
        if (checkSaving(mManualBurstSaveHandler)) {
            return;
        }
        if (mAdapter.isEmpty()) {
            Toast.makeText(this, R.string.album_toast_no_content_txt, Toast.LENGTH_SHORT).show();
            finish();
        }

        if (mStartPosition == -1) { // Special case; start position unknown
            // A URI restored after recreation wins over the launch URI, so the viewer reopens on
            // the item that was last focused rather than the one it was launched with.
            Uri uri = mRestoreContentUri != null ? mRestoreContentUri : mIntent.getData();
            mStartPosition = mAdapter.getPosition(uri);
            if (mStartPosition == -1) {
                Toast toast = Toast.makeText(this, R.string.album_toast_operation_failed_txt,
                        Toast.LENGTH_SHORT);
                toast.show();
                finish();
                return;
            }
        }

        if (!isFinishing()) {
            setupScenic();
        }
        // Sent on every adapter result that gets this far.
        IddEventSendUtil.getInstance().sendLaunchEvent(this);
    }

    /**
     * Only handlers with property updates enabled (multiple-URI or restricted intents) block
     * adapter callbacks while they save.
     */
    private boolean checkSaving(ItemSaveStateHandler handler) {
        return handler != null && handler.isPropertiesUpdateEnabled() && handler.isSaving();
    }

    /**
     * When content changes leave the adapter empty, the viewer is detached from the scene before
     * the activity finishes.
     */
    @Override
    public void onContentChange(Uri uri) {
        if (checkSaving(mPdcSaveHandler)) {
            return;
        }
        if (checkSaving(mManualBurstSaveHandler)) {
            return;
        }
        if (mAdapter.isEmpty()) {
            if (mScenicView != null) {
                FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
                if (fullscreenViewer != null) {
                    fullscreenViewer.detachFromScene();
                }
            }
            finish();
        }
    }

    /**
     * No album or state backs this viewer, so both return null; selectionChanged passes this null
     * album to updateMenuItems.
     */
    @Override
    public Album getCurrentAlbum() {
        return null;
    }

    @Override
    public State getCurrentState() {
        return null;
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public String getViewTitle() {
        return "";
    }

    /**
     * Content observing is switched on only when a viewer exists; onDateEditStarted and
     * onDateEditFinished toggle it around date edits.
     */
    private void enableFullscreenViewerContentObserver() {
        if (mScenicView != null) {
            FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
            if (fullscreenViewer != null) {
                fullscreenViewer.setContentObserverEnabled(true);
            }
        }
    }

    /**
     * Runs after each resume and reverses onPause: observer on, adapter resumed and listening
     * again, and the screen re-tracked with the last presentation type.
     */
    @Override
    protected void handleStartupPostOnResume() {
        enableFullscreenViewerContentObserver();
        mAdapter.resume();
        mAdapter.addAdapterListener(this);
        startTrackingScreen(mPresentationActionType);
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.main_root);
    }

    /**
     * The focused item, checked by showSavingDialogIfNecessary before menu items and actions run.
     */
    @Override
    protected AlbumItem getAlbumItem() {
        return mFullscreenItem;
    }

    /**
     * Nothing is cast until an item has been focused.
     */
    @Override
    protected void doPlayOnDeviceStateChange() {
        if (mFullscreenItem == null) {
            return;
        }
        doPlayImageOnDevice(getAlbumItem());
        showVideoCastCautionDialogIfNeeded();
    }

    @Override
    protected boolean isInFullscreen() {
        return true;
    }

    @Override
    public boolean isSelectionModeApplicable() {
        return false;
    }

    /**
     * Runs once after the first resume. Intents without data or scheme either return
     * RESULT_CANCELED to the calling app or, when nothing called for a result, open the album main
     * screen; both paths finish. Otherwise the layout, toolbar and selection manager are built and
     * LoadTask starts; onCreateOptionsMenu checks isActivityCreated, which guards its use of
     * mSelectionModeManager before this point.
     */
    @Override
    protected void handleFirstStartupPostOnResume() {
        mType = IntentTypes.fromIntent(mIntent, getApplicationContext());
        switch (mType) {
            case NO_DATA:
                // fall-through
            case NO_SCHEME:
                if (getCallingPackage() != null) {
                    setResult(RESULT_CANCELED);
                } else {
                    Logger.w("Data or scheme was null. Launching album main activity.");
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                return;
            default:
                break;
        }

        setContentView(R.layout.fullscreen_viewer_main);
        setProgressBarIndeterminateVisibility(false);
        mToolbar = createToolbar(false);
        mToolbarVisibilityManager = new ToolbarVisibilityManager(this, mToolbar);
        mSelectionModeManager = new SelectionModeManager();

        setActionBar();
        BarUtils.setDefaultSystemUiVisibility(this, getRootView(), false);
        updateNavigationBar();
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the serial
        // executor.
        mLoadTask = new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.handleFirstStartupPostOnResume();
        setInitialStatusBarVisibility(false);
    }

    @Override
    public void onFirstItemsReady() {
    }

    /**
     * Looks up group metadata off the main thread, then builds the properties and the adapter on
     * the main thread; onAdapterResult continues once the adapter has data.
     */
    private class LoadTask extends AsyncTaskWrapper<Void, Void, MetadataHolder> {

        @Override
        protected MetadataHolder doInBackground(Void... arg0) {
            // A downloads URI is first rewritten to its media provider URI inside mIntent, and the
            // data is read again so the lookup uses the resolved URI.
            Uri uri = mIntent.getData();
            if (DownloadUtils.isDownloadsUri(uri)) {
                resolveMediaProviderUri(uri);
                uri = mIntent.getData();
            }
            return getMetadata(uri);
        }

        @Override
        protected void onPostExecute(MetadataHolder result) {
            try {
                // getProperties throws IllegalArgumentException for intents it cannot serve; the
                // viewer then shows a failure toast and finishes.
                Properties[] properties = getProperties(result.mSomcType, result.mBucketId, result.mFileUri);
                mAdapter = GridAdapterFactory.createAdapter(FullscreenActivity.this, properties);
                // The new adapter listens to this activity and is resumed straight away; its first
                // result arrives in onAdapterResult, which sets up the scenic view.
                mAdapter.addAdapterListener(FullscreenActivity.this);
                mAdapter.resume();
            } catch (IllegalArgumentException e) {
                Toast toast = Toast.makeText(FullscreenActivity.this,
                        getResources().getString(R.string.album_toast_operation_failed_txt), Toast.LENGTH_SHORT);
                toast.show();
                Logger.w("Could not initialize adapter", e);
                finish();
            }
        }

        /**
         * A burst group is checked before a predictive-capture group, and the latter only where
         * PDC queries are supported. Cancellation is checked between queries; NONE with null
         * fields means neither applies.
         */
        private MetadataHolder getMetadata(Uri data) {
            if (data == null) {
                return new MetadataHolder(SomcFileTypes.NONE, null, null);
            }
            if (!isCancelled()) {
                MetadataHolder holder = getBurstMetadata(data);
                if (holder != null) {
                    return holder;
                }
            }

            if (!isCancelled() && PdcQueryHelper.isPdcQuerySupported()) {
                MetadataHolder holder = getPdcMetadata(data);
                if (holder != null) {
                    return holder;
                }
            }
            return new MetadataHolder(SomcFileTypes.NONE, null, null);
        }

        /**
         * The URI must carry a media id, the file must be a manual burst file, its bucket id must
         * be valid and the burst query for that bucket must return rows; any failed step or a
         * cancellation gives null. A match is always reported as BURST_COVER.
         */
        private MetadataHolder getBurstMetadata(Uri data) {
            long mediaId = MediaStoreUtil.parseIdSilently(data);
            if (mediaId == -1L) {
                return null;
            }
            String filePath = MediaStoreUtil.getFilePath(getContentResolver(), mediaId);
            if (isCancelled() || !ManualBurstUtil.isManualBurstFileUri(filePath)) {
                return null;
            }
            String bucketId = MediaStoreUtil.getBucketId(getContentResolver(), mediaId);
            if (isCancelled() || !MediaStoreUtil.isValidId(bucketId)) {
                return null;
            }
            List<String> cursorData = AggregatorUtil.getData(getApplicationContext(), null, BurstPropertiesFactory
                    .newProperties(FullscreenActivity.this, bucketId));
            return isCancelled() || cursorData.isEmpty() ? null : new MetadataHolder(
                    SomcFileTypes.BURST_COVER, bucketId, filePath);
        }

        /**
         * Same checks as the burst lookup, using a predictive-capture query. The first row is the
         * cover: for rows [a, b, c], path a gives PREDICTIVE_CAPTURE_COVER, b gives
         * PREDICTIVE_CAPTURE_NON_COVER, and a path not in the rows gives null.
         */
        private MetadataHolder getPdcMetadata(Uri data) {
            long mediaId = MediaStoreUtil.parseIdSilently(data);
            if (mediaId == -1L) {
                return null;
            }
            String filePath = MediaStoreUtil.getFilePath(getContentResolver(), mediaId);
            if (isCancelled() || !PdcFileNameUtil.isPredictiveCaptureUri(filePath)) {
                return null;
            }
            String bucketId = MediaStoreUtil.getBucketId(getContentResolver(), mediaId);
            if (isCancelled() || !MediaStoreUtil.isValidId(bucketId)) {
                return null;
            }
            List<String> cursorData = AggregatorUtil.getData(getApplicationContext(), null, PdcQueryHelper
                    .createProperties(FullscreenActivity.this, filePath, bucketId));
            if (isCancelled() || cursorData.isEmpty()) {
                return null;
            }
            if (cursorData.get(0).equals(filePath)) {
                return new MetadataHolder(SomcFileTypes.PREDICTIVE_CAPTURE_COVER, bucketId, filePath);
            } else if (cursorData.contains(filePath)) {
                return new MetadataHolder(SomcFileTypes.PREDICTIVE_CAPTURE_NON_COVER, bucketId, filePath);
            }
            return null;
        }
    }

    /**
     * Immutable result of LoadTask: the SomcFileTypes value plus the bucket id and file path, both
     * null when no group was found.
     */
    private static class MetadataHolder {
        private final int mSomcType;
        private final String mBucketId;
        private final String mFileUri;

        MetadataHolder(int somcType, String bucketId, String fileUri) {
            mSomcType = somcType;
            mBucketId = bucketId;
            mFileUri = fileUri;
        }
    }

    /**
     * Chooses what the adapter shows from mType and sets mStartPosition as a side effect.
     * Multiple-URI intents take the position extra (default 0) and require a non-empty URI list.
     * Restricted intents start at 0 and require an allowed list or secure-mode ids. Every failure
     * path throws IllegalArgumentException, which LoadTask turns into a toast and finish.
     */
    protected Properties[] getProperties(int somcType, String bucketId, String fileUri) throws
            IllegalArgumentException {
        Context applicationContext = getApplicationContext();
        ContentResolver contentResolver = getContentResolver();
        String type = mIntent.getType();
        Uri uri = mIntent.getData();
        List<Uri> restrictedList;
        switch (mType) {
            case CONTENT_URI_MEDIA_PROVIDER_VIEW_MULTIPLE:
                mStartPosition = mIntent.getIntExtra("com.sonyericsson.album.intent.extra.EXTRA_POSITION", 0);
                List<Uri> contentUris = mIntent.getParcelableArrayListExtra(
                        "com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS");
                if (contentUris == null || contentUris.isEmpty()) {
                    throw new IllegalArgumentException("Intent type illegal without list of uri's");
                }
                return PropertiesCreator.getSelectedUrisProperties(applicationContext, contentUris);
            case CONTENT_URI_MEDIA_PROVIDER_VIEW_RESTRICTED:
                mStartPosition = DEFAULT_START_POS;
                restrictedList = null;
                if ("com.velnenor.album.action.VIEW".equals(mIntent.getAction())) {
                    restrictedList = mIntent.getParcelableArrayListExtra(
                            "com.sonyericsson.album.intent.extra.ALLOWED_LIST");
                } else if ("com.android.camera.action.REVIEW".equals(mIntent.getAction())) {
                    // Secure-mode launches pass media ids instead of URIs; they are converted to
                    // content URIs through the resolver.
                    long[] ids = mIntent.getLongArrayExtra("com.google.android.apps.photos.api.secure_mode_ids");
                    if (ids != null) {
                        restrictedList = MediaStoreUtil.getContentUri(contentResolver, ids);
                    }
                }
                if (restrictedList == null || restrictedList.isEmpty()) {
                    throw new IllegalArgumentException("Intent type illegal without list of uri's");
                }
                return PropertiesCreator.getSelectedUrisProperties(applicationContext, restrictedList);
            default:
                // The default path needs a URI and a MIME type, taken from the intent first and
                // from the content resolver otherwise.
                if (uri == null) {
                    throw new IllegalArgumentException("Illegal intent without available uri");
                }
                if (type == null) {
                    type = contentResolver.getType(uri);
                }
                if (type == null) {
                    throw new IllegalArgumentException("Could not fetch MIME type from " + uri);
                }
                if (type.equals("image/*")) {
                    InputStream inputStream = null;
                    try {
                        inputStream = contentResolver.openInputStream(uri);
                        if (inputStream != null) {
                            String streamType = MimeTypeResolver.getMimeType(inputStream);
                            if (streamType != null) {
                                type = streamType;
                            }
                        }
                    } catch (FileNotFoundException e) {
                        Logger.w("File was not found: " + uri, e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Logger.w("Failed to close input stream for uri: " + uri, e);
                            }
                        }
                    }
                }
                // A non-cover predictive-capture photo shows its whole group, with the start
                // position left for onAdapterResult to find by URI.
                if (SomcFileTypes.PREDICTIVE_CAPTURE_NON_COVER == somcType) {
                    mStartPosition = -1;
                    return new Properties[] {PdcQueryHelper.createProperties(this, fileUri, bucketId)};
                }
                // URIs outside the media store get dummy properties built from the URI and type,
                // or the launch fails.
                if (!MediaStoreUtil.isMediaStoreUri(uri)) {
                    Properties[] dummyProperties = PropertiesCreator.getDummyProperties(uri, type);
                    if (dummyProperties != null) {
                        return dummyProperties;
                    }
                    throw new IllegalArgumentException("Could not handle this uri.");
                }
                // Directory MIME types show the whole matching collection and keep the current
                // start position.
                if (type.startsWith("vnd.android.cursor.dir")) {
                    // A whole directory will be shown.
                    if (MediaStoreUtil.isMediaStoreFilesUri(uri)) {
                        return PropertiesCreator.getAllPublicProperties(applicationContext);
                    }
                    if (MediaStoreUtil.isMediaStoreImageUri(uri)) {
                        return PropertiesCreator.getImagesProperties(applicationContext);
                    }
                    if (MediaStoreUtil.isMediaStoreVideoUri(uri)) {
                        return PropertiesCreator.getVideosProperties(applicationContext, true, 0);
                    }
                    throw new IllegalArgumentException("Can not recognize URI.");
                }
                // A single media item opens at an unknown position, found later by URI. Burst
                // images show their bucket when it has a valid id; other items show all public
                // media, with the item's id passed along.
                mStartPosition = -1;
                if (shouldShowAsBucketView(somcType)) {
                    if (MediaStoreUtil.isValidId(bucketId)) {
                        return BurstPropertiesFactory.newProperties(applicationContext, bucketId);
                    } else {
                        return PropertiesCreator.getAllPublicProperties(applicationContext);
                    }
                } else {
                    return PropertiesCreator.getAllPublicProperties(applicationContext,
                            MediaStoreUtil.parseIdSilently(uri));
                }
        }
    }

    /**
     * Only BURST_IMAGE counts; the other SomcFileTypes values, including BURST_COVER from
     * getBurstMetadata, take the non-bucket branch.
     */
    private boolean shouldShowAsBucketView(int mediaType) {
        return mediaType == SomcFileTypes.BURST_IMAGE;
    }

    /**
     * Only multiple-URI and restricted intents show a fixed URI list, which has to be extended
     * with saved files after a save.
     */
    private boolean shouldUpdateProperties(IntentTypes type) {
        switch (type) {
            case CONTENT_URI_MEDIA_PROVIDER_VIEW_MULTIPLE:
                // fall-through
            case CONTENT_URI_MEDIA_PROVIDER_VIEW_RESTRICTED:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * The layout is inflated only the first time, choosing the fast-view layout when needed, but
     * every adapter result re-runs the resume and adapter binding below. Online URIs show the
     * loading label until the first image arrives.
     */
    private void setupScenic() {
        if (mScenicView == null || mLoadingText == null) {
            ViewGroup parent = (ViewGroup)findViewById(R.id.content);
            LayoutInflater inflater = getLayoutInflater();
            if (mFastViewMode) {
                inflater.inflate(R.layout.fullscreen_viewer_fastview, parent, true);
            } else {
                inflater.inflate(R.layout.fullscreen_viewer, parent, true);
            }
            mScenicView = (FullscreenScenicView)findViewById(R.id.currentscenicview);
            if (mFastViewMode) {
                // Kept off-screen until the first image has been shown.
                hideScenicView();
            }
            mLoadingText = findViewById(R.id.loading_txt);
        }
        if (mType.equals(IntentTypes.ONLINE_URI)) {
            mLoadingText.setVisibility(View.VISIBLE);
        }
        mScenicView.onResume();
        onViewCreated(mScenicView);
    }

    /**
     * Wires the scenic view to this activity. Items without DRM rights are evicted from the image
     * cache, a touch ends slideshow intents, and the focused area is offset by the action bar
     * height so the focused image sits below the toolbar.
     */
    private void onViewCreated(FullscreenScenicView scenicView) {
        scenicView.setFullscreenChangedListener(mFullscreenListener);
        scenicView.setDrmListener(new DrmListener() {
            @Override
            public void onNoRights(String path) {
                ImageUtil.removeItemFromCache(path, getApplicationContext());
            }
        });
        scenicView.setAdapter(mAdapter, mStartPosition);
        scenicView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (IntentTypes.SLIDESHOW.equals(mType)) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        Rect focusedRectOffset = new Rect(0, 0, 0, 0);
        focusedRectOffset.top = getSupportActionBar().getHeight();
        scenicView.setFocusedRectOffset(focusedRectOffset);
    }

    private void resolveMediaProviderUri(Uri baseUri) {
        // Only the data changes; the intent's MIME type is kept.
        Uri mediaUri = DownloadUtils.resolveMediaProviderUri(getContentResolver(), baseUri);
        if (mediaUri != null) {
            mIntent.setDataAndType(mediaUri, mIntent.getType());
        }
    }

    /**
     * When the album itself launched the viewer, Up behaves like Back. Otherwise the scenic view
     * may consume it; if not, the album main screen opens, after a keyguard dismissal when one is
     * required.
     */
    private void onHomePressed() {
        Bundle extras = mIntent.getExtras();
        if (extras != null && extras.getBoolean("launchedfromalbum", false)) {
            onBackPressed();
        } else if (mScenicView != null ? mScenicView.onBack() : false) {
            // Do nothing.
        } else {
            if (shouldShowKeyguard()) {
                showLockScreen(new KeyguardDismissCallbackListenerBase() {
                    @Override
                    public void onDismissSucceeded() {
                        startAlbumActivity();
                    }
                });
                return;
            }
            startAlbumActivity();
        }
    }

    private void startAlbumActivity() {
        // The flag is set before leaving so play-on disconnection is delayed across the switch to
        // the album.
        mPlayOnManagerDisconnectDelayed = true;

        ComponentName componentName = new ComponentName("com.sonyericsson.album",
                "com.sonyericsson.album.MainActivity");
        // The album main activity is started as a fresh task that replaces the current one, and
        // this viewer finishes.
        Intent upIntent = Intent.makeMainActivity(componentName);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(upIntent);
        finish();
    }

    /**
     * Sets up the action bar.
     */
    private void setActionBar() {
        // No title is shown, and the Up arrow uses the shadowed back icon, mirrored as needed for
        // the layout direction.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        BidiHelper.setHomeAsUpIndicator(this, actionBar, R.drawable.ic_ab_back_shadow);
    }

    private void doUseAs() {
        mUserActionExecutor.useAs(mFullscreenItem);
    }

    private void doEdit() {
        mUserActionExecutor.edit(mFullscreenItem);
    }

    private void doTrim() {
        mUserActionExecutor.trim(mFullscreenItem);
    }

    /**
     * The rotate popup is anchored to the toolbar menu anchor view.
     */
    private void doRotate() {
        mUserActionExecutor.rotate(Collections.singletonList(mFullscreenItem),
                getRootView().findViewById(R.id.toolbar_menu_anchor));
    }

    private void doDownload() {
        mUserActionExecutor.download(Collections.singletonList(mFullscreenItem));
    }

    private void doShareSoundPhoto() {
        mUserActionExecutor.shareSoundPhoto(mFullscreenItem);
    }

    private void doShareBurstPhoto() {
        mUserActionExecutor.shareBurstPhoto(mFullscreenItem);
    }

    private void doShowDetails() {
        mUserActionExecutor.showDetails(mFullscreenItem);
    }

    private void doEditNameTags() {
        mUserActionExecutor.editNameTags(mFullscreenItem);
    }

    /**
     * If a permission request was started, the editor is opened later from onActivityResult;
     * otherwise it opens at once.
     */
    private void startNameTagsEditIfAvailable() {
        if (!PhotoAnalyzerPermissions.requestPermissionsIfNeeded(this, PhotoAnalyzerPermissions.REQUEST_NAME_TAGS_EDIT)) {
            doEditNameTags();
        }
    }

    private void doDelete(Runnable afterDelete) {
        mUserActionExecutor.delete(Collections.singletonList(mFullscreenItem), afterDelete);
    }

    private void doShowOnMap() {
        mUserActionExecutor.showOnMap(Collections.singletonList(mFullscreenItem));
    }

    private void doGeoTag() {
        mUserActionExecutor.geoTag(Collections.singletonList(mFullscreenItem));
    }

    /**
     * Called on every onStop, with the rater provided by the base activity.
     */
    private void doRate() {
        mUserActionExecutor.rate(getRater());
    }

    /**
     * Opens the burst folder for the focused item's bucket with the given title.
     */
    private void doShowBurst(String title) {
        startActivity(IntentHelper.createLaunchBurstFolderIntent(mFullscreenItem.getBucketId(), title, this));
    }

    private void doShare() {
        mUserActionExecutor.share(Collections.singletonList(mFullscreenItem));
    }

    private void doShareToLatestApp() {
        // Shares the focused item itself to the most recently used app.
        mUserActionExecutor.shareToLatestApp(Collections.singletonList(mFullscreenItem).get(0));
    }

    /**
     * While the viewer is shown over the lock screen, the first press only drops that window flag
     * and saves nothing. Otherwise the scenic view's current item is saved, directly or after SD
     * card permission via onActivityResult.
     */
    private void doSaveSelectedPdcPhoto() {
        if (isShownOverLockScreen()) {
            setShowOverLockScreen(false);
        } else {
            AlbumItem albumItem = null;
            if (mScenicView != null) {
                albumItem = mScenicView.getAlbumItem();
            }
            if (albumItem == null) {
                return;
            }
            if (mPdcSaveHandler == null) {
                mPdcSaveHandler = createPdcSaveStateHandler(mType);
            }
            if (!Utils.requestSdAccessPermissionIfNecessary(this,
                    albumItem.getFileUri(), UserActionExecutor.REQUEST_STORAGE_ACCESS_SELECTED_PDC)) {
                savePdcPhoto(UserActionExecutor.REQUEST_STORAGE_ACCESS_SELECTED_PDC, albumItem);
            }
        }
    }

    /**
     * Same flow as doSaveSelectedPdcPhoto, but saves every photo of the predictive-capture group.
     */
    private void doSaveAllPdcPhotos() {
        if (isShownOverLockScreen()) {
            setShowOverLockScreen(false);
            return;
        }
        AlbumItem albumItem = null;
        if (mScenicView != null) {
            albumItem = mScenicView.getAlbumItem();
        }
        if (albumItem == null) {
            return;
        }
        if (mPdcSaveHandler == null) {
            mPdcSaveHandler = createPdcSaveStateHandler(mType);
        }
        if (!Utils.requestSdAccessPermissionIfNecessary(this,
                albumItem.getFileUri(), UserActionExecutor.REQUEST_STORAGE_ACCESS_ALL_PDC)) {
            savePdcPhoto(UserActionExecutor.REQUEST_STORAGE_ACCESS_ALL_PDC, albumItem);
        }
    }

    /**
     * Works only while the scenic view has an item; the animation UI is anchored to the root view.
     */
    private void doCreateManualBurstAnimation() {
        AlbumItem albumItem = null;
        if (mScenicView != null) {
            albumItem = mScenicView.getAlbumItem();
        }
        if (albumItem == null) {
            return;
        }
        mUserActionExecutor.createManualBurstAnimation(albumItem, getRootView());
    }

    /**
     * Needs mScenicView to be set, since the handler holds the scenic view's FullscreenViewer and
     * the current adapter.
     */
    private ItemSaveStateHandler createPdcSaveStateHandler(IntentTypes type) {
        Context applicationContext = getApplicationContext();
        FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
        ItemSaveStateHandler saveStateHandler = new ItemSaveStateHandler(
                applicationContext, fullscreenViewer, mAdapter);
        initSaveStateHandler(saveStateHandler, type);
        return saveStateHandler;
    }

    /**
     * Same as the PDC handler, but with the manual-burst subclass that starts a presentation and
     * shows progress immediately.
     */
    private ItemSaveStateHandler createManualBurstSaveStateHandler(IntentTypes type) {
        Context applicationContext = getApplicationContext();
        FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
        ManualBurstItemSaveStateHandler saveStateHandler = new ManualBurstItemSaveStateHandler(
                applicationContext, fullscreenViewer, mAdapter);
        initSaveStateHandler(saveStateHandler, type);
        return saveStateHandler;
    }

    /**
     * For fixed-list intents, property updates are switched on and the handler is seeded with the
     * intent's URIs, so the list it rebuilds keeps the original items plus the saved ones.
     */
    private ItemSaveStateHandler initSaveStateHandler(ItemSaveStateHandler saveStateHandler, IntentTypes type) {
        if (shouldUpdateProperties(type)) {
            saveStateHandler.setPropertiesUpdateEnabled(true);
            List<Uri> uris = getSelectedUris(type, mIntent);
            if (uris != null) {
                saveStateHandler.addUris(uris);
            }
        }
        return saveStateHandler;
    }

    /**
     * Uses the same extras as getProperties for multiple-URI and restricted intents and returns an
     * empty list for every other type.
     */
    private List<Uri> getSelectedUris(IntentTypes type, Intent intent) {
        List<Uri> list = new ArrayList<Uri>();
        List<Uri> contentUris = null;
        switch (type) {
            case CONTENT_URI_MEDIA_PROVIDER_VIEW_MULTIPLE:
                contentUris = intent.getParcelableArrayListExtra(
                        "com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS");
                break;
            case CONTENT_URI_MEDIA_PROVIDER_VIEW_RESTRICTED:
                if ("com.velnenor.album.action.VIEW".equals(intent.getAction())) {
                    contentUris = intent.getParcelableArrayListExtra(
                            "com.sonyericsson.album.intent.extra.ALLOWED_LIST");
                } else if ("com.android.camera.action.REVIEW".equals(intent.getAction())) {
                    long[] ids = intent.getLongArrayExtra("com.google.android.apps.photos.api.secure_mode_ids");
                    if (ids != null) {
                        contentUris = MediaStoreUtil.getContentUri(getContentResolver(), ids);
                    }
                }
                break;
            default:
                break;
        }
        if (contentUris != null) {
            list.addAll(contentUris);
        }
        return list;
    }

    /**
     * The fullscreen UI is hidden before the slideshow starts, and the slideshow runs against the
     * root view.
     */
    private void startSlideshow() {
        hideFullscreenUi();
        if (mScenicView != null) {
            mScenicView.startSlideshow(getRootView());
        }
    }

    /**
     * Copies the focused item into the given public directory; only one copy runs at a time.
     */
    private void doSave(String destinationDirectory) {
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
        mSaveTask = new SaveImageTask(getApplicationContext(), mFullscreenItem.getContentUri(),
                mFullscreenItem.getMimeType(), destinationDirectory).execute();
    }

    private void doPrint() {
        try {
            // Prints the focused item with its file name and pixel size; a missing file is only
            // logged.
            Utils.print(this, Utils.getFileNameFromPath(mFullscreenItem.getFileUri(), false), mFullscreenItem
                    .getContentUri(), mFullscreenItem.getWidth(), mFullscreenItem.getHeight());
        } catch (FileNotFoundException e) {
            Logger.e("File not found during print", e);
        }
    }

    /**
     * The event records how many items could be selected and which positions were picked; both
     * action managers come from the same lazily created burst save handler.
     */
    private void doSaveSelectedManualBurstPhotos() {
        AlbumItem albumItem = null;
        if (mScenicView != null) {
            albumItem = mScenicView.getAlbumItem();
        }
        if (albumItem == null) {
            return;
        }
        IddSaveBurstImageEvent event = new IddSaveBurstImageEvent(
                mSelectionModeManager.getSelectionTargetSize(),
                mSelectionModeManager.getSelectedPositions());
        mUserActionExecutor.saveSelectedManualBurstPhotos(mSelectionModeManager.getSelectedItemList(), albumItem,
                createManualBurstSaveTaskActionManager(), createManualBurstSaveTaskActionManager(), event);
    }

    private void doFavorite(boolean mark) {
        mUserActionExecutor.setFavorite(Collections.singletonList(mFullscreenItem), mark);
    }

    /**
     * Select-all is forwarded to the action layer only when it supports multiple selection.
     */
    private void doSelectAll() {
        ActionLayerFragmentManager actionLayerManager = getActionLayerManager();
        if (actionLayerManager.isMultipleSelectionModeAvailable()) {
            ActionLayer actionLayer = actionLayerManager.getActionLayer();
            actionLayer.dispatchSelectAllItems();
        }
    }

    /**
     * Tablets in any orientation and phones in portrait get plain bars; only a phone in landscape
     * uses the translucent navigation bar appearance.
     */
    private void updateNavigationBar() {
        Configuration configuration = getResources().getConfiguration();
        boolean isTablet = DeviceType.fromConfiguration(configuration).equals(DeviceType.TABLET);
        boolean isInPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean clearTranslucency = isTablet || isInPortrait;
        if (clearTranslucency) {
            BarUtils.clearTranslucency(getWindow());
        } else {
            BarUtils.setNavigationBarAppearance(this, false, false);
        }
    }

    /**
     * Nothing happens unless the action layer is attached; the item is re-set only once one has
     * been focused.
     */
    private void handleFullscreenOrientationChanged() {
        ActionLayer actionLayer = getActionLayerManager().getActionLayer();
        if (actionLayer != null && actionLayer.isAdded()) {
            actionLayer.onOrientationChange();
            if (mFullscreenItem != null) {
                actionLayer.setAlbumItem(mFullscreenItem);
            }
        }
    }

    /**
     * Switches the action layer and the toolbar look to match. Content options use cinema mode
     * only when the launch asked for it and the cinema dependency exists, and they leave any
     * selection mode. The burst list enters multiple selection with dark icons and, on API 23 and
     * later, a light status bar. System UI is shown fully only when the top bars, the action layer
     * and the navigation bar are all requested and the layer starts out visible.
     */
    @Override
    public void onSwitchActionLayer(ActionLayerType actionLayerType, ActionLayerData data,
            UiVisibilityInfo requestedUiVisibility) {
        ActionLayerFragmentManager actionLayerManager = getActionLayerManager();
        if (actionLayerManager == null) {
            return;
        }

        switch (actionLayerType) {
            case CONTENT_OPTIONS:
                boolean isCinema = "cinema"
                        .equals(getIntent().getStringExtra("com.sonyericsson.album.intent.extra.EXTRA_VIEW_MODE"));
                if (isCinema && DependencyManager.isAvailable(getApplicationContext(), CommonDependency.CINEMA_PRO)) {
                    actionLayerManager.switchActionLayer(actionLayerType,
                            data, ActionLayerViewMode.CINEMA);
                } else {
                    actionLayerManager.switchActionLayer(actionLayerType,
                            data, ActionLayerViewMode.DEFAULT);
                }
                if (mSelectionModeManager.isInSelectionMode()) {
                    setSelectionMode(SelectionMode.NONE, R.menu.options_menu);
                }
                mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_ab_menu_overflow_shadow));
                break;
            case PREDICTIVE_CAPTURE_ACTIONS:
                actionLayerManager.switchActionLayer(actionLayerType,
                        null, ActionLayerViewMode.DEFAULT);
                break;
            case MANUAL_BURST_LIST_VIEW:
                actionLayerManager.switchActionLayer(actionLayerType,
                        data, ActionLayerViewMode.DEFAULT);
                setSelectionMode(SelectionMode.MULTIPLE, R.menu.burst_selectmode_options_menu);
                break;
            default:
                actionLayerManager.switchActionLayer(actionLayerType,
                        null, ActionLayerViewMode.DEFAULT);
                break;
        }

        if (actionLayerType == ActionLayerType.MANUAL_BURST_LIST_VIEW) {
            BidiHelper.setHomeAsUpIndicator(this,
                    getSupportActionBar(), R.drawable.ic_ab_back_bk);
            mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_ab_menu_overflow_bk));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SystemUiVisibilityManager.setSystemUiFlagLightStatusBar(getWindow());
            }
        } else {
            BidiHelper.setHomeAsUpIndicator(this,
                    getSupportActionBar(), R.drawable.ic_ab_back_shadow);
            mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_ab_menu_overflow));
            SystemUiVisibilityManager.setSystemUiFlagVisible(getWindow());
        }

        // request by view
        boolean mustShowSystemUi = requestedUiVisibility.shouldShowTopBars()
                && requestedUiVisibility.shouldShowActionLayer()
                && requestedUiVisibility.shouldShowNavigationBar()
                && actionLayerManager.isCurrentLayerVisibleInitially();

        if (mustShowSystemUi) {
            doShowSystemUi();
        } else if (requestedUiVisibility.shouldShowNavigationBar()
                && !requestedUiVisibility.shouldShowTopBars()) {
            showNavigationBarAndHideTopBars();
        }
    }

    /**
     * Only the bottom edge matters; it is passed to the scenic view as the action layer height.
     */
    @Override
    public void onActionLayerSizeChanged(int left, int top, int right, int bottom) {
        if (mScenicView != null) {
            mScenicView.setActionLayerHeight(bottom);
        }
    }

    /**
     * Switches to the multi-image view and then shows the predictive-capture tutorial dialog.
     */
    private void startMultiImage() {
        if (mScenicView != null) {
            mScenicView.startMultiImage();
            DialogHelper.showPdcTutorialDialog(this);
        }
    }

    /**
     * Toolbar items, the selection mode and toolbar visibility are updated together; returning to
     * NONE also clears the item adapter's selection marks.
     */
    private void setSelectionMode(SelectionMode selectionMode, int menuResource) {
        mUserActionExecutor.hideMenuItems(mToolbar.getMenu(), menuResource);
        mSelectionModeManager.setSelectionMode(selectionMode, menuResource);
        mToolbarVisibilityManager.updateVisibility(selectionMode);
        if (SelectionMode.NONE == selectionMode) {
            ItemAdapter fullscreenItemAdapter = getFullscreenItemAdapter();
            if (fullscreenItemAdapter != null) {
                fullscreenItemAdapter.clearSelections();
            }
        }
    }

    private void speakSelectedItemCountIfNeeded(int selectedCount) {
        if (!mTalkBackHelper.isTalkBackEnabled()) {
            return;
        }
        mTalkBackHelper.speakQuantityText(R.plurals.album_accessibility_selected_photo_txt, selectedCount);
    }

    /**
     * Announces the count and updates the toolbar at once. The menu update is posted to the main
     * thread so it runs after the current callback, such as onCreateOptionsMenu, has returned.
     * Time-shift styling applies when the presentation is the manual burst view.
     */
    private void selectionChanged() {
        if (!mSelectionModeManager.isInSelectionMode()) {
            return;
        }
        final List<AlbumItem> selectedList = mSelectionModeManager.getSelectedItemList();
        int selectedCount = selectedList.size();
        speakSelectedItemCountIfNeeded(selectedCount);

        boolean isTimeShiftView = PresentationListener.PresentationActionType.MANUAL_BURST.equals(
                mPresentationActionType);
        mToolbarVisibilityManager.setSelectedItemCount(selectedCount, isTimeShiftView);

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ItemAdapter adapter = getFullscreenItemAdapter();
                if (adapter != null) {
                    mUserActionExecutor.updateMenuItems(mToolbar.getMenu(), selectedList,
                            getCurrentAlbum(), adapter.getSelectableItemCount(), mSelectionModeManager.getMenuResId());
                }
            }
        });

        FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
        if (fullscreenViewer != null && fullscreenViewer.isAttached()) {
            fullscreenViewer.updateControllerState();
        }
    }

    /**
     * Returns null whenever the fullscreen item view is not attached, and callers skip their work
     * then.
     */
    private ItemAdapter getFullscreenItemAdapter() {
        return mScenicView.isFullscreenAttached() ? mScenicView.getFullscreenItemAdapter() : null;
    }

    @Override
    public void onItemSelected(Adapter adapter, int adapterPosition, AlbumItem albumItem) {
        mSelectionModeManager.toggleAlbumItemSelectionState(adapter, adapterPosition, albumItem);
    }

    @Override
    public void onAllItemsSelected(Adapter adapter) {
        mSelectionModeManager.selectAll(adapter);
    }

    /**
     * A selection change in the burst list moves the viewer to that adapter position.
     */
    @Override
    public void onItemSelectionChanged(int adapterPosition) {
        FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
        if (fullscreenViewer != null) {
            fullscreenViewer.moveTo(adapterPosition);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindow) {
        super.onMultiWindowModeChanged(inMultiWindow);
        updateNavigationBar();
    }

    /**
     * The view is hidden by moving it off-screen rather than changing its visibility, so it keeps
     * its layout. On a 1080-pixel-wide screen it is shifted 2160 pixels to the right.
     */
    private void hideScenicView() {
        if (mScenicView != null) {
            // Hide the view by moving it off-screen.
            Point point = Utils.getScreenSize(this);
            float x = point.x * 2;
            mScenicView.setTranslationX(x);
        }
    }

    private void showScenicView() {
        if (mScenicView != null) {
            mScenicView.setTranslationX(0);
        }
    }

    /**
     * Uses a handler on the current thread's looper.
     */
    private void sendFastViewModeLaunched() {
        // Broadcast after a short delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_FAST_VIEW_MODE_LAUNCHED);
                sendBroadcast(intent);
            }
        }, DELAY_MILLIS);
    }

    /**
     * Fast view mode gets the transparent theme variants; other launches get the support action
     * bar themes; light or dark follows the app theme.
     */
    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        boolean light = IThemeManager.AppTheme.LIGHT.equals(theme);
        if (mFastViewMode) {
            setTheme(light ? R.style.Theme_Album_AppCompat_Light_FastView_Transparent
                    : R.style.Theme_Album_AppCompat_Dark_FastView_Transparent);
        } else {
            setTheme(light ? R.style.Theme_Album_AppCompat_Light_SupportActionBar
                    : R.style.Theme_Album_AppCompat_Dark_SupportActionBar);
        }
        SystemUiVisibilityManager.setSystemUiFlagVisible(getWindow());
    }

    /**
     * Receives viewer events: focus changes update mFullscreenItem, pinch-out and sloppy back
     * close the activity, and image changes are gated by the keyguard.
     */
    private class FullscreenListenerImpl extends FullscreenListenerBaseImpl {

        @Override
        public void onFocusedItemChanged(ImageNode node) {
            super.onFocusedItemChanged(node);
            mFullscreenItem = node.getItem();
        }

        /**
         * System UI hides as soon as an item is attached, and slideshow intents start playing
         * right away.
         */
        @Override
        public void onFullscreenAttached(AlbumItem item) {
            super.onFullscreenAttached(item);
            doHideSystemUi();
            if (IntentTypes.SLIDESHOW.equals(mType)) {
                startSlideshow();
            }
        }

        @Override
        public void onShowImageCompleted(ImageNode node) {
            super.onShowImageCompleted(node);
            onPostShowImage();
        }

        /**
         * Failure is handled like success, so fast view mode is revealed and the loading label is
         * cleared either way.
         */
        @Override
        public void onShowImageFailed(@Nullable ImageNode node) {
            super.onShowImageFailed(node);
            onPostShowImage();
        }

        @Override
        public void onFullScreenPinchOut() {
            super.onFullScreenPinchOut();
            finish();
        }

        @Override
        public void onFullScreenSloppyBack() {
            super.onFullScreenSloppyBack();
            finish();
        }

        /**
         * A null action is passed so that, if a save is running, onSaveComplete later starts the
         * multi-image view.
         */
        @Override
        public void onRemarkEffectPressed() {
            AlbumItem currentItem = getAlbumItem();

            if (!showSavingDialogIfNecessary(null, currentItem)) {
                startMultiImage();
            }
        }

        /**
         * Runs after every shown or failed image: in fast view mode it moves the view back
         * on-screen and schedules the broadcast, then hides the loading label and the save
         * overlay.
         */
        private void onPostShowImage() {
            if (mFastViewMode) {
                showScenicView();
                sendFastViewModeLaunched();
            }
            if (mLoadingText != null) {
                mLoadingText.setVisibility(View.GONE);
            }
            FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
            if (fullscreenViewer != null) {
                fullscreenViewer.dismissFullscreenOverlay();
            }
        }

        /**
         * In multiple selection mode a tap selects the item through the action layer; otherwise it
         * opens selected-image view at that position.
         */
        @Override
        public void onImageSelected(int position) {
            if (mScenicView != null) {
                ActionLayerFragmentManager manager = getActionLayerManager();
                if (manager.isMultipleSelectionModeAvailable()) {
                    ActionLayer actionLayer = manager.getActionLayer();
                    actionLayer.dispatchSelectedItemIndex(position);
                } else {
                    mScenicView.startSelectedImageViewMode(position);
                }
            }
        }

        @Override
        public void onPresentationActionTypeChanged(PresentationListener.PresentationActionType type,
                PresentationData data) {
            super.onPresentationActionTypeChanged(type, data);
            startTrackingScreen(type);
        }

        /**
         * A burst cover's overlay icon opens the manual burst view; other overlays keep the base
         * behaviour.
         */
        @Override
        public boolean onOverlayIconPressed(ImageNode imageNode) {
            AlbumItem item = imageNode.getItem();
            if (item != null && item.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                mScenicView.startManualBurstViewMode();
                return true;
            } else {
                return super.onOverlayIconPressed(imageNode);
            }
        }

        /**
         * Image changes are refused while a keyguard request is pending or while the keyguard
         * would be required.
         */
        @Override
        public boolean onChangeImageStarted() {
            if (mIsLockScreenShowing) {
                return false;
            }
            return !shouldShowKeyguard();
        }

        /**
         * Requests a dismissal with the viewer's callback, unless one is already pending or no
         * keyguard is needed.
         */
        @Override
        public void onChangeImageRequired(KeyguardDismissCallbackListener keyguardDismissCallbackListener) {
            if (mIsLockScreenShowing) {
                return;
            }
            if (shouldShowKeyguard()) {
                showLockScreen(keyguardDismissCallbackListener);
            }
        }
    }

    /**
     * MULTI_IMAGES and PREDICTIVE_CAPTURE are tracked only for predictive-capture files. IMAGE and
     * NONE are tracked only when the cinema delegate does not claim the file, as FOLDERS for
     * multiple-URI launches and as an external fullscreen view otherwise. The type is stored in
     * every case.
     */
    private void startTrackingScreen(PresentationListener.PresentationActionType actionType) {
        if (actionType == null) {
            actionType = PresentationListener.PresentationActionType.NONE;
        }
        switch (actionType) {
            case MULTI_IMAGES:
                if (mScenicView != null && mScenicView.getAlbumItem() != null
                        && PdcFileNameUtil.isPredictiveCaptureUri(mScenicView.getAlbumItem().getFileUri())) {
                    IddScreenTracker.startTrackingScreen(Screen.PDC_MULTI_IMAGE);
                }
                break;
            case IMAGE:
                // fall-through
            case NONE:
                if (mScenicView != null && mScenicView.getAlbumItem() != null
                        && !mCinemaScreenEventDelegate.trackScreenEventIfNeed(
                        mScenicView.getAlbumItem().getFileUri())) {
                    Screen screen = mType.equals(IntentTypes.CONTENT_URI_MEDIA_PROVIDER_VIEW_MULTIPLE)
                            ? Screen.FOLDERS : Screen.FULLSCREEN_EXTERNAL;
                    IddScreenTracker.startTrackingScreen(screen);
                }
                break;
            case PREDICTIVE_CAPTURE:
                if (mScenicView != null && mScenicView.getAlbumItem() != null
                        && PdcFileNameUtil.isPredictiveCaptureUri(mScenicView.getAlbumItem().getFileUri())) {
                    IddScreenTracker.startTrackingScreen(Screen.PDC_BEST_IMAGE);
                }
                break;
            case MANUAL_BURST:
                IddScreenTracker.startTrackingScreen(Screen.BURST_VIEW_AND_SELECT);
                break;
            default:
                break;
        }
        mPresentationActionType = actionType;
    }

    /**
     * Private items finish at once; others wait until the saved items show up before the save
     * counts as complete.
     */
    private ItemSaveTaskActionManager createPdcSaveTaskActionManager(@NonNull AlbumItem albumItem) {
        if (albumItem.isPrivate()) {
            return ItemSaveTaskActionManager.create(ItemSaveTaskActionManager.SaveTaskActionType.IMMEDIATE_COMPLETION,
                    mAdapter, mPdcSaveHandler);
        } else {
            return ItemSaveTaskActionManager.create(ItemSaveTaskActionManager.SaveTaskActionType.WAIT_FOR_ITEMS_SAVE,
                    mAdapter, mPdcSaveHandler);
        }
    }

    /**
     * Creates the burst save handler on first use and reuses it for every later burst save.
     */
    private ItemSaveTaskActionManager createManualBurstSaveTaskActionManager() {
        if (mManualBurstSaveHandler == null) {
            mManualBurstSaveHandler = createManualBurstSaveStateHandler(mType);
        }
        return ItemSaveTaskActionManager.create(
                ItemSaveTaskActionManager.SaveTaskActionType.WAIT_FOR_ITEMS_SAVE,
                mAdapter, mManualBurstSaveHandler);
    }

    /**
     * Any visible progress is dismissed before the new progress is scheduled; the immediate
     * variant below shows it without delay.
     */
    private void scheduleShowSaveProgress() {
        if (mProgressUiManager != null) {
            mProgressUiManager.dismissProgress();
            mProgressUiManager.scheduleShowProgress();
        }
    }

    private void showSaveProgressImmediately() {
        if (mProgressUiManager != null) {
            mProgressUiManager.dismissProgress();
            mProgressUiManager.showProgressImmediately();
        }
    }

    private void dismissSaveProgressAfterExpired() {
        if (mProgressUiManager != null) {
            mProgressUiManager.dismissProgressAfterExpired();
        }
    }

    /**
     * The viewer's controller follows the fullscreen UI, but only while the viewer is attached.
     */
    @Override
    protected void hideFullscreenUi() {
        super.hideFullscreenUi();
        if (mScenicView == null) {
            return;
        }
        FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
        if (fullscreenViewer != null && fullscreenViewer.isAttached()) {
            fullscreenViewer.setControllerVisibility(false);
        }
    }

    @Override
    protected void showFullscreenUi() {
        super.showFullscreenUi();
        if (mScenicView == null) {
            return;
        }
        FullscreenViewer fullscreenViewer = mScenicView.getFullscreenViewer();
        if (fullscreenViewer != null && fullscreenViewer.isAttached()) {
            fullscreenViewer.setControllerVisibility(true);
        }
    }

    @Override
    protected void adjustLayout() {
        super.adjustLayout();
        if (mScenicView != null) {
            mScenicView.onLayoutChanged();
        }
    }

    /**
     * Does nothing unless the device is locked. System UI is shown and the keyguard request is
     * posted to the main thread, while mIsLockScreenShowing is set at once so image changes stop
     * immediately. On success the show-over-lock flag is dropped before the caller's callback
     * runs; every outcome clears the pending flag.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showLockScreen(final KeyguardDismissCallbackListener callback) {
        if (!isDeviceLockedCompat()) {
            return;
        }
        doShowSystemUi();
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                mKeyguardDismissCallbackWrapper.setCallback(new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        callback.onDismissError();
                        mIsLockScreenShowing = false;
                    }

                    @Override
                    public void onDismissSucceeded() {
                        if (isShownOverLockScreen()) {
                            setShowOverLockScreen(false);
                        }
                        callback.onDismissSucceeded();
                        mIsLockScreenShowing = false;
                    }

                    @Override
                    public void onDismissCancelled() {
                        callback.onDismissCancelled();
                        mIsLockScreenShowing = false;
                    }
                });
                mKeyguardManager.requestDismissKeyguard(FullscreenActivity.this,
                        mKeyguardDismissCallbackWrapper);
            }
        });
        mIsLockScreenShowing = true;
    }

    /**
     * Resumes a burst save after SD card access was granted, using the current selection; the
     * request code picks save-separately or save-and-delete.
     */
    private void saveBurstImageSd(int requestCode) {
        AlbumItem albumItem = null;
        if (mScenicView != null) {
            albumItem = mScenicView.getAlbumItem();
        }
        if (albumItem == null) {
            return;
        }
        IddSaveBurstImageEvent event = new IddSaveBurstImageEvent(
                mSelectionModeManager.getSelectionTargetSize(),
                mSelectionModeManager.getSelectedPositions());
        if (requestCode == UserActionExecutor.REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY) {
            mUserActionExecutor.startManualBurstSaveSeparatelyTask(mSelectionModeManager.getSelectedItemList(),
                    albumItem, createManualBurstSaveTaskActionManager(), event);
        } else {
            mUserActionExecutor.startManualBurstSaveAndDeleteTask(mSelectionModeManager.getSelectedItemList(),
                    albumItem, createManualBurstSaveTaskActionManager(), event);
        }
    }

    /**
     * The request code picks between saving the selected photo and saving the whole group.
     */
    private void savePdcPhoto(int requestCode, AlbumItem albumItem) {
        if (albumItem == null) {
            return;
        }
        if (requestCode == UserActionExecutor.REQUEST_STORAGE_ACCESS_SELECTED_PDC) {
            mUserActionExecutor.saveSelectedPdcPhoto(albumItem, createPdcSaveTaskActionManager(albumItem));
        } else {
            mUserActionExecutor.saveAllPdcPhotos(albumItem, createPdcSaveTaskActionManager(albumItem));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The activity closes without a transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDateEditStarted() {
        // Content observing is paused for a date edit and switched back on in onDateEditFinished,
        // only if the viewer is still attached.
        mScenicView.getFullscreenViewer().setContentObserverEnabled(false);
    }

    @Override
    public void onDateEditFinished() {
        if (mScenicView != null) {
            FullscreenViewer viewer = mScenicView.getFullscreenViewer();
            if (viewer != null && viewer.isAttached()) {
                viewer.setContentObserverEnabled(true);
            }
        }
    }

    private void doPlayOn() {
    }

    /**
     * No-op keyguard callbacks; callers override only the outcome they react to.
     */
    private class KeyguardDismissCallbackListenerBase implements KeyguardDismissCallbackListener {
        @Override
        public void onDismissError() {
        }

        @Override
        public void onDismissSucceeded() {
        }

        @Override
        public void onDismissCancelled() {
        }
    }

    /**
     * Tracks one save: onSaveStarted hides the UI, freezes the current image behind an overlay and
     * pauses the node; onItemsSaved rebuilds the adapter from the collected URIs; completion or
     * failure resumes the viewer on a saved file and lets the progress expire.
     */
    private class ItemSaveStateHandler implements ItemSaveListener {

        /**
         * Intent URIs plus every saved URI; the set drops duplicates, and its iteration order is
         * not the order the URIs were added.
         */
        private final Set<Uri> mUris = new HashSet<>();
        private final Context mContext;
        /**
         * Package-private so the manual-burst subclass can start a presentation on it.
         */
        final FullscreenViewer mFullscreenViewer;
        private boolean mSaving;
        /**
         * The adapter present when the handler was built; it shadows the activity's mAdapter.
         */
        private final Adapter mAdapter;
        private boolean mPropertiesUpdateEnabled;

        public ItemSaveStateHandler(Context context, FullscreenViewer fullscreenViewer, Adapter adapter) {
            mContext = context;
            mFullscreenViewer = fullscreenViewer;
            mAdapter = adapter;
        }

        public void setPropertiesUpdateEnabled(boolean enabled) {
            mPropertiesUpdateEnabled = enabled;
        }

        private boolean isPropertiesUpdateEnabled() {
            return mPropertiesUpdateEnabled;
        }

        public void addUris(List<Uri> uris) {
            if (uris != null) {
                mUris.addAll(uris);
            }
        }

        public boolean isSaving() {
            return mSaving;
        }

        @Override
        public void onSaveStarted() {
            hideFullscreenUi();
            mSaving = true;
            showSaveProgress();
            showFullscreenOverlay(mFullscreenViewer);
            mFullscreenViewer.pauseFullscreenNode();
        }

        protected void showSaveProgress() {
            scheduleShowSaveProgress();
        }

        /**
         * Only fixed-list handlers with an updatable adapter react. For an intent list {u1, u2}
         * and a save returning u3, the adapter is given properties for all three.
         */
        @Override
        public void onItemsSaved(ItemSaveResult result) {
            if (!isPropertiesUpdateEnabled()) {
                return;
            }
            if (!(mAdapter instanceof UpdatablePropertiesAdapter)) {
                return;
            }
            UpdatablePropertiesAdapter adapter = (UpdatablePropertiesAdapter)mAdapter;
            List<Uri> saveUris = result.getSaveUris();
            if (saveUris != null) {
                mUris.addAll(saveUris);
            }
            onUpdateProperties(adapter, new ArrayList<Uri>(mUris));
        }

        private void onUpdateProperties(UpdatablePropertiesAdapter adapter, List<Uri> uris) {
            Properties[] properties = PropertiesCreator.getSelectedUrisProperties(mContext, uris);
            adapter.setProperties(properties);
        }

        @Override
        public void onSaveCompleted(ItemSaveResult result) {
            onPostSave(mFullscreenViewer, result);
            mSaving = false;
        }

        @Override
        public void onSaveFailed(ItemSaveResult result) {
            onPostSave(mFullscreenViewer, result);
            mSaving = false;
        }

        private void onPostSave(FullscreenViewer fullscreenViewer, ItemSaveResult result) {
            startShowingImage(fullscreenViewer, result);
            dismissSaveProgressAfterExpired();
        }

        /**
         * The current frame is shown as an overlay while the viewer is paused, and the texture
         * reference is released afterwards.
         */
        private void showFullscreenOverlay(FullscreenViewer fullscreenViewer) {
            TextureRef textureRef = fullscreenViewer.getCurrentTexture();
            if (textureRef != null) {
                fullscreenViewer.showFullscreenOverlay(textureRef);
                textureRef.decRef();
            }
        }

        /**
         * Resumes on the focus item's file, or else on the first saved file. With no result, it
         * resumes with a null path. With no saved paths, only a warning is logged. The action
         * layer is shown once the image appears.
         */
        protected void startShowingImage(FullscreenViewer fullscreenViewer, ItemSaveResult result) {
            if (result == null) {
                resumeFullscreen(fullscreenViewer, null);
                setActionLayerVisibilityAfterImageIsShown(true);
                return;
            }
            FocusItem focusItem = result.getFocusItem();
            if (focusItem != null) {
                resumeFullscreen(fullscreenViewer, focusItem.getFilePath());
            } else {
                List<String> paths = result.getSaveFilePaths();
                if (!paths.isEmpty()) {
                    resumeFullscreen(fullscreenViewer, paths.get(0));
                } else {
                    Logger.w("No saved file in result.");
                }
            }
            setActionLayerVisibilityAfterImageIsShown(true);
        }

        protected void resumeFullscreen(FullscreenViewer fullscreenViewer, String path) {
            fullscreenViewer.resumeFullscreenNodeWithFileUri(path);
        }

    }

    /**
     * Fixed object passed to the keyguard manager, with a callback that can be swapped or cleared;
     * while it is null, results are dropped.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private class KeyguardDismissCallbackWrapper extends KeyguardManager.KeyguardDismissCallback {
        private KeyguardManager.KeyguardDismissCallback mCallback;

        public void setCallback(KeyguardManager.KeyguardDismissCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onDismissError() {
            if (mCallback != null) {
                mCallback.onDismissError();
            }
        }

        @Override
        public void onDismissSucceeded() {
            if (mCallback != null) {
                mCallback.onDismissSucceeded();
            }
        }

        @Override
        public void onDismissCancelled() {
            if (mCallback != null) {
                mCallback.onDismissCancelled();
            }
        }
    }

    /**
     * For burst saves, the viewer starts a presentation when saving begins, progress appears
     * without delay, and resuming uses only the focus item's file path, which may be null.
     */
    private class ManualBurstItemSaveStateHandler extends ItemSaveStateHandler {

        ManualBurstItemSaveStateHandler(Context context, FullscreenViewer fullscreenViewer, Adapter adapter) {
            super(context, fullscreenViewer, adapter);
        }

        @Override
        public void onSaveStarted() {
            super.onSaveStarted();
            mFullscreenViewer.startFullscreenPresentation();
        }

        @Override
        protected void startShowingImage(FullscreenViewer fullscreenViewer, ItemSaveResult result) {
            String filePath = null;
            if (result == null) {
                resumeFullscreen(fullscreenViewer, filePath);
                setActionLayerVisibilityAfterImageIsShown(true);
                return;
            }
            FocusItem focusItem = result.getFocusItem();
            if (focusItem != null) {
                filePath = focusItem.getFilePath();
            }
            resumeFullscreen(fullscreenViewer, filePath);
            setActionLayerVisibilityAfterImageIsShown(true);
        }

        @Override
        protected void showSaveProgress() {
            showSaveProgressImmediately();
        }
    }

}

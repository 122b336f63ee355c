/*
 * Gates an abstract startup activity behind an optional app-permissions dialog and then the
 * runtime permission request with code 1, after which it runs startup work. startup() is reached
 * from onResume once mIsPermissionsSet is true, or directly from a dialog click. The first-startup
 * work runs once per instance. handleStartupPostOnResume and an async external-cache check run on
 * every later startup. Toolbar padding follows orientation, phone or tablet, seascape and
 * multi-window state, so the landscape navigation bar does not cover the toolbar.
 */
package com.sonyericsson.album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.Shortcut;
import com.sonyericsson.album.util.ThreadSafeFileUtils;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;
import com.sonyericsson.album.util.permission.PostRationaleDialogFragment;
import com.sonyericsson.album.util.permission.RuntimePermissions;

import java.io.File;

/**
 * Base class for startup activities.
 */
public abstract class StartupActivity extends AlbumActivity implements PostRationaleDialogFragment
        .PostRationaleListener {
    /**
     * Pending external-cache lookup started by startup(); onPause cancels it and clears it.
     */
    private AsyncTaskWrapper<Void, Void, File> mCacheDirTask;
    /**
     * Set once the first-startup steps have run, so later resumes skip them.
     */
    private boolean mIsCreated;
    private boolean mIsDestroyed;
    /**
     * True once the app-permissions dialog has been accepted or was not needed; onResume only
     * calls startup() while this is true.
     */
    private boolean mIsPermissionsSet = false;
    /**
     * True while the first app-permissions dialog shown in onCreate is still waiting for a click;
     * recreateAppPermissionDialog checks it.
     */
    private boolean mIsFirstPermissionDialogShown = false;
    /**
     * Orientation at creation; recreateAppPermissionDialog compares later configurations against
     * this, not against the previous one.
     */
    private int mOrientationWhenLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is passed as null, so the superclass restores nothing from it.
        super.onCreate(null);
        // The click handler calls startup() itself, because onResume has already run with
        // mIsPermissionsSet still false by the time the user answers.
        if (AppPermissionSettings.getAppPermissionsAtStartup(getApplicationContext(), true)) {
            DialogHelper.showAppPermissionsDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mIsPermissionsSet = true;
                    mIsFirstPermissionDialogShown = false;
                    startup();
                }
            });
            mIsFirstPermissionDialogShown = true;
        } else {
            mIsPermissionsSet = true;
        }
        mOrientationWhenLaunched = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a launch that shows the app-permissions dialog, this is false, so startup waits for
        // the dialog click.
        if (mIsPermissionsSet) {
            startup();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbarLayout(newConfig, MultiWindowUtil.isInMultiWindowMode(this));
        // May show the app-permissions dialog again if it is still pending and the orientation has
        // flipped since launch.
        recreateAppPermissionDialog(newConfig);
    }

    @CallSuper
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateToolbarLayout(getResources().getConfiguration(), isInMultiWindowMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling keeps the cache listener from showing a dialog after the pause; the next
        // startup() starts a new task.
        if (mCacheDirTask != null) {
            mCacheDirTask.cancel(true);
            mCacheDirTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }

    /**
     * Finds the toolbar and sets it up.
     *
     * @param alpha the requested alpha
     * @return the toolbar created
     */
    protected Toolbar createToolbar(boolean alpha) {
        // The layout must contain R.id.toolbar, since onToolbarCreated uses the result without a
        // null check.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        onToolbarCreated(toolbar, alpha);
        return toolbar;
    }

    /**
     * Adjust the padding of the toolbar.
     */
    private void adjustToolbar() {
        // In multi-window mode the padding is left as it is, while updateToolbarLayout resets it
        // to zero in that case.
        if (MultiWindowUtil.isInMultiWindowMode(this)) {
            return;
        }
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }

        Configuration configuration = getResources().getConfiguration();

        // In landscape on a device that is not a phone, the existing padding is not touched. In
        // portrait it is cleared.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Add padding (both seascape/landscape) for phone devices only.
            if (DeviceType.fromConfiguration(configuration).equals(DeviceType.PHONE)) {
                if (SeascapeModeUtil.isInSeascapeMode(this)) {
                    // When in seascape mode, the navigation bar is on the left side
                    toolbar.setPadding(
                            (int)BarUtils.getNavigationbarHeightLandscape(this), 0, 0, 0);
                } else {
                    toolbar.setPadding(
                            0, 0,
                            (int)BarUtils.getNavigationbarHeightLandscape(this), 0);
                }
            }
        } else {
            toolbar.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Specific actions after toolbar is created.
     *
     * @param toolbar The toolbar that was created.
     * @param alpha The initial alpha to set the toolbar at.
     */
    protected void onToolbarCreated(Toolbar toolbar, boolean alpha) {
        // alpha true gives a fully opaque toolbar (1) and false gives an invisible one (0).
        toolbar.setAlpha(alpha ? 1 : 0);
        setSupportActionBar(toolbar);
        // The height comes from the layout params, not from a measured size, so it is known before
        // layout.
        int toolbarHeight = toolbar.getLayoutParams().height;
        BarUtils.setActionBarHeight(toolbarHeight);
        updateToolbarLayout(getResources().getConfiguration(), MultiWindowUtil.isInMultiWindowMode
                (this));
    }

    /**
     * For example, a phone in landscape whose navigation bar is on the right gets right padding
     * equal to the landscape navigation bar height, truncated to int. In seascape the same value
     * goes on the left.
     */
    private void updateToolbarLayout(Configuration config, boolean isInMultiWindowMode) {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        if (isInMultiWindowMode) {
            // Multi-window always clears the padding, whatever the orientation.
            toolbar.setPadding(0, 0, 0, 0);
            return;
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Add padding (both seascape/landscape) for phone devices only.
            if (DeviceType.fromConfiguration(config).equals(DeviceType.PHONE)) {
                if (SeascapeModeUtil.isInSeascapeMode(this)) {
                    // When in seascape mode, the navigation bar is on the left side
                    toolbar.setPadding(
                            (int)BarUtils.getNavigationbarHeightLandscape(this), 0, 0, 0);
                } else {
                    toolbar.setPadding(
                            0, 0,
                            (int)BarUtils.getNavigationbarHeightLandscape(this), 0);
                }
            }
        } else {
            toolbar.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Creates the toolbar and returns the support action bar.
     *
     * @param alpha The initial alpha to set the actionbar at.
     * @return The actionbar that was created.
     * @deprecated use {@link #createToolbar(boolean)} and {@link #getSupportActionBar()} instead.
     */
    @Deprecated
    protected ActionBar createActionBar(boolean alpha) {
        createToolbar(alpha);
        return getSupportActionBar();
    }

    protected boolean isActivityCreated() {
        return mIsCreated;
    }

    protected boolean isActivityDestroyed() {
        return mIsDestroyed;
    }

    private void recreateAppPermissionDialog(Configuration newConfig) {
        // Runs only while the first dialog is unanswered.
        if (!mIsFirstPermissionDialogShown || mIsPermissionsSet) {
            return;
        }
        if ((mOrientationWhenLaunched == Configuration.ORIENTATION_LANDSCAPE
                && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || mOrientationWhenLaunched == Configuration.ORIENTATION_PORTRAIT
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            if (AppPermissionSettings.getAppPermissionsAtStartup(getApplicationContext(), true)) {
                DialogHelper.showAppPermissionsDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        mIsPermissionsSet = true;
                        startup();
                    }
                });
                mIsFirstPermissionDialogShown = false;
            }
        }
    }

    private void startup() {
        // Without storage the method stops and mIsPermissionsSet stays true, so the next onResume
        // tries again.
        if (!Utils.isStorageMounted()) {
            DialogHelper.showNoStorageDialog(this);
            return;
        }
        // Hide a previously shown alert dialog.
        DialogHelper.dismissDialogByFragmentTag(this, "alert_dialog");

        // Request code 1 must match the check in onRequestPermissionsResult.
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(1);
        boolean requestRequired = AlbumPermissions.isRequestRequired(this, request);
        boolean requesting = RuntimePermissions.isRequesting(this, request);

        // If a request is required but one is already in progress, nothing happens here; the
        // result callback handles what comes next.
        if (requestRequired && !requesting) {
            AlbumRuntimePermissions.requestPermissions(this, request);
        } else if (!requestRequired) {
            // The first-startup work is only done once.
            if (!mIsCreated) {
                // postPermissionGranted initialises the media store wrapper before the subclass
                // first-startup hook runs. mIsCreated is set only after all three steps.
                postPermissionGranted();
                handleFirstStartupPostOnResume();
                setupInBackground();
                mIsCreated = true;
            }
            handleStartupPostOnResume();
            // A new lookup starts on every completed startup. A null directory means no external
            // cache is available.
            mCacheDirTask = ThreadSafeFileUtils.getExternalCacheDirAsync(
                    this, new ThreadSafeFileUtils.CacheDirListener() {
                        @Override
                        public void onExternalCacheDir(File dir) {
                            if (dir == null) {
                                // External cache dir is not available.
                                DialogHelper.showNoStorageDialog(StartupActivity.this);
                            }
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Every result is passed to AlbumPermissions first, whatever the request code.
        AlbumPermissions.onRequestPermissionsResult(this, permissions);
        PermissionsRequestResult result = new PermissionsRequestResult(requestCode, permissions,
                grantResults);
        // Only request code 1 belongs to this class; other codes go to the superclass.
        if (result.getRequestCode() != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (result.hasDeniedPermissions()) {
            // Denied permissions lead to the rationale dialog, which reports back through
            // onPostRationaleCanceled or onPostRationaleContinued.
            RuntimePermissions.showPostRationaleDialog(this, result);
        }
    }

    @Override
    public void onPostRationaleCanceled(String[] permissions) {
        // Cancelling finishes the activity only if a denied permission counts as critical;
        // otherwise it stays open without startup.
        if (AlbumRuntimePermissions.containsCriticalPermissions(getApplicationContext(),
                permissions)) {
            finish();
        }
    }

    @Override
    public void onPostRationaleContinued() {
        // Android permission dialog will be automatically called when resuming the activity.
    }

    @Override
    protected void adjustLayout() {
        // The layout hook maps to adjustToolbar, which, unlike updateToolbarLayout, leaves padding
        // as it is in multi-window mode.
        adjustToolbar();
    }

    private void postPermissionGranted() {
        SomcMediaStoreWrapper.init(getApplicationContext());
    }

    private void setupInBackground() {
        // The thread captures the application context, not the activity.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Whether the named dependency is available decides the tag flag given to
                // notification channel creation.
                boolean showTag = DependencyManager.isAvailable(
                        context, CommonDependency.CINEMA_PRO);
                NotificationUtil.createNotificationChannel(context, false, showTag);
                Shortcut.initialize(context);
            }
        }).start();
    }

    /**
     * Handle the first startup for these activities.
     * This is called only the first time startup completes
     * after onResume.
     */
    protected abstract void handleFirstStartupPostOnResume();

    /**
     * Handle a new startup of these activities. This is called from
     * onResume each time startup completes.
     * On the first run it is called after {@link #handleFirstStartupPostOnResume}.
     */
    protected abstract void handleStartupPostOnResume();
}

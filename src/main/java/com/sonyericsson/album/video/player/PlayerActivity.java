/*
 * Hosts video playback: onCreate rejects an intent without a data URI, then builds the permission
 * manager, transition manager and fragment controller, and starts a player fragment unless one was
 * restored. Later lifecycle callbacks pass through to the controller, the bitmap accessor and the
 * shutdown receiver, and a flag records whether fragment transactions are allowed. Storage
 * permission status is checked in onCreate and in each onStart and written into the service
 * connection handler. A permission dialog is sent at most once until a cancelled result arms it
 * again, and a theme change simply finishes the activity.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sonyericsson.album.albumcommon.ActivityCondition;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.bitmapmanager.BitmapManagerAccessor;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.common.Config;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.VideoPerformanceReporter;
import com.sonyericsson.album.video.dependency.VideoPlayerDependency;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceConnectionHandler;
import com.sonyericsson.album.video.security.IPermissionListener;
import com.sonyericsson.album.video.security.PermissionManager;
import com.sonyericsson.album.video.security.StoragePermissionChecker;
import com.sonyericsson.album.video.widget.SystemUiVisibilitySetter;

/**
 * Main component for Video Player. Each of the video playing is done as a Fragment.
 *
 */
public class PlayerActivity
        extends AppCompatActivity
        implements PlayerServiceHandleable, PlayerTransitionManagerAccessible,
        ActionBarWrapper.IActionBarWrapperAccessible, ActivityCondition {

    /**
     * Both this extra and EXTRA_LAUNCH_FROM_ALBUM must be true in the launch intent for onStart to
     * show the window over the lock screen; either one alone does nothing.
     */
    public static final String EXTRA_SHOW_OVER_LOCK_SCREEN = "show_over_lock_screen";
    public static final String EXTRA_LAUNCH_FROM_ALBUM = "launch_from_album";
    /** Intent parameter key for throwable. */
    public static final String EXTRA_THROWABLE = "throwable";

    private final StoragePermissionListener mStoragePermissionListener =
            new StoragePermissionListener();
    /**
     * Registered in onCreate before super.onCreate and removed in onDestroy; the activity reacts
     * to a theme change only by finishing.
     */
    private final IThemeManager.ThemeChangeListener mThemeChangeListener =
            new IThemeManager.ThemeChangeListener() {
        @Override
        public void onThemeChanged() {
            finish();
        }
    };

    private PermissionManager mPermissionManager;
    private PlayOnManagerInterface mPlayOnManager;
    private ActionBarWrapper mActionBarWrapper;
    private BitmapManagerAccessor mBitmapManagerAccessor;
    private ShutdownBroadcastReceiver mShutdownBroadcastReceiver;
    private VideoPlayerServiceConnectionHandler mConnectionHandler;
    private PlayerFragmentController mPlayerFragmentController;
    private PlayerTransitionManager mPlayerTransitionManager;
    /**
     * True only between onResume and onPause; other code reads it through
     * isFragmentTransactionAllowed.
     */
    private boolean mFragmentTransactionAllowed;
    /**
     * Arms the permission dialog: set in onCreate, cleared once a request is sent and in
     * onDestroy, and set again when a permission result arrives with empty arrays, so the next
     * onStart can ask again.
     */
    private boolean mTriggerPermissionDialog;

    /**
     * Makes connect run only on the first onResume of this instance; later pause and resume cycles
     * keep the connection until onDestroy disconnects it.
     */
    private boolean mReqConnectConnectionHandler = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VideoPerformanceReporter.startMeasure();
        VideoPerformanceReporter.printElapsedTime(VideoPerformanceReporter.Trace.ACTIVITY_ON_CREATE);
        Config.logVersionName();

        // The application object must implement IThemeManagerAccessor, or this cast throws
        // ClassCastException.
        IThemeManager themeManager = ((IThemeManagerAccessor) getApplication()).getThemeManager();
        themeManager.registerOnChangeListener(mThemeChangeListener);
        // Applied before super.onCreate so that views inflated afterward use the chosen theme.
        setTheme(themeManager.getTheme());

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no data URI there is nothing to play, so the activity shows a generic error and
        // finishes before any member is built. Callbacks that can still run afterward, such as
        // onDestroy, check members for null for this reason.
        if (isInvalidIntent(intent)) {
            showToast(R.string.video_playback_error_generic_failure_txt);
            finish();
            return;
        }

        mPermissionManager = new PermissionManager(this);
        mPlayerTransitionManager = new PlayerTransitionManager(R.id.main_content);
        mPlayerFragmentController = new PlayerFragmentController(
                this, getFragmentManager(), mPlayerTransitionManager);
        mPlayerFragmentController.initPlayback(intent);

        setContentView(R.layout.video_activity);

        // The extra defaults to false, so only an explicit true selects sensor rotation; otherwise
        // the system decides the orientation.
        if (getIntent().getBooleanExtra("screen_orientation_sensor", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        SystemUiVisibilitySetter.set(this, findViewById(R.id.main_content), false);
        // After recreation the fragment manager restores the fragment tagged "PlayerFragment" and
        // no new one is started; only a fresh start marks the intent for a remote playback check
        // and runs the start transition.
        if (getPlayerFragment() == null) {
            mPlayerFragmentController.getIntent().putExtra("key_check_remote_playback", true);
            mPlayerTransitionManager.start(this, mPlayerFragmentController.getIntent());
        }
        mBitmapManagerAccessor = new BitmapManagerAccessor(this);
        mTriggerPermissionDialog = true;
        // Built before checkPermissionStatus, which writes the permission status into this
        // handler.
        mConnectionHandler = new VideoPlayerServiceConnectionHandler(this);
        // Passing false only records the status here; the dialog can come from the check in
        // onStart that follows.
        checkPermissionStatus(false);
        mReqConnectConnectionHandler = false;
        mShutdownBroadcastReceiver = new ShutdownBroadcastReceiver(this);
        mActionBarWrapper = new ActionBarWrapper(this, R.id.main_content);
        if (DeviceProperty.isLollipopOrLater()) {
            SystemUiVisibilitySetter.setStatusBarAndNavigationBarColor(this, Color.BLACK, Color.BLACK);
        }
    }

    private void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Light_Player);
        } else {
            setTheme(R.style.Theme_Dark_Player);
        }
    }

    private boolean isInvalidIntent(Intent intent) {
        return intent == null || intent.getData() == null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller adds its state to the same bundle. After state is saved, the receiver is
        // told fragment transactions are no longer allowed, because a fragment commit after this
        // point throws IllegalStateException.
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onSaveInstanceState(outState);
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.setFragmentTransactionAllowed(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mReqConnectConnectionHandler) {
            mConnectionHandler.connect();
            mReqConnectConnectionHandler = true;
        }
        // Set before the controller resumes, so code it runs already sees transactions as allowed.
        mFragmentTransactionAllowed = true;
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.setFragmentTransactionAllowed(true);
        }
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onResume();
        }
        if (mBitmapManagerAccessor != null) {
            mBitmapManagerAccessor.open();
        }
        // true marks the resume side; onPause passes false for the same intent check.
        updateMasterModeIfNeeded(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so isFragmentTransactionAllowed already reports false while the
        // controller and bitmap accessor shut down.
        mFragmentTransactionAllowed = false;
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onPause();
        }
        if (mBitmapManagerAccessor != null) {
            mBitmapManagerAccessor.close();
        }
        updateMasterModeIfNeeded(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        boolean showOverLocakScreen = intent.getBooleanExtra(EXTRA_SHOW_OVER_LOCK_SCREEN, false);
        boolean fromAlbum = intent.getBooleanExtra(EXTRA_LAUNCH_FROM_ALBUM, false);
        if (showOverLocakScreen && fromAlbum) {
            setShowOverLockScreen(true);
        }
        // true lets this check send the dialog if mTriggerPermissionDialog is still armed. Because
        // it runs on every start, a permission granted while the activity was stopped is written
        // to the handler as true.
        checkPermissionStatus(true);
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onStart();
        }
        if (mShutdownBroadcastReceiver != null) {
            // Registered on each start; onStop only disallows transactions, and unregistering
            // happens in onDestroy.
            mShutdownBroadcastReceiver.register();
        }
    }

    private void setShowOverLockScreen(boolean enabled) {
        Window window = getWindow();
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onStop();
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.setFragmentTransactionAllowed(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IThemeManagerAccessor themeManagerAccessor = (IThemeManagerAccessor)getApplication();
        themeManagerAccessor.getThemeManager().unregisterOnChangeListener(mThemeChangeListener);
        mTriggerPermissionDialog = false;
        if (mPlayerFragmentController != null) {
            // Playback is finished before the reference is dropped; after that, key events fall
            // through to the default handling.
            mPlayerFragmentController.finishPlayback();
            mPlayerFragmentController = null;
        }
        mBitmapManagerAccessor = null;
        if (mConnectionHandler != null) {
            mConnectionHandler.disconnect();
            mConnectionHandler = null;
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.unregister();
            mShutdownBroadcastReceiver = null;
        }
        mActionBarWrapper = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mActionBarWrapper != null) {
            mActionBarWrapper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no controller the default handling runs directly; otherwise the controller gets the
        // event first and super runs only when it returns false.
        if (mPlayerFragmentController == null) {
            return super.onKeyDown(keyCode, event);
        }
        return mPlayerFragmentController.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mPlayerFragmentController == null) {
            return super.onKeyUp(keyCode, event);
        }
        return mPlayerFragmentController.onKeyUp(keyCode, event)
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false keeps the support action bar's menu from opening; menus for other
        // features get the default handling.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            return false;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public VideoPlayerServiceConnectionHandler getServiceConnectionHandler() {
        return mConnectionHandler;
    }

    private void showToast(int id) {
        // Uses the application context because the toast can stay on screen after this activity
        // finishes, which onCreate does right after calling this.
        Toast.makeText(getApplicationContext(), getResources().getString(id), Toast.LENGTH_LONG)
                .show();
    }

    private PlayerFragment getPlayerFragment() {
        // The tag must match the one the fragment was added with; null means no player fragment is
        // attached.
        return (PlayerFragment) getFragmentManager().findFragmentByTag("PlayerFragment");
    }

    @Override
    public PlayerTransitionManager getPlayerTransitionManager() {
        return mPlayerTransitionManager;
    }

    @Override
    public ActionBarWrapper getActionBarWrapper() {
        return mActionBarWrapper;
    }

    /**
     * Does nothing when StoragePermissionChecker reports that the intent needs no permission,
     * which leaves the handler's status as it was. Otherwise the handler gets granted or denied,
     * and a request is sent only when both the field and the argument are true, after which the
     * field is cleared. Example: onCreate passes false and records denied; the first onStart sends
     * the request; a second onStart sends none.
     */
    private void checkPermissionStatus(boolean triggerPermissionDialog) {
        Context appContext = getApplicationContext();
        if (StoragePermissionChecker.isRequired(appContext, getIntent())) {
            if (!mPermissionManager.checkPermissions(3)
                    .isAllGranted()) {
                mConnectionHandler.setPermissionStatus(false);
                if (mTriggerPermissionDialog && triggerPermissionDialog) {
                    mPermissionManager.requestPermissions(
                            3,
                            mStoragePermissionListener);
                    mTriggerPermissionDialog = false;
                }
            } else {
                mConnectionHandler.setPermissionStatus(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission manager sees the result first, and super runs only if it did not take it.
        // Empty arrays are what the platform delivers when the request is interrupted, so that
        // case arms the dialog again.
        if (!mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (!(permissions.length > 0) || !(grantResults.length > 0)) {
            mTriggerPermissionDialog = true;
        }
    }

    /**
     * Passed to requestPermissions in checkPermissionStatus. It writes the outcome into the
     * connection handler, and on any denial shows the deny dialog with the same request code.
     */
    private class StoragePermissionListener implements IPermissionListener {
        @Override
        public void onPermissionResult(PermissionManager.ResultList resultList) {
            mConnectionHandler.setPermissionStatus(resultList.isAllGranted());
            if (!resultList.isAllGranted()) {
                mPermissionManager.showDenyRequiredDialog(3,
                        true);
            }
        }
    }

    /**
     * Gets the PlayOnManager.
     * @return The PlayOnManager
     */
    public PlayOnManagerInterface getPlayOnManager() {
        // Fetched lazily from the application, which must implement PlayOnManagerFactoryInterface,
        // and cached so later calls reuse the same instance.
        if (mPlayOnManager == null) {
            mPlayOnManager = ((PlayOnManagerFactoryInterface)getApplication()).getPlayOnManager();
        }
        return mPlayOnManager;
    }

    @Override
    public boolean isFragmentTransactionAllowed() {
        return mFragmentTransactionAllowed;
    }

    /**
     * Dispatches the queue.
     */
    public void dispatchQueue() {
        // Must be called only while the controller exists, that is after a successful onCreate and
        // before onDestroy.
        mPlayerFragmentController.dispatchQueue();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Reapplies the system UI setting from onCreate, then tells the action bar wrapper and the
        // play-on manager; getPlayOnManager fetches the manager first if it has not been fetched
        // yet.
        SystemUiVisibilitySetter.set(this, findViewById(R.id.main_content), false);
        if (mActionBarWrapper != null) {
            mActionBarWrapper.onMultiWindowModeChanged();
        }
        getPlayOnManager().onMultiWindowModeChanged(isInMultiWindowMode);
    }

    private void updateMasterModeIfNeeded(boolean isOnResume) {
        // Both dependencies must be available, or nothing happens. Then only a view_mode extra of
        // "cinema_review" or "cinema_view" updates MasterModeSetting; for example, a missing extra
        // gives null, neither equals test matches, and the method returns without a call.
        if (!DependencyManager.isAvailable(this, VideoPlayerDependency.DISPLAY_BOOSTER)
                || !DependencyManager.isAvailable(this, CommonDependency.CINEMA_PRO)) {
            return;
        }
        String viewMode = getIntent().getStringExtra("view_mode");
        if ("cinema_review".equals(viewMode) || "cinema_view".equals(viewMode)) {
            MasterModeSetting.updateStatus(this, isOnResume);
        }
    }
}

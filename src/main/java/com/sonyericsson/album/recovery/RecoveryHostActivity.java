/*
 * Runs the media-database recovery flow as a dialog-themed activity. It picks a light or dark
 * dialog theme from the app theme and finishes at once without external-media permissions. It then
 * makes sure the recovery permission is granted before creating a RecoveryManager. The dialog
 * listener callbacks record tracking events and forward the user's choices to that manager.
 * Lifecycle calls are passed on to the manager when it exists, and mTransactionAllowed tells
 * dialogs through isTransactionAllowed whether a fragment transaction may run now.
 */
package com.sonyericsson.album.recovery;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.recovery.idd.IddRecoveryIgnoredFileEvent;
import com.sonyericsson.album.recovery.idd.IddRecoveryStartEvent;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;
import com.sonyericsson.album.util.permission.PostRationaleDialogFragment;
import com.sonyericsson.album.util.permission.RuntimePermissions;

/**
 * The activity of managing recovery dialogs and transaction with the recovery service to recover
 * media content database of the device.
 */
public class RecoveryHostActivity extends AppCompatActivity implements
        PostRationaleDialogFragment.PostRationaleListener,
        RecoveryStartupDialog.RecoveryStartupDialogListener,
        RecoveryProgressDialog.RecoveryProgressDialogListener,
        RecoveryNoMediaListDialog.RecoveryNoMediaListDialogListener,
        RecoveryResultDialog.RecoveryResultDialogListener {

    /**
     * Request code for the recovery permission request; onRequestPermissionsResult uses it to pick
     * out its own results.
     */
    private static final int REQUIRED_PERMISSION = 1;

    /**
     * Stays null until the required permission is granted, so every lifecycle method checks it
     * before use.
     */
    private RecoveryManager mRecoveryManager;

    /**
     * Read by dialog show methods through isTransactionAllowed; true from onCreate or onResume
     * until onPause.
     */
    private boolean mTransactionAllowed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IThemeManager themeManager = ((IThemeManagerAccessor)getApplication()).getThemeManager();

        // The theme is chosen before super.onCreate so the window is built with the dialog style.
        if (IThemeManager.AppTheme.LIGHT.equals(themeManager.getTheme())) {
            setTheme(R.style.Theme_Album_AppCompat_Light_Dialog);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_Dialog);
        }
        super.onCreate(savedInstanceState);

        // Finishing here skips creating the manager, so the later lifecycle methods find it null
        // and do nothing.
        if (!AlbumPermissions.arePermissionsGranted(this,
                AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(this))) {
            finish();
            return;
        }

        // Set already in onCreate so that a dialog requested before the first onResume is not
        // dropped.
        mTransactionAllowed = true;

        // StoragePaths is invalidated on both paths that create a manager: here and after a
        // granted request.
        if (isRequiredPermissionGranted()) {
            StoragePaths.invalidate();
            mRecoveryManager = new RecoveryManager(this);
        } else {
            // In this case the manager is created only in onRequestPermissionsResult, once nothing
            // was denied.
            requestRequiredPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mTransactionAllowed = true;

        if (mRecoveryManager != null) {
            mRecoveryManager.resume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // AlbumPermissions is told about every result, including other request codes, before they
        // are filtered out.
        AlbumPermissions.onRequestPermissionsResult(getApplicationContext(), permissions);

        PermissionsRequestResult result = new PermissionsRequestResult(
                requestCode, permissions, grantResults);

        if (result.getRequestCode() != REQUIRED_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // On any denial no manager is created; the post-rationale dialog's callbacks decide
        // whether the activity finishes.
        if (result.hasDeniedPermissions()) {
            RuntimePermissions.showPostRationaleDialog(this, result);
        } else {
            StoragePaths.invalidate();
            mRecoveryManager = new RecoveryManager(this);
        }
    }

    @Override
    public void onPostRationaleContinued() {
        finish();
    }

    @Override
    public void onPostRationaleCanceled(String[] deniedPermissions) {
        // The activity stays open without a manager when only non-critical permissions were
        // denied.
        if (AlbumRuntimePermissions.containsCriticalPermissions(
                getApplicationContext(), deniedPermissions)) {
            finish();
        }
    }

    @Override
    public void onStartupOk(DialogFragment dialog) {
        IddRecoveryStartEvent.trackEvent(true);
        // Starts the asynchronous '.nomedia' search; the manager's finder callbacks then choose
        // the next dialog.
        mRecoveryManager.startNoMediaFinder();
    }

    @Override
    public void onStartupCancel(DialogFragment dialog) {
        IddRecoveryStartEvent.trackEvent(false);
        finish();
    }

    @Override
    public void onNoMediaListOk(DialogFragment dialog) {
        IddRecoveryIgnoredFileEvent.trackEvent(true);
        // Recovery also receives the found '.nomedia' paths, whereas skip starts it without them.
        mRecoveryManager.startRecovery();
    }

    @Override
    public void onNoMediaListSkip(DialogFragment dialog) {
        IddRecoveryIgnoredFileEvent.trackEvent(false);
        mRecoveryManager.startRecoveryWithoutRemovingNoMedias();
    }

    @Override
    public void onNoMediaListCancel(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onProgressCancel(DialogFragment dialog) {
        // Cancellation goes to the recovery service before the activity closes.
        mRecoveryManager.cancelRecovery();
        finish();
    }

    @Override
    public void onRecoveryDone(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared after super.onPause so that dialog requests arriving while paused are ignored;
        // manager.pause dismisses the progress dialog, and resume rebuilds it.
        mTransactionAllowed = false;

        if (mRecoveryManager != null) {
            mRecoveryManager.pause();
        }
    }

    public boolean isTransactionAllowed() {
        return mTransactionAllowed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRecoveryManager != null) {
            // The manager cancels any running search and releases its service connection and
            // listener.
            mRecoveryManager.destroy();
        }
    }

    private void requestRequiredPermission() {
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(REQUIRED_PERMISSION);
        // No second request is issued while one for this activity is still pending.
        if (!RuntimePermissions.isRequesting(this, request)) {
            AlbumRuntimePermissions.requestPermissions(this, request);
        }
    }

    private boolean isRequiredPermissionGranted() {
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(REQUIRED_PERMISSION);
        // The permission counts as granted when no runtime request is needed for it.
        return !AlbumPermissions.isRequestRequired(getApplicationContext(), request);
    }
}

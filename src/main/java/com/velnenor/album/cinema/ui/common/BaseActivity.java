/*
 * Shared base for this app's activities. It forwards lifecycle calls to an IDD screen-event
 * delegate, runs the storage-permission flow, handles Up navigation, and swaps the app-bar toolbar
 * for a separate action-mode toolbar. The permission flow works in steps. onStart requests the
 * permission when it is missing. onRequestPermissionsResult shows an explanation dialog if the
 * permission is still denied. onDialogResult then opens app settings on OK and finishes otherwise,
 * and onResume dismisses the dialog once the permission is present. For the toolbar swap,
 * setSupportActionBar and setActionModeBar must both be called before an action mode starts.
 */
package com.velnenor.album.cinema.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.DialogManager;
import com.velnenor.album.cinema.common.dialog.OnDialogResultListener;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.common.util.Flags;
import com.velnenor.album.cinema.common.view.StyledAttrs;
import com.velnenor.album.cinema.common.view.ToolbarActionMode;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.util.AlbumIntents;
import com.velnenor.album.cinema.util.PermissionUtils;

public abstract class BaseActivity extends AppCompatActivity implements
        OnDialogResultListener, IddScreenEventDelegate.Holder {

    /**
     * Tag of the permission explanation dialog in the DialogManager, also matched as the dialogTag
     * in onDialogResult.
     */
    private static final String REQUEST_CONFIRM_PERMISSION_USAGE = "REQUEST_CONFIRM_PERMISSION_USAGE";

    /**
     * Request code checked in onRequestPermissionsResult; results for any other code go to super.
     */
    private static final int REQUEST_GRANT_STORAGE_PERMISSION = 101;

    /**
     * Recorded by setSupportActionBar; made INVISIBLE while an action mode runs.
     */
    private Toolbar mAppBar;

    /**
     * Recorded by setActionModeBar; while null, action modes use the framework default and no
     * toolbar swap happens.
     */
    private Toolbar mActionBar;

    private DialogManager mDialogManager;

    /**
     * Built at field initialization with this activity, so it already exists when onCreate
     * forwards the saved state to it.
     */
    private IddScreenEventDelegate mIddScreenEventDelegate = new IddScreenEventDelegate(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IddManager.init(getApplicationContext(), "AlbumCinema[ IDD]", false);
        // Created in onCreate so that the permission checks in onStart, onResume and
        // onRequestPermissionsResult can query and show dialogs; getDialogManager returns null
        // before this runs.
        mDialogManager = DialogManager.from(getSupportFragmentManager());
        mDialogManager.setOnDialogResultListener(this);
        mIddScreenEventDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIddScreenEventDelegate.onStart();
        // The isShowing check stops a new system request while the explanation dialog is already
        // up, for example when the activity restarts with that dialog restored.
        if (!PermissionUtils.hasStoragePermission(this)
                && !mDialogManager.isShowing(REQUEST_CONFIRM_PERMISSION_USAGE)) {
            PermissionUtils.requestStoragePermission(this, REQUEST_GRANT_STORAGE_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIddScreenEventDelegate.onResume();
        // Covers the case where the user granted storage in settings and came back: the now stale
        // explanation dialog is dismissed.
        if (PermissionUtils.hasStoragePermission(this)) {
            getDialogManager().dismissDialog(REQUEST_CONFIRM_PERMISSION_USAGE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mIddScreenEventDelegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The delegate is notified before super on pause and stop, the reverse of start and
        // resume, where it is notified after super.
        mIddScreenEventDelegate.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mIddScreenEventDelegate.onStop();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // A null parent intent means no parent activity is declared, so Up simply finishes
                // this activity.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent == null) {
                    finish();
                } else {
                    // CLEAR_TOP brings an existing parent instance forward instead of stacking a
                    // new copy above this one.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    finish();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GRANT_STORAGE_PERMISSION:
                // If it is not granted yet, show a dialog.
                if (grantResults.length > 0
                        && !PermissionUtils.hasStoragePermission(this)
                        && !mDialogManager.isShowing(REQUEST_CONFIRM_PERMISSION_USAGE)) {
                    getDialogManager().showDialogForResult(
                            CinemaDialogs.newStoragePermissionDialog(this),
                            REQUEST_CONFIRM_PERMISSION_USAGE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(@NonNull ActionMode.Callback callback) {
        // With an action-mode toolbar set, the mode is hosted inside that toolbar through
        // ToolbarActionMode instead of the default window action bar.
        if (mActionBar != null) {
            return new ToolbarActionMode(mActionBar, callback);
        }
        return super.onWindowStartingSupportActionMode(callback);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Swaps bars: the mode bar is shown and the app bar is made INVISIBLE, so it keeps its
        // layout space. The status bar takes colorAccent and gets the light-status-bar flag.
        // mAppBar is used without a null check, so an app bar must have been set whenever a mode
        // bar is.
        if (mActionBar != null) {
            mActionBar.setVisibility(View.VISIBLE);
            mAppBar.setVisibility(View.INVISIBLE);
            getWindow().setStatusBarColor(StyledAttrs.getColor(this, R.attr.colorAccent));
            final View decorView = getWindow().getDecorView();
            final int ui = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(Flags.add(ui, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        if (mActionBar != null) {
            // Undoes the swap from onSupportActionModeStarted: the mode bar goes GONE, the app bar
            // returns, the status bar is restored to colorPrimaryDark and the light flag is
            // cleared, all before super runs.
            mActionBar.setVisibility(View.GONE);
            mAppBar.setVisibility(View.VISIBLE);
            getWindow().setStatusBarColor(
                    StyledAttrs.getColor(this, R.attr.colorPrimaryDark));
            final View decorView = getWindow().getDecorView();
            final int ui = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(Flags.clear(ui, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public void onDialogResult(@NonNull String dialogTag, int resultCode, @Nullable Intent data) {
        switch (dialogTag) {
            case REQUEST_CONFIRM_PERMISSION_USAGE:
                // RESULT_OK sends the user to app settings to grant storage. Any other result
                // finishes the activity, so it never stays open without the permission.
                if (resultCode == Activity.RESULT_OK) {
                    AlbumIntents.startAppSettingsActivity(this);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets an AppBar of this Activity.
     * @param toolbar The AppBar of this Activity.
     */
    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        // Besides the normal action-bar setup, the toolbar is recorded so the action-mode
        // callbacks can hide and restore it.
        super.setSupportActionBar(toolbar);
        mAppBar = toolbar;
    }

    /**
     * Sets an ActionBar for the selection mode of this Activity.
     * @param toolbar The ActionBar for the selection mode of this Activity.
     */
    public void setActionModeBar(Toolbar toolbar) {
        mActionBar = toolbar;
    }

    public DialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public IddScreenEventDelegate getIddScreenEventDelegate() {
        return mIddScreenEventDelegate;
    }
}

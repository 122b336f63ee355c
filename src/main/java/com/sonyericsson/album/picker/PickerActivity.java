/*
 * Single-image picker screen that returns the chosen item's content URI to its caller, optionally
 * through a crop activity or, when set_wallpaper is true, through a wallpaper-target dialog and
 * WallpaperHelper. Its UI is built lazily in handleFirstStartupPostOnResume, so mPickerScenicView
 * and mPickerScenicApp stay null until then and the lifecycle hooks check them first. Picks arrive
 * in onItemPicked; the wallpaper path continues in onWallpaperTargetChosen and ends in
 * onActivityResult, with mPickedContentUri carrying the URI between them. A theme change finishes
 * the activity instead of restyling it.
 */
package com.sonyericsson.album.picker;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.view.Window;

import com.sonyericsson.album.AlbumVersion;
import com.sonyericsson.album.R;
import com.sonyericsson.album.StartupActivity;
import com.sonyericsson.album.SystemUiVisibilityManager;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.OsVersionHelper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.picker.ui.PickerScenicApp;
import com.sonyericsson.album.picker.ui.PickerScenicView;
import com.sonyericsson.album.picker.ui.WallpaperTargetChoiceDialog;
import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.IddEventSendUtil;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.view3d.ViewHost;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

/**
 * An Activity that shows a UI for picking a single image.
 */
public class PickerActivity extends StartupActivity
        implements PickerScenicApp.OnItemPickedListener, PickerScenicApp.OnAdapterResultListener,
        WallpaperTargetChoiceDialog.OnTargetChosenListener {

    /**
     * Intent extra, from client, to specify whether the picked image should be
     * sent to the default image cropping app.
     */
    private static final String INTENT_EXTRA_CROP =
            "crop";
    /**
     * Intent extra, from client, to specify whether the picked image should be
     * sent to wallpaper app.
     */
    public static final String INTENT_EXTRA_SET_WALLPAPER = "set_wallpaper";

    private PickerScenicView mPickerScenicView;
    private PickerScenicApp mPickerScenicApp;
    /**
     * Set on first startup and compared in onConfigurationChanged; until then it holds 0.
     */
    private int mOrientation;

    /**
     * Kept as a final field so onDestroy can unregister the very same instance that onCreate
     * registered.
     */
    private final IThemeManager.ThemeChangeListener mThemeChangeListener =
            new IThemeManager.ThemeChangeListener() {
                @Override
                public void onThemeChanged() {
                    finish();
                }
            };
    /**
     * URI stashed while the wallpaper target dialog is open; cleared on cancel or when the crop
     * activity cannot be started.
     */
    private Uri mPickedContentUri;

    @Override
    protected void onCreate(Bundle instanceState) {
        Logger.i(AlbumVersion.getInstance(this).toString());
        Logger.d("SHA-1 : 9f46b1d0e3316ab0c70dca2e866b44fa6df6c856");
        ColorRecentUtils.applyColorToRecentView(this);
        // The application object must implement IThemeManagerAccessor, or this cast throws
        // ClassCastException.
        IThemeManager manager = ((IThemeManagerAccessor)getApplication()).getThemeManager();
        manager.registerOnChangeListener(mThemeChangeListener);
        getWindow().setBackgroundDrawable(null);
        super.onCreate(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void handleStartupPostOnResume() {
        // Null until handleFirstStartupPostOnResume has inflated the layout.
        if (mPickerScenicView != null) {
            mPickerScenicView.onResume();
        }
        IddScreenTracker.startTrackingScreen(Screen.PICK);
    }

    @Override
    protected void handleFirstStartupPostOnResume() {

        // The scenic view, its app object, listeners, container and view host are all wired before
        // the bar styling below, because updateNavigationBar only requests a relayout once
        // mPickerScenicView is set.
        setContentView(R.layout.picker);
        setupActionBar();

        mOrientation = getResources().getConfiguration().orientation;

        ViewGroup topLayout = (ViewGroup)findViewById(R.id.picker_root);
        mPickerScenicView = (PickerScenicView)findViewById(R.id.picker);
        mPickerScenicView.setActivity(this);
        // The picker view in the layout must return a PickerScenicApp from getApp, or this cast
        // fails.
        mPickerScenicApp = (PickerScenicApp)mPickerScenicView.getApp();
        mPickerScenicApp.setOnItemPickedListener(this);
        mPickerScenicApp.setContainer(topLayout);
        ViewHost viewHost = new ViewHost(this);
        viewHost.setScalableScenicView(mPickerScenicView);
        mPickerScenicApp.setViewHost(viewHost);
        mPickerScenicApp.setOnAdapterResultListener(this);

        Window window = getWindow();

        final int defaultStatusBarColor =
                ContextCompat.getColor(this, R.color.material_secondary_dark_color);
        final IThemeManager.AppTheme appTheme =
                AlbumThemeManager.getAppTheme(getApplicationContext());
        // Non-LIGHT themes keep the default color; LIGHT uses the overlay color when
        // OsVersionHelper.isLollipop() is true and the light secondary color otherwise.
        int statusBarColor = defaultStatusBarColor;
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            if (OsVersionHelper.isLollipop()) {
                statusBarColor = ContextCompat
                            .getColor(this, R.color.status_bar_overlay_color);
            } else {
                statusBarColor =
                        ContextCompat.getColor(this, R.color.material_secondary_color_light);
            }
        }
        BarUtils.setStatusBarColor(window, statusBarColor);

        BarUtils.setDefaultSystemUiVisibility(this, topLayout, false);
        BarUtils.setTranslucentStatusBar(window, false);
        updateNavigationBar();
        SystemUiVisibilityManager.adjustStatusBarOverlayViewSize(this, topLayout);

        overrideIntentTypeIfNeeded();

        // From Q on, one system UI visibility flag on the decor view is cleared and applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SystemUiVisibilityWrapper systemUiVisibilityWrapper =
                    SystemUiVisibilityWrapper.newInstance(window.getDecorView());
            systemUiVisibilityWrapper.setVisibilityFlag(
                    16,
                    false);
            systemUiVisibilityWrapper.apply();
        }
    }

    private void setupActionBar() {
        int defaultActionbarEdge = getResources()
                    .getDimensionPixelOffset(R.dimen.toolbar_default_content_inset);
        createToolbar(true).setContentInsetsRelative(defaultActionbarEdge, defaultActionbarEdge);
        ActionBar actionBar = getSupportActionBar();
        String placesAddGeotagValue = "places_add_geotag";
        // The places_add_geotag extra switches the title to the select-item string; without it the
        // select-image string is used.
        boolean isPlacesAddGeotag =
                getIntent().getBooleanExtra(placesAddGeotagValue, false);
        int actionBarTitle = isPlacesAddGeotag ? R.string.album_select_single_item_txt :
                            R.string.album_select_single_image_txt;
        actionBar.setTitle(actionBarTitle);
        actionBar.setDisplayShowTitleEnabled(true);
        final IThemeManager.AppTheme appTheme =
                AlbumThemeManager.getAppTheme(getApplicationContext());
        int actionBarColor;
        // Only LIGHT gets the light primary color; any other value, including null, falls back to
        // the dark color.
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            actionBarColor = R.color.material_primary_color_light;
        } else {
            actionBarColor = R.color.material_primary_dark_color;
        }
        actionBar.setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(this, actionBarColor)));
    }

    private void overrideIntentTypeIfNeeded() {
        Intent intent = getIntent();
        String intentType = intent.getType();
        if (intentType != null && intentType.startsWith("vnd.android.cursor.dir") && intentType.endsWith("/image")) {
            intent.setType("image/*");
        }
    }

    @Override
    protected void onPause() {
        // Null-checked because the view exists only after the first post-resume setup; the same
        // holds in onStop.
        if (mPickerScenicView != null) {
            mPickerScenicView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mPickerScenicView != null) {
            mPickerScenicView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        IThemeManager manager = ((IThemeManagerAccessor)getApplication()).getThemeManager();
        manager.unregisterOnChangeListener(mThemeChangeListener);
        // Destroys the view and detaches this activity as pick listener before dropping both
        // references.
        if (mPickerScenicView != null) {
            mPickerScenicView.destroy();
            mPickerScenicView = null;
        }
        if (mPickerScenicApp != null) {
            mPickerScenicApp.setOnItemPickedListener(null);
            mPickerScenicApp = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemPicked(AlbumItem item) {
        // A null item ends the pick as cancelled.
        if (item == null) {
            Logger.w("Picked item was null");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent intent = getIntent();

        boolean setWallpaper = intent.getBooleanExtra(INTENT_EXTRA_SET_WALLPAPER, false);
        // The activity stays open here; the dialog answers through onWallpaperTargetChosen or
        // onCancel.
        if (setWallpaper) {
            mPickedContentUri = item.getContentUri();
            new WallpaperTargetChoiceDialog().show(getFragmentManager(), WallpaperTargetChoiceDialog.FRAGMENT_ID);
        } else {
            // Read permission travels with the URI. The crop extra below is read as a String, so
            // any non-null String requests cropping, while an extra of another type reads as null;
            // DRM files are never cropped.
            Intent result = new Intent().setData(item.getContentUri());
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Crop requested?
            if (intent.getStringExtra(INTENT_EXTRA_CROP) != null &&
                    !DrmManager.isDrm(item.getFileUri())) {

                // Pass on all extras and the result URI to a new intent that
                // should take care of the cropping by requested app.
                result.setAction("com.android.camera.action.CROP");
                // FLAG_ACTIVITY_FORWARD_RESULT makes the crop activity reply straight to this
                // activity's caller, which is why finishing right after startActivity still
                // delivers the crop result.
                result.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                result.putExtras(intent);

                if (IntentHelper.isIntentAvailable(this, result)) {
                    startActivity(result);
                } else {
                    Logger.w("No activity found to handle intent "
                            + intent.getAction());
                    IntentHelper.showNoActivityAvailableToast(this);
                }
            }
            // Also reached when no crop app exists, so the caller still gets the uncropped URI
            // with RESULT_OK.
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only from N on, matching WallpaperHelper.setWallpaper; a request code outside the
        // wallpaper range or a failed set leaves the activity open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && WallpaperHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onAdapterResult() {
        IddEventSendUtil.getInstance();
        IddEventSendUtil.sendLaunchEvent(this);
    }

    @Override
    public void onWallpaperTargetChosen(int target) {
        // On success the URI stays stashed and the flow resumes in onActivityResult with request
        // code 200 plus the target.
        if (WallpaperHelper.startCropActivity(this, mPickedContentUri, target)) {
            return;
        }
        mPickedContentUri = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCancel() {
        // No target chosen: the picker stays open for another pick.
        mPickedContentUri = null;
    }

    private void updateNavigationBar() {
        // Restyles the navigation bar for the current configuration and, once the view exists,
        // asks it to lay out again for the new bar.
        Configuration config = getResources().getConfiguration();
        BarUtils.setNavigationBarAppearance(this, config);
        if (mPickerScenicView != null) {
            mPickerScenicView.requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Other configuration changes only reach super; the bar is updated just when orientation
        // differs.
        if (mOrientation != config.orientation) {
            mOrientation = config.orientation;

            updateNavigationBar();

        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Null before the layout is set, in which case there is nothing to adjust.
        ViewGroup topLayout = (ViewGroup) findViewById(R.id.picker_root);
        if (topLayout == null) {
            return;
        }

        BarUtils.setDefaultSystemUiVisibility(this, topLayout, false);
        SystemUiVisibilityManager.adjustStatusBarOverlayViewSize(this, topLayout);
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        // LIGHT selects the light support-action-bar style; any other value, including null,
        // selects the dark one.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_SupportActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_SupportActionBar);
        }
    }

    @Override
    protected void adjustLayout() {
        super.adjustLayout();
        // Forwarded only once the scenic app exists.
        if (mPickerScenicApp != null) {
            mPickerScenicApp.adjustLayout(this);
        }
    }
}

/*
 * Hosts the settings screens. It applies the app theme before inflating the layout, sets up a
 * toolbar-backed action bar and the status and navigation bar colors, and hands fragment
 * navigation to a SettingsTransitionManager started with the launching intent. Fragments reach the
 * transition manager and the action bar wrapper through the two accessor interfaces. Padding for
 * the navigation bar is refreshed on resume, on multi-window changes and, between onStart and
 * onStop, on scape mode changes. A theme change finishes the activity. Back and Up each pop the
 * top back stack entry, or finish the activity when the stack is empty.
 */
package com.sonyericsson.album.video.settings;

import android.app.Application;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.OsVersionHelper;
import com.sonyericsson.album.common.util.ScapeModeHelper;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.ResourceUtils;
import com.sonyericsson.album.video.common.WindowUtils;
import com.sonyericsson.album.video.widget.SystemUiVisibilitySetter;

/**
 * Activity to show settings.
 */
public class SettingsActivity extends AppCompatActivity implements
        SettingsTransitionManagerAccessible, ActionBarWrapper.IActionBarWrapperAccessible {
    private ActionBarWrapper mActionBarWrapper;
    private SettingsTransitionManager mTransitionManager;
    private ScapeModeHelper mScapeModeHelper;
    /**
     * Attached only between onStart and onStop. Re-pads the fragment container and the action bar
     * when the scape mode changes.
     */
    private final ScapeModeHelper.ScapeModeChangeListener mScapeModeChangeListener =
            new ScapeModeHelper.ScapeModeChangeListener() {

        @Override
        public void onScapeModeChanged() {
            WindowUtils.adjustHorizontalPaddingForNavibar(findViewById(R.id.fragment_container), SettingsActivity.this);
            mActionBarWrapper.updateHorizontalPaddingForNavibar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created first because onStart, onStop and onDestroy all use it.
        mScapeModeHelper = new ScapeModeHelper(this);

        Application app = getApplication();
        IThemeManager themeManager = ((IThemeManagerAccessor) app).getThemeManager();
        // The theme must be applied before super.onCreate and setContentView so that the layout
        // inflates with it.
        setTheme(themeManager.getTheme());
        super.onCreate(savedInstanceState);
        // Removed again in onDestroy; the listener finishes the activity on any theme change.
        themeManager.registerOnChangeListener(mThemeChangeListener);

        setContentView(R.layout.settings_activity);

        setupToolBar(themeManager.getTheme());

        Intent intent = getIntent();
        // The manager is told which container to fill, then started with the launching intent.
        // SettingsFragment later fetches it in onActivityCreated, so it must exist by then.
        mTransitionManager = new SettingsTransitionManager(R.id.fragment_container);
        mTransitionManager.start(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mScapeModeHelper.setScapeModeChangeListener(mScapeModeChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        View view = findViewById(R.id.fragment_container);
        // Bottom padding for the navigation bar is reapplied on each resume, followed by the
        // horizontal padding.
        WindowUtils.adjustPaddingBottomForNavibar(view, this);
        adjustLayout(view);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mScapeModeHelper.setScapeModeChangeListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        IThemeManager themeManager = ((IThemeManagerAccessor) getApplication()).getThemeManager();
        themeManager.unregisterOnChangeListener(mThemeChangeListener);

        // After destruction the accessor methods return null; onMultiWindowModeChanged checks the
        // wrapper for null.
        mTransitionManager = null;
        mActionBarWrapper = null;
        mScapeModeHelper.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's Up arrow behaves exactly like the back key.
                popBackStack();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public SettingsTransitionManager getSettingsTransitionManager() {
        return mTransitionManager;
    }

    @Override
    public void onBackPressed() {
        popBackStack();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        final View windowDecor = findViewById(R.id.fragment_container);
        // Multi-window changes alter the window, so system UI visibility, both paddings and the
        // bar colors are all applied again.
        SystemUiVisibilitySetter.set(this, windowDecor, false);
        WindowUtils.adjustHorizontalPaddingForNavibar(windowDecor, this);
        WindowUtils.adjustPaddingBottomForNavibar(windowDecor, this);
        setStatusBarAndNavigationBarAppearance(windowDecor);
        if (null != mActionBarWrapper) {
            mActionBarWrapper.onMultiWindowModeChanged();
        }
    }

    @Override
    public ActionBarWrapper getActionBarWrapper() {
        return mActionBarWrapper;
    }

    private void setupToolBar(IThemeManager.AppTheme theme) {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        View windowDecor = findViewById(R.id.fragment_container);
        SystemUiVisibilitySetter.set(this, windowDecor, false);
        WindowUtils.adjustHorizontalPaddingForNavibar(windowDecor, this);

        // The title text style follows the theme: the light style for a LIGHT theme, the dark
        // style otherwise.
        mActionBarWrapper = new ActionBarWrapper(this, R.id.main_content,
                IThemeManager.AppTheme.LIGHT.equals(
                ((IThemeManagerAccessor) getApplication()).getThemeManager().getTheme())
                ? R.style.Movies_ActionBarTitleText_Light : R.style.Movies_ActionBarTitleText_Dark);
        // Shows the action bar background without animation and sets Up with the default indicator
        // before the bar colors are applied.
        mActionBarWrapper.showBackgroundColorWithoutAnimation(this);
        mActionBarWrapper.setHomeAsUpIndicatorResource(null, null);
        mActionBarWrapper.setDisplayHomeAsUpEnabled(true);
        setStatusBarAndNavigationBarAppearance(windowDecor);
    }

    /**
     * From Lollipop on, the bar colors are set directly; before Lollipop, visibility flags are
     * used instead. For example, on API 21 with the light theme the status bar uses
     * status_bar_overlay_color and BLACK is passed. On API 26 with the light theme it uses
     * material_primary_light and WHITE is passed. A dark theme always uses material_primary_dark
     * with BLACK.
     */
    private void setStatusBarAndNavigationBarAppearance(View windowDecor) {
        if (DeviceProperty.isLollipopOrLater()) {
            boolean isLightTheme = IThemeManager.AppTheme.LIGHT.equals(
                    ((IThemeManagerAccessor) getApplication()).getThemeManager().getTheme());
            int colorId;
            if (OsVersionHelper.isLollipop()) {
                colorId = isLightTheme ? R.color.status_bar_overlay_color : R.color.material_primary_dark;
            } else {
                colorId = isLightTheme ? R.color.material_primary_light : R.color.material_primary_dark;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isLightTheme) {
                SystemUiVisibilitySetter.setStatusBarAndNavigationBarColor(this, ResourceUtils.getColor(this, colorId), Color.WHITE);
            } else {
                SystemUiVisibilitySetter.setStatusBarAndNavigationBarColor(this, ResourceUtils.getColor(this, colorId), Color.BLACK);
            }
        } else {
            SystemUiVisibilitySetter.setStatusBarAndNavibarVisibility(this, windowDecor, true, false);
        }
    }

    private void popBackStack() {
        FragmentManager fm = getFragmentManager();
        // popBackStack(null, 0) pops only the top entry, so each Back or Up press goes back one
        // screen.
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack(null, 0);
        } else {
            finish();
        }
    }

    /**
     * Overload that takes an AppTheme and maps it to a style resource. Any value other than LIGHT
     * selects the dark settings theme.
     */
    private void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Settings_Light);
        } else {
            setTheme(R.style.Theme_Settings_Dark);
        }
    }

    /**
     * Any theme change finishes the activity instead of restyling it in place.
     */
    private IThemeManager.ThemeChangeListener mThemeChangeListener = new IThemeManager.ThemeChangeListener() {

        @Override
        public void onThemeChanged() {
            finish();
        }
    };

    /**
     * Called from onResume, after onCreate has built mActionBarWrapper.
     */
    private void adjustLayout(View windowDecor) {
        WindowUtils.adjustHorizontalPaddingForNavibar(windowDecor, this);
        mActionBarWrapper.updateHorizontalPaddingForNavibar();
    }

}

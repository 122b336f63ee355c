/*
 * Hosts the backup settings screen. onCreate applies the application's light or dark theme and, on
 * API 26 and later, styles the navigation bar, both before super.onCreate, then inflates the
 * layout, enables the up arrow and routes the launching intent. Intents delivered later through
 * onNewIntent take the same route, and a logout action is passed to the settings fragment in the
 * content container. Configuration changes repeat the navigation bar update. Theme data is read
 * only when the application implements IThemeManagerAccessor.
 */
package com.sonyericsson.album.amazon.settings;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.Flags;

import java.util.Objects;

/**
 * Amazon backup settings activity class.
 */
public class AmazonDriveBackupSettingsActivity extends AppCompatActivity {

    /**
     * Holds the light navigation bar visibility flag on API 26 and later and 0 on older releases;
     * assigned once in the static block below.
     */
    private static int LIGHT_THEME_FLAGS;

    /**
     * Fallback for Objects.toString so a null intent action becomes a comparable string, since
     * switching on a null String throws NullPointerException.
     */
    private static final String NO_ACTION = "null";

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LIGHT_THEME_FLAGS = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            LIGHT_THEME_FLAGS = 0;
        }
    }

    /**
     * Any theme other than LIGHT, including null, selects the dark style because
     * LIGHT.equals(null) is false.
     */
    private void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_LibAmazon_AppCompat_Light_Background);
        } else {
            setTheme(R.style.Theme_LibAmazon_AppCompat_Dark_Background);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void updateNavigationBar() {
        Window window = getWindow();
        // Like onCreate, does nothing unless the application implements IThemeManagerAccessor.
        Application application = getApplication();
        if (!(application instanceof IThemeManagerAccessor)) {
            return;
        }
        IThemeManager themeManager = ((IThemeManagerAccessor) application).getThemeManager();
        // Only the light theme changes the bar; with any other theme the window keeps its current
        // flags and color.
        if (IThemeManager.AppTheme.LIGHT.equals(themeManager.getTheme())) {
            DeviceType deviceType = DeviceType.fromConfiguration(getResources().getConfiguration());
            boolean isLargeScreen = deviceType.equals(DeviceType.TABLET);
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            int newFlags;
            int newColor;
            // Tablets get a black bar with the light flag cleared, other device types a white bar
            // with it added, so flag and color always change together.
            if (isLargeScreen) {
                newFlags = Flags.clear(systemUiVisibility, LIGHT_THEME_FLAGS);
                newColor = Color.BLACK;
            } else {
                newFlags = Flags.add(systemUiVisibility, LIGHT_THEME_FLAGS);
                newColor = Color.WHITE;
            }
            window.getDecorView().setSystemUiVisibility(newFlags);
            window.setNavigationBarColor(newColor);
        }
    }

    /**
     * Handles the logout action if it is the requested action.
     *
     * @param intent with the action.
     */
    protected void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = Objects.toString(intent.getAction(), NO_ACTION);
        switch (action) {
            case "com.velnenor.album.amazon.intent.action.LOGOUT":
                handleLogoutAction(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the logout action to the settings fragment, if present.
     *
     * @param intent with the action.
     */
    protected void handleLogoutAction(final Intent intent) {
        // The cast assumes whatever occupies R.id.content is the settings fragment; when none is
        // attached yet, the logout is silently dropped.
        AmazonDriveBackupSettingsFragment settingsFragment = (AmazonDriveBackupSettingsFragment)
                getFragmentManager().findFragmentById(R.id.content);
        if (settingsFragment != null) {
            settingsFragment.handleLogoutAction(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // updateNavigationBar uses API 26 window calls, so every caller guards it by version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateNavigationBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        Application application = getApplication();
        if (application instanceof IThemeManagerAccessor) {
            IThemeManagerAccessor accessor = (IThemeManagerAccessor) application;
            IThemeManager themeManager = accessor.getThemeManager();
            setTheme(themeManager.getTheme());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateNavigationBar();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_settings);

        ActionBar supportActionBar = getSupportActionBar();
        // Relies on the chosen theme providing an action bar; a null result here would throw.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(R.string.album_settings_list_title_backup_txt);

        // Handles an action carried by the intent that created the activity.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed directly because getIntent keeps returning the original one
        // unless setIntent is called.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply finishes the activity instead of navigating to a
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

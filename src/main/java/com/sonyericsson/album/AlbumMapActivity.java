package com.sonyericsson.album;

import android.Manifest;
import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;
import com.sonyericsson.album.util.DeviceType;

/**
 * Base of the album's map screens. It checks the storage permissions the map content needs and
 * sets up the action bar and system bars the same way for every map screen.
 */
public abstract class AlbumMapActivity extends MapActivity {

    /**
     * The permissions needed to read the geotagged media, the same set as the album's external
     * media request.
     */
    private static final String[] EXTERNAL_MEDIA_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True when the storage permissions were granted when the activity was created. Subclasses
     * read no media and finish when this is false.
     */
    protected boolean mPermissionsAllowed;

    /** The navigation bar color given by the theme, used again when the bar turns opaque. */
    private int mNavigationBarColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionsAllowed = arePermissionsGranted();
        mNavigationBarColor = getWindow().getNavigationBarColor();
    }

    private boolean arePermissionsGranted() {
        for (String permission : EXTERNAL_MEDIA_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // The navigation bar may move or disappear, so the layout is adjusted to it again.
        adjustLayout();
    }

    /**
     * Adjusts the layout to the current position of the navigation bar. Subclasses with views
     * placed next to the bar override this; the base screen has none.
     */
    protected void adjustLayout() {
    }

    /**
     * Sets up the action bar of a map screen: an up button and the title, without the home icon.
     *
     * @param actionBar the action bar of the activity, may be null when the theme has none
     */
    protected void setupActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Lets the map show through the system bars or gives the bars their own background.
     *
     * @param translucent true to draw the map under translucent bars, false for opaque bars
     * @param shadow true to keep the navigation bar shadow while it is translucent
     * @param config the configuration to lay out for
     */
    protected void setSystemUi(boolean translucent, boolean shadow, Configuration config) {
        Window window = getWindow();
        // Phones in landscape have the navigation bar beside the map, so it stays opaque there.
        boolean tablet = DeviceType.fromConfiguration(config).equals(DeviceType.TABLET);
        boolean portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean navigationTranslucent = translucent && (tablet || portrait);
        setFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, translucent);
        setFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                navigationTranslucent && shadow);
        boolean navigationClear = navigationTranslucent && !shadow;
        View decor = window.getDecorView();
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (navigationClear) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | layoutFlags);
        } else {
            window.setNavigationBarColor(mNavigationBarColor);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    private static void setFlag(Window window, int flag, boolean on) {
        if (on) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }
}

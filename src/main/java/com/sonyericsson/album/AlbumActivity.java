package com.sonyericsson.album;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.ui.AlbumThemeManager;

/**
 * Base activity of the album's screens. It applies the app theme (light or dark) chosen in the
 * settings before the window is created, and lets subclasses adjust their layout to the system
 * bars whenever the configuration or the multi-window mode changes.
 */
public abstract class AlbumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the window is created with it.
        setTheme(AlbumThemeManager.getAppTheme(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        adjustLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustLayout();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        adjustLayout();
    }

    /**
     * Sets the theme of this activity for the app theme. Subclasses with their own styles
     * override this; it is called from {@link #onCreate(Bundle)} before the window is created.
     *
     * @param appTheme the app theme; anything but LIGHT, also null (no theme manager), gets
     *            the dark style.
     */
    protected void setTheme(IThemeManager.AppTheme appTheme) {
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar);
        }
    }

    /**
     * Adjusts the layout to the system bars (e.g. padding for a navigation bar at the side in
     * landscape). Called after creation and after each configuration or multi-window change.
     */
    protected void adjustLayout() {
    }
}

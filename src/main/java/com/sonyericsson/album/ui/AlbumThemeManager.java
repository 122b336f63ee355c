/*
 * Maps the stored theme preference to a light or dark AppTheme and passes changes of that
 * preference on to registered listeners. The constructor subscribes a preference listener that
 * ignores every key but the theme key and then calls notifyOnThemeChange, which calls
 * onThemeChanged on each registered ThemeChangeListener. Registration, removal and notification
 * are synchronized on the instance, so the list is not changed while it is being walked.
 * getAppTheme reaches the manager held by the application.
 */
package com.sonyericsson.album.ui;

import android.content.Context;

import com.sonyericsson.album.AlbumApplication;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.preferences.Preferences;
import com.sonyericsson.album.util.preferences.AlbumPreferences;

import java.util.ArrayList;

/**
 * AlbumThemeManager for themes management
 *
 */
public class AlbumThemeManager implements IThemeManager {

    private final ArrayList<ThemeChangeListener> mThemeChangeListenerList = new ArrayList<ThemeChangeListener>();
    private final Context mContext;
    private final Preferences mPreferences;
    private final Preferences.OnChangeListener mOnChangeListener = new Preferences.OnChangeListener() {

        @Override
        public void onChanged(Preferences pref, String key) {
            // Changes to any other preference key are dropped here, so listeners hear only about
            // theme changes.
            if (!mKey.equals(key)) {
                return;
            }
            notifyOnThemeChange();
        }
    };
    private final String mKey;

    /**
     * Initializes a new theme manager.
     * @param context calling context.
     */
    public AlbumThemeManager(Context context) {
        // The context is needed at once to load preferences and resolve the theme key string.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        mContext = context;
        mPreferences = AlbumPreferences.getPreferences(mContext);
        mPreferences.registerOnChangeListener(mOnChangeListener);
        mKey = mContext.getString(R.string.prefs_theme);
    }

    private synchronized void notifyOnThemeChange() {
        for (ThemeChangeListener listener : mThemeChangeListenerList) {
            listener.onThemeChanged();
        }

    }

    @Override
    public synchronized void registerOnChangeListener(ThemeChangeListener listener) {
        // Duplicate registrations are skipped, so each listener is called at most once per change.
        if (!mThemeChangeListenerList.contains(listener)) {
            mThemeChangeListenerList.add(listener);
        }
    }

    @Override
    public synchronized void unregisterOnChangeListener(ThemeChangeListener listener) {
        if (mThemeChangeListenerList.contains(listener)) {
            mThemeChangeListenerList.remove(listener);
        }
    }

    @Override
    public AppTheme getTheme() {
        final String theme =
                mPreferences.getString(
                        mContext.getString(R.string.prefs_theme),
                        mContext.getString(R.string.prefs_theme_value_light));

        // Any stored value other than the dark value, including the light default or an unknown
        // string, yields LIGHT.
        if (mContext.getString(R.string.prefs_theme_value_dark).equals(theme)) {
            return AppTheme.DARK;
        } else {
            return AppTheme.LIGHT;
        }
    }

    /**
     * Get theme for a given context
     *
     * @param context calling context.
     * @return AppTheme (light/dark) if context is AlbumApplication, else {@code null}
     */
    public static AppTheme getAppTheme(Context context) {
        // The application context is used, so any activity or service context passed in reaches
        // the same application-wide manager.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof AlbumApplication) {
            AlbumApplication albumApp = (AlbumApplication) appContext;
            return albumApp.getThemeManager().getTheme();
        }
        return null;
    }

}

/*
 * Reports the current light or dark theme and notifies registered listeners when it changes.
 */
package com.sonyericsson.album.util;

public interface IThemeManager {

    enum AppTheme {
        LIGHT,
        DARK,
    }

    interface ThemeChangeListener {

        void onThemeChanged();
    }

    void registerOnChangeListener(ThemeChangeListener listener);

    void unregisterOnChangeListener(ThemeChangeListener listener);

    AppTheme getTheme();
}

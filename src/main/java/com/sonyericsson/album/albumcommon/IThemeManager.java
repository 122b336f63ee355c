package com.sonyericsson.album.albumcommon;

/**
 * Interface that provide access to App theme.
 */
public interface IThemeManager {

    /**
     * Theme enum.
     */
    enum AppTheme {
        /**
         * These are the only values getTheme can return. ThemeChangeListener passes no argument,
         * so a listener must call getTheme to learn the new theme.
         */
        LIGHT,
        DARK
    }

    /**
     * Interface for listening an app theme changes.
     */
    interface ThemeChangeListener {
        /**
         * Callback that is invoked when an app theme is changed.
         */
        void onThemeChanged();
    }

    /**
     * Register a callback to be invoked when an app theme is changed.
     * @param listener An app theme change callback
     */
    void registerOnChangeListener(ThemeChangeListener listener);

    /**
     * Unregister a callback to be invoked when an app theme is changed.
     * @param listener An app theme change callback
     */
    void unregisterOnChangeListener(ThemeChangeListener listener);

    /**
     * Return current app theme.
     * @return AppTheme of current app theme
     */
    AppTheme getTheme();
}

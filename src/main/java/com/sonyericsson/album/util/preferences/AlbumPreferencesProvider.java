/*
 * Gives the shared PreferencesProvider base this app's authority string, the same AUTHORITY
 * constant that AlbumPreferences uses to reach this provider.
 */
package com.sonyericsson.album.util.preferences;

import com.sonyericsson.album.common.Config;
import com.sonyericsson.album.common.util.preferences.PreferencesProvider;

/**
 * Preferences provider for Album.
 */
public class AlbumPreferencesProvider extends PreferencesProvider {

    public static final String AUTHORITY = Config.generateAuthority(
            ".util.preferences.AlbumPreferencesProvider");

    /**
     * Instantiates a new album preferences provider.
     */
    public AlbumPreferencesProvider() {
        super(AUTHORITY);
    }
}

package com.sonyericsson.album.util.preferences;

import android.content.Context;

import com.sonyericsson.album.common.util.preferences.Preferences;

/**
 * Class to handle Album Preferences.
 */
public class AlbumPreferences extends Preferences {

    /**
     * Private, so instances come only from getPreferences.
     */
    private AlbumPreferences(Context context) {
        super(context, AlbumPreferencesProvider.AUTHORITY);
    }

    /**
     * Get a AlbumPreferences object from a context.
     *
     * @param context the context.
     * @return the object.
     */
    public static Preferences getPreferences(Context context) {
        // Creates a new object on every call. Nothing is cached here.
        return new AlbumPreferences(context);
    }
}

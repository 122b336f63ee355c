package com.sonyericsson.album.video.common;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.preferences.Preferences;

/**
 * The class to check remote playback.
 */
public class RemotePlaybackChecker {

    private static final String ALBUM_PREFS_AUTHORITY = com.sonyericsson.album.common.Config.generateAuthority(".util.preferences.AlbumPreferencesProvider");
    /**
     * Preference key that holds the id of the selected cast device.
     */
    private static final String KEY_CAST_SELECTED_DEVICE = "cast_selected_device";

    /**
     * The default constructor.
     */
    private RemotePlaybackChecker() {
    }

    /**
     * Returns whether the playback is a remote playback session or not.
     *
     * @param activity The host activity.
     * @return true if there is chosen the device to play or false.
     */
    public static boolean isRemotePlayback(Activity activity) {
        Preferences.Type stringType = Preferences.Type.STRING;
        Cursor cursor = null;
        boolean isRemotePlayback = false;

        try {
            // Reads that single string preference through the album preferences provider, with no
            // projection or selection.
            cursor = activity.getContentResolver().query(Preferences.getContentUri(ALBUM_PREFS_AUTHORITY, KEY_CAST_SELECTED_DEVICE, stringType), null, null, null, null);
            if (cursor != null) {
                // A null cursor, an empty result, or an empty id all mean local playback.
                if (cursor.moveToFirst()) {
                    String chosenDeviceId = cursor.getString(0);
                    isRemotePlayback = (!TextUtils.isEmpty(chosenDeviceId));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return isRemotePlayback;
    }
}

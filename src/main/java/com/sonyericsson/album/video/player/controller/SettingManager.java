package com.sonyericsson.album.video.player.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the player's managers that keep the user's choices (such as the chosen tracks) in
 * shared preferences.
 */
class SettingManager {

    private static final String PREFERENCE_NAME = "VIDEO_PLAYER_SETTINGS";

    private final Context mContext;

    /**
     * @param context the context
     */
    SettingManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
    }

    /**
     * @return the preferences the choices are kept in
     */
    SharedPreferences getSharedPreference() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}

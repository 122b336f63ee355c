package com.sonyericsson.album.video.player.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.CaptioningManager;

/**
 * Keeps whether closed captions are shown. The user's choice is stored in the default shared
 * preferences, so it holds for the next videos too; until the user chooses, the system's
 * captioning setting decides.
 */
class ClosedCaptionManager {

    private static final String KEY_CLOSED_CAPTION_ENABLED = "closed_caption_enabled_prefs";

    private final SharedPreferences mPreferences;
    private boolean mIsEnabled;

    /**
     * Constructor.
     * @param context The context
     */
    ClosedCaptionManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        CaptioningManager captioningManager =
                (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        boolean systemEnabled = captioningManager != null && captioningManager.isEnabled();
        mIsEnabled = mPreferences.getBoolean(KEY_CLOSED_CAPTION_ENABLED, systemEnabled);
    }

    /**
     * Sets whether closed captions are shown, and stores the choice.
     * @param enabled true to show closed captions
     */
    void setClosedCaptionEnabled(boolean enabled) {
        mIsEnabled = enabled;
        mPreferences.edit().putBoolean(KEY_CLOSED_CAPTION_ENABLED, enabled).apply();
    }

    /**
     * @return true if closed captions are shown
     */
    boolean isClosedCaptionEnabled() {
        return mIsEnabled;
    }
}

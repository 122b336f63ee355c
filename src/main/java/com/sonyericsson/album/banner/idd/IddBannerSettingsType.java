package com.sonyericsson.album.banner.idd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;

/**
 * Type of banner slideshow item to be played by the system.
 *
 */
public enum IddBannerSettingsType {
    /**
     * The first argument is the preference string that getType matches. The second is the text
     * sent in events.
     */
    RECOMMEND(R.string.prefs_banner_recommend, "Recommend"),
    FAVORITE(R.string.prefs_banner_favorites, "Favorites"),
    OFF(R.string.prefs_banner_off, "Off"),
    RANDOM(R.string.prefs_banner_random, "Random");

    private final int mPrefsResId;
    /**
     * The display name of each banner setting type. Used to track setting type in
     * IDD.
     */
    private final String mTypeText;

    IddBannerSettingsType(int prefsResId, final String typeText) {
        mPrefsResId = prefsResId;
        this.mTypeText = typeText;
    }

    /**
     * Return current type.
     *
     * @param context {@link Context}
     * @param type    Type or the model.
     * @return {@link IddBannerSettingsType}.
     */
    public static IddBannerSettingsType getType(@NonNull Context context,
                                                String type) {
        // Compares each type's localized preference string with the given value and returns the
        // first match. If nothing matches, including when type is null, it returns null.
        IddBannerSettingsType[] values = values();
        for (IddBannerSettingsType value : values) {
            if (context.getString(value.mPrefsResId).equals(type)) {
                return value;
            }
        }
        return null;
    }

    public String getTypeText() {
        return mTypeText;
    }
}

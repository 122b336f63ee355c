package com.velnenor.somcmediarouter.provider.dlna;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.somcmediarouter.R;

/**
 * Reads the application preference the DLNA routes depend on: the application theme, which
 * decides the icon (light or dark) the routes show.
 */
class PreferenceHelper {

    private final Context mContext;

    /**
     * @param context the context
     */
    PreferenceHelper(Context context) {
        mContext = context;
    }

    /**
     * @return the preferences of the application
     */
    SharedPreferences getApplicationPreference() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * @return the key of the watched preference (the application theme)
     */
    String getKeyValue() {
        return mContext.getString(R.string.prefs_theme);
    }

    /**
     * @return the route icon for the current theme: the dark icon for the light theme, the light
     *         icon for the dark theme
     */
    int getIconResourceId() {
        String theme = getApplicationPreference().getString(getKeyValue(),
                mContext.getString(R.string.prefs_theme_value_light));
        return mContext.getString(R.string.prefs_theme_value_dark).equals(theme)
                ? R.drawable.album_mr_ic_media_route_mono_light
                : R.drawable.album_mr_ic_media_route_mono_dark;
    }
}

/*
 * Produces the app-menu entries, which here is a single settings entry that is left out during a
 * monkey test run. load rebuilds mDrawerItems on each call and returns true only when the result
 * is non-empty. isPrefsKeyObserved checks a key against mPrefsKeys, which is resolved from
 * resources once at construction.
 */
package com.sonyericsson.album.drawer;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates items to be shown in the app menu.
 */
public class AppMenuItemGenerator extends ItemGenerator {

    private final String[] mPrefsKeys;

    private AppMenuItemGenerator(Context context) {
        super(context, new Uri[0]);
        // Holds one key, the debug-enabled preference string.
        mPrefsKeys = new String[] {
                context.getResources().getString(
                        R.string.drawer_item_debug_is_enabled),
        };
    }

    /**
     * Creates an item generator for the app menu.
     *
     * @param context Valid context.
     * @return the app menu item generator.
     */
    public static Generatable create(Context context) {
        return new AppMenuItemGenerator(context);
    }

    @Override
    public boolean load() {
        List<DrawerItem> list = new ArrayList<>();

        // Under a monkey run the list stays empty and load returns false.
        if (!ActivityManager.isUserAMonkey()) {
            list.add(new DrawerItem(DrawerType.SETTINGS)
                    .setIconRes(R.drawable.drawer_settings)
                    .setTitleRes(R.string.album_options_settings));
        }

        PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mContext.getString(R.string.drawer_item_debug_is_enabled), true);
        mDrawerItems = list.toArray(new DrawerItem[list.size()]);
        return (mDrawerItems.length > 0);
    }

    @Override
    public boolean isPrefsKeyObserved(String key) {
        // Linear scan that compares from the stored key, so a null argument yields false instead
        // of throwing.
        for (String prefsKey : mPrefsKeys) {
            if (prefsKey.equals(key)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Builds at most one drawer entry, a backup entry, and only when a boolean preference is on and
 * AmazonUtils.isAvailable reports true; its icon follows the app theme. load rebuilds mDrawerItems
 * on each call and returns whether an entry was produced, and isPrefsKeyObserved matches only the
 * preference key that load reads.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.amazon.AmazonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A generator for the Amazon Prime Photos item in the drawer.
 */
public class AmazonBackupItemGenerator extends ItemGenerator {

    private final String mPrefsKey;

    private AmazonBackupItemGenerator(Context context) {
        super(context, new Uri[0]);
        mPrefsKey = context.getResources().getString(
                R.string.drawer_item_amazon_prime_photos_is_enabled);
    }

    /**
     * Creates an item generator for Amazon drawer item.
     *
     * @param context Valid context.
     * @return item generator for Amazon drawer item.
     */
    public static Generatable create(Context context) {
        return new AmazonBackupItemGenerator(context);
    }

    @Override
    public boolean load() {
        List<DrawerItem> list = new ArrayList<>();
        // An unset key reads as true, so the entry is enabled until the preference is explicitly
        // turned off.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mPrefsKey, true);

        if (enabled && AmazonUtils.isAvailable(mContext)) {
            // The application context must implement IThemeManagerAccessor, otherwise this cast
            // throws ClassCastException.
            IThemeManager.AppTheme theme = ((IThemeManagerAccessor) mContext
                    .getApplicationContext()).getThemeManager().getTheme();
            // Only LIGHT picks the black icon; any other theme, including null, picks the white
            // one.
            int iconRes = IThemeManager.AppTheme.LIGHT.equals(theme)
                    ? R.drawable.baseline_backup_black_24
                    : R.drawable.baseline_backup_white_24;
            list.add(new DrawerItem(DrawerType.AMAZON_PRIME_PHOTOS, DrawerViewType.TWO_ROW)
                    .setIconRes(iconRes).setTitleRes(R.string.album_drawer_list_title_amazon_txt));
        }
        mDrawerItems = list.toArray(new DrawerItem[list.size()]);
        // False when the preference is off or the service is unavailable, because the array is
        // then empty.
        return (mDrawerItems.length > 0);
    }

    @Override
    public boolean isPrefsKeyObserved(String key) {
        // Called on the passed key, so a null key throws NullPointerException.
        return key.equals(mPrefsKey);
    }
}

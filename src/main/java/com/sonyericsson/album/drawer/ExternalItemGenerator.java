/*
 * Builds the optional external entries for the drawer list: a 3D creator app, a movie creator app
 * and a connected USB device. load tests them in that fixed order, adds an item only when its
 * conditions hold, stores the result in mDrawerItems and returns whether anything was added.
 * isPrefsKeyObserved reports whether a changed preference is one of three keys resolved at
 * construction: the USB availability flag and the two creator enable flags.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.PackageManagerUtil;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.UsbUtils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates external items.
 * @see ItemGenerator
 */
public class ExternalItemGenerator extends ItemGenerator {
    /**
     * The preference keys this generator answers to; they are resolved from resources once, so
     * later lookups are plain string comparisons.
     */
    private final String[] mPrefsKeys;

    private ExternalItemGenerator(Context context) {
        super(context, new Uri[0]);
        Resources resources = context.getResources();
        mPrefsKeys = new String[] {
                resources.getString(R.string.prefs_usb_available),
                resources.getString(R.string.drawer_item_movie_creator_is_enabled),
                resources.getString(R.string.drawer_item_3d_creator_is_enabled)
        };
    }

    /**
     * Creates a {@link ExternalItemGenerator}
     *
     * @param context the context
     * @return a new ExternalItemGenerator
     */
    public static Generatable create(Context context) {
        return new ExternalItemGenerator(context);
    }

    @Override
    public boolean load() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing preference counts as enabled, so the entry appears unless it has been turned
        // off and the 3D creator dependency is also available.
        boolean is3dCreatorEnabled = prefs.getBoolean(
                        mContext.getString(R.string.drawer_item_3d_creator_is_enabled), true);
        if (is3dCreatorEnabled && DependencyManager.isAvailable(
                mContext, AlbumDependency.CREATOR_3D_AVAILABILITY)) {

            // Title and icon are the installed application's own label and icon, looked up by
            // package name.
            final String title3dCreator = PackageManagerUtil.obtainApplicationLabel(mContext,
                    "com.velnenor.scan3d");

            final Drawable icon3dCreator = PackageManagerUtil.obtainApplicationIcon(mContext,
                    "com.velnenor.scan3d");

            // The light theme gets the light launch sub-icon; any other theme gets the dark one.
            int subIconRes = AlbumThemeManager.getAppTheme(
                    mContext) == IThemeManager.AppTheme.LIGHT ?
                    R.drawable.ico_drawer_launch : R.drawable.ico_drawer_launch_dark;

            items.add(new DrawerItem(DrawerType.CREATOR_3D).setTitle(title3dCreator)
                    .setIconDrawable(icon3dCreator).setSubIconRes(subIconRes));
        }

        // Same default-to-enabled rule as the 3D creator, checked against the movie creator
        // dependency.
        boolean isMovieCreatorEnabled = prefs.getBoolean(
                        mContext.getString(R.string.drawer_item_movie_creator_is_enabled), true);
        if (isMovieCreatorEnabled && DependencyManager.isAvailable(
                    mContext, AlbumDependency.MOVIE_CREATOR_AVAILABILITY)) {

            final String titleMovieCreatorRmm =
                PackageManagerUtil.obtainApplicationLabel(mContext,
                        "com.velnenor.moviecreator.rmm");

            final Drawable iconMovieCreatorRmm =
                PackageManagerUtil.obtainApplicationIcon(mContext,
                        "com.velnenor.moviecreator.rmm");

            int subIconRes = AlbumThemeManager.getAppTheme(
                    mContext) == IThemeManager.AppTheme.LIGHT ?
                    R.drawable.ico_drawer_launch : R.drawable.ico_drawer_launch_dark;

            items.add(new DrawerItem(DrawerType.MOVIE_CREATOR).setTitle(titleMovieCreatorRmm)
                    .setIconDrawable(iconMovieCreatorRmm).setSubIconRes(subIconRes));

        }

        // The USB entry needs both a valid external USB path and a connected device; its icon and
        // title are fixed resources.
        if (StoragePaths.getInstance(mContext).isExtUsbPathValid()
                && UsbUtils.isUsbDeviceConnected(mContext)) {
            items.add(new DrawerItem(DrawerType.USB)
                    .setIconRes(R.drawable.drawer_usb)
                    .setTitleRes(R.string.album_dashboard_tile_usb_txt));
        }
        // For example, with both creators off and a USB device attached, the array holds only the
        // USB item and load returns true; with nothing added it is empty and load returns false.
        mDrawerItems = items.toArray(new DrawerItem[items.size()]);
        return mDrawerItems.length > 0;
    }

    @Override
    public boolean isPrefsKeyObserved(String key) {
        // Matching is exact string equality against the three stored keys.
        for (String observableKey : mPrefsKeys) {
            if (observableKey.equals(key)) {
                return true;
            }
        }
        return false;
    }
}

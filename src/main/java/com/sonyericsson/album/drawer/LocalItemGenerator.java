/*
 * Builds the drawer entries for on-device media. load runs a fixed sequence of checks and stores
 * the resulting items in the inherited array that getItems copies out. The image and video media
 * store URIs are handed to the base class as the URIs to observe. isPrefsKeyObserved tells a
 * caller whether a changed preference key is one of the permission or item-enable keys read here,
 * so it can decide whether to reload. Instances are made only through create.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.PrivateHelper;
import com.sonyericsson.album.common.util.PackageManagerUtil;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the local drawer items.
 */
public class LocalItemGenerator extends ItemGenerator {

    /**
     * Preference keys whose changes affect this drawer: three permission keys and eight per-item
     * enable flags, resolved once from resources in the constructor.
     */
    private final String[] mPrefsKeys;

    /**
     * Create a LocalItemGenerator object
     *
     * @param context The context to use
     */
    private LocalItemGenerator(Context context) {
        // The base class clones this array, so getObservableUris returns the external image and
        // video content URIs.
        super(context, new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI});
        Resources res = context.getResources();
        mPrefsKeys = new String[] {
                res.getString(R.string.prefs_app_permission_wifi_mobile_data),
                res.getString(R.string.prefs_app_permission_read_contacts),
                res.getString(R.string.prefs_app_permission_modify_contacts),
                res.getString(R.string.drawer_item_xperia_camera_is_enabled),
                res.getString(R.string.drawer_item_folders_is_enabled),
                res.getString(R.string.drawer_item_favorites_is_enabled),
                res.getString(R.string.drawer_item_faces_is_enabled),
                res.getString(R.string.drawer_item_places_is_enabled),
                res.getString(R.string.drawer_item_videos_is_enabled),
                res.getString(R.string.drawer_item_cinema_is_enabled),
                res.getString(R.string.drawer_item_hidden_is_enabled)
        };
    }

    /**
     * Create a LocalItemGenerator instance.
     *
     * @param context The context to use.
     * @return the newly created generator.
     */
    public static Generatable create(Context context) {
        return new LocalItemGenerator(context);
    }

    @Override
    public boolean load() {
        // Each call builds a fresh list and replaces mDrawerItems. Items keep the order in which
        // they are added: All content comes first and is always added, and every later entry
        // appears only when its checks pass. Each enable flag defaults to true when the preference
        // is unset.
        long startTime = Logger.getUptimeMillis();
        //Basic items
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
        drawerItems.add(new DrawerItem(DrawerType.ALL_CONTENT)
                .setIconRes(R.drawable.drawer_home).setTitleRes(R.string.drawer_item_title_all_content));
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // The camera entry's icon follows the installed camera app's icon: a missing icon or an
        // adaptive one selects icn_xperia_camera, and any other drawable selects the older
        // variant.
        if (prefs.getBoolean(mContext.getString(R.string.drawer_item_xperia_camera_is_enabled), true)) {
            int icon;
            Drawable cameraIcon = PackageManagerUtil.obtainApplicationIcon(mContext,
                    "com.sonyericsson.android.camera");
            if (cameraIcon == null || Utils.isAdaptiveIconDrawable(cameraIcon)) {
                icon = R.drawable.icn_xperia_camera;
            } else {
                icon = R.drawable.icn_xperia_camera_old;
            }
            drawerItems.add(new DrawerItem(DrawerType.XPERIA_CAMERA)
                    .setIconRes(icon)
                    .setTitleRes(R.string.drawer_item_title_xperia_camera));
        }
        if (prefs.getBoolean(mContext.getString(R.string.drawer_item_folders_is_enabled), true)) {
            drawerItems.add(new DrawerItem(DrawerType.FOLDERS)
                    .setIconRes(R.drawable.drawer_folders).setTitleRes(R.string.drawer_item_title_folders));
        }
        if (prefs.getBoolean(mContext.getString(R.string.drawer_item_videos_is_enabled), true)) {
            drawerItems.add(new DrawerItem(DrawerType.VIDEOS)
                    .setIconRes(R.drawable.drawer_video).setTitleRes(R.string.drawer_item_title_videos));
        }
        // Cinema needs the cinema library dependency; when that is unavailable, the && chain stops
        // before the preference is read.
        if (DependencyManager.isAvailable(mContext, AlbumDependency.CINEMA_LIBRARY)
                && prefs.getBoolean(mContext.getString(R.string.drawer_item_cinema_is_enabled), true)) {
            drawerItems.add(new DrawerItem(DrawerType.CINEMA)
                    .setIconRes(R.drawable.drawer_cine_arch_icn)
                    .setTitleRes(R.string.drawer_item_title_cinema_archive));
        }
        // Places needs all four checks. They short-circuit left to right, so isMapAvailable is
        // reached only when the permission, the maps dependency and the preference all hold.
        if (AppPermissionSettings.isAuthorized(mContext, Permission.WIFI_MOBILE_DATA)
                && DependencyManager.isAvailable(mContext, AlbumDependency.MAPS)
                && prefs.getBoolean(mContext.getString(R.string.drawer_item_places_is_enabled), true)
                && Utils.isMapAvailable(mContext)) {
            drawerItems.add(new DrawerItem(DrawerType.PLACES)
                    .setIconRes(R.drawable.drawer_places).setTitleRes(R.string.drawer_item_title_location));
        }
        if (RatingHelper.isRatingSupported()
                && prefs.getBoolean(mContext.getString(R.string.drawer_item_favorites_is_enabled), true)) {
            drawerItems.add(new DrawerItem(DrawerType.FAVORITES)
                    .setIconRes(R.drawable.drawer_favorites).setTitleRes(R.string.drawer_item_title_favourites));
        }
        // Here the preference is tested first, so privateItemExists is skipped when the hidden
        // entry is turned off.
        if (prefs.getBoolean(mContext.getString(R.string.drawer_item_hidden_is_enabled), true)
                && PrivateHelper.privateItemExists(mContext)) {
            drawerItems.add(new DrawerItem(DrawerType.HIDDEN).setIconRes(R.drawable.drawer_hidden)
                    .setTitleRes(R.string.album_drawer_title_hidden));
        }
        // Faces requires both contact permissions to be authorized as judged by
        // AppPermissionSettings, plus the face recognition dependency and its own preference.
        if (AppPermissionSettings.isAuthorized(mContext, Permission.READ_CONTACTS, Permission.MODIFY_CONTACTS)
                && DependencyManager.isAvailable(mContext, AlbumDependency.FACE_RECOGNITION)
                && prefs.getBoolean(mContext.getString(R.string.drawer_item_faces_is_enabled), true)) {
            drawerItems.add(new DrawerItem(DrawerType.FACES).setIconRes(R.drawable.drawer_faces)
                    .setTitleRes(R.string.drawer_item_title_faces));
        }

        Logger.d(LogCat.DRAWER, "Created local drawer items", startTime);

        mDrawerItems = drawerItems.toArray(new DrawerItem[drawerItems.size()]);

        // The list always holds the All content entry, so this returns true.
        return mDrawerItems.length > 0;
    }

    @Override
    public boolean isPrefsKeyObserved(String prefsKey) {
        // Linear exact-match scan over the keys built in the constructor; a null or unknown key
        // gives false.
        for (String key : mPrefsKeys) {
            if (key.equals(prefsKey)) {
                return true;
            }
        }
        return false;
    }
}

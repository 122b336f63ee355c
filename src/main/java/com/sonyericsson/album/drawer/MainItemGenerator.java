/*
 * Builds the ordered list of entries for the main navigation drawer. Each load call starts from an
 * empty list and adds an item only when its conditions hold: a user preference (defaulting to
 * shown), granted app permissions, available dependencies, or connected hardware. The result
 * replaces the inherited mDrawerItems array. isPrefsKeyObserved tells the caller whether a changed
 * preference is one of those resolved in the constructor. Such a change is a cue to call load
 * again.
 */
package com.sonyericsson.album.drawer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.AccountUsers;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.UsbUtils;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.velnenor.help.HelpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator for generating the items in the main drawer. The list will depend
 * on the capabilities of the device. The actual implementation creates the list
 * per call to load().
 */
public class MainItemGenerator extends ItemGenerator {

    /**
     * Preference keys resolved once from resources so isPrefsKeyObserved can compare strings
     * without touching Resources on every change.
     */
    private final String[] mPrefsKeys;

    private MainItemGenerator(Context context) {
        // Hands ItemGenerator the four content URIs tied to this drawer: account users, external
        // images, external videos and the online provider.
        super(context, new Uri[]{AccountUsers.CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PlayMemoriesProvider.CONTENT_URI});
        Resources res = context.getResources();
        mPrefsKeys = new String[]{
                res.getString(R.string.prefs_playmemories_service_available),
                res.getString(R.string.prefs_usb_available),
                res.getString(R.string.prefs_app_permission_read_contacts),
                res.getString(R.string.prefs_app_permission_modify_contacts),
                res.getString(R.string.drawer_item_pmo_login_is_enabled),
                res.getString(R.string.drawer_item_collections_is_enabled),
                res.getString(R.string.drawer_item_xperia_camera_is_enabled),
                res.getString(R.string.drawer_item_folders_is_enabled),
                res.getString(R.string.drawer_item_favorites_is_enabled),
                res.getString(R.string.drawer_item_faces_is_enabled),
                res.getString(R.string.drawer_item_places_is_enabled),
                res.getString(R.string.drawer_item_devices_is_enabled),
                res.getString(R.string.drawer_item_debug_is_enabled),
                res.getString(R.string.drawer_item_videos_is_enabled),
                res.getString(R.string.drawer_item_hidden_is_enabled),
        };
    }

    /**
     * Creates the generator.
     *
     * @param context The context running on
     */
    public static Generatable create(Context context) {
        // The constructor is private, so this factory is the only way to obtain the generator.
        return new MainItemGenerator(context);
    }

    @Override
    public boolean isPrefsKeyObserved(String key) {
        boolean observed = false;
        // Linear scan over the fifteen keys; a null key never matches because equals(null) is
        // false. For example, the key behind drawer_item_videos_is_enabled returns true.
        for (String prefKey : mPrefsKeys) {
            if (prefKey.equals(key)) {
                observed = true;
                break;
            }
        }
        return observed;
    }

    @Override
    public boolean load() {
        // Start time passed to Logger.d below so the log line can report how long building the
        // list took.
        long startTime = Logger.getUptimeMillis();
        List<DrawerItem> items = new ArrayList<>();
        // The all-content entry is added unconditionally and always comes first.
        DrawerItem all = new DrawerItem(DrawerType.ALL_CONTENT)
                .setIconRes(R.drawable.drawer_home).setTitleRes(R.string.drawer_item_title_all_content);
        items.add(all);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A default of true means the entry is shown until the user turns the preference off.
        boolean xperiaCameraEnabled = prefs.getBoolean(mContext.getString(R.string.drawer_item_xperia_camera_is_enabled), true);
        if (xperiaCameraEnabled) {
            DrawerItem xperiaCamera = new DrawerItem(DrawerType.XPERIA_CAMERA)
                    .setIconRes(R.drawable.icn_xperia_camera).setTitleRes(R.string.drawer_item_title_xperia_camera);
            items.add(xperiaCamera);
        }
        boolean foldersEnabled = prefs.getBoolean(mContext.getString(R.string.drawer_item_folders_is_enabled), true);
        if (foldersEnabled) {
            DrawerItem folders = new DrawerItem(DrawerType.FOLDERS)
                    .setIconRes(R.drawable.drawer_folders).setTitleRes(R.string.drawer_item_title_folders);
            items.add(folders);
        }
        boolean videosEnabled = prefs.getBoolean(mContext.getString(R.string.drawer_item_videos_is_enabled), true);
        if (videosEnabled) {
            DrawerItem videos = new DrawerItem(DrawerType.VIDEOS).setIconRes(R.drawable.drawer_video).setTitleRes(R.string.drawer_item_title_videos);
            items.add(videos);
        }
        // Short-circuit order means the maps dependency and the preference are consulted only when
        // the network permission is granted.
        boolean locationEnabled = AppPermissionSettings.isAuthorized(mContext, Permission.WIFI_MOBILE_DATA)
                && DependencyManager.isAvailable(mContext, Dependency.MAPS)
                && prefs.getBoolean(mContext.getString(R.string.drawer_item_places_is_enabled), true);
        if (locationEnabled) {
            DrawerItem location = new DrawerItem(DrawerType.PLACES)
                    .setIconRes(R.drawable.drawer_places).setTitleRes(R.string.drawer_item_title_location);
            items.add(location);
        }
        boolean favoritesEnabled = RatingHelper.isRatingSupported()
                && prefs.getBoolean(mContext.getString(R.string.drawer_item_favorites_is_enabled), true);
        if (favoritesEnabled) {
            DrawerItem favs = new DrawerItem(DrawerType.FAVORITES)
                    .setIconRes(R.drawable.drawer_favorites).setTitleRes(R.string.drawer_item_title_favourites);
            items.add(favs);
        }
        // The preference is tested first so the content resolver query for private items runs only
        // when the entry is enabled.
        boolean excludedEnabled = prefs.getBoolean(mContext.getString(R.string.drawer_item_hidden_is_enabled), true)
                && PrivateHelper.privateItemExists(mContext.getContentResolver());
        if (excludedEnabled) {
            DrawerItem excluded = new DrawerItem(DrawerType.HIDDEN).setIconRes(R.drawable.drawer_hidden)
                    .setTitleRes(R.string.album_drawer_title_hidden);
            items.add(excluded);
        }
        // Faces needs both contact permissions, face recognition support and the preference.
        boolean facesEnabled =
                AppPermissionSettings.isAuthorized(mContext, Permission.READ_CONTACTS, Permission.MODIFY_CONTACTS)
                        && DependencyManager.isAvailable(mContext, Dependency.FACE_RECOGNITION)
                        && prefs.getBoolean(mContext.getString(R.string.drawer_item_faces_is_enabled), true);
        if (facesEnabled) {
            DrawerItem faces = new DrawerItem(DrawerType.FACES)
                    .setIconRes(R.drawable.drawer_faces).setTitleRes(R.string.drawer_item_title_faces);
            items.add(faces);
        }
        // Devices needs media content support plus at least one of DLNA browsing or the remote
        // share plugin, and the preference.
        boolean DevicesEnabled =
                DependencyManager
                        .isAvailable(mContext, Dependency.MEDIA_CONTENT)
                        && (DependencyManager.isAvailable(mContext, Dependency.DLNA_BROWSE)
                                || RemoteShareUtils.isRemoteSharePluginAvailable(mContext))
                        && prefs.getBoolean(mContext.getString(R.string.drawer_item_devices_is_enabled), true);
        if (DevicesEnabled) {
            DrawerItem devices = new DrawerItem(DrawerType.DEVICES)
                    .setIconRes(R.drawable.drawer_devices).setTitleRes(R.string.drawer_item_title_devices);
            items.add(devices);
        }
        // USB has no preference; it appears only while the external USB path is valid and a device
        // is connected.
        boolean usbEnabled = StoragePaths.getInstance(mContext).isExtUsbPathValid() && UsbUtils.isUsbDeviceConnected(mContext);
        if (usbEnabled) {
            DrawerItem usb = new DrawerItem(DrawerType.USB).setIconRes(R.drawable.drawer_usb).setTitleRes(R.string.album_dashboard_tile_usb_txt);
            items.add(usb);
        }
        // ActivityManager reports true when the UI is driven by the monkey test tool, so settings
        // are hidden during such runs.
        if (!ActivityManager.isUserAMonkey()) {
            DrawerItem settings = new DrawerItem(DrawerType.SETTINGS)
                    .setIconRes(R.drawable.drawer_settings).setTitleRes(R.string.album_options_settings);
            items.add(settings);
        }
        // Builds the help URL with the package name, a help category and a version parameter. The
        // entry is added only if some activity can handle an ACTION_VIEW of it. The intent itself
        // is not kept.
        if (DependencyManager.isAvailable(mContext, Dependency.HELP)) {
            Uri.Builder builder = HelpUtils.BASE_URI.buildUpon();
            builder.appendQueryParameter("app", mContext.getPackageName());
            builder.appendQueryParameter("category", mContext.getString(R.string.help_category));
            HelpUtils.uriWithAddedVersionParameter(mContext, builder);
            Intent helpIntent = new Intent(Intent.ACTION_VIEW, builder.build());
            ComponentName componentName = helpIntent.resolveActivity(mContext.getPackageManager());
            if (componentName != null) {
                DrawerItem help = new DrawerItem(DrawerType.HELP).setIconRes(R.drawable.drawer_help).setTitleRes(R.string.pmo_options_help);
                items.add(help);
            }
        }
        Logger.d(LogCat.DRAWER, "Created local drawer items", startTime);
        // Array order is the order of the checks above, which is the order the drawer shows.
        mDrawerItems = items.toArray(new DrawerItem[items.size()]);
        // Since the all-content item is always added, the array holds at least one element and
        // this returns true.
        return mDrawerItems.length > 0;
    }
}

/*
 * Builds the settings screen whose checkboxes decide which entries the album's side drawer shows.
 * onActivityCreated loads the fixed entries from XML and closes the host activity if external
 * media permission is missing. Otherwise it starts a task that collects one checkbox for each
 * available built-in feature, each installed extension and each online service except three
 * excluded authorities; onPostExecute then appends them to the preference screen in that order.
 * Every generated checkbox shares mListener, which writes the new boolean into that preference's
 * SharedPreferences. onDestroy cancels the task if it was started.
 */
package com.sonyericsson.album.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.PrivateHelper;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.amazon.AmazonUtils;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.PackageManagerUtil;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.widget.CheckBoxCompatPreference;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drawer.DrawerItem;
import com.sonyericsson.album.drawer.ExtensionHelper;
import com.sonyericsson.album.drawer.OnlineItemPrefsHelper;
import com.sonyericsson.album.online.socialcloud.WhitelistUtils;
import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawerPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String FRAGMENT_TAG = DrawerPrefsFragment.class.getSimpleName();

    /**
     * Package names passed to PackageManagerUtil to look up an installed app's icon and label.
     */
    private static final String XPERIA_CAMERA_PACKAGE = "com.sonyericsson.android.camera";
    private static final String CREATOR_3D_APP_PACKAGE = "com.velnenor.scan3d";
    private static final String MOVIE_CREATOR_PACKAGE = "com.velnenor.moviecreator.rmm";

    /**
     * Kept so onDestroy can cancel the build; it stays null when onActivityCreated returns early
     * for missing permissions.
     */
    private AsyncTaskWrapper<Void, Void, List<Preference>> mTask;
    /**
     * Created before the task starts, because the task reads it to get the key and enabled state
     * of each online service.
     */
    private OnlineItemPrefsHelper mOnlineItemPrefsHelper;

    public static Fragment newInstance() {
        return new DrawerPrefsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The XML entries are added first, so every checkbox the task appends later appears below
        // them.
        addPreferencesFromResource(R.xml.drawer_prefs);

        Activity activity = getActivity();

        // Without external media permission the drawer content cannot be listed, so the activity
        // is closed and no task is started.
        if (!AlbumPermissions.arePermissionsGranted(activity, AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(activity))) {
            activity.finish();
            return;
        }
        SomcMediaStoreWrapper.init(activity.getApplicationContext());
        // Requires the host to be an AppCompatActivity that has a support action bar.
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        actionBar.setTitle(R.string.album_options_drawer_settings_header);
        mOnlineItemPrefsHelper = new OnlineItemPrefsHelper(activity);
        mTask = new DrawerItemTask(activity).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the early return skipped the task.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /**
     * doInBackground builds the whole list without touching the screen, so that icon decoding,
     * package queries and provider reads stay off the screen code; only onPostExecute attaches the
     * results.
     */
    private class DrawerItemTask extends AsyncTaskWrapper<Void, Void, List<Preference>> {

        private final Context mContext;

        private DrawerItemTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<Preference> doInBackground(Void... params) {
            // The order of additions below is the order in which the checkboxes appear on screen.
            List<Preference> configurablePrefs = new ArrayList<Preference>();

            Drawable xpCameraIcon = PackageManagerUtil.obtainApplicationIcon(mContext, XPERIA_CAMERA_PACKAGE);
            int xpCameraIconResource = R.drawable.icn_xperia_camera;
            // The newer icon is the default, and it is kept when the camera app is missing (a null
            // icon). Only an installed camera app whose icon is not adaptive switches the entry to
            // the older drawable.
            if (xpCameraIcon != null && !Utils.isAdaptiveIconDrawable(xpCameraIcon)) {
                xpCameraIconResource = R.drawable.icn_xperia_camera_old;
            }
            // Built-in entries use resource keys, titles and icons; initCheckBoxPrefs seeds each
            // one from its stored value, or true when nothing is stored yet.
            addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_xperia_camera_is_enabled,
                    R.string.drawer_item_title_xperia_camera, xpCameraIconResource);

            addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_folders_is_enabled,
                    R.string.drawer_item_title_folders, R.drawable.drawer_folders);

            addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_videos_is_enabled,
                    R.string.drawer_item_title_videos, R.drawable.drawer_video);

            if (DependencyManager.isAvailable(mContext, AlbumDependency.CINEMA_LIBRARY)) {
                addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_cinema_is_enabled,
                        R.string.drawer_item_title_cinema_archive, R.drawable.drawer_cine_arch_icn);
            }

            // Decodes only the bounds of the video drawer icon, so outWidth and outHeight give a
            // reference size without allocating a bitmap. If that resource is 48 by 48, every
            // extension and service icon is rescaled to 48 by 48.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Resources resources = mContext.getResources();
            BitmapFactory.decodeResource(resources, R.drawable.drawer_video, options);
            boolean isDataConnected = AppPermissionSettings.isAuthorized(mContext,
                    Permission.WIFI_MOBILE_DATA);
            // The places entry needs data permission and both map checks, and the checks stop at
            // the first false one.
            if (isDataConnected
                    && DependencyManager.isAvailable(mContext, AlbumDependency.MAPS)
                    && Utils.isMapAvailable(mContext)) {
                addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_places_is_enabled,
                        R.string.drawer_item_title_location, R.drawable.drawer_places);
            }

            if (RatingHelper.isRatingSupported()) {
                addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_favorites_is_enabled,
                        R.string.drawer_item_title_favourites, R.drawable.drawer_favorites);
            }

            if (PrivateHelper.privateItemExists(mContext)) {
                addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_hidden_is_enabled,
                        R.string.album_drawer_title_hidden, R.drawable.drawer_hidden);
            }

            // Faces needs both contact permissions plus the face recognition dependency.
            if (AppPermissionSettings.isAuthorized(mContext, Permission.READ_CONTACTS, Permission.MODIFY_CONTACTS)
                    && DependencyManager.isAvailable(mContext, AlbumDependency.FACE_RECOGNITION)) {
                addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_faces_is_enabled,
                        R.string.drawer_item_title_faces, R.drawable.drawer_faces);
            }

            if (AmazonUtils.isAvailable(mContext)) {
                // The application context must implement IThemeManagerAccessor or this cast fails.
                // The light theme gets the black icon, and any other theme gets the white one.
                IThemeManagerAccessor themeManagerAccessor = (IThemeManagerAccessor) mContext.getApplicationContext();
                int iconResId;
                if (IThemeManager.AppTheme.LIGHT.equals(themeManagerAccessor.getThemeManager().getTheme())) {
                    iconResId = R.drawable.baseline_backup_black_24;
                } else {
                    iconResId = R.drawable.baseline_backup_white_24;
                }

                addCheckBoxPrefs(configurablePrefs, R.string.drawer_item_amazon_prime_photos_is_enabled,
                        R.string.album_drawer_list_title_amazon_txt, iconResId);
            }

            // Label and icon come from the installed package rather than from resources, so they
            // use the scaled-icon variant.
            if (DependencyManager.isAvailable(mContext, AlbumDependency.CREATOR_3D_AVAILABILITY)) {
                String title = PackageManagerUtil.obtainApplicationLabel(mContext, CREATOR_3D_APP_PACKAGE);
                Drawable drawable = PackageManagerUtil.obtainApplicationIcon(mContext, CREATOR_3D_APP_PACKAGE);
                addScaledIconCheckBoxPrefs(configurablePrefs, R.string.drawer_item_3d_creator_is_enabled,
                        title, drawable);
            }

            if (DependencyManager.isAvailable(mContext, AlbumDependency.MOVIE_CREATOR_AVAILABILITY)) {
                String title = PackageManagerUtil.obtainApplicationLabel(mContext,
                        MOVIE_CREATOR_PACKAGE);
                Drawable drawable = PackageManagerUtil.obtainApplicationIcon(mContext,
                        MOVIE_CREATOR_PACKAGE);
                // On KitKat and older the icon is first resized to the reference size.
                // getResizeDrawable returns null for anything that is not a BitmapDrawable.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    drawable = getResizeDrawable(mContext, drawable,
                            options.outWidth, options.outHeight);
                }
                addScaledIconCheckBoxPrefs(configurablePrefs, R.string.drawer_item_movie_creator_is_enabled,
                        title, drawable);
            }

            // Each extension's key comes from its component, and its default shows whether the
            // extension is enabled now. getDrawable throws if an extension's icon URI is null.
            DrawerItem[] extensions = ExtensionHelper.getExtensions(mContext);
            for (DrawerItem item : extensions) {
                CheckBoxCompatPreference p = new CheckBoxCompatPreference(mContext);
                String title = item.getTitle();
                boolean enabled = ExtensionHelper.isEnabledByPrefs(mContext, item);
                String key = ExtensionHelper.getComponentKey(item);
                Drawable drawable = getDrawable(mContext, item.getIconUri(),
                        options.outWidth, options.outHeight);
                p.setTitle(title);
                p.setDefaultValue(enabled);
                p.setKey(key);
                p.setIcon(drawable);
                p.setOnPreferenceChangeListener(mListener);
                configurablePrefs.add(p);
            }

            // Services are read from the provider and sorted by WhitelistUtils, and the three
            // authorities named in the check below are skipped. The icon URI appends the service
            // id to Services.CONTENT_URI, so id 7 gives that URI followed by /7.
            ContentResolver cr = mContext.getContentResolver();
            Service[] services = SocialCloudProviderFacade.getServices(cr);
            services = WhitelistUtils.getSortedArray(services, mContext);
            for (Service service : services) {
                String authority = service.getAuthority();
                if (!authority.equals(mContext.getResources().getString(R.string.facebook))
                        && !authority.equals(mContext.getResources().getString(R.string.picasa))
                        && !authority.equals(mContext.getResources().getString(R.string.flickr))) {
                    CheckBoxCompatPreference checkBoxPrefs = new CheckBoxCompatPreference(mContext);
                    String name = service.getName();
                    checkBoxPrefs.setTitle(name);
                    String icon = Services.CONTENT_URI.buildUpon()
                            .appendPath(Long.toString(service.getId())).build().toString();
                    checkBoxPrefs.setKey(mOnlineItemPrefsHelper.getKey(authority));
                    boolean enabled = mOnlineItemPrefsHelper.isEnabled(authority);
                    checkBoxPrefs.setDefaultValue(enabled);
                    Drawable draw = getDrawable(mContext, icon, options.outWidth, options.outHeight);
                    // The icon is left unset when the stream could not be opened or decoded.
                    if (draw != null) {
                        checkBoxPrefs.setIcon(draw);
                    }
                    checkBoxPrefs.setOnPreferenceChangeListener(mListener);
                    configurablePrefs.add(checkBoxPrefs);
                }
            }

            return configurablePrefs;
        }

        @Override
        protected void onPostExecute(List<Preference> result) {
            // Runs after doInBackground finishes and adds the preferences in the order they were
            // collected.
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            for (Preference preference : result) {
                preferenceScreen.addPreference(preference);
            }
        }

        /**
         * Resource-based variant: initCheckBoxPrefs sets the key, default and listener, and this
         * method adds the title and icon.
         */
        private void addCheckBoxPrefs(List<Preference> preferenceList, int resourceIdKey, int resourceIdTitle,
                                      int resourceIdIcon) {
            CheckBoxCompatPreference p = new CheckBoxCompatPreference(mContext);
            initCheckBoxPrefs(p, resourceIdKey);
            p.setTitle(resourceIdTitle);
            p.setIcon(resourceIdIcon);
            preferenceList.add(p);
        }

        private void addCheckBoxPrefs(List<Preference> preferenceList, int resourceIdKey, int resourceIdTitle,
                                      int resourceIdIcon, String summary) {
            CheckBoxCompatPreference p = new CheckBoxCompatPreference(mContext);
            initCheckBoxPrefs(p, resourceIdKey);
            p.setTitle(resourceIdTitle);
            p.setIcon(resourceIdIcon);
            p.setSummary(summary);
            preferenceList.add(p);
        }

        /**
         * For icons from other packages, the preference is told to scale its icon to
         * drawer_prefs_app_icon_size pixels.
         */
        private void addScaledIconCheckBoxPrefs(List<Preference> preferenceList,
                int resourceIdKey, String title, Drawable icon) {
            CheckBoxCompatPreference p = new CheckBoxCompatPreference(mContext);
            initCheckBoxPrefs(p, resourceIdKey);
            p.setTitle(title);
            p.setIcon(icon);
            final Resources resources = mContext.getResources();
            int newSize = resources.getDimensionPixelSize(R.dimen.drawer_prefs_app_icon_size);
            p.setScaleIconEnabled(true, newSize);
            preferenceList.add(p);
        }

        private void initCheckBoxPrefs(CheckBoxCompatPreference preference, int resourceIdKey) {
            String key = mContext.getString(resourceIdKey);
            // Using the currently stored value, or true when nothing is stored, as the default
            // keeps the checkbox in line with the saved state and starts unseen features enabled.
            boolean defaultValue = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, true);
            preference.setDefaultValue(defaultValue);
            preference.setKey(key);
            preference.setOnPreferenceChangeListener(mListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPrefs = preferenceScreen.getSharedPreferences();
        // getSharedPreferences can return null, and registering then would fail, so it is skipped.
        // onPause mirrors this to undo the registration.
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPrefs = preferenceScreen.getSharedPreferences();
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Registered in onResume but empty; the actual writes happen in mListener.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Shared by every generated checkbox. It stores the Boolean under the preference key with
     * apply, which writes asynchronously. Returning false when there are no SharedPreferences
     * rejects the change, and returning true lets the checkbox take the new state.
     */
    private Preference.OnPreferenceChangeListener mListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final SharedPreferences sharedPreferences = preference.getSharedPreferences();
            if (sharedPreferences == null) {
                return false;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean(preference.getKey(), (Boolean) newValue);
                editor.apply();
            }
            return true;
        }
    };

    /**
     * Opens and decodes a content URI into a bitmap of exactly width by height, returning null
     * when the stream cannot be opened or decoded. For example, a 96 by 96 decode with a 48 by 48
     * reference is scaled down and the original is recycled.
     */
    private Drawable getDrawable(Context context, String uri, int width, int height) {
        if (uri == null) {
            throw new IllegalArgumentException("URI is null");
        }
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(Uri.parse(uri));
        } catch (FileNotFoundException e) {
            Logger.e("Could not find icon uri", e);
        }
        Bitmap bitmap = null;
        if (is != null) {
            try {
                bitmap = BitmapFactory.decodeStream(is);
                // createScaledBitmap can return its input unchanged when the sizes already match,
                // so scaling and recycling are done only when a dimension differs, which avoids
                // recycling the bitmap that is returned.
                if (bitmap != null && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
                    Bitmap temp = bitmap;
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    temp.recycle();
                }
            } finally {
                // Closing in finally releases the stream even if decoding throws.
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e("Could not close input stream", e);
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Scales only a BitmapDrawable's bitmap to width by height and returns null for any other
     * drawable type. The source bitmap is not recycled because the original drawable still holds
     * it.
     */
    private Drawable getResizeDrawable(Context context, Drawable drawable, int width, int height) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (bitmap == null) {
            return null;
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(context.getResources(), newBitmap);
    }
}

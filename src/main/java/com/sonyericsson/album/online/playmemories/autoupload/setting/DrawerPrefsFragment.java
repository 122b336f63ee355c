/*
 * Shows a settings screen with one on/off checkbox per drawer item: fixed items come from the
 * drawer_prefs XML and the rest are added by a background task. When the activity is created, the
 * fragment builds an OnlineItemPrefsHelper and then starts DrawerItemTask. The task decides off
 * the UI thread which items apply, based on PlayMemories sign-in state, supported features,
 * granted permissions, available dependencies, extensions and social-cloud services. It returns
 * CheckBoxPreferences, which onPostExecute appends to the screen. While resumed, the fragment
 * listens for shared preference changes and logs a show or hide analytics event for each toggled
 * item on this screen.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drawer.DrawerItem;
import com.sonyericsson.album.drawer.ExtensionHelper;
import com.sonyericsson.album.drawer.OnlineItemPrefsHelper;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.socialcloud.WhitelistUtils;
import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PreferenceFragment for customizing the drawer item preferences.
 */

public class DrawerPrefsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** The fragment tag */
    public static final String FRAGMENT_TAG = DrawerPrefsFragment.class.getSimpleName();
    /**
     * Supplies preference keys and enabled states for social-cloud services, keyed by authority.
     * It must be created before the task starts because doInBackground reads it.
     */
    private OnlineItemPrefsHelper mOnlineItemPrefsHelper;
    /**
     * Handle to the running task, kept so onDestroy can request cancellation.
     */
    private AsyncTaskWrapper<Void, Void, List<Preference>> mTask;

    /**
     * Create an instance of this fragment.
     *
     * @return The fragment instance.
     */
    public static Fragment newInstance() {
        return new DrawerPrefsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // XML items are added first; the task's items are appended after them later, in the order
        // the task builds them.
        addPreferencesFromResource(R.xml.drawer_prefs);

        // The host must be an AppCompatActivity, since the next statement casts to it to set the
        // support action bar title.
        Activity activity = getActivity();

        ((AppCompatActivity) activity).getSupportActionBar()
                .setTitle(R.string.album_options_drawer_settings_header);

        mOnlineItemPrefsHelper = new OnlineItemPrefsHelper(activity);
        // execute returns the task, which is kept in mTask for onDestroy.
        mTask = new DrawerItemTask(activity).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            // Registered in onResume and removed in onPause, so only changes made while the screen
            // is visible are tracked.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a preference on this screen are ignored and produce no event.
        Preference preference = getPreferenceScreen().findPreference(key);
        if (preference != null) {
            // Defaults to true, the same default addCheckBoxPrefs uses when nothing is stored.
            boolean isEnabled = sharedPreferences.getBoolean(key, true);
            if (isEnabled) {
                AlbumGaHelper.trackEvent(Event.SHOW_DRAWER_ITEM, key);
            } else {
                AlbumGaHelper.trackEvent(Event.HIDE_DRAWER_ITEM, key);
            }
        }
    }

    /**
     * Opens the URI through the content resolver, decodes it, and scales it to the requested size
     * when that differs. Returns null if the stream cannot be opened or decoded; a null URI throws
     * IllegalArgumentException.
     */
    private Drawable getDrawable(Context context, String sUri, int iconWidth, int iconHeight) {
        if (sUri == null) {
            throw new IllegalArgumentException("URI is null");
        }

        InputStream is = null;
        Bitmap bitmap = null;

        try {
            is = context.getContentResolver().openInputStream(Uri.parse(sUri));
        } catch (FileNotFoundException e) {
            // A missing icon is only logged; the stream stays null and the method returns null.
            Logger.e("Could not find icon uri", e);
        }

        if (is != null) {
            try {
                Bitmap bitmapDecoded = BitmapFactory.decodeStream(is);
                // Scales when either dimension differs. For example, a 96x96 decode with a 48x48
                // request becomes 48x48 and the 96x96 original is recycled. An image already at
                // the requested size is used as is.
                if (bitmapDecoded != null && (iconWidth != bitmapDecoded.getWidth() || iconHeight != bitmapDecoded.getHeight())) {
                    bitmap = Bitmap.createScaledBitmap(bitmapDecoded, iconWidth, iconHeight, true);
                    bitmapDecoded.recycle();
                } else {
                    bitmap = bitmapDecoded;
                }
            } finally {
                try {
                    // Closed in finally so the stream is released even when decoding throws.
                    is.close();
                } catch (IOException e) {
                    Logger.e("Could not close input stream", e);
                }
            }
        }
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * An inner class, so it can reach getDrawable, mOnlineItemPrefsHelper and getPreferenceScreen
     * of the enclosing fragment.
     */
    private class DrawerItemTask extends AsyncTaskWrapper<Void, Void, List<Preference>> {
        private final Context mContext;

        private DrawerItemTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<Preference> doInBackground(Void... params) {
            List<Preference> result = new ArrayList<>();
            PlayMemoriesState state = PlayMemoriesState.getState(mContext);
            // Signed-out users get the login item, and signed-in users, authorized or not, get the
            // albums item. Any other state gets neither.
            if (state.equals(PlayMemoriesState.SIGNED_OUT)) {
                addCheckBoxPrefs(result, R.string.drawer_item_pmo_login_is_enabled,
                        R.string.play_memories_online, R.drawable.drawer_sen);
            }
            if (state == PlayMemoriesState.SIGNED_IN ||
                    state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED) {
                addCheckBoxPrefs(result,
                        R.string.drawer_item_collections_is_enabled,
                        R.string.drawer_item_title_my_albums,
                        R.drawable.drawer_collections);
            }
            addCheckBoxPrefs(result, R.string.drawer_item_videos_is_enabled, R.string.drawer_item_title_videos, R.drawable.drawer_video);

            // inJustDecodeBounds reads only the dimensions without allocating pixels. outWidth and
            // outHeight of drawer_video then set the size for every extension and service icon.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drawer_video, options);

            addCheckBoxPrefs(result, R.string.drawer_item_camera_effects_is_enabled,
                    R.string.drawer_item_title_camera_effects, R.drawable.drawer_camera);
            addCheckBoxPrefs(result, R.string.drawer_item_folders_is_enabled,
                    R.string.drawer_item_title_folders, R.drawable.drawer_folders);
            if (RatingHelper.isRatingSupported()) {
                addCheckBoxPrefs(result, R.string.drawer_item_favorites_is_enabled,
                        R.string.drawer_item_title_favourites,
                        R.drawable.drawer_favorites);
            }
            // Faces needs both contact permissions and the face recognition dependency.
            if (AppPermissionSettings.isAuthorized(
                    mContext, Permission.READ_CONTACTS, Permission.MODIFY_CONTACTS) &&
                    DependencyManager.isAvailable(mContext, Dependency.FACE_RECOGNITION)) {
                addCheckBoxPrefs(result, R.string.drawer_item_faces_is_enabled,
                        R.string.drawer_item_title_faces, R.drawable.drawer_faces);

            }
            if (AppPermissionSettings.isAuthorized(mContext, Permission.WIFI_MOBILE_DATA) &&
                    DependencyManager.isAvailable(mContext, Dependency.MAPS)) {
                addCheckBoxPrefs(result,
                        R.string.drawer_item_places_is_enabled,
                        R.string.drawer_item_title_location,
                        R.drawable.drawer_places);
            }
            // Devices appears if either DLNA browsing or the remote share plugin is available.
            if (DependencyManager.isAvailable(mContext, Dependency.DLNA_BROWSE) ||
                    RemoteShareUtils.isRemoteSharePluginAvailable(mContext)) {
                addCheckBoxPrefs(result, R.string.drawer_item_devices_is_enabled,
                        R.string.drawer_item_title_devices,
                        R.drawable.drawer_devices);
            }
            if (PrivateHelper.privateItemExists(mContext.getContentResolver())) {
                addCheckBoxPrefs(result, R.string.drawer_item_hidden_is_enabled,
                        R.string.album_drawer_title_hidden, R.drawable.drawer_hidden);
            }

            // Each extension's key, default state and icon come from ExtensionHelper and the item
            // itself. getDrawable requires the icon URI to be non-null.
            for (DrawerItem drawerItem : ExtensionHelper.getExtensions(mContext)) {
                Preference checkPref = new CheckBoxPreference(mContext);
                String title = drawerItem.getTitle();
                boolean isEnabled = ExtensionHelper.isEnabledByPrefs(mContext, drawerItem);
                String key = ExtensionHelper.getComponentKey(drawerItem);
                Drawable d = getDrawable(mContext, drawerItem.getIconUri(), options.outWidth, options.outHeight);
                checkPref.setTitle(title);
                checkPref.setDefaultValue(isEnabled);
                checkPref.setKey(key);
                checkPref.setIcon(d);
                result.add(checkPref);
            }

            Service[] services = SocialCloudProviderFacade.getServices(mContext.getContentResolver());
            // Services are listed in the order WhitelistUtils returns them.
            services = WhitelistUtils.getSortedArray(services, mContext);
            for (Service service : services) {
                Preference checkPref = new CheckBoxPreference(mContext);

                checkPref.setTitle(service.getName());
                // The icon URI is the Services content URI with the service id appended as a path
                // segment, for example id 7 adds the segment "7".
                String iconUri = Services.CONTENT_URI.buildUpon().appendPath(Long.toString(service.getId())).build().toString();

                String id = service.getAuthority();
                String key = mOnlineItemPrefsHelper.getKey(id);
                checkPref.setKey(key);

                // The enabled state becomes only the default value, which applies when nothing is
                // stored under the key.
                boolean isEnabled = mOnlineItemPrefsHelper.isEnabled(id);
                checkPref.setDefaultValue(isEnabled);

                Drawable d = getDrawable(mContext, iconUri, options.outWidth, options.outHeight);

                // The icon is set only when decoding succeeded; otherwise the row has none.
                if (d != null) {
                    checkPref.setIcon(d);
                }

                result.add(checkPref);

            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Preference> prefs) {
            // Runs after doInBackground and appends in list order: login or albums, videos, camera
            // effects, folders, favorites, faces, places, devices, hidden, extensions, then
            // services.
            PreferenceScreen prefCat = getPreferenceScreen();
            for (Preference p : prefs) {
                prefCat.addPreference(p);
            }
        }

        /**
         * The key parameter is a string resource id whose text is the preference key. The stored
         * boolean, or true if none is stored, becomes the default value, so a new item starts
         * checked.
         */
        private void addCheckBoxPrefs(List<Preference> result, int key, int titleId,
                                      int iconId) {
            Preference checkPref = new CheckBoxPreference(mContext);

            String keyStr = mContext.getString(key);
            boolean isEnabled = PreferenceManager
                    .getDefaultSharedPreferences(mContext).getBoolean(keyStr, true);
            checkPref.setDefaultValue(isEnabled);
            checkPref.setKey(keyStr);
            checkPref.setTitle(titleId);
            checkPref.setIcon(iconId);

            result.add(checkPref);
        }
    }

}

/*
 * Builds the app-permission settings screen once the activity exists. It loads the preference XML,
 * titles the host's support action bar, and adds one checkbox per entry of the appPermissions
 * array to the category found by its key string. Each checkbox is keyed by the matching entry in
 * appPermissionsPreferencesKeys and defaults to true, the same default
 * AppPermissionSettings.getAppPermissions reads. Checkbox changes are forwarded to
 * AppPermissionSettings.setNetworkPermission, which acts only on the network permission key.
 */
package com.sonyericsson.album.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.sonyericsson.album.R;

/**
 * Fragment which is containing app permissions settings
 * of ChinaTypeApproval.
 */
public class AppPermissionPrefsFragment extends PreferenceFragment {

    /**
     * Fragment tag
     */
    public static final String FRAGMENT_TAG = AppPermissionPrefsFragment.class.getSimpleName();

    /**
     * Create new instance of AppPermissionPrefsFragment
     * @return Fragment
     */
    public static Fragment newInstance() {
        return new AppPermissionPrefsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addPreferencesFromResource(R.xml.app_permission_preferences);
        // The host must be an AppCompatActivity, because the cast is needed to reach
        // getSupportActionBar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.china_type_approval_settings_title);
        // Add permissions
        addAppPermissions();
    }

    private void addAppPermissions() {
        PreferenceCategory category = (PreferenceCategory) findPreference(
                getString(R.string.prefs_app_permission_settings));
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.appPermissions);
        String[] permissionKeys = res.getStringArray(R.array.appPermissionsPreferencesKeys);
        final Activity activity = getActivity();
        // Titles and keys are parallel arrays read with the same index, so the keys array needs at
        // least as many items as the titles array.
        for (int index = 0; index < titles.length; index++) {
            final CheckBoxPreference permission =
                new CheckBoxPreference(getActivity());
            permission.setTitle(titles[index]);
            permission.setKey(permissionKeys[index]);
            permission.setDefaultValue(true);
            permission.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object object) {
                    if (object instanceof Boolean) {
                        AppPermissionSettings.setNetworkPermission(activity, permission.getKey(),
                                (boolean) object);
                    }
                    // Returning true accepts the change, so the checkbox also stores its new value
                    // under its own key.
                    return true;
                }
            });
            category.addPreference(permission);
        }
    }
}

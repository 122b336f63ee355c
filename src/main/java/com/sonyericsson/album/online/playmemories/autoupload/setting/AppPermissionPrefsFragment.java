/*
 * Builds a settings screen with one checkbox per entry of a string-array resource, each keyed by
 * the entry at the same index of a second array. Toggling a box hands the key and new value to
 * AppPermissionSettings.setNetworkPermission. The XML is inflated in onActivityCreated before
 * addAppPermissions looks up its category, so the category must exist in that resource.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.sonyericsson.album.R;
import com.sonyericsson.album.settings.AppPermissionSettings;

/**
 * Fragment used for configuring application network access.
 */
public class AppPermissionPrefsFragment extends PreferenceFragment {

    public static final String FRAGMENT_TAG = AppPermissionPrefsFragment.class.getSimpleName();

    /**
     * Creates a new instance of the Application Permission settings fragment.
     *
     * @return Application permission PreferenceFragment.
     */
    public static Fragment newInstance() {
        return new AppPermissionPrefsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addPreferencesFromResource(R.xml.app_permission_preferences);
        Activity activity = getActivity();
        ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.china_type_approval_settings_title);
        addAppPermissions();
    }

    /**
     * Adds all application permission preferences to a preferences category.
     */
    private void addAppPermissions() {
        String prefKey = getString(R.string.prefs_app_permission_settings);
        PreferenceCategory prefCategory = (PreferenceCategory) findPreference(prefKey);
        Resources res = getResources();
        // The titles and keys arrays are paired by index, so the keys array must be at least as
        // long; with 3 titles and 2 keys, i = 2 throws ArrayIndexOutOfBoundsException.
        String[] appPermissions = res.getStringArray(R.array.appPermissions);
        String[] appPermissionKeys = res.getStringArray(R.array.appPermissionsPreferencesKeys);
        final Activity activity = getActivity();
        for (int i = 0; i < appPermissions.length; i++) {
            CheckBoxPreference checkBox = new CheckBoxPreference(getActivity());
            checkBox.setTitle(appPermissions[i]);
            checkBox.setKey(appPermissionKeys[i]);
            // A box with no stored value shows as checked.
            checkBox.setDefaultValue(true);
            checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only Boolean values are forwarded. Returning true lets the checkbox save its
                    // new state in every case.
                    if (newValue instanceof Boolean) {
                        AppPermissionSettings.setNetworkPermission(activity, preference.getKey(), (Boolean) newValue);
                    }
                    return true;
                }
            });
            prefCategory.addPreference(checkBox);
        }
    }
}

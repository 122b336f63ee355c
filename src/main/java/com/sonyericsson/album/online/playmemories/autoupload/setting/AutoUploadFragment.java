/*
 * Settings screen for auto upload. A switch in the action bar turns the all-sync setting on or off
 * and enables or disables each preference on the screen. The upload method list shows its chosen
 * entry as its title and a matching summary. Preference changes are heard only between onResume
 * and onPause. Loosening a restriction starts a sync unless one is already running; that means
 * choosing the mobile upload method or turning off upload-only-while-charging.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.widget.CompoundButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.online.sync.SyncStatus;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;

import java.util.Map;

/**
 * Displays all PlayMemories Online upload settings available to the application and then
 * handles any changes to the auto sync settings.
 */
public class AutoUploadFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    public static final String FRAGMENT_TAG = AutoUploadFragment.class.getSimpleName();
    private SharedPreferences mSharedPrefs;
    private SwitchCompat mAutoUploadSwitch;

    /**
     * Creates a new instance of the PlayMemories Online auto-upload configuration fragment.
     *
     * @return New instance of the AutoUploadFragment PreferenceFragment.
     */
    public static AutoUploadFragment newInstance() {
        return new AutoUploadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so the preferences are ready before onActivityCreated reads them in
        // updatePreferenceScreen.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_all_sync);
        Activity activity = getActivity();
        // The switch must exist before updatePreferenceScreen, which ends by resetting it through
        // resetAutoUploadSwitch.
        mAutoUploadSwitch = setupActionBarSwitch();
        mAutoUploadSwitch.setOnCheckedChangeListener(this);
        updatePreferenceScreen(AllSyncSetting.isTurnedOn(activity.getApplicationContext()));
        ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.action_bar_header_all_sync);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the custom view keeps the switch from staying in the activity's action bar
        // after this fragment goes away.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setCustomView(null);
        // Detaching the listener stops a late toggle from writing the setting for a destroyed
        // fragment.
        mAutoUploadSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.d("onSharedPreferenceChanged() " + key);
        // This may be null for keys not shown on this screen; the instanceof check below also
        // rejects null.
        Preference pref = findPreference(key);
        boolean retryUpload = false;
        String uploadMethodPrefsKey = getString(R.string.prefs_upload_method);
        String onlyWhileChargingPrefsKey = getString(R.string.prefs_only_while_charging);
        if (uploadMethodPrefsKey.equals(key)) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                CharSequence value = listPref.getEntry();
                pref.setTitle(value);
                pref.setSummary(getSummaryForUploadOption(listPref, getResources()));
                // Wifi-only is the default when nothing is stored. Only the 3G value triggers a
                // retry, since switching back to wifi-only narrows the conditions.
                String prefsValue = sharedPreferences.getString(uploadMethodPrefsKey, getString(R.string.prefs_wifi_only));
                if (prefsValue.equals(getString(R.string.prefs_3G))) {
                    retryUpload = true;
                }
            }
        } else if (onlyWhileChargingPrefsKey.equals(key)) {
            boolean onlyWhileCharging = sharedPreferences.getBoolean(onlyWhileChargingPrefsKey, false);
            // Only clearing charging-only widens the conditions; setting it never starts a sync.
            if (!onlyWhileCharging) {
                retryUpload = true;
            }
        }
        if (retryUpload
                && !SyncStatus.INSTANCE.isSyncing("com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider")) {
            PlayMemoriesUtils.syncPlayMemories(getActivity().getApplicationContext(), true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Event event = isChecked ? Event.ENABLE_ALL_SYNC_FROM_SETTINGS: Event.DISABLE_ALL_SYNC_FROM_SETTINGS;
        AlbumGaHelper.trackEvent(event);
        // The setting is stored before the screen refresh, which re-syncs the switch to the same
        // value.
        AllSyncSetting.set(getActivity().getApplicationContext(), isChecked);
        updatePreferenceScreen(isChecked);
    }

    private void resetAutoUploadSwitch(boolean isChecked) {
        // The listener is detached during setChecked so a programmatic change does not re-enter
        // onCheckedChanged, track an event and rewrite the setting.
        mAutoUploadSwitch.setOnCheckedChangeListener(null);
        mAutoUploadSwitch.setChecked(isChecked);
        mAutoUploadSwitch.setOnCheckedChangeListener(this);
    }

    private void updatePreferenceScreen(boolean isAllSyncOn) {
        // Only keys with a stored value are visited, so a preference that has never been saved
        // keeps the enabled state from its XML.
        Map<String, ?> sharedPreferencesMap = mSharedPrefs.getAll();
        for (Map.Entry<String, ?> entry : sharedPreferencesMap.entrySet()) {
            Preference pref = findPreference(entry.getKey());
            if (pref != null) {
                pref.setEnabled(isAllSyncOn);
                if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    CharSequence value = listPref.getEntry();
                    pref.setTitle(value);
                    pref.setSummary(getSummaryForUploadOption(listPref, getResources()));
                }
            }
        }
        resetAutoUploadSwitch(isAllSyncOn);
    }

    private String getSummaryForUploadOption(ListPreference listPref, Resources res) {
        // The summary array must line up with the entry values by index. A value at index 1 gives
        // summary[1]; a value not in the list gives -1 and an empty summary.
        int idx = listPref.findIndexOfValue(listPref.getValue());
        String summary;
        if (idx > -1) {
            String[] uploadOptionSummary = res.getStringArray(R.array.uploadOptionsSummery);
            summary = uploadOptionSummary[idx];
        } else {
            summary = "";
        }
        return summary;
    }

    private SwitchCompat setupActionBarSwitch() {
        final Activity activity = getActivity();
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        SwitchCompat actionBarSwitch = (SwitchCompat) activity.getLayoutInflater().inflate(R.layout.switch_compat, null);
        int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding);
        actionBarSwitch.setPadding(padding, 0, padding, 0);
        actionBarSwitch.setChecked(AllSyncSetting.isTurnedOn(activity.getApplicationContext()));
        // The first item of this style resource supplies the gravity passed as value.data to the
        // layout params below.
        TypedArray array = getResources().obtainTypedArray(R.style.ActionBarSwitchGravity);
        TypedValue value = new TypedValue();
        array.getValue(0, value);
        // Passing DISPLAY_SHOW_CUSTOM as the mask turns on only that flag and leaves the other
        // display options as they are.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionBarSwitch, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, value.data));
        // The TypedArray is recycled only after value has been copied out of it.
        array.recycle();
        return actionBarSwitch;
    }
}

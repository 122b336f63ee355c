/*
 * Shows the video settings preference screen from R.xml.settings: a background play switch, a
 * subtitle settings entry that navigates through SettingsTransitionManager, and an optional
 * network data usage switch. Values are read from and written to UserSetting. The data usage
 * switch is refreshed both when the stored accepted flag changes and when network connectivity
 * changes, and it is enabled only while the network is connected. Turning data usage on while it
 * is not yet accepted opens NetworkUsageDialogFragment instead of writing directly, and the switch
 * then follows the stored flag through mUserSettingListener.
 */
package com.sonyericsson.album.video.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.common.ConnectedManagerWrapper;
import com.sonyericsson.album.video.common.Customization;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;

/**
 * Fragment to show settings.
 */
public class SettingsFragment extends PreferenceFragment {

    /** Fragment tag. */
    public static final String FRAGMENT_TAG = "SettingsFragment";

    private Activity mActivity;
    private UserSetting mUserSetting;
    /**
     * True only between onResume and onPause or onSaveInstanceState. The subtitle click and the
     * data usage change handlers refuse to act while it is false, since fragment transactions are
     * not allowed after the state is saved.
     */
    private boolean mFragmentTransactionAllowed;
    private SettingsTransitionManager mTransitionManager;
    private ConnectedManagerWrapper mConnectedManager;

    /**
     * Registered in onCreate through startNetworkMonitor and stopped in onDestroy. Only
     * connectivity changes matter here.
     */
    private final ConnectedManagerWrapper.Listener mListener = new ConnectedManagerWrapper.Listener() {

        @Override
        public void onNetworkConnectionChanged() {
            updateNetworkUsage();
        }

        @Override
        public void onWifiDirectConnectionChanged(boolean isConnected) {
            //do nothing.
        }
    };

    private final UserSetting.UserSettingListener mUserSettingListener = new UserSetting.UserSettingListener() {

        @Override
        public void onSharedPreferenceChanged(String key) {
            // Ignores callbacks that arrive after onDetach has cleared the fields. Only the
            // accepted-flag key triggers a refresh.
            if (null == mUserSetting || null == mActivity) {
                return;
            }
            if ("is_network_usage_accepted_prefs".equals(key)) {
                updateNetworkUsage();
            }
        }
    };

    /**
     * Update network usage.
     */
    private void updateNetworkUsage() {
        TwoStatePreference networkUsage = (TwoStatePreference) findPreference(
                getString(R.string.pref_key_network_data_usage));
        // The preference is null when setupDataUsage has removed it, and then the refresh does
        // nothing.
        if (networkUsage != null) {
            networkUsage.setChecked(mUserSetting.isNetworkUsageAccepted());
            networkUsage.setEnabled(mConnectedManager.isNetworkConnected());
        }
    }

    /**
     * Creates SettingsFragment instance.
     *
     * @return Instance of SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Fragment transactions are not allowed after the state is saved
        mFragmentTransactionAllowed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // onAttach runs before onCreate, so mActivity and mUserSetting are ready when onCreate
        // uses them.
        mUserSetting = UserSetting.getInstance(mActivity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mUserSetting = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the setup methods call findPreference.
        addPreferencesFromResource(R.xml.settings);

        mConnectedManager = new ConnectedManagerWrapper(mActivity);
        mConnectedManager.startNetworkMonitor(mListener);
        mUserSetting.addListener(mUserSettingListener);

        setupGeneralCategory();
        setupAccessSettingsCategory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mFragmentTransactionAllowed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentTransactionAllowed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate. onDestroy runs before onDetach, so
        // mUserSetting is still set here.
        mConnectedManager.stopNetworkMonitor();
        mUserSetting.removeListener(mUserSettingListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set each time the view is created, before the preference list view is
        // built.
        setActionBarTitle();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the activity lacks the interface, mTransitionManager stays null and subtitle
            // clicks return false.
            mTransitionManager = ((SettingsTransitionManagerAccessible) mActivity).getSettingsTransitionManager();
        } catch (ClassCastException e) {
            Logger.e("Activity does not implement SettingsTransitionManagerAccessible!");
        }
    }

    /**
     * Setup general category.
     */
    private void setupGeneralCategory() {
        setupBackgroundPlay();
        setupSubtitleSettings();
    }

    /**
     * Setup Background Play.
     */
    private void setupBackgroundPlay() {
        TwoStatePreference backgroundPlay = (TwoStatePreference) findPreference(
                getString(R.string.pref_key_background_play));
        // Unlike the data usage item, this preference is used without a null check, so it must
        // exist in the XML.
        backgroundPlay.setChecked(mUserSetting.isBackgroundPlay());
        backgroundPlay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the change, so the switch keeps its old state; returning
                // true lets it flip after the write is requested.
                if (mUserSetting == null) {
                    return false;
                }
                mUserSetting.writeAsync("is_background_play_prefs", (Boolean) newValue);
                return true;
            }
        });
    }

    /**
     * Setup Subtitle Settings.
     */
    private void setupSubtitleSettings() {
        Preference subtitleSettings = findPreference(getString(R.string.pref_key_subtitle_settings));
        subtitleSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Navigation needs an attached activity, a transition manager and a resumed
                // fragment. Returning false reports the click as unhandled.
                if (mActivity != null && mTransitionManager != null && mFragmentTransactionAllowed) {
                    Intent intent = new Intent("com.sonyericsson.album.video.action.SHOW_SUBTITLE_SETTINGS");
                    mTransitionManager.start(mActivity, intent);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Setup Access Settings Category.
     */
    private void setupAccessSettingsCategory() {
        PreferenceCategory accessSettingsCategory = (PreferenceCategory) findPreference(
                getString(R.string.pref_key_access_settings_category));
        // When the data usage item is hidden, the whole category is removed so that no empty
        // header remains.
        if (!setupDataUsage(accessSettingsCategory)) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if (null != preferenceScreen) {
                preferenceScreen.removePreference(accessSettingsCategory);
            }
        }
    }

    /**
     * Setup Data Usage
     *
     * @param accessSettingsCategory Access Settings category.
     * @return boolean true if Data Usage item enabled, false otherwise.
     */
    private boolean setupDataUsage(PreferenceCategory accessSettingsCategory) {
        TwoStatePreference dataUsage = (TwoStatePreference) findPreference(
                getString(R.string.pref_key_network_data_usage));
        // When Customization turns the warning off, the switch is removed and false tells the
        // caller to drop the category.
        if (!Customization.showDataUsageWarning(mActivity)) {
            accessSettingsCategory.removePreference(dataUsage);
            return false;
        }
        dataUsage.setChecked(mUserSetting.isNetworkUsageAccepted());
        dataUsage.setEnabled(mConnectedManager.isNetworkConnected());
        dataUsage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change is rejected while the fragment is detached or not resumed, because
                // the dialog below cannot be shown then.
                if (mUserSetting == null || !mFragmentTransactionAllowed) {
                    return false;
                }
                boolean isChecked = (Boolean) newValue;
                // Example: stored flag false, newValue true opens the dialog with isShowInSettings
                // = true (so there is no change-later line) and returns false, so the switch stays
                // off until the stored flag changes. Stored flag true and newValue false falls
                // through, writes directly and returns true.
                if (!mUserSetting.isNetworkUsageAccepted() && isChecked) {
                    // Ask for confirmation before enabling network usage.
                    NetworkUsageDialogFragment.newInstance(true).show(getFragmentManager(), NetworkUsageDialogFragment.TAG);
                    return false;
                }
                // Any direct change clears the remember flag, so turning usage off here also
                // removes a remembered Allow.
                mUserSetting.writeAsync("is_network_usage_not_show_again_prefs", false);
                mUserSetting.writeAsync("is_network_usage_accepted_prefs", isChecked);
                return true;
            }
        });
        return true;
    }

    /**
     * Set ActionBar title.
     */
    private void setActionBarTitle() {
        // Nothing is set before attach or after detach.
        if (null == mActivity) {
            return;
        }
        String title = mActivity.getString(R.string.album_video_player_txt);
        ActionBarWrapper abw = ActionBarWrapper.get(mActivity);
        // The wrapper may be missing; the title and show(false) are applied only when it is
        // present.
        if (abw != null) {
            abw.setTitle(title);
            abw.show(false);
        }
    }
}

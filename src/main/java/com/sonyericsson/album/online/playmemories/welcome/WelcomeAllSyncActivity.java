/*
 * Shows the welcome screen that asks whether to turn on automatic sync and which network uploads
 * may use. The radio choice lives only in mSelectedUploadMethod while the screen is open. It
 * starts from the stored preference, is shown in the radio buttons on every resume, and is written
 * back only when the user turns sync on. Either button starts a background change of the all-sync
 * setting, to "auto" or "manual", and then closes the screen.
 */
package com.sonyericsson.album.online.playmemories.welcome;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.common.SyncTypeUtils;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.ApplicationSettings;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.IntentHelper;

/**
 * Activity with user settings for upload method for auto backup
 */
public class WelcomeAllSyncActivity extends AlbumActivity {

    /**
     * Shared preferences from ApplicationSettings, read once in onCreate and written only by
     * writeUploadValueToPrefs.
     */
    private SharedPreferences mSharedPrefs;
    private String mPrefsWifi;
    private String mPrefsMobile;
    private String mUploadMethodKey;
    /**
     * Current upload choice. After a radio click it equals mPrefsWifi or mPrefsMobile, but it can
     * also hold whatever string was stored under the preference key.
     */
    private String mSelectedUploadMethod;

    /**
     * Handler for clicks on the radio buttons
     * Updates the stored value for upload method
     * @param view Refers to the clicked view
    */
    public void onRadioButtonClicked(View view) {
        // Clicks from any other view id leave the selection unchanged.
        switch (view.getId()) {
            case R.id.radio_wifi_only:
                mSelectedUploadMethod = mPrefsWifi;
                break;
            case R.id.radio_mobile_or_wifi:
                mSelectedUploadMethod = mPrefsMobile;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pmo_welcome_sync_settings);

        mSharedPrefs = ApplicationSettings.getSharedPrefs();
        // The preference key and both stored values come from string resources, so the stored text
        // is whatever those resources hold.
        mUploadMethodKey = getString(R.string.prefs_upload_method);
        mPrefsWifi = getString(R.string.prefs_wifi_only);
        mPrefsMobile = getString(R.string.prefs_3G);

        // Set default value to wifi if there is no value in prefs
        mSelectedUploadMethod = mSharedPrefs.getString(mUploadMethodKey, mPrefsWifi);

        // Only phones are locked to portrait; other device types keep their default orientation.
        if (DeviceType.fromConfiguration(getResources().getConfiguration()).equals(DeviceType.PHONE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setupButtons();
        TextView helpLink = (TextView) findViewById(R.id.help_link);
        helpLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlbumGaHelper.startTrackingScreen(Screen.HELP);
                IntentHelper.startBrowser(WelcomeAllSyncActivity.this,
                        Uri.parse(getString(R.string.link_learn_more)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking the radio button here rather than in onCreate applies the current selection
        // each time the screen returns to the foreground.
        AlbumGaHelper.startTrackingScreen(Screen.ALL_SYNC);
        updateRadioButtons();
    }

    private void setupButtons() {
        View notNowButton = findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining writes no upload preference, so any radio choice made on this screen
                // is discarded.
                AlbumGaHelper.trackEvent(Event.DISABLE_ALL_SYNC);
                SyncTypeUtils.setAllSyncSettingInBackground(getApplicationContext(), "manual");
                finish();
            }
        });
        notNowButton.setVisibility(View.VISIBLE);

        Button turnOnButtom = (Button)findViewById(R.id.turn_on_autosync_button);
        turnOnButtom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preference is written before sync is switched on, so the chosen value is
                // already in the preferences when the background change starts.
                writeUploadValueToPrefs();
                AlbumGaHelper.trackEvent(Event.ENABLE_ALL_SYNC);
                SyncTypeUtils.setAllSyncSettingInBackground(getApplicationContext(), "auto");
                finish();
            }
        });
        turnOnButtom.setVisibility(View.VISIBLE);
        turnOnButtom.requestFocus();
    }

    /**
     * Initial setup of the radio buttons to dependent if wifi only or mobile / wifi is selected
     */
    private void updateRadioButtons() {

        // Set wifi as default selection, else update it with the set value
        int selectedRadioButton = R.id.radio_wifi_only;
        // Any value other than the mobile value, including an unexpected stored string, leaves the
        // wifi button checked.
        if (mSelectedUploadMethod.equals(mPrefsMobile)) {
            selectedRadioButton = R.id.radio_mobile_or_wifi;
        }
        RadioButton radioButton = (RadioButton)findViewById(selectedRadioButton);
        radioButton.setChecked(true);
    }

    private void writeUploadValueToPrefs() {
        Editor prefsEditor = mSharedPrefs.edit();
        prefsEditor.putString(mUploadMethodKey, mSelectedUploadMethod);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // calling finish right after it does not lose the value.
        prefsEditor.apply();
    }
}

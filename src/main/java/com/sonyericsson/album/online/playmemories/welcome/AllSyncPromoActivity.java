/*
 * Shows a screen that asks whether to turn on automatic sync and over which connection to upload.
 * The chosen upload method is kept as one of two preference strings read from resources in
 * onCreate; the radio button handler switches between them, and onResume checks the button that
 * matches. Turn on stores an enabled flag with that method through AllSyncSetting and closes the
 * screen, while Not now starts a PlayMemories sync and closes instead. Each choice and the help
 * link are reported to the tracker.
 */
package com.sonyericsson.album.online.playmemories.welcome;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;

/**
 * Activity that will prompt the user to select if they want to enable AllSync or not.
 */
public class AllSyncPromoActivity extends AlbumActivity {

    /**
     * Wrapping link text in these tags lets Html.fromHtml render it underlined.
     */
    private static final String HTML_CLOSE_TAG = "</u>";
    private static final String HTML_OPEN_TAG = "<u>";

    private String mPrefsWifi;
    private String mPrefsMobile;
    /**
     * After onCreate this always holds either mPrefsWifi or mPrefsMobile, and updateRadioButtons
     * compares it by equals.
     */
    private String mSelectedUploadMethod;

    /**
     * Click handler for the upload method radio buttons.
     *
     * @param view The view clicked.
     */
    public void onRadioButtonClicked(View view) {
        // Clicks from any other view id leave the current selection unchanged.
        switch (view.getId()) {
            case R.id.radio_mobile_or_wifi:
                mSelectedUploadMethod = mPrefsMobile;
                break;
            case R.id.radio_wifi_only:
                mSelectedUploadMethod = mPrefsWifi;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pmo_welcome_sync_settings);

        mPrefsWifi = getString(R.string.prefs_wifi_only);
        mPrefsMobile = getString(R.string.prefs_3G);
        // Wi-Fi only is the default, and it must be set before onResume because updateRadioButtons
        // calls equals on this field. A recreated activity starts again from this default.
        mSelectedUploadMethod = mPrefsWifi;

        final Window window = getWindow();
        final View root = findViewById(R.id.pmo_welcome_root);
        // The root is laid out behind a transparent navigation bar and translucent status bar.
        BarUtils.setDefaultSystemUiVisibility(this, root, true);
        BarUtils.setNavigationBarTransparency(window, true);
        BarUtils.setTranslucentStatusBar(window, true);

        setupButtons();

        TextView helpView = (TextView)findViewById(R.id.help_link);
        helpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumGaHelper.startTrackingScreen(Screen.HELP);
                Uri uri = Uri.parse(getString(R.string.link_learn_more));
                IntentHelper.startBrowser(AllSyncPromoActivity.this, uri);
            }
        });
        // Underline the TextView text.
        helpView.setText(Html.fromHtml(HTML_OPEN_TAG + helpView.getText() + HTML_CLOSE_TAG));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlbumGaHelper.startTrackingScreen(Screen.ALL_SYNC);
        // Checks the radio button that matches the held method, so the UI agrees with what Turn on
        // would store.
        updateRadioButtons();
    }

    private void setupButtons() {
        View notNowButton = findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumGaHelper.trackEvent(Event.DISMISS_ALL_SYNC_AFTER_SIGN_IN);
                PlayMemoriesUtils.syncPlayMemories(AllSyncPromoActivity.this, true);
                finish();
            }
        });

        Button turnOnButton = (Button)findViewById(R.id.turn_on_autosync_button);
        turnOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumGaHelper.trackEvent(Event.ENABLE_ALL_SYNC_AFTER_SIGN_IN);
                // Stores the enabled flag together with whichever method string is selected at the
                // moment of the click.
                AllSyncSetting.set(getApplicationContext(),
                        true,
                        mSelectedUploadMethod);
                finish();
            }
        });
        // Gives initial focus to Turn on.
        turnOnButton.requestFocus();
    }

    private void updateRadioButtons() {
        // Maps the stored string back to a view id: if the selection equals mPrefsMobile,
        // radio_mobile_or_wifi is checked; any other value, including the wifi default, checks
        // radio_wifi_only.
        int wifiMode = mSelectedUploadMethod.equals(mPrefsMobile) ?
                R.id.radio_mobile_or_wifi :
                R.id.radio_wifi_only;
        RadioButton mobileOrWifiButton = (RadioButton)findViewById(wifiMode);
        mobileOrWifiButton.setChecked(true);
    }
}

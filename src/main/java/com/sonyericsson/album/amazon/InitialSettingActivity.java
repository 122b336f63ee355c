/*
 * First-login settings screen with two switches, auto backup and Wi-Fi-only upload, both on for a
 * fresh start, whose states live in fields that survive recreation through saved instance state.
 * The layout is inflated into a container and rebuilt on orientation, multi-window and scape-mode
 * changes, reapplying the remembered states each time. On resume the backup switch stays disabled
 * until the Prime Photos accessor connects, after which a clash with that app's auto-save can turn
 * backup off behind a dialog. Turning Wi-Fi-only off warns about mobile data unless the user opted
 * out. Done writes the values to AmazonSettings, may start the upload service and a forwarded
 * activity, then finishes.
 */
package com.sonyericsson.album.amazon;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.settings.AmazonSettingsUtil;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.AmazonPrimePhotosSettingsAccessor;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.ScapeModeHelper;
import com.sonyericsson.album.idd.IddAlbumAmazonSettingsAutoUploadEvent;
import com.sonyericsson.album.idd.IddAlbumAmazonSettingsWifiOnlyEvent;
import com.sonyericsson.album.idd.IddAmazonLoginInitialSettingEvent;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;

/**
 * This is initial setting screen of Amazon cloud module for first login.
 */
public class InitialSettingActivity extends AppCompatActivity
                                    implements CompoundButton.OnCheckedChangeListener,
                                               View.OnClickListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the two
     * switch states.
     */
    private static final String KEY_AUTO_BACKUP_CHECKED_FLAG =
            "InitialSettingActivity:key_auto_backup_checked_flag";
    private static final String KEY_WIFI_CONNECT_CHECKED_FLAG =
            "InitialSettingActivity:key_wifi_connect_checked_flag";
    /**
     * Extra holding a Parcelable Intent that onClick starts when Done is pressed; absent means
     * nothing extra is launched.
     */
    public static final String EXTRA_START_ACTIVITY_ON_FINISH =
            InitialSettingActivity.class.getName() + ".extra.START_ACTIVITY_ON_FINISH";
    /**
     * Mirrors the mobile-network dialog's "don't show again" checkbox; it is stored only when the
     * positive button is pressed and reset to false when the dialog is declined or cancelled.
     */
    private boolean mDontShowMobileNetworkDialog = false;
    /**
     * Remembered switch states that initLayout reapplies after every re-inflation;
     * onCheckedChanged keeps them in step with the views.
     */
    private boolean mIsCheckedBackupSwitch;
    private boolean mIsCheckedWifiSwitch;
    /**
     * True only from a fresh onCreate until the first onPause, so the auto-backup conflict check
     * after connecting runs on its own only at first resume, not after recreation or a later
     * return.
     */
    private boolean mIsStarting;
    private SwitchCompat mAutoBackupSwitch;
    private SwitchCompat mWifiConnectOnlySwitch;
    private AmazonSettings mSettings;
    /**
     * Last orientation seen; onConfigurationChanged re-inflates only when the new one differs.
     */
    private int mOrientation;
    private ScapeModeHelper mScapeModeHelper;
    private AmazonPrimePhotosSettingsAccessor mAmazonPrimePhotosSettings;
    private DialogInterface.OnClickListener mPositiveListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Accepting mobile data stores the checkbox choice, which onCheckedChanged
                    // reads to skip the dialog on later Wi-Fi-only toggles.
                    mSettings.set("dont_show_enable_mobile_network_dialog",
                                  new BooleanValue(mDontShowMobileNetworkDialog), true);
                }
            };

    private DialogInterface.OnClickListener mNegativeListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Declining puts Wi-Fi-only back on; that fires onCheckedChanged with true,
                    // which records the state without another dialog.
                    mWifiConnectOnlySwitch.setChecked(true);
                    mDontShowMobileNetworkDialog = false;
                }
            };

    private DialogInterface.OnCancelListener mCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling is treated like declining: Wi-Fi-only is restored and the opt-out
                    // is discarded.
                    mWifiConnectOnlySwitch.setChecked(true);
                    mDontShowMobileNetworkDialog = false;
                }
            };

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton,
                                             final boolean isChecked) {
                    mDontShowMobileNetworkDialog = isChecked;
                }
            };

    private final DialogInterface.OnClickListener mAutoBackupConflictedListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Re-checks backup after showAutoBackupPreventedIfNeeded unchecked it; a
                    // programmatic setChecked does not reach onClick, so the conflict check is not
                    // run again.
                    mAutoBackupSwitch.setChecked(true);
                }
            };

    private final ScapeModeHelper.ScapeModeChangeListener mScapeModeChangeListener =
            new ScapeModeHelper.ScapeModeChangeListener() {
                @Override
                public void onScapeModeChanged() {
                    // A scape-mode change only re-applies visibility, margins and bars; the views
                    // are not re-inflated.
                    initLayout();
                }
            };

    /**
     * set layout for screen, initialize illustration and action button.
     */
    private void initLayout() {
        // Views are looked up on every call because initRootView may have replaced them, and the
        // switch fields must point at the current ones.
        final View introductionLayout = findViewById(R.id.introduction_setting_root);
        final View setting = findViewById(R.id.setting_body_root);
        final View illustrationView = findViewById(R.id.introduction_setting_illustration);
        mAutoBackupSwitch = (SwitchCompat)findViewById(R.id.auto_backup_switch);
        mAutoBackupSwitch.setOnClickListener(this);
        mWifiConnectOnlySwitch = (SwitchCompat)findViewById(R.id.wifi_only_switch);
        // States are restored before this activity is set as listener, so freshly inflated
        // switches do not report the restore as a user change that could pop the mobile-network
        // warning.
        mAutoBackupSwitch.setChecked(mIsCheckedBackupSwitch);
        mWifiConnectOnlySwitch.setChecked(mIsCheckedWifiSwitch);
        final Button doneButton = (Button)findViewById(R.id.button_done);
        mAutoBackupSwitch.setOnCheckedChangeListener(this);
        mWifiConnectOnlySwitch.setOnCheckedChangeListener(this);
        doneButton.setOnClickListener(this);
        final Resources res = getResources();
        // In multi-window the illustration shows only on tablets and the margin and bar setup
        // below is skipped; full screen always shows it, with extra margins for tablet landscape.
        if (MultiWindowUtil.isInMultiWindowMode(this)) {
            if (DeviceType.isTablet(getWindowManager())) {
                illustrationView.setVisibility(View.VISIBLE);
            } else {
                illustrationView.setVisibility(View.GONE);
            }
        } else {
            illustrationView.setVisibility(View.VISIBLE);
            if (DeviceType.isTablet(getWindowManager())
                    && res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams)setting.getLayoutParams();
                params.setMargins((int)res.getDimension(
                                          R.dimen.introduction_land_tablet_padding_start),
                                  (int)res.getDimension(
                                         R.dimen.introduction_land_tablet_padding_top),
                                  (int)res.getDimension(
                                          R.dimen.introduction_land_tablet_padding_end),
                                  (int)res.getDimension(
                                         R.dimen.introduction_land_tablet_padding_bottom));
                setting.setLayoutParams(params);
                final ViewGroup.MarginLayoutParams paramsIllust =
                        (ViewGroup.MarginLayoutParams)illustrationView.getLayoutParams();
                paramsIllust.setMargins((int)getResources().getDimension(
                                                R.dimen.introduction_land_tablet_illustration_padding_start),
                                        (int)res.getDimension(
                                               R.dimen.introduction_land_tablet_illustration_padding_top),
                                        (int)res.getDimension(
                                                R.dimen.introduction_land_tablet_illustration_padding_end),
                                        (int)res.getDimension(
                                               R.dimen.introduction_land_tablet_illustration_padding_bottom));
                illustrationView.setLayoutParams(paramsIllust);
            }
            BarUtils.setDefaultSystemUiVisibility(this, introductionLayout, true, true);
            // Navigation bar appearance is set here only below API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                BarUtils.setNavigationBarAppearance(this, false, false);
            }
            BarUtils.setNavigationBarPadding(getResources().getConfiguration(),
                                             introductionLayout,
                                             this);
        }
    }

    /**
     * Clears the container and inflates a fresh layout, dropping the old views and their
     * listeners; callers run initLayout afterwards to rebind fields and restore states.
     */
    private void initRootView() {
        final ViewGroup containerView = (ViewGroup)findViewById(R.id.introduction_container);
        containerView.removeAllViews();
        getLayoutInflater().inflate(R.layout.activity_initial_setting, containerView);
    }

    private void savePreferenceValue() {
        // Auto upload is saved on only when the switch is on and either Prime Photos is not
        // connected or disabling its auto-save succeeds; for example, switch on, connected and
        // deactivateAutoSave returning false saves it off. Short-circuiting means
        // deactivateAutoSave runs only when connected.
        if (mAutoBackupSwitch.isChecked()
                && (!mAmazonPrimePhotosSettings.isConnected()
                        || mAmazonPrimePhotosSettings.deactivateAutoSave())) {
            AmazonSettingsUtil.setAutoUploadEnabled(mSettings, true, false);
            IddAlbumAmazonSettingsAutoUploadEvent.trackEvent(true);
        } else {
            AmazonSettingsUtil.setAutoUploadEnabled(mSettings, false, false);
            IddAlbumAmazonSettingsAutoUploadEvent.trackEvent(false);
        }
        boolean flag = mWifiConnectOnlySwitch.isChecked();
        mSettings.set("upload_wifi_only",
                      new BooleanValue(flag),
                      false);
        IddAlbumAmazonSettingsWifiOnlyEvent.trackEvent(flag);
        mSettings.set("initial_setting_completed", new BooleanValue(true), false);
        // Called once after the auto-upload, Wi-Fi-only and completed values are all set.
        mSettings.apply();
    }

    private void sendIddEvent() {
        // Reports the switch states as they are at Done, after any conflict handling.
        IddAmazonLoginInitialSettingEvent.trackEvent(mAutoBackupSwitch.isChecked(),
                                                     mWifiConnectOnlySwitch.isChecked());
    }

    private void showAutoBackupPreventedIfNeeded() {
        // Shows the conflict dialog and unchecks backup; the dialog's positive listener can turn
        // it back on.
        if (mAutoBackupSwitch.isChecked() && mAmazonPrimePhotosSettings.isConnected()
            && mAmazonPrimePhotosSettings.isAutoSaveActivated()) {
            AmazonDialogHelper.showAutoBackupPrevented(
                    this,
                    mAutoBackupConflictedListener,
                    null);
            // Unchecking goes through onCheckedChanged, so mIsCheckedBackupSwitch follows the
            // view.
            mAutoBackupSwitch.setChecked(false);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton view, final boolean isChecked) {
        switch (view.getId()) {
            case R.id.auto_backup_switch:
                mIsCheckedBackupSwitch = isChecked;
                break;
            case R.id.wifi_only_switch:
                // Warn about mobile network use unless the user opted out
                if (!isChecked) {
                    // The opt-out flag defaults to false, so the warning shows until the user
                    // accepts with the checkbox ticked.
                    if (!mSettings.get("dont_show_enable_mobile_network_dialog",
                                       new BooleanValue(false)).get()) {
                        AmazonDialogHelper.showEnableMobileNetworkDialog(this,
                                    mPositiveListener,
                                    mNegativeListener,
                                    mCancelListener,
                                    mCheckedChangeListener);
                    }
                }
                // Recorded whether or not the warning was shown; a decline later sets it back to
                // true through setChecked.
                mIsCheckedWifiSwitch = isChecked;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.auto_backup_switch:
                // A tap reaches here after the switch has already toggled, so turning it on runs
                // the conflict check at once.
                showAutoBackupPreventedIfNeeded();
                break;
            case R.id.button_done:
                savePreferenceValue();
                // Reads the value savePreferenceValue just stored, so the upload service starts
                // only when auto upload was really enabled.
                if (mSettings.get("auto_upload", new BooleanValue(false)).get()) {
                    IntentHelper.startAmazonDriveSyncServiceUpload(getApplicationContext());
                }
                // The forwarded intent is started before finish so the next screen follows this
                // one.
                Intent startActivityOnFinish = getIntent().
                        getParcelableExtra(EXTRA_START_ACTIVITY_ON_FINISH);
                if (startActivityOnFinish != null) {
                    startActivity(startActivityOnFinish);
                }
                sendIddEvent();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates only on an orientation change; initLayout still runs every time to reapply
        // margins and bars for the new configuration.
        if (mOrientation != newConfig.orientation) {
            initRootView();
            mOrientation = newConfig.orientation;
        }
        initLayout();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created first; its listener is attached in onStart, cleared in onStop and
        // the helper is released in onDestroy.
        mScapeModeHelper = new ScapeModeHelper(this);
        setContentView(R.layout.activity_auto_backup_container_root);
        initRootView();
        mSettings = new AmazonSettings(this);
        mAmazonPrimePhotosSettings = new AmazonPrimePhotosSettingsAccessor(getApplicationContext());
        // Hands this new instance's listener fields to AmazonDialogHelper right after creation;
        // they are the same objects used when those dialogs are shown.
        AmazonDialogHelper.reCreatePositiveListener(this, mAutoBackupConflictedListener);
        AmazonDialogHelper.reCreateEnableMobileNetworkDialog(this, mPositiveListener,
                    mNegativeListener, mCancelListener, mCheckedChangeListener);
        mOrientation = getResources().getConfiguration().orientation;
        // A fresh start turns both switches on and arms mIsStarting; a restore reads the saved
        // states and leaves mIsStarting false.
        if (savedInstanceState == null) {
            mIsCheckedBackupSwitch = true;
            mIsCheckedWifiSwitch = true;
            mIsStarting = true;
        } else {
            mIsCheckedBackupSwitch = savedInstanceState.getBoolean(KEY_AUTO_BACKUP_CHECKED_FLAG);
            mIsCheckedWifiSwitch = savedInstanceState.getBoolean(KEY_WIFI_CONNECT_CHECKED_FLAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScapeModeHelper.destroy();
    }

    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Any multi-window change rebuilds the layout, since illustration and bar handling differ
        // between the two modes.
        initRootView();
        initLayout();
    }

    @Override
    protected void onPause() {
        // Cleared before super so any later resume skips the automatic conflict check.
        mIsStarting = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initLayout runs first so mAutoBackupSwitch points at the current view before it is
        // disabled.
        initLayout();
        mAutoBackupSwitch.setEnabled(false);
        // The callback re-enables backup once connected and, only on first start, runs the
        // conflict check; disconnect in onStop pairs with this connect.
        mAmazonPrimePhotosSettings.connect(new Runnable() {
            @Override
            public void run() {
                mAutoBackupSwitch.setEnabled(true);
                if (mIsStarting) {
                    showAutoBackupPreventedIfNeeded();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the field copies rather than reading the views, which initRootView may be about to
        // replace.
        outState.putBoolean(KEY_AUTO_BACKUP_CHECKED_FLAG, mIsCheckedBackupSwitch);
        outState.putBoolean(KEY_WIFI_CONNECT_CHECKED_FLAG, mIsCheckedWifiSwitch);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scape-mode changes are listened to only while started, so initLayout is not run on a
        // stopped activity.
        mScapeModeHelper.setScapeModeChangeListener(mScapeModeChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mScapeModeHelper.setScapeModeChangeListener(null);
        mAmazonPrimePhotosSettings.disconnect();
    }

}

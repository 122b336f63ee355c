/*
 * Builds the backup settings screen for the cloud drive account: it loads preferences from XML,
 * mirrors two stored boolean settings onto switches, and handles taps on the account, download-all
 * and sign-out entries. Switch listeners always return false, so the framework never stores a
 * switch value itself; the listeners write through AmazonSettings instead, and a change listener
 * registered from onStart to onStop keeps the switches in step. Sign-out runs in stages: a warning
 * dialog, then a progress dialog with a 30-second timeout, then a download-state check through the
 * bound AmazonDownloadService, and finally a logout request to AmazonDriveAuthenticatorService.
 * handleLogoutAction reads the outcome from a result Intent. The download service is bound in
 * onCreate and unbound in onDestroy.
 */
package com.sonyericsson.album.amazon.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.MainThread;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.User;
import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.download.AmazonDownloadService;
import com.sonyericsson.album.amazon.download.DownloadStorageHelper;
import com.sonyericsson.album.amazon.download.OnDownloadStateResultListener;
import com.sonyericsson.album.amazon.facade.DownloadFacade;
import com.sonyericsson.album.amazon.service.AmazonDriveAuthenticatorService;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.AmazonIntentHelper;
import com.sonyericsson.album.amazon.util.AmazonPrimePhotosSettingsAccessor;
import com.sonyericsson.album.common.download.DownloadCancelTask;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.common.widget.SwitchCompatPreference;
import com.sonyericsson.album.idd.IddAlbumAmazonSettingsAutoUploadEvent;
import com.sonyericsson.album.idd.IddAlbumAmazonSettingsWifiOnlyEvent;
import com.sonyericsson.album.settings.BackupSettings;
import com.sonyericsson.album.settings.BooleanValue;

/**
 * A {@link android.preference.PreferenceFragment} for amazon drive in backup & sync settings.
 */
public class AmazonDriveBackupSettingsFragment extends PreferenceFragment implements
        BackupSettings.SettingChangeListener {

    /**
     * @see {@link Activity#startActivityForResult(Intent, int)}
     */
    public static final int REQUEST_VIEW_STORAGE_PAGE = 0;

    /**
     * Preference keys, looked up with findPreference and compared in onPreferenceTreeClick; if a
     * key is missing from the loaded XML, findPreference returns null and each lookup here checks
     * for that.
     */
    private static final String KEY_ACCOUNT = "account";

    private static final String KEY_SIGN_OUT = "sign_out";

    private static final String KEY_DOWNLOAD_ALL = "download_all";

    /**
     * 30 * 1000 ms is 30 seconds, the time mProgressDialogDismissTask waits for a logout result
     * before it gives up.
     */
    private static final int DIALOG_DISMISS_WAIT_TIME = 30 * 1000;

    /**
     * Created in onCreate; every read and write of the stored switch values goes through it.
     */
    private AmazonSettings mSettings;

    /**
     * Holds the state of the "don't show again" checkbox in the mobile network dialog while that
     * dialog is open; it is stored only when the positive button is pressed and reset to false on
     * negative or cancel.
     */
    private boolean mDontShowMobileNetworkDialog = false;

    private Context mContext;

    /**
     * Non-null while the warning dialog is up; showSignOutWarningDialog checks it so repeated taps
     * cannot stack dialogs.
     */
    private AlertDialogFragment mSignOutWarningDialog;

    /**
     * Built at most once while non-null, so a later failure reuses the existing dialog and its
     * first message until a click or cancel clears it.
     */
    private AlertDialogFragment mSignOutErrorDialog;

    /**
     * Non-null while sign-out waits for a result; both handleLogoutAction and the timeout task act
     * only if it is still set, so just one of them reports the outcome.
     */
    private ProgressDialogFragment mSignOutProgressDialog;

    /**
     * Blocks a second launch of the storage page; it is set after launching and cleared in
     * onResume, so it stays true only while the page covers this screen.
     */
    private boolean mIsAccountPreferenceClicked = false;

    /**
     * Only used to post and remove the sign-out timeout.
     */
    private Handler mHandler = new Handler();

    /**
     * Connected in onResume and disconnected in onStop; the auto-upload switch stays disabled
     * until it connects.
     */
    private AmazonPrimePhotosSettingsAccessor mAmazonPrimePhotosSettings;

    private DownloadFacade mDownloadFacade;

    /**
     * Keeps the last cancel task so that a new cancel can first stop the previous one.
     */
    private DownloadCancelTask mDownloadCancelTask;

    /**
     * Set by mConnection once binding completes; it stays null until then, and every user of it
     * checks for null.
     */
    private AmazonDownloadService mAmazonDownloadService;

    /**
     * Records what bindService returned, so unbindService is called only after a successful bind;
     * unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean mIsDownloadServiceBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is kept as the context for starting and binding services.
        mContext = getActivity();
        mSettings = new AmazonSettings(mContext);
        mAmazonPrimePhotosSettings = new AmazonPrimePhotosSettingsAccessor(
                getActivity().getApplicationContext());
        addPreferencesFromResource(R.xml.amazon_settings);
        // The account title is set once at creation, while the switches are refreshed on each
        // start.
        setupAmazonAccount();
        // Binding is asynchronous, so mAmazonDownloadService can still be null when the user first
        // taps download-all or sign-out.
        bindDownloadService();
    }

    @Override
    public void onDestroy() {
        // Any running download facade is stopped before the fragment is torn down.
        stopDownload();
        super.onDestroy();
        unBindDownloadService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Switches are loaded from stored values before registering, so changes made while the
        // screen was stopped show up.
        setupAutoUploadSwitch();
        setupWifiConnectedOnlySwitch();
        mSettings.register(this);
    }

    @Override
    public void onStop() {
        // Unregistered first, so onChange stops firing before the accessor disconnects.
        mSettings.unregister();
        mAmazonPrimePhotosSettings.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here because returning to this screen means the storage page is no longer in
        // front, so the account entry can be tapped again.
        mIsAccountPreferenceClicked = false;
        final Preference autoUploadPreference = findPreference("auto_upload");
        if (autoUploadPreference != null) {
            // The switch is disabled until the accessor connects, because its listener asks
            // isConnected and isAutoSaveActivated before acting.
            autoUploadPreference.setEnabled(false);
        }
        mAmazonPrimePhotosSettings.connect(new Runnable() {
            @Override
            public void run() {
                Preference autoUploadPreference = findPreference("auto_upload");
                if (autoUploadPreference != null) {
                    autoUploadPreference.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIEW_STORAGE_PAGE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // The Amazon Storage page is canceled to show.
                // This means that the preference of Amazon Account is clicked and
                // tries to view the Amazon Storage page.
                login();
                // login() starts the introduction activity with an intent back to
                // AmazonDriveBackupSettingsActivity, and this instance is finished right after.
                getActivity().finish();
            }
        }
    }

    @MainThread
    @Override
    public void onChange(String key) {
        Activity activity = getActivity();
        // A settings change can arrive after the activity has started finishing; in that case
        // nothing is refreshed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Only these two keys refresh a switch; changes to any other key are ignored.
        if ("auto_upload".equals(key)) {
            setupAutoUploadSwitch();
        } else if ("upload_wifi_only".equals(key)) {
            setupWifiConnectedOnlySwitch();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (KEY_ACCOUNT.equals(preference.getKey())) {
            // A second tap before onResume clears the flag is consumed without launching the page
            // again.
            if (mIsAccountPreferenceClicked) {
                return true;
            }
            startActivityForResult(AmazonIntentHelper.launchAmazonStoragePage(getActivity(), true),
                    REQUEST_VIEW_STORAGE_PAGE);
            mIsAccountPreferenceClicked = true;
            return true;
        } else if (KEY_DOWNLOAD_ALL.equals(preference.getKey())) {
            startDownload();
            return true;
        } else if (KEY_SIGN_OUT.equals(preference.getKey())) {
            showSignOutWarningDialog();
            return true;
        }

        // Any other preference gets the default handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void setupAmazonAccount() {
        String account = AmazonDriveConstants.getAmazonPrimePhotosString(mContext);
        Preference preference = findPreference(KEY_ACCOUNT);
        if (preference != null) {
            preference.setTitle(account);
        }
    }

    private void setupAutoUploadSwitch() {
        final SwitchCompatPreference autoUpload = (SwitchCompatPreference)
                findPreference("auto_upload");
        if (autoUpload == null) {
            return;
        }
        autoUpload.setOnPreferenceChangeListener(null);
        // A missing stored value reads as false, so the switch starts unchecked.
        autoUpload.setChecked(mSettings.get("auto_upload", new BooleanValue(false))
                .get());
        autoUpload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!(preference instanceof SwitchCompatPreference)) {
                    return false;
                }
                if (!(newValue instanceof Boolean)) {
                    return false;
                }
                final SwitchCompatPreference pref = (SwitchCompatPreference) preference;
                Boolean enable = (Boolean) newValue;
                // Example: turning the switch on while the accessor is connected and auto-save is
                // active forces the switch off and shows a prompt, and only the prompt's positive
                // button calls setAutoUploadSettings with true. If the accessor is not connected,
                // the change is applied directly.
                if (enable && mAmazonPrimePhotosSettings.isConnected()
                        && mAmazonPrimePhotosSettings.isAutoSaveActivated()) {
                    pref.setChecked(false);
                    AmazonDialogHelper.showAutoBackupPrevented(getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setAutoUploadSettings(pref, true);
                                }
                            },
                            null);
                } else {
                    setAutoUploadSettings(pref, enable);
                }
                // Returning false stops the framework from saving the new value;
                // setAutoUploadSettings has already set both the switch and the stored setting.
                return false;
            }
        });
    }

    private void setupWifiConnectedOnlySwitch() {
        final SwitchCompatPreference wifiOnly = (SwitchCompatPreference)
                findPreference("upload_wifi_only");
        if (wifiOnly == null) {
            return;
        }
        wifiOnly.setOnPreferenceChangeListener(null);
        wifiOnly.setChecked(
                mSettings.get("upload_wifi_only", new BooleanValue(false)).get());
        wifiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!(preference instanceof SwitchCompatPreference)) {
                    return false;
                }
                if (!(newValue instanceof Boolean)) {
                    return false;
                }
                final SwitchCompatPreference prefWifi = (SwitchCompatPreference) preference;
                // Turning wifi-only on needs no confirmation and is applied at once.
                if ((Boolean) newValue) {
                    setWifiOnlySettings(prefWifi, true);
                    return false;
                }
                // Turning wifi-only off shows the mobile network warning unless the user has
                // earlier ticked "don't show again" and confirmed.
                BooleanValue dontShow = mSettings.get(
                        "dont_show_enable_mobile_network_dialog",
                        new BooleanValue(false));
                if (dontShow.get()) {
                    setWifiOnlySettings(prefWifi, false);
                    return false;
                }

                AmazonDialogHelper.showEnableMobileNetworkDialog(getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setWifiOnlySettings(prefWifi, false);
                                // The checkbox state captured while the dialog was open is stored
                                // only on this positive click.
                                mSettings.set(
                                        "dont_show_enable_mobile_network_dialog",
                                        new BooleanValue(mDontShowMobileNetworkDialog), true);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checkbox state is discarded so a later confirmation cannot
                                // store a value ticked in a dialog that was declined.
                                mDontShowMobileNetworkDialog = false;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mDontShowMobileNetworkDialog = false;
                            }
                        },
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                mDontShowMobileNetworkDialog = isChecked;
                            }
                        });
                return false;
            }
        });
    }

    private void setAutoUploadSettings(SwitchCompatPreference autoUpload, boolean enable) {
        // Enabling succeeds only if the accessor is disconnected, or if it is connected and
        // deactivateAutoSave returns true. Because of short-circuiting, deactivateAutoSave is
        // never called when disconnected. Example: connected and deactivation returns false, so
        // the else branch turns the switch and the setting off.
        if (enable && (!mAmazonPrimePhotosSettings.isConnected()
                || mAmazonPrimePhotosSettings.deactivateAutoSave())) {
            autoUpload.setChecked(true);
            AmazonSettingsUtil.setAutoUploadEnabled(mSettings, true, true);
            // After enabling, the sync service is started right away with an upload action and a
            // refresh-all extra, so it does not wait for a later trigger.
            Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
            intent.setAction("com.velnenor.album.amazon.intent.action.UPLOAD_DELTA");
            intent.putExtra("com.velnenor.album.amazon.intent.extra.REFRESH_ALL", true);
            mContext.startService(intent);
            // The tracking event records the final state, true here and false in the else branch.
            IddAlbumAmazonSettingsAutoUploadEvent.trackEvent(true);
        } else {
            autoUpload.setChecked(false);
            AmazonSettingsUtil.setAutoUploadEnabled(mSettings, false, true);
            IddAlbumAmazonSettingsAutoUploadEvent.trackEvent(false);
        }
    }

    private void setWifiOnlySettings(SwitchCompatPreference wifiOnly, boolean enable) {
        // The switch, the stored value and the tracking event are updated together so they cannot
        // disagree.
        wifiOnly.setChecked(enable);
        mSettings.set("upload_wifi_only", new BooleanValue(enable), true);
        IddAlbumAmazonSettingsWifiOnlyEvent.trackEvent(enable);
    }

    private void createSignOutErrorDialog(int messageId) {
        // Despite the name, this only builds the dialog; callers show it with showSignOutDialog.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mSignOutErrorDialog == null) {
            mSignOutErrorDialog = AmazonDialogHelper.createSignOutErrorDialog(activity, messageId,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The reference is cleared so the next failure builds a fresh dialog
                            // with its own message.
                            mSignOutErrorDialog.dismiss();
                            mSignOutErrorDialog = null;
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mSignOutErrorDialog = null;
                        }
                    });
        }
    }

    /**
     * Restarts the app's own launcher activity in a new, cleared task, which drops the current
     * back stack including this screen.
     */
    private void launchIntentForPackage() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final PackageManager pm = activity.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
        final String className = launchIntent.getComponent().getClassName();
        final String packageName = launchIntent.getComponent().getPackageName();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(packageName, className);
        activity.startActivity(intent);
    }

    protected void login() {
        Intent intent = new Intent(mContext, AmazonDriveBackupSettingsActivity.class);
        startActivity(AmazonIntentHelper.getAmazonIntroductionActivity(mContext,
                intent));
    }

    protected void handleLogoutAction(Intent result) {
        // A result has arrived, so the pending timeout is removed to stop
        // mProgressDialogDismissTask from also reporting an error.
        if (mSignOutProgressDialog != null) {
            mSignOutProgressDialog.dismiss();
            mSignOutProgressDialog = null;
            mHandler.removeCallbacks(mProgressDialogDismissTask);
        }
        // 0: success, 1: failure with an error code, -1: no result
        int resultCode = result.getIntExtra("com.velnenor.album.amazon.intent.extra.RESULT", -1);
        // On success the app is relaunched and any download under way is cancelled.
        if (resultCode == 0) {
            launchIntentForPackage();
            cancelDownload();
        } else if (resultCode == 1) {
            int errorCode = result.getIntExtra(
                    "com.velnenor.album.amazon.intent.extra.ERROR_CODE", -1);
            // -3 means that no network is available
            if (errorCode != -3) {
                // Any error code other than -3, including a missing code read as -1, gets the
                // try-again-later message.
                createSignOutErrorDialog(R.string.album_dialog_body_signout_error_try_again_later_txt);
            } else {
                createSignOutErrorDialog(R.string.album_dialog_body_error_no_network_txt);
            }
        } else if (resultCode == -1) {
            createSignOutErrorDialog(R.string.album_dialog_body_signout_error_try_again_txt);
        }

        // Any other result code creates no dialog, so nothing is shown unless an earlier error
        // dialog is still held.
        if (mSignOutErrorDialog != null) {
            AmazonDialogHelper.showSignOutDialog(getActivity(), mSignOutErrorDialog);
        }
    }

    private void showSignOutWarningDialog() {
        // A warning dialog is already showing, so the tap is ignored.
        if (mSignOutWarningDialog != null) {
            return;
        }
        mSignOutWarningDialog = AmazonDialogHelper.showSignOutWarningDialog(getActivity(),
                new DialogInterface.OnClickListener() {
                    /**
                     * @see DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reference is cleared before signOut so another tap can open a new
                        // warning later.
                        mSignOutWarningDialog.dismiss();
                        mSignOutWarningDialog = null;
                        signOut();
                    }
                },
                new DialogInterface.OnClickListener() {
                    /**
                     * @see DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSignOutWarningDialog.dismiss();
                        mSignOutWarningDialog = null;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    /**
                     * @see DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSignOutWarningDialog = null;
                    }
                }
        );
        AmazonDialogHelper.showSignOutDialog(getActivity(), mSignOutWarningDialog);
    }

    private void showSignOutProgressDialog() {
        mSignOutProgressDialog =
                AmazonDialogHelper.showSignOutProgressDialog(getActivity());
        // Starts the timeout; handleLogoutAction removes it if a result comes first.
        mHandler.postDelayed(mProgressDialogDismissTask, DIALOG_DISMISS_WAIT_TIME);
    }

    private void signOut() {
        // The progress dialog and its timeout start before the download check, so the timeout
        // still runs if the check never answers.
        showSignOutProgressDialog();
        OnDownloadStateResultListener listener = new OnDownloadStateResultListener() {
            @Override
            public void onDownloadResultRetrieved(boolean downloading) {
                // Temporary download files are deleted only when no download is running, so an
                // active download keeps its files.
                if (!downloading) {
                    DownloadStorageHelper.cleanUpTemporaryFiles(mContext);
                }
                // The listener may be called on another thread, so the logout request is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        signOutImpl();
                    }
                });
            }
        };
        // With the service not yet bound, the download check and temp-file cleanup are skipped and
        // logout starts at once.
        if (mAmazonDownloadService == null) {
            signOutImpl();
            return;
        }
        mAmazonDownloadService.checkDownloadState(listener);
    }

    private void signOutImpl() {
        Intent serviceIntent = new Intent(mContext, AmazonDriveAuthenticatorService.class);
        serviceIntent.setAction("com.velnenor.album.amazon.intent.action.LOGOUT");
        Intent intent = new Intent(mContext, AmazonDriveBackupSettingsActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, an existing instance at the top of the task receives the
        // result through onNewIntent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time and
        // replaces its extras.
        PendingIntent destination = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        serviceIntent.putExtra("com.velnenor.album.amazon.intent.extra.RESULT_DESTINATION",
                destination);
        mContext.startService(serviceIntent);
    }

    private final Runnable mProgressDialogDismissTask = new Runnable() {
        @Override
        public void run() {
            // If the dialog is already null, a result was handled first, so the timeout does
            // nothing.
            if (mSignOutProgressDialog != null) {
                mSignOutProgressDialog.dismiss();
                mSignOutProgressDialog = null;

                // The auth library is asked for the current user: success means the account is
                // still signed in, so the logout is treated as failed; an error is treated as
                // signed out, so the client is reset and the app relaunched.
                User.fetch(mContext.getApplicationContext(), new Listener<User, AuthError>() {
                    @Override
                    public void onSuccess(User user) {
                        // No second error dialog is built if handleLogoutAction already created
                        // one.
                        if (mSignOutErrorDialog == null) {
                            createSignOutErrorDialog(
                                    R.string.album_dialog_body_signout_error_try_again_txt);
                            Activity activity = getActivity();
                            if (activity != null) {
                                AmazonDialogHelper.showSignOutDialog(activity, mSignOutErrorDialog);
                            }
                        }
                    }

                    @Override
                    public void onError(AuthError authError) {
                        AmazonCloudDriveClientHolder.reset();
                        launchIntentForPackage();
                    }
                });
            }
        }
    };

    private void startDownload() {
        if (mAmazonDownloadService == null) {
            return;
        }
        // A quick synchronous check first, then an asynchronous state check before any download
        // starts.
        if (mAmazonDownloadService.isDownloadTaskRunning()) {
            Toast.makeText(getActivity(), R.string.album_toast_error_during_all_backup_items_txt,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        OnDownloadStateResultListener listener = new OnDownloadStateResultListener() {
            @Override
            public void onDownloadResultRetrieved(final boolean downloading) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A download still in progress gets the same toast; otherwise the download
                        // starts only if the fragment is still resumed, because the callback can
                        // arrive after the user has left.
                        if (downloading) {
                            Toast.makeText(getActivity(), R.string
                                            .album_toast_error_during_all_backup_items_txt,
                                    Toast.LENGTH_SHORT).show();
                        } else if (isResumed()) {
                            startDownloadImpl();
                        }
                    }
                });
            }
        };
        mAmazonDownloadService.checkDownloadState(listener);
    }

    private void startDownloadImpl() {
        // Created lazily and kept until stopDownload clears it in onDestroy.
        if (mDownloadFacade == null) {
            mDownloadFacade = new DownloadFacade();
        }
        Activity activity = getActivity();
        if (activity != null) {
            mDownloadFacade.start(activity);
        }
    }

    private void stopDownload() {
        if (mDownloadFacade != null) {
            mDownloadFacade.stop();
            mDownloadFacade = null;
        }
    }

    private void bindDownloadService() {
        Intent intent = new Intent(mContext, AmazonDownloadService.class);
        // bindService returns false when the service cannot be bound; the flag then stays false
        // and unBindDownloadService skips unbinding.
        mIsDownloadServiceBound = mContext.bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void unBindDownloadService() {
        if (mIsDownloadServiceBound) {
            mContext.unbindService(mConnection);
            mIsDownloadServiceBound = false;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast depends on the service returning its own AmazonDownloadServiceBinder, which
            // holds only for a service in the same process.
            AmazonDownloadService.AmazonDownloadServiceBinder binder =
                    (AmazonDownloadService.AmazonDownloadServiceBinder) service;
            mAmazonDownloadService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void cancelDownload() {
        if (mDownloadCancelTask != null) {
            mDownloadCancelTask.cancelTask();
        }
        // Any earlier cancel task is cancelled first, then a new task is always created and run
        // with the given string argument.
        mDownloadCancelTask = new DownloadCancelTask(mContext);
        mDownloadCancelTask.execute("com.sonyericsson.album.amazon.download");
    }

}

/*
 * Decides whether the user may go on with a login or a learn-more request based on the current
 * location, and reports the outcome to the calling activity through setResult. Each onResume runs
 * the gate again in a fixed order: a stored error is shown again, then the location permission,
 * the location providers and the network are checked. Only then is a LocationCheckTask or a
 * LearnMoreGetTask started, as chosen by EXTRA_LOCATION_REQUEST_CODE. onPause cancels any running
 * task and dismisses the dialog, so the flags mPermissionRequested, mApplicationSettings,
 * mShotNotContinueDialogOnResume and mErrorType carry the state from one resume to the next.
 */
package com.sonyericsson.album.amazon.checker;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.LocationPermissionUtil;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.idd.IddAmazonLoginLocationCheckEvent;
import com.sonyericsson.album.idd.IddAmazonLoginLocationRuntimePermissionEvent;

import java.util.concurrent.RejectedExecutionException;

/**
 * LocationCheckerActivity checks availability current location region.
 */
public class LocationCheckerActivity extends AppCompatActivity {
    /**
     * Key of the int extra that selects the check; any other value, including a missing extra read
     * as 0, makes onResume finish with no result set.
     */
    public static final String EXTRA_LOCATION_REQUEST_CODE = ".extra.LOCATION_REQUEST_CODE";
    /**
     * Result extra holding the page URL from the learn-more flow; it is set on RESULT_OK results
     * and also on the cancelled result of the learn-more button.
     */
    public static final String EXTRA_LEARN_MORE_URL = ".extra.LEARN_MORE_URL";
    public static final String EXTRA_LOCATION_CHECK_COMPLETED=".extra.LOCATION_CHECK_COMPLETED";
    public static final int LOGIN_LOCATION_CHECK_CODE = 222;
    public static final int LEARN_MORE_LOCATION_CHECK_CODE = 333;
    /**
     * Matched in onRequestPermissionsResult; other codes go to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 111;
    private LocationCheckTask mLocationCheckTask = null;
    private LearnMoreGetTask mLearnMoreGetTask = null;
    /**
     * The one dialog on screen; each new dialog replaces it, and it is kept so onPause and
     * onDestroy can dismiss it.
     */
    private DialogFragment mDialog = null;
    /**
     * Set just before the first permission request, so this instance asks at most once; later
     * resumes without the permission end the flow instead.
     */
    private boolean mPermissionRequested = false;
    /**
     * Set when the user picks the settings button of the could-not-continue dialog; if the
     * permission is still missing on the resume after that, the activity finishes cancelled.
     */
    private boolean mApplicationSettings = false;
    /**
     * Set when the permission is denied, so the next resume shows the could-not-continue dialog.
     */
    private boolean mShotNotContinueDialogOnResume = false;
    /**
     * Non-null once an error dialog was shown or a running task was cancelled; every later resume
     * then shows the error dialog again instead of checking again.
     */
    private LocationTask.ErrorType mErrorType = null;

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled task is recorded as an OTHER error in cancelLocationCheck, so the next
        // resume shows the generic error dialog rather than starting the check again.
        cancelLocationCheck();
        dismissDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The error comes first so that a failed or interrupted check is not retried
        // automatically.
        if (mErrorType != null) {
            showLocationErrorDialog(mErrorType);
            return;
        } else if (!isLocationPermissionGranted()) {
            // The first time, the permission is requested. After that, the outcome depends on how
            // the last attempt ended: a return from app settings without the permission finishes
            // the activity cancelled, and a denial shows the could-not-continue dialog.
            if (!mPermissionRequested) {
                requestLocationPermission();
            } else if (mApplicationSettings) {
                finishActivity(false);
            } else if (mShotNotContinueDialogOnResume) {
                showCouldNotContinueDialog();
            } else {
                finishActivity(false);
            }
            return;
        } else if (!isLocationSettingsEnabled()) {
            showLocationSettingsDialog();
            return;
        }

        NetworkHelper networkHelper = new NetworkHelper(this);
        // A missing connection is handled like a task failure: the error is tracked and stored, so
        // later resumes show the same dialog.
        if (!networkHelper.isConnected()) {
            if (networkHelper.isAirPlaneMode()) {
                mErrorType = LocationTask.ErrorType.AIRPLANE_MODE;
            } else {
                mErrorType = LocationTask.ErrorType.NO_NETWORK;
            }
            onLocationCheckFailed(mErrorType);
            showLocationErrorDialog(mErrorType);
            return;
        }

        // getInt yields 0 when the extra is absent, which falls to the default branch.
        int requestCode = getIntent().getExtras().getInt(EXTRA_LOCATION_REQUEST_CODE);
        switch (requestCode) {
            case LOGIN_LOCATION_CHECK_CODE:
                startLocationCheckTask();
                break;
            case LEARN_MORE_LOCATION_CHECK_CODE:
                startLearnMoreGetTask();
                break;
            default:
                // Plain finish with no setResult, so the caller receives RESULT_CANCELED and no
                // data.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    private void cancelLocationCheck() {
        boolean cancel = false;
        if (mLocationCheckTask != null) {
            cancel = mLocationCheckTask.cancel(true);
            mLocationCheckTask = null;
        }

        if (mLearnMoreGetTask != null) {
            cancel = mLearnMoreGetTask.cancel(true);
            mLearnMoreGetTask = null;
        }

        // cancel holds the result of the last cancel call made; true means that task had not yet
        // completed, and the stored error makes the next resume show the generic error dialog.
        if (cancel) {
            mErrorType = LocationTask.ErrorType.OTHER;
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Sets RESULT_OK or RESULT_CANCELED before finish so the caller can tell the outcome.
     */
    private void finishActivity(boolean result) {
        if (result) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void finishActivity(boolean result, Intent data) {
        if (result) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }

    private String getLocationPermissionLabel() {
        return LocationPermissionUtil.getLocationPermissionLabel(this);
    }

    private boolean isLocationPermissionGranted() {
        return LocationPermissionUtil.isGranted(this);
    }

    private boolean isLocationSettingsEnabled() {
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is checked first and the network provider only when GPS is off; either one enabled
        // returns true.
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return enabled;
    }

    /**
     * Tracks the outcome with no error type; false comes from a task that completed without
     * success, not from an error.
     */
    private void onLocationCheckCompleted(boolean success) {
        IddAmazonLoginLocationCheckEvent.trackEvent(success, null);
    }

    private void onLocationCheckFailed(@NonNull LocationTask.ErrorType errorType) {
        IddAmazonLoginLocationCheckEvent.ErrorType event;
        // Maps the task error to the tracking event's error type; any value not listed, including
        // OTHER, is tracked as OTHER.
        switch (errorType) {
            case NO_NETWORK:
                event = IddAmazonLoginLocationCheckEvent.ErrorType.NO_NETWORK;
                break;
            case AIRPLANE_MODE:
                event = IddAmazonLoginLocationCheckEvent.ErrorType.AIRPLANE_MODE;
                break;
            case TIMEOUT:
                event = IddAmazonLoginLocationCheckEvent.ErrorType.TIMEOUT;
                break;
            default:
                event = IddAmazonLoginLocationCheckEvent.ErrorType.OTHER;
                break;
        }
        IddAmazonLoginLocationCheckEvent.trackEvent(false, event);
    }

    private void requestLocationPermission() {
        // Dismisses any dialog first so none of this activity's dialogs stays open while the
        // permission is requested.
        dismissDialog();
        mPermissionRequested = true;
        LocationPermissionUtil.requestPermissions(this, LOCATION_PERMISSION_REQUEST_CODE);
    }

    private void showCouldNotContinueDialog() {
        final OnClickListener settingsListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recorded before leaving, so the resume after returning finishes the activity if
                // the permission is still missing; if it was granted, onResume goes on with the
                // checks.
                mApplicationSettings = true;
                startApplicationSettings();
            }
        };
        final OnClickListener closeListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity(false);
            }
        };
        final OnCancelListener cancelListener = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finishActivity(false);
            }

        };
        mDialog = AmazonDialogHelper.showCouldNotContinueDialog(this, getLocationPermissionLabel(),
                settingsListener,
                closeListener,
                cancelListener,
                getString(R.string.album_dialog_title_location_service_off_txt),
                getString(R.string.permission_dialog_message_to_check_loction_txt));
    }

    private void showLocationErrorDialog(LocationTask.ErrorType errorType) {
        // Stored so that, after onPause dismisses this dialog, the next onResume shows it again.
        mErrorType = errorType;
        final OnClickListener closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity(false);
            }
        };
        final OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishActivity(false);
            }
        };
        int errorMessageId;
        // For example, TIMEOUT shows the check-again-later message, while OTHER and any unlisted
        // type get the general check-again message.
        switch (errorType) {
            case NO_NETWORK:
                errorMessageId = R.string.album_dialog_body_error_no_network_txt;
                break;
            case AIRPLANE_MODE:
                errorMessageId = R.string.album_dialog_body_airplane_mode_try_again_error_txt;
                break;
            case TIMEOUT:
                errorMessageId = R.string.album_dialog_body_general_check_again_later_error_txt;
                break;
            default:
                errorMessageId = R.string.album_dialog_body_general_check_again_error_txt;
                break;
        }
        mDialog = AmazonDialogHelper.showDownloadLocationError(
                this, closeListener, cancelListener, errorMessageId);
    }

    private void showLocationNotSupportedDialog() {
        mDialog = AmazonDialogHelper.showDownloadLocationNotSupported(this,
            new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishActivity(false);
                }
            }
        );
    }

    /**
     * Variant with a learn-more button; that button finishes with RESULT_CANCELED but still passes
     * the URL in EXTRA_LEARN_MORE_URL, so the caller can open the page.
     */
    private void showLocationNotSupportedDialog(final String moveToPageUrl) {
        mDialog = AmazonDialogHelper.showNotSupportCountry(this,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity(false, new Intent().putExtra(EXTRA_LEARN_MORE_URL, moveToPageUrl));
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity(false);
                    }
                }
        );
    }

    private void showLocationSettingsDialog() {
        mDialog = AmazonDialogHelper.showDownloadLocationInvalid(this, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No finish here; when the user comes back, onResume checks the providers again.
                startLocationSettings();
            }
        }, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity(false);
            }
        }, new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finishActivity(false);
            }

        });
    }

    private void startApplicationSettings() {
        String packageName = getApplicationContext().getPackageName();
        Intent settingsIntent =
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"
                        + packageName));
        // Opens this app's details page in settings as a new, cleared task.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(settingsIntent);
    }

    private void startLearnMoreGetTask() {
        mDialog = AmazonDialogHelper.showCheckCountryProgressDialog(this);
        try {
            mLearnMoreGetTask = new LearnMoreGetTask(this, new LearnMoreGetTask.Callbacks() {
                @Override
                public void onCompleted(boolean success, String url, boolean locationCheckCompleted) {
                    dismissDialog();

                    // Success with a URL finishes with RESULT_OK, the URL and the location-check
                    // flag; success with a null or empty URL finishes cancelled. Failure shows the
                    // not-supported dialog, with a learn-more button only when a URL came back.
                    if (success) {
                        onLocationCheckCompleted(true);
                        if (TextUtils.isEmpty(url)) {
                            finishActivity(false);
                        } else {
                            finishActivity(true, new Intent().putExtra(EXTRA_LEARN_MORE_URL, url).putExtra(EXTRA_LOCATION_CHECK_COMPLETED, locationCheckCompleted));
                        }
                    } else {
                        onLocationCheckCompleted(false);
                        if (TextUtils.isEmpty(url)) {
                            showLocationNotSupportedDialog();
                        } else {
                            showLocationNotSupportedDialog(url);
                        }
                    }
                }

                @Override
                public void onFailed(LocationTask.ErrorType errorType) {
                    dismissDialog();
                    onLocationCheckFailed(errorType);
                    showLocationErrorDialog(errorType);
                }
            });

            mLearnMoreGetTask.execute();
        } catch (RejectedExecutionException e) {
            // A rejected execution is rethrown unchecked, tagged with this activity's toString.
            throw new RuntimeException(this.toString(), e);
        }

    }

    private void startLocationCheckTask() {
        mDialog = AmazonDialogHelper.showCheckCountryProgressDialog(this);
        try {
            mLocationCheckTask = new LocationCheckTask(this, new LocationCheckTask.Callbacks() {

                @Override
                public void onCompleted(boolean success) {
                    dismissDialog();
                    // The login flow carries no data back: RESULT_OK alone signals success.
                    if (success) {
                        onLocationCheckCompleted(true);
                        finishActivity(true);
                    } else {
                        onLocationCheckCompleted(false);
                        showLocationNotSupportedDialog();
                    }
                }

                @Override
                public void onFailed(LocationTask.ErrorType errorType) {
                    dismissDialog();
                    onLocationCheckFailed(errorType);
                    showLocationErrorDialog(errorType);
                }
            });

            mLocationCheckTask.execute();
        } catch (RejectedExecutionException e) {
            throw new RuntimeException(this.toString(), e);
        }
    }

    private void startLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or a null or empty grant array, go to the superclass.
        if ((requestCode == LOCATION_PERMISSION_REQUEST_CODE) && (grantResults != null) && (grantResults.length > 0)) {
            // Only the first entry is read, so the outcome rests on the first permission in the
            // request.
            boolean isGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            IddAmazonLoginLocationRuntimePermissionEvent.trackEvent(isGranted);
            if (!isGranted) {
                // onResume reads this flag: while the permission is still missing it shows the
                // could-not-continue dialog. When the permission is granted the flag stays false
                // and onResume runs the checks.
                mShotNotContinueDialogOnResume = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

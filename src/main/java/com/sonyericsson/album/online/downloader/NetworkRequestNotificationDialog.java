/*
 * Asks the user to connect to a network before downloading, and reports back once a connection
 * exists. show adds the dialog only when neither Wi-Fi nor mobile is connected. onAttach stores
 * the host activity and uses it as the callback if it implements NetworkRequestResultListener.
 * Retry and onResume call onNetworkConnected when they find a connection, Settings opens Wi-Fi
 * settings, and Cancel or a dialog cancel finishes the host activity.
 */
package com.sonyericsson.album.online.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.dialogs.DialogHelper;

/**
 * Dialog for network request notification.
 */
public class NetworkRequestNotificationDialog extends DialogFragment {

    /**
     * Listener for result of request user network connection.
     */
    public interface NetworkRequestResultListener {
        void onNetworkConnected();
    }

    private AlertDialog mAlertDialog;
    /**
     * Null when the host does not implement the listener; then the retry and resume checks do
     * nothing.
     */
    private NetworkRequestResultListener mResultListener;
    private Activity mActivity;

    private final View.OnClickListener mRetryBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Nothing here dismisses the dialog, so a tap without a connection has no visible
            // effect.
            if (mResultListener != null) {
                if (isNetworkConnected(mActivity)) {
                    mResultListener.onNetworkConnected();
                }
            }
        }
    };

    private final DialogInterface.OnClickListener mCancelBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mActivity.finish();
        }
    };

    private final View.OnClickListener mSettingsBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            startSettings();
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if (activity instanceof NetworkRequestResultListener) {
            mResultListener = (NetworkRequestResultListener) activity;
        }
    }

    /**
     * Shows dialog only when network is not connected.
     * @param activity at show dialog
     * @param fragmentId id for new fragment
     * @return true if dialog is shown, false if not
     */
    public static boolean show(final Activity activity, final String fragmentId) {
        boolean isShown = false;
        if (!isNetworkConnected(activity)) {
            NetworkRequestNotificationDialog dialog = new NetworkRequestNotificationDialog();
            FragmentTransaction ft = DialogHelper.removeOldAndAddNewFragmentToBackStack(activity.getFragmentManager(),
                    fragmentId);
            ft.add(dialog, fragmentId);
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // but then the dialog is not restored from that saved state.
            ft.commitAllowingStateLoss();
            isShown = true;
        }
        return isShown;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks again on every resume, so coming back from Wi-Fi settings with a connection
        // triggers the callback without pressing Retry.
        if (mResultListener != null) {
            if (isNetworkConnected(mActivity)) {
                mResultListener.onNetworkConnected();
            }
        }
    }

    /**
     * Button listeners set directly on the View bypass AlertDialog's own button handling, so Retry
     * and Settings do not close the dialog.
     */
    private void setBtnListener() {
        Button settingsBtn = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        settingsBtn.setOnClickListener(mSettingsBtnListener);

        Button retryBtn = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        retryBtn.setOnClickListener(mRetryBtnListener);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.album_dialog_title_network_required_txt)
                .setMessage(R.string.album_dialog_body_network_required_download_error_txt)
                .setPositiveButton(R.string.gui_retry_txt, null)
                .setNegativeButton(R.string.gui_cancel_txt, mCancelBtnListener)
                .setNeutralButton(R.string.album_options_settings_header, null)
                .create();
        // getButton gives null until the dialog is shown, so the retry and settings handlers are
        // attached from onShow instead of the builder.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                setBtnListener();
            }
        });
        return mAlertDialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch counts as a cancel and finishes the host, the same as the
        // Cancel button.
        mActivity.finish();
    }

    private void startSettings() {
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK opens Wi-Fi settings in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(i);
    }

    private static boolean isNetworkConnected(final Activity activity) {
        NetworkHelper networkHelper = new NetworkHelper(activity);
        // Either a Wi-Fi or a mobile connection is enough.
        return networkHelper.isWifiConnection() || networkHelper.isMobileConnection();
    }
}

/*
 * Shows a confirmation dialog that asks whether the app may use the wireless network, stores the
 * user's answer through UserSetting, and passes button clicks and cancellation on to listeners set
 * by the caller. newInstance records whether the dialog is opened from the settings screen.
 * onCreateDialog reads that flag to decide whether to add a line pointing the user to settings. A
 * "remember selection" check box disables Deny while checked. Both buttons write the check box
 * state and the accepted flag before calling the caller's click listener.
 */
package com.sonyericsson.album.video.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;

public class NetworkUsageDialogFragment extends DialogFragment {

    /**
     * Arguments key for the flag given to newInstance; onCreateDialog reads it back.
     */
    private static final String KEY_SHOW_IN_SETTINGS = "key_show_in_settings";

    /** Tag for NetworkUsageDialogFragment. */
    public static final String TAG = "NetworkUsageDialogFragment";

    /**
     * Creates NetworkUsageDialogFragment instance.
     *
     * @param isShowInSettings Pass true if show DataUsageDialog from settings screen, otherwise pass false.
     * @return NetworkUsageDialogFragment instance.
     */
    public static NetworkUsageDialogFragment newInstance(boolean isShowInSettings) {
        // The flag travels in the arguments bundle rather than a field, so it is still present
        // when the framework recreates the fragment with its no-argument constructor.
        NetworkUsageDialogFragment fragment = new NetworkUsageDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_IN_SETTINGS, isShowInSettings);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called after either button has written its settings; when null, the settings are still
     * written. Set through a setter rather than the arguments, so a fragment recreated by the
     * system starts with it null.
     */
    private DialogInterface.OnClickListener mListener;
    private DialogInterface.OnCancelListener mCancelListener;

    /**
     * Sets a button listener on NetworkUsageDialogFragment.
     *
     * @param listener to set.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Sets a cancel listener on NetworkUsageDialogFragment.
     *
     * @param listener to set.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the fragment having been built by newInstance, which is what sets the
        // arguments.
        final boolean isShowInSettings = getArguments().getBoolean(KEY_SHOW_IN_SETTINGS);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.mv_dialog_title_note_txt));

        StringBuilder dialogMessage = new StringBuilder(getResources().getString(R.string.mv_dialog_body_allow_access_txt));
        // Outside settings the message gets a second line: the allow-access body, a newline, then
        // the change-later text with the settings screen name filled in.
        if (!isShowInSettings) {
            dialogMessage.append("\n");
            dialogMessage.append(getResources().getString(R.string.china_type_approval_change_later_settings_txt, getSettingsScreenName()));
        }
        builder.setMessage(dialogMessage);

        Activity activity = getActivity();
        // The application object must implement IThemeManagerAccessor or this cast throws. The
        // light style is the default; only a DARK theme switches to the dark style.
        IThemeManager themeManager = ((IThemeManagerAccessor) activity.getApplication()).getThemeManager();
        int themeResId = R.style.Movies_White;
        if (IThemeManager.AppTheme.DARK.equals(themeManager.getTheme())) {
            themeResId = R.style.Movies_Dark;
        }
        // Inflating through a themed context styles the custom layout to match the app theme,
        // while the builder itself uses the plain activity.
        View dialogLayout = View.inflate(new ContextThemeWrapper(activity, themeResId),
                R.layout.network_usage_dialog, null);

        final UserSetting userSetting = UserSetting.getInstance(activity);
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);
        checkBox.setText(getResources().getString(R.string.mv_remember_selection_txt));
        // Starts unchecked each time the dialog is built, so Deny starts enabled.
        checkBox.setChecked(false);
        // Checking "remember" disables Deny and unchecking enables it again, so a remembered
        // answer can only be Allow. getDialog can return null before the dialog exists, which is
        // why it is checked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlertDialog alertDialog = (AlertDialog) getDialog();
                if (null == alertDialog) {
                    return;
                }
                Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negative != null) {
                    negative.setEnabled(!isChecked);
                }
            }
        });

        builder.setPositiveButton(R.string.gui_allow_txt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The remember flag is read from the check box at click time and is written
                // together with accepted = true.
                userSetting.writeAsync("is_network_usage_not_show_again_prefs", checkBox.isChecked());
                userSetting.writeAsync("is_network_usage_accepted_prefs", true);
                if (mListener != null) {
                    mListener.onClick(dialog, which);
                }
            }
        });
        builder.setNegativeButton(R.string.gui_deny_txt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                userSetting.writeAsync("is_network_usage_not_show_again_prefs", checkBox.isChecked());
                // Deny stores accepted = false. Because a checked box disables this button, the
                // remember flag written here is false whenever the button can be pressed.
                userSetting.writeAsync("is_network_usage_accepted_prefs", false);
                if (mListener != null) {
                    mListener.onClick(dialog, which);
                }
            }
        });

        TextView headerTextView = (TextView) dialogLayout.findViewById(R.id.accessTextHeader);
        // The header names the app by filling its label into the format string.
        headerTextView.setText(getResources().getString(R.string.mv_dialog_body_try_access_textheader_txt, getAppName()));
        TextView accessTextView = (TextView) dialogLayout.findViewById(R.id.allowAccess);
        accessTextView.setText(R.string.mv_wireless_network_txt);

        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        // Touches outside the dialog don't dismiss it; the back key can still cancel it, and that
        // cancellation reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    /**
     * Returns an empty string when either the PackageManager or the label is missing, so the
     * header format still gets an argument.
     */
    private String getAppName() {
        PackageManager pm = getActivity().getPackageManager();
        if (null == pm) {
            return "";
        }
        CharSequence applicationLabel = pm.getApplicationLabel(getActivity().getApplicationInfo());
        return (null == applicationLabel) ? "" : applicationLabel.toString();
    }

    private String getSettingsScreenName() {
        return getResources().getString(R.string.mv_option_menu_settings_txt);
    }
}

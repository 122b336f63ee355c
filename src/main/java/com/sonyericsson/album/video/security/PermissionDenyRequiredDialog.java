/*
 * Shows a dialog saying a required permission was denied, with a button that opens this app's
 * system details settings. newInstance stores the texts and an exit flag in the fragment arguments
 * Bundle, so they survive fragment re-creation. onCreateDialog reads the texts from there to fill
 * a themed body layout, and onDismiss reads the flag to decide whether to finish the hosting
 * activity.
 */
package com.sonyericsson.album.video.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.video.R;

/**
 * PermissionDenyRequired Dialog.
 */
public class PermissionDenyRequiredDialog extends DialogFragment {

    /**
     * Tag used by PermissionManager when it shows this dialog through the FragmentManager.
     */
    public static final String TAG_PERMISSION_DENY_REQUIRED_DIALOG;

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_ITEM_NAME = "key_item_name";
    /**
     * Also consulted by onCreateDialog to decide whether the third body line appears.
     */
    public static final String KEY_BODY2 = "key_body2";
    public static final String KEY_BODY3 = "key_body3";
    public static final String KEY_POSITIVE_BUTTON = "key_positive_button";
    public static final String KEY_NEGATIVE_BUTTON = "key_negative_button";
    /**
     * When true, any dismissal of the dialog finishes the activity.
     */
    public static final String KEY_EXIT = "key_exit";

    static {
        TAG_PERMISSION_DENY_REQUIRED_DIALOG = "PermissionDenyRequiredDialog";
    }

    /**
     * Create new instance of this class.
     * @param title Dialog title.
     * @param itemName Permission item label.
     * @param body2 body text 1.
     * @param body3 body text 2.
     * @param positiveButtonText positive button label.
     * @param negativeButtonText negative button label.
     * @param exit true; need application exit.
     *
     * @return PermissionDenyRequiredDialog
     */
    public static PermissionDenyRequiredDialog newInstance(
            String title,
            String itemName,
            String body2,
            String body3,
            String positiveButtonText,
            String negativeButtonText,
            boolean exit) {

        // Every value goes into the Bundle, including null or empty strings. onCreateDialog treats
        // an empty body3 or negative label as absent.
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_ITEM_NAME, itemName);
        args.putString(KEY_BODY2, body2);
        args.putString(KEY_BODY3, body3);
        args.putString(KEY_POSITIVE_BUTTON, positiveButtonText);
        args.putString(KEY_NEGATIVE_BUTTON, negativeButtonText);
        args.putBoolean(KEY_EXIT, exit);

        PermissionDenyRequiredDialog fragment = new PermissionDenyRequiredDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // The application object must implement IThemeManagerAccessor, or this cast throws
        // ClassCastException.
        IThemeManager themeManager =
                ((IThemeManagerAccessor) getActivity().getApplication()).getThemeManager();
        // Light dialog theme by default. Only an explicit DARK app theme switches to the dark
        // style.
        int nightModeId = R.style.Theme_Light_AlertDialog;
        if (IThemeManager.AppTheme.DARK.equals(themeManager.getTheme())) {
            nightModeId = R.style.Theme_Dark_AlertDialog;
        }
        // The body is inflated through this themed context, so its text matches the chosen light
        // or dark style.
        Context context = new ContextThemeWrapper(getActivity().getApplication(), nightModeId);
        View body = View.inflate(context, R.layout.permissions_dialog_body, null);
        TextView itemName = (TextView) body.findViewById(R.id.item_name);
        // Appends the colon resource to the item label. A null label concatenates as the text
        // "null".
        itemName.setText(args.getString(KEY_ITEM_NAME)
                + getResources().getString(R.string.mv_colon_txt));

        TextView body2 = (TextView) body.findViewById(R.id.body2);
        body2.setText(args.getString(KEY_BODY2));

        // The third body line is filled and made visible only when non-empty, so callers can omit
        // it with null or "".
        if (!TextUtils.isEmpty(args.getString(KEY_BODY3))) {
            TextView body3 = (TextView) body.findViewById(R.id.body3);
            body3.setText(args.getString(KEY_BODY3));
            body3.setVisibility(View.VISIBLE);
        }

        // The builder uses the activity itself, unlike the themed application context used for the
        // body view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(KEY_TITLE));

        builder.setView(body);

        builder.setPositiveButton(args.getString(KEY_POSITIVE_BUTTON),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch application's detail setting UI.
                        launchSelfSettings();
                    }
                });

        // The negative button is added only when it has a label. Its null listener means a press
        // just dismisses the dialog.
        if (!TextUtils.isEmpty(args.getString(KEY_NEGATIVE_BUTTON))) {
            builder.setNegativeButton(args.getString(KEY_NEGATIVE_BUTTON), null);
        }

        Dialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class is called first. getArguments is always set because instances come from
        // newInstance.
        super.onDismiss(dialog);

        Bundle args = getArguments();
        boolean needExit = args.getBoolean(KEY_EXIT);
        if (!needExit) {
            return;
        }

        Activity activity = getActivity();
        // The activity can already be detached here, so the finish call is skipped when it is
        // null.
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Opens the system details screen for this package via a "package:" URI.
     */
    private void launchSelfSettings() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }
}

/*
 * Shows the app permissions as a list of checkable rows between a fixed header and footer, plus a
 * remember-selection checkbox. Tapping a row flips the enabled flag on the shared in-memory
 * permission array. Only OK writes that array and the startup flag through AppPermissionSettings,
 * then forwards to the caller's listener. Cancelling the dialog finishes the hosting activity.
 */
package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.settings.AppPermission;
import com.sonyericsson.album.settings.AppPermissionSettings;

/**
 * Application permission settings dialog fragment.
 */
public class AppPermissionDialogFragment extends DialogFragment {

    public static final String FRAGMENT_ID = "app_permission_dialog";

    /**
     * Plain field set only by newInstance and not stored in the fragment arguments. It may be
     * null, so the OK handler checks it before calling.
     */
    private DialogInterface.OnClickListener mPosClickListener;

    /**
     * Create AppPermission dialog fragment.
     *
     * @param posClickListener listener called on positive button (OK) is clicked
     * @return A new {@link AppPermissionDialogFragment} instance.
     */
    public static AppPermissionDialogFragment newInstance(DialogInterface.OnClickListener posClickListener) {
        AppPermissionDialogFragment f = new AppPermissionDialogFragment();
        f.mPosClickListener = posClickListener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final View view = View.inflate(activity, R.layout.app_permission_dialog, null);
        ListView list = (ListView) view.findViewById(R.id.permission_list);
        // Header and footer are passed as not selectable. The header still takes list position 0,
        // so every permission row sits one position past its adapter index.
        list.addHeaderView(View.inflate(activity, R.layout.app_permission_dialog_list_header, null), null, false);
        list.addFooterView(View.inflate(activity, R.layout.app_permission_dialog_list_footer, null), null, false);

        boolean remeberSelection = AppPermissionSettings.getAppPermissionsAtStartup(
                getActivity().getApplicationContext(), false);
        final CheckBox rememberSelectionView = (CheckBox) view.findViewById(R.id.remember_selection);
        // The checkbox shows the inverse of the stored ask-at-startup flag, with false as the
        // default. The OK handler writes the inverse back, so the stored flag survives an
        // open-and-confirm unchanged.
        rememberSelectionView.setChecked(!remeberSelection);

        final AppPermission[] permissions = AppPermissionSettings.getAppPermissions(activity);
        final ArrayAdapter<AppPermission> adapter = new AppPermissionsAdapter(activity, permissions);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView textView = (CheckedTextView) view;
                // The row's new checked state is copied into the permission object. Until OK is
                // pressed, only the in-memory array changes and nothing is saved.
                textView.toggle();

                // Positions are shifted by one because of the list header
                AppPermission permission = adapter.getItem(position - 1);
                permission.setEnabled(textView.isChecked());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.china_type_approval_popup_title);
        builder.setView(view);

        builder.setPositiveButton(activity.getString(R.string.gui_ok_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the same array instance that the row clicks changed.
                AppPermissionSettings.setAppPermissions(activity, permissions);

                AppPermissionSettings.setAppPermissionsAtStartupEnabled(activity, !rememberSelectionView.isChecked());

                if (mPosClickListener != null) {
                    mPosClickListener.onClick(dialog, which);
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // Touches outside the dialog are ignored. Back still cancels it, which ends in onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling finishes the whole activity instead of returning to it without a choice.
        getActivity().finish();
    }

    private static class AppPermissionsAdapter extends ArrayAdapter<AppPermission> {
        /**
         * Construct the ArrayAdapter object with the items list.
         *
         * @param context context used to inflate the item views
         * @param values  permissions to show
         */
        public AppPermissionsAdapter(Context context, AppPermission[] values) {
            // ArrayAdapter puts each permission's toString() into the permission_text view inside
            // the row layout.
            super(context, R.layout.app_permission_view, R.id.permission_text, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView item = (CheckedTextView) super.getView(position, convertView, parent);
            // Rows are recycled, so the check mark is reset from the permission's current enabled
            // state every time a row is bound.
            item.setChecked(getItem(position).isEnabled());
            return item;
        }
    }
}

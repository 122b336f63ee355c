/*
 * Explains why access is needed before the system permission prompt is shown, then requests the
 * permissions when the user presses OK. The static show methods store the permissions and request
 * code as fragment arguments and swap out any dialog already under the same tag. onCreateDialog
 * filters the permissions down to those still not granted and builds one rationale row per group
 * the system says needs an explanation. On OK, the request goes through RuntimePermissions to the
 * target fragment if one was set, or else to the activity, so the grant result comes back to the
 * same component that showed the dialog.
 */
package com.sonyericsson.album.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog explaining to the user why specific access is required. The provided
 * permissions will be requested through {@link RuntimePermissions} when the
 * dialog is accepted.
 */
public class PreRationaleDialogFragment extends DialogFragment {

    /**
     * Request code given to setTargetFragment so onRequest can route the permission request back
     * to that fragment.
     */
    private static final int REQUEST_PRE_RATIONALE_DIALOG = 1;

    /**
     * A new pre-rationale dialog replaces any one already shown under this tag.
     */
    private static final String TAG_PRE_RATIONALE_DIALOG = "pre_rationale_dialog";

    private static final String PARAM_PERMISSIONS = "permissions";
    private static final String PARAM_REQUEST_CODE = "request_code";

    /**
     * Show a dialog requesting access to the specified permissions
     * and view some rationales. If the user accepts, this dialog will
     * request the permissions.
     *
     * @param activity A valid Activity instance.
     * @param permissions The requested permissions.
     * @param requestCode The request for the permissions.
     */
    static void show(@Nullable Activity activity, @Nullable String[] permissions, int requestCode) {
        // Arguments survive fragment re-creation, so onCreateDialog can rebuild the same dialog.
        Bundle args = new Bundle();
        args.putStringArray(PARAM_PERMISSIONS, permissions);
        args.putInt(PARAM_REQUEST_CODE, requestCode);
        showPreRationaleDialog(activity, args, TAG_PRE_RATIONALE_DIALOG);
    }

    private static void showPreRationaleDialog(
            @Nullable Activity activity,
            @NonNull Bundle args,
            @NonNull String tag) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment preDialog = new PreRationaleDialogFragment();
        preDialog.setArguments(args);
        showPreRationaleDialog(
                fragmentManager,
                (DialogFragment) fragmentManager.findFragmentByTag(tag),
                preDialog,
                tag);
    }

    /**
     * Show a dialog requesting access to the specified permissions
     * and view some rationales. If the user accepts, this dialog will
     * request the permissions.
     *
     * @param fragment  A valid Fragment instance.
     * @param permissions The requested permissions.
     * @param requestCode The request for the permissions.
     */
    static void show(@Nullable Fragment fragment, @Nullable String[] permissions, int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray(PARAM_PERMISSIONS, permissions);
        args.putInt(PARAM_REQUEST_CODE, requestCode);
        showPreRationaleDialog(fragment, args, TAG_PRE_RATIONALE_DIALOG);
    }

    private static void showPreRationaleDialog(
            @Nullable Fragment fragment,
            @NonNull Bundle args,
            @NonNull String tag) {
        // Shown through the activity's fragment manager; the target fragment link is what keeps
        // the fragment as the recipient of the request.
        FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
        DialogFragment preDialog = new PreRationaleDialogFragment();
        preDialog.setTargetFragment(fragment, REQUEST_PRE_RATIONALE_DIALOG);
        preDialog.setArguments(args);
        showPreRationaleDialog(
                fragmentManager,
                (DialogFragment) fragmentManager.findFragmentByTag(tag),
                preDialog,
                tag);
    }

    /**
     * Removal and show share one transaction so an older dialog is replaced in a single step.
     */
    private static void showPreRationaleDialog(
            @NonNull FragmentManager fragmentManager,
            @Nullable DialogFragment existingFragment,
            @NonNull DialogFragment dialogFragment,
            @NonNull String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (existingFragment != null) {
            transaction.remove(existingFragment);
        }
        // Not cancelable, so the only way out is OK, which always starts the request.
        dialogFragment.setCancelable(false);
        dialogFragment.show(transaction, tag);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();
        PackageManager pm = activity.getPackageManager();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        Bundle args = getArguments();
        View view = layoutInflater.inflate(R.layout.permission_pre_rationale_dialog, null, false);

        final String[] permissions = args.getStringArray(PARAM_PERMISSIONS);
        final int requestCode = args.getInt(PARAM_REQUEST_CODE);

        List<PermissionInfo> rationales = new ArrayList<>();

        final List<String> permissionsToRequest = new ArrayList<>();
        Set<CharSequence> handledGroups = new HashSet<>();

        CharSequence permissionGroupName;
        // All ungranted permissions are requested, but a rationale row is added only when the
        // system says to show one and the group has no row yet. A group is marked handled even
        // when no row was added, so if the first permission of a group needs no rationale, later
        // members of that group add none.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) { // Permission is denied
                permissionsToRequest.add(permission);
                PermissionInfo permissionInfo = RuntimePermissions.getPermissionInfo(
                        activity, permission, 0);
                if (permissionInfo != null) {
                    permissionGroupName = RuntimePermissions.getGroupOrPermissionName(permissionInfo);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionInfo.name)
                            && !handledGroups.contains(permissionGroupName)) {
                        rationales.add(permissionInfo);
                    }
                    handledGroups.add(permissionGroupName);
                }
            }
        }

        // The app's label fills both the header text and the title.
        String appLabel = activity.getApplicationInfo().loadLabel(pm).toString();

        TextView rationalesHeaderView = (TextView) view.findViewById(R.id.rationales_header_view);
        rationalesHeaderView.setText(activity.getString(
                R.string.permission_dialog_message_1_txt, appLabel));

        // Set up the list of rationales.
        LinearLayout rationalesLayout = (LinearLayout) view.findViewById(R.id.rationales_layout);
        // Rows are built with the request code so the adapter can pick rationale text for this
        // request.
        RationalesAdapter adapter = new RationalesAdapter(activity, requestCode);
        adapter.setPermissions(rationales);

        int rationalesCount = adapter.getCount();
        Resources res = getResources();
        final int dividerHeight = (int) res.getDimension(R.dimen.rationale_dialog_content_divider_height);
        // Rows are added directly with a Space of divider height between neighbours; two
        // rationales give item, space, item, and none leave the layout empty.
        for (int i = 0; i < rationalesCount; i++) {
            View item = adapter.getView(i, null, rationalesLayout);
            if (i > 0) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, dividerHeight);
                Space space = new Space(activity.getApplicationContext());
                rationalesLayout.addView(space, params);
            }
            rationalesLayout.addView(item);
        }

        // Setting the dialog title.
        CharSequence title = activity.getString(
                R.string.permission_dialog_title_permission_txt, appLabel);

        // Final array so the OK listener can use it after onCreateDialog returns.
        final String[] requestPermissions = new String[permissionsToRequest.size()];
        permissionsToRequest.toArray(requestPermissions);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onRequest(PreRationaleDialogFragment.this, requestPermissions,
                                        requestCode);
                            }
                        })
                .create();
    }

    /**
     * A set target fragment takes priority over the activity; the component passed to
     * RuntimePermissions receives the result with the original request code.
     */
    private void onRequest(DialogFragment dialogFragment, @NonNull String[] permissions,
                           int requestCode) {
        Fragment targetFragment = dialogFragment.getTargetFragment();
        if (targetFragment != null) {
            RuntimePermissions.requestPermissions(targetFragment, permissions, requestCode);
        } else {
            RuntimePermissions.requestPermissions(getActivity(), permissions, requestCode);
        }
    }
}

/*
 * Shows a non-cancelable dialog for permissions the user has refused for good, listing one
 * rationale per permission group that is still not granted. The static show methods pack the
 * permissions and request code into the fragment arguments and replace any dialog already under
 * the same tag in one transaction. onCreateDialog rechecks each permission when the dialog is
 * built, so only permissions still denied are listed and reported back. The positive button opens
 * this app's info screen and the negative button hands the denied permissions to the host
 * activity, if it implements PostRationaleListener.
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
import android.content.Intent;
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

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.IntentFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This dialog fragment is designed to be used when the user has permanently denied access to
 * the requested permissions. It requires a bundle which contains an array of permissions and the
 * request code.
 */
public class PostRationaleDialogFragment extends DialogFragment {

    /**
     * Request code given to setTargetFragment when shown from a Fragment; it differs from the
     * value the pre-rationale dialog uses.
     */
    private static final int REQUEST_POST_RATIONALE_DIALOG = 2;
    /**
     * Every show path and isShown look the dialog up under this tag, so a new post-rationale
     * dialog replaces the old one instead of stacking on it; it differs from the pre-rationale
     * tag, so the two dialogs never replace each other.
     */
    private static final String TAG_POST_RATIONALE_DIALOG = "post_rationale_dialog";

    /**
     * Argument keys written by show and read back in onCreateDialog and isShown.
     */
    private static final String PARAM_PERMISSIONS = "permissions";
    private static final String PARAM_REQUEST_CODE = "request_code";

    /**
     * Stays null unless the host activity implements PostRationaleListener; the buttons then still
     * work but report to no one.
     */
    private PostRationaleListener mListener;

    /**
     * Only the host activity receives these callbacks; a target fragment set by the Fragment
     * variant is not called here.
     */
    public interface PostRationaleListener {
        void onPostRationaleContinued();
        /**
         * Receives the permissions that were still denied when the dialog was built, not the full
         * list passed to show.
         */
        void onPostRationaleCanceled(String[] permissions);
    }

    /**
     * Returns true only if a dialog under the tag exists and its arguments hold the same code; for
     * example, a dialog shown with 1000 matches 1000 but not 1001.
     */
    static boolean isShown(Activity activity, int requestCode) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment postRationaleDialog = fragmentManager
                .findFragmentByTag(TAG_POST_RATIONALE_DIALOG);

        if (postRationaleDialog == null) {
            return false;
        }

        Bundle bundle = postRationaleDialog.getArguments();

        if (!bundle.containsKey(PARAM_REQUEST_CODE)) {
            return false;
        }

        return requestCode == bundle.getInt(PARAM_REQUEST_CODE);
    }

    /**
     * Show a dialog requesting access to the specified permissions, view some rationales and
     * give the user an option to cancel the operation.
     *
     * @param activity A valid Activity instance.
     * @param permissions The requested permissions.
     * @param requestCode The request for the permissions.
     */
    static void show(
            @Nullable Activity activity,
            @Nullable String[] permissions,
            int requestCode) {
        // Storing the inputs as fragment arguments lets Android restore them when it re-creates
        // the fragment, for example after rotation.
        Bundle args = new Bundle();
        args.putStringArray(PARAM_PERMISSIONS, permissions);
        args.putInt(PARAM_REQUEST_CODE, requestCode);
        showPostRationaleDialog(activity, args, TAG_POST_RATIONALE_DIALOG);
    }

    private static void showPostRationaleDialog(
            @Nullable Activity activity,
            @NonNull Bundle args,
            @NonNull String tag) {
        // Uses the activity's own fragment manager, so isShown, which searches the same manager,
        // can find the dialog.
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment postDialog = new PostRationaleDialogFragment();
        postDialog.setArguments(args);
        showPostRationaleDialog(
                fragmentManager,
                (DialogFragment) fragmentManager.findFragmentByTag(tag),
                postDialog,
                tag);
    }

    /**
     * Show a dialog requesting access to the specified permissions, view some rationales and
     * give the user an option to cancel the operation.
     *
     * @param fragment A valid Fragment instance.
     * @param permissions The requested permissions.
     * @param requestCode The request for the permissions.
     */
    static void show(
            @Nullable Fragment fragment,
            @Nullable String[] permissions,
            int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray(PARAM_PERMISSIONS, permissions);
        args.putInt(PARAM_REQUEST_CODE, requestCode);
        showPostRationaleDialog(fragment, args, TAG_POST_RATIONALE_DIALOG);
    }

    private static void showPostRationaleDialog(
            @Nullable Fragment fragment,
            @NonNull Bundle args,
            @NonNull String tag) {
        // Adds the dialog to the hosting activity's fragment manager rather than the fragment's
        // child manager, which keeps the tag lookup in isShown working.
        FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
        DialogFragment postDialog = new PostRationaleDialogFragment();
        postDialog.setTargetFragment(fragment, REQUEST_POST_RATIONALE_DIALOG);
        postDialog.setArguments(args);
        showPostRationaleDialog(
                fragmentManager,
                (DialogFragment) fragmentManager.findFragmentByTag(tag),
                postDialog,
                tag);
    }

    private static void showPostRationaleDialog(
            @NonNull FragmentManager fragmentManager,
            @Nullable DialogFragment existingFragment,
            @NonNull DialogFragment dialogFragment,
            @NonNull String tag) {
        // The old dialog is removed and the new one shown in one transaction, so the user never
        // sees both at once.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (existingFragment != null) {
            transaction.remove(existingFragment);
        }
        // Back and outside taps cannot dismiss it, so it ends only through one of the two buttons.
        dialogFragment.setCancelable(false);
        dialogFragment.show(transaction, tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PostRationaleListener) {
            mListener = (PostRationaleListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        activity.getPackageManager();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        Bundle args = getArguments();
        View view = layoutInflater.inflate(R.layout.permission_post_rationale_dialog, null, false);

        final String[] permissions = args.getStringArray(PARAM_PERMISSIONS);
        final int requestCode = args.getInt(PARAM_REQUEST_CODE);

        List<PermissionInfo> rationales = new ArrayList<>();

        final List<String> deniedPermissions = new ArrayList<>();
        Set<CharSequence> handledGroups = new HashSet<>();

        CharSequence permissionGroupName;
        // Each denied permission goes into the reported list, but only the first one of each group
        // gets a rationale row; if READ_CONTACTS and WRITE_CONTACTS share a group and are both
        // denied, both are reported and one row is shown.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) { // Permission is denied
                deniedPermissions.add(permission);
                PermissionInfo permissionInfo = RuntimePermissions.getPermissionInfo(
                        activity, permission, 0);
                // If no PermissionInfo comes back, the permission is still reported as denied but
                // shows no rationale row.
                if (permissionInfo != null) {
                    permissionGroupName = RuntimePermissions.getGroupOrPermissionName(permissionInfo);
                    if (!handledGroups.contains(permissionGroupName)) {
                        rationales.add(permissionInfo);
                    }
                    handledGroups.add(permissionGroupName);
                }
            }
        }

        CharSequence title = activity.getString(R.string.permission_dialog_title_continue_txt);

        // Set up the list of rationales.
        LinearLayout rationalesLayout = (LinearLayout) view.findViewById(R.id.rationales_layout);
        // The adapter uses the request code to pick the rationale text for each row.
        RationalesAdapter adapter = new RationalesAdapter(activity, requestCode);
        adapter.setPermissions(rationales);

        int rationalesCount = adapter.getCount();
        Resources res = getResources();
        final int dividerHeight = (int) res.getDimension(R.dimen.rationale_dialog_content_divider_height);
        // Items are added directly rather than through a ListView, with a Space of divider height
        // before each item except the first; three rationales give item, space, item, space, item.
        for (int i = 0; i < rationalesCount; i++) {
            View item = adapter.getView(i, null, rationalesLayout);
            if (i > 0) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, dividerHeight);
                Space space = new Space(activity.getApplicationContext());
                rationalesLayout.addView(space, params);
            }
            rationalesLayout.addView(item);
        }

        // Copied into a final array so the Cancel listener can pass it on after onCreateDialog
        // returns.
        final String[] requestPermissions = new String[deniedPermissions.size()];
        deniedPermissions.toArray(requestPermissions);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_dialog_button_go_to_app_info_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onContinue();
                            }
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCancel(requestPermissions);
                            }
                        })
                .create();
    }

    /**
     * Starts the app info screen for this app's package, then notifies the listener, so the
     * callback runs after the launch has been requested.
     */
    private void onContinue() {
        Intent intent = IntentFactory.createAppInfoViewIntent(getActivity().getApplicationContext()
                .getPackageName());
        startActivity(intent);
        if (mListener != null) {
            mListener.onPostRationaleContinued();
        }
    }

    /**
     * Passes on only the permissions found denied when the dialog was built.
     */
    private void onCancel(String[] requestPermissions) {
        if (mListener != null) {
            mListener.onPostRationaleCanceled(requestPermissions);
        }
    }
}

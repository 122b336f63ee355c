package com.sonyericsson.album.util.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for runtime permissions.
 *
 */
public class RuntimePermissions {

    private RuntimePermissions() {
        // Hide constructor.
    }

    /**
     * Check if request is required for the permissions.
     *
     * @param context
     * @param permissionsRequest {@link PermissionsRequest} with the requesting permissions.
     * @return True if request is required. False otherwise.
     */
    static boolean isRequestRequired(Context context, PermissionsRequest permissionsRequest) {
        // A request is needed as soon as any one of the requested permissions is not granted.
        return !arePermissionsGranted(context, permissionsRequest.getPermissions(context));
    }

    /**
     * Check if all the permissions are granted or not.
     *
     * @param context
     * @param permissions
     * @return True if all the permissions are granted. False otherwise.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        // getDeniedPermissions signals "all granted" with null, never with an empty array. An
        // empty input array therefore counts as granted.
        return RuntimePermissions.getDeniedPermissions(context, permissions) == null;
    }

    /**
     * Get not-granted permissions.
     *
     * @param context
     * @param permissions
     * @return Array of not-granted permissions.
     * Or null in case that all the input permissions are granted.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        // Denied permissions keep their input order.
        List<String> deniedPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(permission);
            }
        }
        // Callers test for null, not for zero length. Returning an empty array here would make
        // arePermissionsGranted report false when everything is granted.
        if (!deniedPermissionList.isEmpty()) {
            String[] deniedPermissions = new String[deniedPermissionList.size()];
            deniedPermissionList.toArray(deniedPermissions);
            return deniedPermissions;
        }
        return null;
    }

    /**
     * Get the permission group name which corresponds to the given permission.
     * If a permission group name is not found, return the permission name.
     *
     * @param permissionInfo PermissionInfo
     * @return Permission group name if found, in other case the permission name.
     */
    static String getGroupOrPermissionName(PermissionInfo permissionInfo) {
        String group = permissionInfo.group;
        // A null or empty group falls back to the permission name. For example, a permission
        // without a group is reported under its own name.
        return TextUtils.isEmpty(group) ? permissionInfo.name : group;
    }

    /**
     * Get the permissions for which a rationale should be shown.
     *
     * See shouldShowRequestPermissionRationale():{@link ActivityCompat}
     *
     * @param activity
     * @param permissions Permissions
     * @return permissions which need to show rationale dialog
     */
    public static String[] getRationaleRequiredPermissions(Activity activity,
            String[] permissions) {
        // The result keeps input order. It is null, not an empty array, when no permission needs a
        // rationale.
        List<String> requireRationalePermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                requireRationalePermissions.add(permission);
            }
        }
        // An empty result is returned as null, so callers must null-check.
        if (!requireRationalePermissions.isEmpty()) {
            String[] result = new String[requireRationalePermissions.size()];
            requireRationalePermissions.toArray(result);
            return result;
        }
        return null;
    }

    /**
     * Similar to {@link #getRationaleRequiredPermissions(Activity, String[])}
     * but the requester is {@link Fragment}.
     *
     * @param fragment
     * @param permissions
     * @return Array of the strings of the permission which asking rationale is required.
     */
    public static String[] getRationaleRequiredPermissions(Fragment fragment,
            String[] permissions) {
        // Same contract as the Activity variant: input order is kept, and null means no rationale
        // is needed.
        List<String> requireRationalePermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(fragment, permission)) {
                requireRationalePermissions.add(permission);
            }
        }
        if (!requireRationalePermissions.isEmpty()) {
            String[] result = new String[requireRationalePermissions.size()];
            requireRationalePermissions.toArray(result);
            return result;
        }
        return null;
    }

    /**
     * Get permission group for the given permission.
     *
     * @param context
     * @param permission
     * @return PermissionGroup to which given permission belong to.
     */
    static String getPermissionGroup(Context context, String permission) {
        // Returns null when the permission is unknown to the PackageManager. On API 29 and later
        // the group may be the one set by getPermissionInfo.
        PermissionInfo permissionInfo = getPermissionInfo(
                context, permission, 0);
        return (permissionInfo == null) ? null : permissionInfo.group;
    }

    /**
     * Wrapper method of PackageManager.getPermissionInfo().
     * On API 29 and later, the group of the storage, location and contacts permissions
     * is set to the matching permission group.
     *
     * @param context
     * @param permission Permission String
     * @param flags Additional option flags
     * @return PermissionInfo for the requested permission.
     */
    public static PermissionInfo getPermissionInfo(Context context, String permission, int flags) {
        // Stays null when the lookup throws. The NameNotFoundException is logged, not rethrown.
        PermissionInfo permissionInfo = null;
        try {
            permissionInfo = context.getPackageManager().getPermissionInfo(permission, flags);
            // On API 29 and later, the group field of the returned object is overwritten for the
            // listed permissions. Other permissions keep the group the platform reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Checked before the switch so that a null result is returned without assigning a
                // group.
                if (permissionInfo == null) {
                    return null;
                }
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        permissionInfo.group = Manifest.permission_group.STORAGE;
                        break;

                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        permissionInfo.group = Manifest.permission_group.LOCATION;
                        break;

                    case Manifest.permission.WRITE_CONTACTS:
                    case Manifest.permission.READ_CONTACTS:
                        permissionInfo.group = Manifest.permission_group.CONTACTS;
                        break;

                    // Any other permission keeps its reported group, which may be empty. In that
                    // case getLabel falls back to the permission's own label.
                    default:
                        Logger.w("Unexpected permission : " + permission);
                        break;
                }
            }
        } catch (NameNotFoundException e) {
            Logger.e("NameNotFoundException occurred for the permission : " + permission);
        }
        return permissionInfo;
    }

    /**
     * Check if request from the activity is going on.
     *
     * @param activity
     * @param permissionsRequest {@link PermissionsRequest} with additional request info.
     * @return True if the request is undergoing.
     */
    public static boolean isRequesting(
            Activity activity, PermissionsRequest permissionsRequest) {
        // Counts as requesting only while PostRationaleDialogFragment reports a dialog for this
        // request code.
        return PostRationaleDialogFragment.isShown(
                activity, permissionsRequest.getRequestCode());
    }

    /**
     * Wrapper for #ActivityCompat.requestPermissions().
     *
     * @param activity
     * @param permissions
     * @param requestCode
     */
    static void requestPermissions(
            Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Wrapper for #FragmentCompat.requestPermissions().
     *
     * @param fragment
     * @param permissions
     * @param requestCode
     */
    static void requestPermissions(
            Fragment fragment, String[] permissions, int requestCode) {
        FragmentCompat.requestPermissions(fragment, permissions, requestCode);
    }

    /**
     * Wrapper for PostRationaleDialogFragment.
     *
     * @param activity
     * @param requestResult The result of the permissions request.
     */
    public static void showPostRationaleDialog(
            Activity activity, PermissionsRequestResult requestResult) {
        // Only the denied subset of the result is passed on, with the result's request code.
        RuntimePermissions.showPostRationaleDialog(activity,
                requestResult.getDeniedPermissions(), requestResult.getRequestCode());
    }

    /**
     * Wrapper for PostRationaleDialogFragment.
     *
     * @param activity
     * @param permissions permissions
     * @param requestCode
     */
    static void showPostRationaleDialog(
            Activity activity, String[] permissions, int requestCode) {
        PostRationaleDialogFragment.show(activity, permissions, requestCode);
    }

    /**
     * Wrapper for PostRationaleDialogFragment.
     *
     * @param fragment
     * @param requestResult The result of the permissions request.
     */
    public static void showPostRationaleDialog(
            Fragment fragment, PermissionsRequestResult requestResult) {
        // Only the denied subset of the result is passed on, with the result's request code.
        RuntimePermissions.showPostRationaleDialog(fragment,
                requestResult.getDeniedPermissions(), requestResult.getRequestCode());
    }

    /**
     * Wrapper for PostRationaleDialogFragment.
     *
     * @param fragment
     * @param permissions permissions
     * @param requestCode
     */
    static void showPostRationaleDialog(
            Fragment fragment, String[] permissions, int requestCode) {
        PostRationaleDialogFragment.show(fragment, permissions, requestCode);
    }

    /**
     * Load the label for the permission entity to be suitable for the GUI.
     *
     * @param context
     * @param permissionInfo
     * @return Label loaded from PackageManager.
     */
    public static String getLabel(Context context, PermissionInfo permissionInfo) {
        final PackageManager packageManager = context.getPackageManager();
        String group = permissionInfo.group;
        // Without a group, the permission's own label is used. A null or empty label becomes "".
        if (TextUtils.isEmpty(group)) {
            CharSequence label = permissionInfo.loadLabel(packageManager);
            return TextUtils.isEmpty(label) ? "" : label.toString();
        }
        // An unknown group name is swallowed and handled below as a missing group.
        PermissionGroupInfo permissionGroupInfo = null;
        try {
            permissionGroupInfo = packageManager.getPermissionGroupInfo(group, 0);
        } catch (NameNotFoundException e) {
            // Ignore this.
        }
        // This method never returns null. A missing group yields "".
        if (permissionGroupInfo == null) {
            return "";
        }
        CharSequence groupLabel = permissionGroupInfo.loadLabel(packageManager);
        return TextUtils.isEmpty(groupLabel) ? "" : groupLabel.toString();
    }

    /**
     * Check if this os is supported runtime permission or not.
     *
     * @return true if the platform is supported runtime permission.
     */
    public static boolean isSupported() {
        // Runtime permissions exist from API 23 (M). Below that, permissions are granted at
        // install time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

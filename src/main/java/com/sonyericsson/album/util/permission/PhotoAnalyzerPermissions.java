package com.sonyericsson.album.util.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for requesting Photo Analyzer permissions.
 */
public class PhotoAnalyzerPermissions {

    /** The request code for the runtime permissions request post album startup. */
    public static final int REQUEST_ALBUM_STARTUP = 1000;

    /** The request code for the runtime permissions request post feature upgrade face. */
    public static final int REQUEST_FACE_CONTENT = 1001;

    /** The request code for the runtime permissions request when editing name tags. */
    public static final int REQUEST_NAME_TAGS_EDIT = 1002;

    private PhotoAnalyzerPermissions() {
        // Avoid instantiation
    }

    /**
     * Despite the parameter name, the list passed here holds permission group names, not single
     * permissions.
     */
    private static Intent getRequestIntent(ArrayList<String> permissions, boolean showContinueDialog) {
        Intent intent = new Intent("com.velnenor.photoanalyzer.intent.action.REQUEST_PERMISSION");
        intent.putStringArrayListExtra("com.velnenor.photoanalyzer.intent.extra.PERMISSIONS", permissions);
        intent.putExtra("com.velnenor.photoanalyzer.intent.extra.SHOW_CONTINUE_DIALOG", showContinueDialog);
        return intent;
    }

    /**
     * If no activity handles the intent, the failure is logged and the ActivityNotFoundException
     * is thrown on to the caller.
     */
    private static void requestPermissions(Activity activity, ArrayList<String> permissionGroups, int permissionsRequestCode) {
        try {
            Intent intent = getRequestIntent(permissionGroups, true);
            activity.startActivityForResult(intent, permissionsRequestCode);
        } catch (ActivityNotFoundException e) {
            Logger.e("Got ActivityNotFoundException", e);
            throw e;
        }
    }

    /**
     * Check if the specific request permissions are granted.
     *
     * @param context The context to use for checking permissions.
     * @param requestCode The request code to check permissions for.
     * @return True if the request permissions are granted, else false.
     */
    public static boolean arePermissionsGranted(Context context, int requestCode) {
        // Below M, permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        // Checks Photo Analyzer's own permission state, not this app's. Granted means nothing
        // relevant is left ungranted.
        List<PermissionInfo> permissionInfos = getRequestRequiredPermissions(pm, requestCode);
        return permissionInfos.isEmpty();
    }

    /**
     * Returns PermissionInfo for every permission Photo Analyzer asks for, or an empty list if it
     * asks for none.
     */
    private static List<PermissionInfo> getPermissions(PackageManager pm) {
        ArrayList<PermissionInfo> permissions = new ArrayList<>();
        try {
            PackageInfo photoAnalyzerPackage = pm.getPackageInfo(
                    "com.velnenor.photoanalyzer", PackageManager.GET_PERMISSIONS);
            if (photoAnalyzerPackage.requestedPermissions == null) {
                return permissions;
            }
            for (String permission : photoAnalyzerPackage.requestedPermissions) {
                permissions.add(pm.getPermissionInfo(permission, 0));
            }
            return permissions;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown name in requestedPermissions also throws NameNotFoundException, so it
            // ends up here too. Callers are expected to have checked that Photo Analyzer is
            // available.
            throw new IllegalStateException("PhotoAnalyzer is not installed");
        }
    }

    @NonNull
    private static List<PermissionInfo> getRequestRequiredPermissions(PackageManager pm, int requestCode) {
        List<PermissionInfo> requestPermissions = new ArrayList<>();
        for (PermissionInfo permissionInfo : getPermissions(pm)) {
            String permissionName = permissionInfo.name;
            // Keeps each permission only once, and only if the request code needs it and Photo
            // Analyzer does not hold it yet.
            if (!TextUtils.isEmpty(permissionName)
                    && requires(permissionInfo, requestCode)
                    && !requestPermissions.contains(permissionInfo)
                    && pm.checkPermission(permissionName, "com.velnenor.photoanalyzer")
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permissionInfo);
            }
        }
        return requestPermissions;
    }

    private static boolean requires(PermissionInfo permissionInfo, int requestCode) {
        // Only dangerous permissions are runtime grants. The value must equal PROTECTION_DANGEROUS
        // exactly.
        if (permissionInfo.protectionLevel != PermissionInfo.PROTECTION_DANGEROUS) {
            return false;
        }
        String groupName = permissionInfo.group;
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }
        // Startup asks only for storage. Every other request code, including face content and name
        // tags, also asks for contacts.
        switch (requestCode) {
            case REQUEST_ALBUM_STARTUP:
                if ("android.permission-group.STORAGE".equals(groupName)) {
                    return true;
                }
                break;
            default:
                if ("android.permission-group.STORAGE".equals(groupName)
                        || "android.permission-group.CONTACTS".equals(groupName)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Request permissions of the specified permission group(s) if needed.
     *
     * @param activity The activity to use to check permissions and request permissions.
     * @param permissionsRequestCode The request code to filter what permission groups to check.
     * @return True if permissions has been requested, else false.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, int permissionsRequestCode) {
        // Checked first because getPermissions throws IllegalStateException when Photo Analyzer is
        // missing.
        if (!DependencyManager.isAvailable(activity, AlbumDependency.PHOTO_ANALYZER)) {
            return false;
        }
        if (arePermissionsGranted(activity, permissionsRequestCode)) {
            return false;
        }
        ArrayList<String> permissionGroups = getRequestRequiredGroups(activity, permissionsRequestCode);
        try {
            requestPermissions(activity, permissionGroups, permissionsRequestCode);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        // True means an intent was sent, so the caller should wait for the activity result under
        // this request code.
        return true;
    }

    private static ArrayList<String> getRequestRequiredGroups(Context context, int requestCode) {
        PackageManager pm = context.getPackageManager();
        ArrayList<String> permissionGroups = new ArrayList<>();
        for (PermissionInfo permissionInfo : getRequestRequiredPermissions(pm, requestCode)) {
            String groupName = permissionInfo.group;
            // Several permissions share a group. Each group name is added once, in first-seen
            // order.
            if (!TextUtils.isEmpty(groupName) && !permissionGroups.contains(groupName)) {
                permissionGroups.add(groupName);
            }
        }
        return permissionGroups;
    }
}

package com.velnenor.album.cinema.util;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

/***
 * Utility class for checking permissions.
 */
public class PermissionUtils {

    /***
     * Return TRUE if all storage permission are granted.
     * @param context
     *            the context
     * @return true if storage permission are granted.
     */
    public static boolean hasStoragePermission(Context context) {
        // Both must be granted; READ alone returns false, so callers will request again and the
        // request below asks for both.
        return (ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
                &&
                (ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    /***
     * Request the return of storage permissions.
     * @param activity
     *            the activity that will receive the permission request result
     * @param requestCode
     *            will be passed with permission request result
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        // Both permissions are asked in one call, so the result arrives once under requestCode.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        permission.READ_EXTERNAL_STORAGE,
                        permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    /***
     * Convenience method for getting the localized name of for the READ_EXTERNAL_STORAGE
     * permission.
     * @param context The context
     */
    public static String getStoragePermissionName(Context context) {
        // Stays empty when the permission is unknown or has no label, so callers always get a
        // non-null string.
        String permissionName = "";
        PackageManager pm = context.getPackageManager();
        PermissionInfo stotrageInfo;
        try {
            stotrageInfo = pm.getPermissionInfo(permission.READ_EXTERNAL_STORAGE, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            stotrageInfo = null;
        }
        if (stotrageInfo != null) {
            // Returns the label of the permission's group when it has one, not the permission's
            // own label.
            permissionName = getLabel(context, stotrageInfo);
        }
        return permissionName;
    }

    /***
     * Get the label translation of the permission group that the specified permission belongs to.
     * If we want to get the label translation of permission i.e READ_EXTERNAL_STORAGE,
     * then the label translation for the permission group Storage will be retrieved
     * @param context The context
     * @param permissionInfo The PermissionInfo
     * @return The label translation
     */
    private static String getLabel(Context context, PermissionInfo permissionInfo) {
        PackageManager pm = context.getPackageManager();
        String permissionGroup = permissionInfo.group;
        // Only a permission with no group falls back to its own label.
        if (TextUtils.isEmpty(permissionGroup)) {
            CharSequence label = permissionInfo.loadLabel(pm);
            if (!TextUtils.isEmpty(label)) {
                return label.toString();
            }
            return "";
        }
        // If the group is set but cannot be found or has no label, the result is empty; the
        // permission's own label is not tried.
        PermissionGroupInfo permissionGroupInfo;
        try {
            permissionGroupInfo = pm.getPermissionGroupInfo(permissionGroup, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            permissionGroupInfo = null;
        }
        if (permissionGroupInfo != null) {
            CharSequence label = permissionGroupInfo.loadLabel(pm);
            if (!TextUtils.isEmpty(label)) {
                return label.toString();
            }
        }

        return "";
    }
}

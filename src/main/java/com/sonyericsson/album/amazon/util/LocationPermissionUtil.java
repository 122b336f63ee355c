/*
 * Wraps the fine-location permission: checks whether it is granted, requests it from an activity,
 * loads a readable label for it and keeps a "do not ask again" flag. The flag lives in the default
 * shared preferences. setDoNotAskAgainLocationPermission can only set it to true, and
 * isDoNotAskAgainLocationPermission reads it with false as the default.
 */
package com.sonyericsson.album.amazon.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.sonyericsson.album.amazon.debug.logging.Logger;

public class LocationPermissionUtil {

    public static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    private static final String PREF_KEY_DO_NOT_ASK_AGAIN = "pref_key_do_not_ask_again";

    /**
     * Returns an empty string when there is no package manager or the permission or group is not
     * found. Otherwise, before Q it uses the label of the permission's group, or the permission's
     * own label if it has no group. From Q on it uses the label of the platform location group.
     */
    public static String getLocationPermissionLabel(Context context) {
        CharSequence permissionLabel = "";
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return permissionLabel.toString();
        }

        try {
            PermissionInfo permInfo = packageManager.getPermissionInfo(LOCATION_PERMISSION, PackageManager.GET_META_DATA);
            if (permInfo != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Prefer the permission group label when the permission belongs to a group
                    if (permInfo.group != null) {
                        PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(
                                permInfo.group, PackageManager.GET_META_DATA);
                        permissionLabel = groupInfo.loadLabel(packageManager);
                    } else {
                        permissionLabel = permInfo.loadLabel(packageManager);
                    }
                } else {
                    // Looks up the platform location group by name instead of using
                    // permInfo.group.
                    PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(
                            Manifest.permission_group.LOCATION, PackageManager.GET_META_DATA);
                    permissionLabel = groupInfo.loadLabel(packageManager);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The label stays empty, so callers get "" instead of an exception.
            Logger.e("getLocationPermissionLabel(), Permission Not Found : " + e.toString());
        }
        return permissionLabel.toString();
    }

    public static boolean isDoNotAskAgainLocationPermission(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_DO_NOT_ASK_AGAIN, false);
    }

    public static boolean isGranted(@NonNull Context context) {
        // Before M, permissions are granted at install time, so the check always reports granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(LOCATION_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public static void requestPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[] {LOCATION_PERMISSION }, requestCode);
    }

    public static void setDoNotAskAgainLocationPermission(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREF_KEY_DO_NOT_ASK_AGAIN, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in this process sees true.
        editor.apply();
    }
}

package com.sonyericsson.album.dashboard.plugins.extension;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class that manages information from Dashboard Extensions.
 */
public class ExtensionManager {

    private ExtensionManager() {
    }

    /**
     * Gets a list of all ResolveInfo.
     *
     * @param context the context
     * @param intentAction the intent action to match with extensions.
     * @return a List of ResolveInfo matching the specified filter.
     */
    public static List<ResolveInfo> getActivities(Context context, String intentAction) {
        Intent intent = new Intent(intentAction);
        List<ResolveInfo> l = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_META_DATA);
        // A null result becomes an empty list, so callers can iterate without a null check.
        if (l == null) {
            l = Collections.emptyList();
        } else {
            // Invalid entries are removed in place through the iterator, so the list returned by
            // PackageManager is itself modified and returned.
            for (Iterator<ResolveInfo> iter = l.iterator(); iter.hasNext();) {
                ResolveInfo info = iter.next();
                if (!ExtensionManager.isValidExtension(context, info.activityInfo)) {
                    Log.i("Album", "Extension " + info.activityInfo.packageName
                            + " lacks DashboardExtensionAPI permission!");
                    iter.remove();
                }
            }
        }
        return l;
    }

    /**
     * Checks if an activity is a valid extension and has correct metadata.
     *
     * @param context the context
     * @param activityInfo the ActivityInfo to check
     * @return true if metadata resources exist in the Activity and is a valid extension
     */
    public static final boolean isValidExtension(Context context, ActivityInfo activityInfo) {
        // Metadata is checked first because it needs no PackageManager call. The permission lookup
        // runs only for activities that pass.
        return extensionHasCorrectMetadata(activityInfo) && extensionHasPermission(context, activityInfo);
    }

    /**
     * Checks if an activity has the correct metadata.
     *
     * @param activityInfo the ActivityInfo object to check
     * @return true if metadata resources exist in the Activity, false otherwise
     */
    private static final boolean extensionHasCorrectMetadata(ActivityInfo activityInfo) {
        // metaData is filled only when the ActivityInfo was fetched with GET_META_DATA. Otherwise
        // it is null and the activity is rejected.
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            int backgroundID = metaData.getInt(DashboardExtension.TILE_BACKGROUND_ICON, -1);
            int titleID = metaData.getInt(DashboardExtension.TILE_TITLE, -1);
            // -1 mirrors ExtensionDashboardItem.NO_VALUE; keep the two in step. The small icon and
            // info are not required here.
            return backgroundID != -1 && titleID != -1;
        }
        return false;
    }

    /**
     * Checks if an Activity has permission to launch.
     *
     * @param context the context
     * @param activityInfo the ActivityInfo
     * @return true if this activity is allowed to be launched from the extension
     */
    private static final boolean extensionHasPermission(Context context, ActivityInfo activityInfo) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(activityInfo.packageName,
                    PackageManager.GET_PERMISSIONS);
            // Checks that the package requests TILES_PERMISSION in its manifest and that it was
            // granted. A package requesting no permissions has a null array and is rejected.
            return pi.requestedPermissions != null
                    && Arrays.asList(pi.requestedPermissions)
                            .contains(DashboardExtension.TILES_PERMISSION)
                    && context.getPackageManager().checkPermission(
                            DashboardExtension.TILES_PERMISSION, activityInfo.packageName)
                            == PackageManager.PERMISSION_GRANTED;
        } catch (PackageManager.NameNotFoundException e) {
            // A package uninstalled between the query and this check counts as invalid.
            return false;
        }
    }
}

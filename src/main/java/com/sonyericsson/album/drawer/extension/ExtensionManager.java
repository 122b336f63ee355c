package com.sonyericsson.album.drawer.extension;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class to ease handling of drawer extensions.
 */
public class ExtensionManager {
    /**
     * Constant describing the white list of allowed package prefixes.
     */
    private static final String[] WHITELIST = {"com.nttdocomo.", "jp.co.nttdocomo.", "com.velnenor."};

    /**
     * Path pointing to application installed folder for product mode.
     */
    private static final String SYSTEM_PRODUCT_APPLICATION_PATH = "system/etc/product/applications";

    /**
     * Path pointing to application installed folder for customization mode.
     */
    private static final String SYSTEM_CUSTOMIZATON_APPLICATION_PATH = "system/etc/customization/applications";

    /**
     * Static helpers only; never instantiated.
     */
    private ExtensionManager() {
    }

    /**
     * @param context Context
     * @return The list of current available album tile extensions.
     */
    public static List<ResolveInfo> getAlbumTileActivities(Context context) {
        // Collections.emptyList is immutable, so callers must not modify the returned list. Only
        // the queried list on the normal path is mutable.
        if (!DependencyManager.isAvailable(context,
                AlbumDependency.DRAWER_EXTENSION_AVAILABILITY)) {
            return Collections.emptyList();
        }
        Intent intent = new Intent("com.velnenor.media.dashboard.ACTION_VIEW_ALBUM_TILE");
        PackageManager packageManager = context.getPackageManager();
        // GET_META_DATA is required; without it activityInfo.metaData is null and every activity
        // fails isValidExtension.
        List<ResolveInfo> queriedActivities = packageManager.queryIntentActivities(intent,
                PackageManager.GET_META_DATA);
        if (queriedActivities == null) {
            return Collections.emptyList();
        }
        // Removal goes through the iterator to avoid ConcurrentModificationException while
        // filtering in place.
        Iterator<ResolveInfo> iterator = queriedActivities.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            if (!ExtensionManager.isValidExtension(context, resolveInfo.activityInfo)) {
                Logger.i("Extension " + resolveInfo.activityInfo.packageName
                        + " lacks DashboardExtensionAPI permission!");
                iterator.remove();
            }
        }
        return queriedActivities;
    }

    /**
     * Check if an application is currently approved to be used as extension.
     * In order to be a trusted extension, one of different second
     * authentication is needed when checking application credentials
     *
     * @param context Context
     * @param applicationInfo the ApplicationInfo related to the package to check
     *            credentials of
     * @return true if an extension is considered as safe, false otherwise.
     */
    public static boolean isApprovedExtension(Context context,
            ApplicationInfo applicationInfo) {
        // The checks short-circuit on the first true. isPreloadedOnData runs first and scans two
        // directories, parsing every archive in them, on each call.
        return isPreloadedOnData(context, applicationInfo)
               || isSystemApp(applicationInfo)
               || isRunningAsAlbumUser(context, applicationInfo)
               || isWhiteListedApp(context, applicationInfo);
    }

   /**
    * Check if an activity is a valid extension, i.e. it has the required metadata and its
    * package requests the tile access permission and was granted it.
    *
    * @param context Context
    * @param activityInfo the ActivityInfo related to the activity to check
    * @return true if the extension is valid, false otherwise.
    */
   public static final boolean isValidExtension(Context context, ActivityInfo activityInfo) {
       // Metadata is checked first, so the package lookup is skipped for activities that lack it.
       return extensionHasCorrectMetadata(activityInfo) && extensionHasPermission(context, activityInfo);
   }

   /**
    * Both BACKGROUND_ICON and TITLE must be present (-1 means absent); SMALL_ICON is optional. An
    * activity with no metadata at all is invalid.
    */
   private static final boolean extensionHasCorrectMetadata(ActivityInfo activityInfo) {
       Bundle meta = activityInfo.metaData;
       if (meta != null) {
           int iconResId = meta.getInt(
                   "com.velnenor.media.dashboard.BACKGROUND_ICON", -1);
           int nameResId = meta.getInt("com.velnenor.media.dashboard.TITLE", -1);
           if (iconResId != -1 && nameResId != -1) {
               return true;
           }
       }
       return false;
   }

   private static final boolean extensionHasPermission(Context context, ActivityInfo activityInfo) {
       try {
           // This tests that the package requests the permission in its manifest and that it was
           // granted. requestedPermissions is null when the package requests none.
           PackageInfo packageInfo = context.getPackageManager().getPackageInfo(activityInfo.packageName, PackageManager.GET_PERMISSIONS);
           return (packageInfo.requestedPermissions != null
                   && Arrays.asList(packageInfo.requestedPermissions)
                           .contains("com.velnenor.media.permission.TILES_ACCESS")
                   && context.getPackageManager().checkPermission(
                           "com.velnenor.media.permission.TILES_ACCESS", activityInfo.packageName)
                           == PackageManager.PERMISSION_GRANTED);

       }
       catch (PackageManager.NameNotFoundException nnfe) {
           // A package that cannot be found counts as not valid.
           return false;
       }
   }


    /**
     * Checks if an application is pre-loaded on DATA.
     * @param context Context
     * @param applicationInfo the ApplicationInfo related to the package to check
     *            credentials of
     * @return true if application is pre-installed on DATA
     */
    private static boolean isPreloadedOnData(Context context, ApplicationInfo applicationInfo) {
        boolean returnValue = getPreloadedDataPackages(context).contains(
                applicationInfo.packageName);
        Logger.d("isDataPreloaded " + applicationInfo.packageName + " ? " + returnValue);
        return returnValue;
    }

    /**
     * Returns the package names of the applications pre-installed on DATA.
     * @param context Context
     */
    private static Set<String> getPreloadedDataPackages(Context context) {
        // Nothing is cached; the set is rebuilt from disk on every call.
        Set<String> preInstalledDataSet = new HashSet<String>();
        extractPackages(context, preInstalledDataSet, SYSTEM_PRODUCT_APPLICATION_PATH);
        extractPackages(context, preInstalledDataSet, SYSTEM_CUSTOMIZATON_APPLICATION_PATH);
        Logger.d("getPreloadedDataPackages - " + preInstalledDataSet.toString());
        return preInstalledDataSet;
    }

    /**
     * Extracts the package names of the application available in a given path.
     * @param context Context
     * @param result set to hold the results
     * @param path to be analyzed
     */
    private static void extractPackages(Context context, Set<String> result, String path) {
        File folder = new File(path);
        // list() returns null when the folder is missing or not a directory, and then nothing is
        // added.
        String[] installedApps = folder.list();
        PackageManager packageManager = context.getPackageManager();
        if (installedApps != null) {
            for (String application : installedApps) {
                // The package name declared inside each archive is used, not the file name.
                // Entries that do not parse as packages return null and are skipped.
                PackageInfo pInfo = packageManager.getPackageArchiveInfo(
                        folder.getAbsolutePath() + "/" + application, 0);
                if (pInfo != null) {
                    result.add(pInfo.packageName);
                }
            }
        }
    }

    /**
     * Check if an application is running as album.
     *
     * @param context Context
     * @param applicationInfo the ApplicationInfo related to the package to check
     *            credentials of
     * @return if it runs as album.
     */
    private static boolean isRunningAsAlbumUser(Context context, ApplicationInfo applicationInfo) {
        // Equal uids mean the app shares the album's Linux user, as the album itself or through a
        // shared user id.
        boolean returnValue = (applicationInfo.uid == context.getApplicationInfo().uid);
        Logger.d("isRunningAsAlbumUser " + applicationInfo.packageName + " ? " + returnValue);
        return returnValue;
    }

    /**
     * Check if an application is a system app.
     *
     * @param applicationInfo the ApplicationInfo related to the package to check
     *            credentials of
     * @return if it is a system app.
     */
    private static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // FLAG_UPDATED_SYSTEM_APP keeps a system app that received an update counted as a system
        // app.
        boolean returnValue = ((applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0);
        Logger.d("isSystemApp " + applicationInfo.packageName + " ? " + returnValue);
        return returnValue;
    }

    /**
     * Check if an application is part of the allowed white list.
     *
     * @param context Context
     * @param applicationInfo the ApplicationInfo related to the package to check
     *            credentials of
     * @return if it is whitelisted or not.
     */
    private static boolean isWhiteListedApp(Context context, ApplicationInfo applicationInfo) {
        boolean returnValue = false;

        for (String packageName : WHITELIST) {
            // Every prefix ends with a dot, so only packages inside that namespace match, not
            // names that merely begin with the same letters. Any app can take such a name, so it
            // also has to be signed with the album's own certificate.
            if (applicationInfo.packageName.startsWith(packageName)
                    && context.getPackageManager().checkSignatures(context.getPackageName(),
                            applicationInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                returnValue = true;
                break;
            }
        }
        Logger.d("isWhiteListedApp " + applicationInfo.packageName
                + " ? " + returnValue);
        return returnValue;
    }
}

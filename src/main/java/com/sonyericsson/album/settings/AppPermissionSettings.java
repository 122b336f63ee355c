package com.sonyericsson.album.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.preferences.Preferences;
import com.sonyericsson.album.online.accounts.AccountHandlerServiceLauncher;
import com.sonyericsson.album.util.ProcessUtil;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.RuntimePermissions;
import com.sonyericsson.album.util.preferences.AlbumPreferences;

/**
 * Class that can be used for getting and setting app permissions
 * of ChinaTypeApproval. Each permission should be stored as
 * a separate preference with boolean value.
 */
public class AppPermissionSettings {

    /**
     * In-memory copy of the network permission, local to this process. It starts false and changes
     * only through setAppPermissions and setNetworkPermission; it is not read back from storage.
     */
    private static Boolean sIsNetworkGranted = false;
    private static final String APP_PERMISSIONS_AT_STARTUP = "app permissions at startup";

    /**
     * Checks state of app permissions at startup app enabler.
     *
     * @param context the context
     * @param defaultValue The default value.
     * @return false if ChinaTypeApproval is not available, otherwise the stored
     *         value, or defaultValue if no preference exists.
     */
    public static boolean getAppPermissionsAtStartup(Context context, boolean defaultValue) {
        // Short-circuits: without the CHINA_TYPE_APPROVAL dependency the stored value is never
        // read and the result is false.
        return DependencyManager.isAvailable(context, AlbumDependency.CHINA_TYPE_APPROVAL)
                && PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(APP_PERMISSIONS_AT_STARTUP, defaultValue);
    }

    /**
     * Set app permissions at startup app enabler.
     *
     * @param context the context
     * @param enabled The value to set.
     */
    public static void setAppPermissionsAtStartupEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(APP_PERMISSIONS_AT_STARTUP, enabled).apply();
    }

    /**
     * Get all special permissions of ChinaTypeApproval.
     * Temaplate of permissions is in @array/appPermissions.
     *
     * @param context The context.
     * @return The array of permissions.
     */
    public static AppPermission[] getAppPermissions(Context context) {
        AppPermission[] appPermissions;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        String[] titles = res.getStringArray(R.array.appPermissions);
        String[] permissionKeys = res.getStringArray(R.array.appPermissionsPreferencesKeys);
        appPermissions = new AppPermission[titles.length];

        for (int index = 0, count = titles.length; index < count; index++) {
            appPermissions[index] = new AppPermission(titles[index],
                                                      prefs.getBoolean(permissionKeys[index], true));
        }
        return appPermissions;
    }

    /**
     * Set all special permissions
     * Template of permissions is in @array/appPermissions.
     *
     * @param context The context.
     * @param listPermission The list of permissions
     */
    public static void setAppPermissions(Context context, AppPermission[] listPermission) {
        String[] permissionKeys = context.getResources()
                                         .getStringArray(R.array.appPermissionsPreferencesKeys);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // listPermission is matched to keys by index. Its order must follow
        // appPermissionsPreferencesKeys, and it must not be longer than that array.
        for (int i = 0, count = listPermission.length; i < count; i++) {
            // The network entry also refreshes the cached flag that isAuthorized uses when startup
            // permissions are on. The multi-process store is not written here.
            if (context.getString(Permission.WIFI_MOBILE_DATA.getPrefId())
                       .equals(permissionKeys[i])) {
                sIsNetworkGranted = listPermission[i].isEnabled();
            }
            editor.putBoolean(permissionKeys[i], listPermission[i].isEnabled());
        }
        editor.apply();
    }

    /**
     * Checks if an app is authorized to access given permissions.
     *
     * @param context     the context to use to check permissions.
     * @param permissions The permissions that we are interested in.
     * @return True if the application is authorized, false otherwise.
     */
    public static boolean isAuthorized(Context context, Permission... permissions) {
        // With no permissions passed, the result is true.
        boolean allPermissionsGranted = true;
        // With runtime permission support, only WIFI_MOBILE_DATA is checked and other permissions
        // pass. Without it, every permission is also checked against its stored preference.
        if (RuntimePermissions.isSupported()) {
            for (Permission permission : permissions) {
                if (permission == Permission.WIFI_MOBILE_DATA) {
                    // Startup permissions off: the stored preference decides. On: the cached flag
                    // from this process decides.
                    if (!getAppPermissionsAtStartup(context, false)) {
                        allPermissionsGranted &= isAppPermissionGranted(context, permission);
                    } else {
                        allPermissionsGranted &= sIsNetworkGranted;
                    }
                }
                // Stops at the first denied permission; the result cannot become true again.
                if (!allPermissionsGranted) {
                    break;
                }
            }
        } else {
            for (Permission permission : permissions) {
                if (permission == Permission.WIFI_MOBILE_DATA) {
                    if (!getAppPermissionsAtStartup(context, false)) {
                        allPermissionsGranted &= isAppPermissionGranted(context, permission);
                    } else {
                        allPermissionsGranted &= sIsNetworkGranted;
                    }
                }
                // For WIFI_MOBILE_DATA this is a second check, so both the branch above and the
                // stored preference must be true.
                allPermissionsGranted = allPermissionsGranted & isAppPermissionGranted(context, permission);
            }
        }
        return allPermissionsGranted;
    }

    private static boolean isAppPermissionGranted(@NonNull Context context, @NonNull Permission permission) {
        // True when the dependency is absent. An unset key then counts as granted without the
        // dependency and as denied with it.
        boolean isChinaVersion = !DependencyManager.isAvailable(context, AlbumDependency.CHINA_TYPE_APPROVAL);
        return isAppPermissionGranted(context, permission, isChinaVersion);
    }

    /**
     * Checks app permission preference
     *
     * @param context The context
     * @param permission permission to check
     * @param defaultValue default value to use
     * @return true if permission granted
     */
    public static boolean isAppPermissionGranted(@NonNull Context context, @NonNull Permission permission, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(permission.getPrefId()), defaultValue);
    }

    /**
     * Set single app permission preference
     */
    public static void setAppPermission(Context context, Permission permission, boolean permit) {
        // Only the default shared preferences are written. The cached flag and the multi-process
        // store stay unchanged.
        String permissionKey = context.getString(permission.getPrefId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permissionKey, permit);
        editor.apply();
    }

    /**
     * Set network permission preference.
     */
    public static void setNetworkPermission(@NonNull Context context, String preferenceKey, boolean checked) {
        // Keys other than the network permission are ignored entirely.
        if (context.getString(Permission.WIFI_MOBILE_DATA.getPrefId())
                .equals(preferenceKey)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            sIsNetworkGranted = checked;
            editor.putBoolean(preferenceKey, sIsNetworkGranted);
            editor.apply();
            // Mirrored into AlbumPreferences so that isNetworkGranted in other processes sees the
            // change.
            setNetworkPermissionForMultiProcess(context, preferenceKey, sIsNetworkGranted);
            // Only granting triggers the account refresh; revoking does not.
            if (checked) {
                AccountHandlerServiceLauncher.accountChanged(context);
            }
        }
    }

    private static void setNetworkPermissionForMultiProcess(@NonNull Context context, String preferenceKey, boolean checked) {
        Preferences pref = AlbumPreferences.getPreferences(context);
        pref.edit().putBoolean(preferenceKey, checked).apply();
    }

    /**
     * Check if network permission is granted.
     * Used mainly because application is divided to multiple processes.
     *
     * @return true if network permission is granted
     */
    public static boolean isNetworkGranted(@NonNull Context context) {
        String processName = ProcessUtil.getCurrentProcessName(context);
        // If the process name cannot be determined, network access is reported as not granted.
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        if (context.getPackageName().equals(processName)) {
            // In this process, use AppPermissionSettings.
            return isAuthorized(context, Permission.WIFI_MOBILE_DATA);
        } else {
            // Other process, use Preferences
            Preferences pref = AlbumPreferences.getPreferences(context);
            String networkPref = context.getString(Permission.WIFI_MOBILE_DATA.getPrefId());
            // In other processes a missing key counts as granted. Only an explicitly stored false
            // denies.
            return !pref.contains(networkPref) || pref.getBoolean(networkPref, false);
        }
    }
}

package com.sonyericsson.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.ResourcesNotLoadedException;

/**
 * Utility class for reading version information about the client.
 */
public final class AlbumVersion {

    /**
     * Defaults returned when the preferences hold no saved value, for example on first launch.
     */
    private static final String NO_BUILD_VERSION_SAVED = "no_build_version_saved";

    private static final int NO_APP_VERSION_SAVED = -1;

    private static final String UNKNOWN_VERSION = "unknown";

    private static Version sVersion;

    private AlbumVersion() {
    }

    /**
     * Gets the application version information. Will always get version information
     * correctly, but will get it slower the first time it is called. Subsequent calls will
     * return immediately.
     * @param context Context to be able to access the version information for the caller
     * @return the version of Album.
     */
    public static synchronized Version getInstance(Context context) {
        // Loaded once and cached. A Context passed on later calls is ignored. Synchronization
        // makes concurrent first callers share one instance.
        if (sVersion == null) {
            sVersion = getVersion(context);
        }
        return sVersion;
    }

    /**
     * Gets the application version information without loading it.
     * @return the version or null if it has not been loaded yet, for eg when called before
     * calling {@link #getInstance}
     */
    public static synchronized Version getVersion() {
        return sVersion;
    }

    private static Version getVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        Resources resources = Preconditions.checkNotNull(context.getResources(),
                ResourcesNotLoadedException.class);
        // Reads NO_APP_VERSION_SAVED (-1) when no code was stored.
        int savedAppVersionCode = prefs.getInt(resources.getString(R.string.prefs_app_version_code_key),
                NO_APP_VERSION_SAVED);
        String savedBuildFingerprint =
                prefs.getString(resources.getString(R.string.prefs_build_version_name_key),
                        NO_BUILD_VERSION_SAVED);

        int versionCode = getVersionCode(packageManager, packageName);
        String versionName = getVersionName(packageManager, packageName);
        // Pairs the installed values with the ones saved earlier. Build.DISPLAY is the current
        // system build string.
        return new Version(versionName, versionCode, savedAppVersionCode,
                Build.DISPLAY, savedBuildFingerprint);
    }

    private static int getVersionCode(PackageManager packageManager, String packageName) {
        // Stays 0 if the own-package lookup fails. The failure is only logged, not rethrown.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Could not get version code", e);
        }
        return versionCode;
    }

    private static String getVersionName(PackageManager packageManager, String packageName) {
        // Kept as "unknown" only when the lookup throws. A successful lookup overwrites it, even
        // with null.
        String versionName = UNKNOWN_VERSION;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Could not get version name", e);
        }
        return versionName;
    }
}

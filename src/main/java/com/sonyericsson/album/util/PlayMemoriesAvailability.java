package com.sonyericsson.album.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.PlayMemoriesServiceAvailability;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

/**
 * PlayMemories availability
 */
public final class PlayMemoriesAvailability {

    private PlayMemoriesAvailability() {
    }

    /**
     * Evaluates, if PlayMemories is available in general.
     *
     * @param context for checking availability.
     * @return true if the app can be used, i.e. has right flavour and required permissions.
     */
    public static boolean isAvailable(Context context) {
        // Forced termination or a missing dependency returns false before any permission, service
        // or restriction check.
        if (PlayMemoriesUtils.isForcePmoFunctionTerminated(context)
                || !DependencyManager.isAvailable(context, Dependency.PLAYMEMORIES_AVAILABILITY)) {
            return false;
        }

        // Order matters. isServiceAvailable runs only when the earlier alternatives are false,
        // because it may launch a background availability task.
        return AppPermissionSettings.isAuthorized(context, Permission.WIFI_MOBILE_DATA, Permission.LOCATION)
                && (DeviceManufacturer.isThirdParty()
                || DependencyManager.isAvailable(context, Dependency.PLAYMEMORIES_PLUGIN_INSTALLED)
                || isServiceAvailable(context))
                && !RestrictedUserUtil.isUserRestricted(context);
    }

    /**
     * Evaluates, if PlayMemories is available in general, without any server connectivity.
     *
     * @param context for checking availability.
     * @return true if the required permissions are authorized and the stored service
     * availability flag is set, false otherwise.
     */
    public static boolean isAvailableOfflineCheck(Context context) {
        // Uses only the stored flag and never starts a service query, unlike isAvailable. The flag
        // is false when it was never written.
        if (!AppPermissionSettings.isAuthorized(context, Permission.WIFI_MOBILE_DATA, Permission.LOCATION)) {
            return false;
        }
        //Service is available when the stored service availability flag is set to true.
        String prefKey = context.getString(R.string.prefs_playmemories_service_available);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, false);
    }

    private static boolean isServiceAvailable(Context context) {
        boolean available = PlayMemoriesServiceAvailability.isAvailableInPref(context);
        // A task is launched only when the cached flag is false and the timing check allows it.
        // This call still returns the cached value.
        if (!available && PlayMemoriesServiceAvailability.isTimeToGetServiceAvailability(context)) {
            PlayMemoriesServiceAvailability.launchGetServiceAvailabilityTask(context);
        }
        return available;
    }

}

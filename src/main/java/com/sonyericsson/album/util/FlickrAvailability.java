package com.sonyericsson.album.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sonyericsson.album.online.socialcloud.flickr.FlickrAuthenticatorService;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;

/**
 * Helper class for enabling the Flickr authenticator service.
 */
public final class FlickrAvailability {

    private FlickrAvailability() {
    }

    /**
     * Enables Flickr.
     *
     * @param context The context for interaction with Android platform
     */
    public static void enableFlickr(Context context) {
        // Only an explicitly DISABLED state is changed; DEFAULT and ENABLED are left untouched.
        if (isFlickrAuthenticatorServiceDisabled(context)) {
            enableFlickrAuthenticatorService(context, true);
        }
    }

    /**
     * Tells whether Flickr can be offered: the user allows network use and is not a restricted
     * user. It does not look at the authenticator's own state, which follows this answer.
     *
     * @param context The context for interaction with Android platform
     * @return true if Flickr is available
     */
    public static boolean isAvailable(Context context) {
        return AppPermissionSettings.isAuthorized(context, Permission.WIFI_MOBILE_DATA)
                && !RestrictedUserUtil.isUserRestricted(context);
    }

    /**
     * Disables Flickr.
     *
     * @param context The context for interaction with Android platform
     */
    public static void disableFlickr(Context context) {
        // Only a component that is not already disabled is changed.
        if (!isFlickrAuthenticatorServiceDisabled(context)) {
            enableFlickrAuthenticatorService(context, false);
        }
    }

    /**
     * Enables Flickr if it does not have a setting from before.
     *
     * @param context The context for interaction with Android platform
     */
    public static void enableFlickrWhenDefault(Context context) {
        // Only the DEFAULT state, meaning never set at runtime, is changed, so an earlier explicit
        // disable is kept.
        if (isFlickrAuthenticatorServiceDefault(context)) {
            enableFlickrAuthenticatorService(context, true);
        }
    }

    private static synchronized boolean isFlickrAuthenticatorServiceDisabled(Context context) {
        ComponentName authenticatorServiceComponentName = new ComponentName(context, FlickrAuthenticatorService.class);
        PackageManager packageManager = context.getPackageManager();
        int componentEnabledSetting = packageManager.getComponentEnabledSetting(authenticatorServiceComponentName);
        return PackageManager.COMPONENT_ENABLED_STATE_DISABLED == componentEnabledSetting;
    }

    private static synchronized boolean isFlickrAuthenticatorServiceDefault(Context context) {
        ComponentName componentName = new ComponentName(context, FlickrAuthenticatorService.class);
        int componentEnabledSetting = context.getPackageManager().getComponentEnabledSetting(componentName);
        return componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    private static synchronized void enableFlickrAuthenticatorService(Context context, boolean enable) {
        ComponentName componentName = new ComponentName(context, FlickrAuthenticatorService.class);
        enableComponent(context, enable, componentName);
    }

    private static void enableComponent(Context context, boolean enabled, ComponentName componentName) {
        PackageManager packageManager = context.getPackageManager();
        // false maps to DISABLED, not back to DEFAULT, so enableFlickrWhenDefault would not act on
        // it afterwards.
        int enableState = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the running app process alive while the component state changes.
        packageManager.setComponentEnabledSetting(componentName, enableState, PackageManager.DONT_KILL_APP);
    }
}

/*
 * Caches the app's default SharedPreferences in a static field and turns off two optional plugin
 * packages through PackageManager. loadSharedPrefs must run before getSharedPrefs or
 * editSharedPrefsAsync, because both read the cached instance. disableApplications passes each
 * plugin to disablePlugin. disablePlugin asks DependencyManager whether the package is installed
 * and whether its disabled flag is already available, and only then sets the package state to
 * disabled.
 */
package com.sonyericsson.album.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

/**
 * Class for handling generic settings of the plugins and the application
 * sharedPrefs
 */
public final class ApplicationSettings {

    /**
     * Null until loadSharedPrefs runs. It is shared by every caller in the process, and a second
     * load replaces it.
     */
    private static SharedPreferences sSharedPrefs = null;

    private ApplicationSettings() {
    }

    /**
     * Both return values are ignored, so callers can't tell which plugins, if any, were disabled.
     * Plugins that are absent or already flagged as disabled are skipped.
     */
    public static void disableApplications(Context ctx) {
        disablePlugin(ctx, Plugins.CAMERA_AUTO_UPLOAD);
        disablePlugin(ctx, Plugins.PLAY_MEMORIES_PLUGIN);
    }

    /**
     * Edit a boolean sharedPreferences asynchronously.
     * @param key The key to set.
     * @param value The boolean to associate with the key.
     */
    public static void editSharedPrefsAsync(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a failed write is not reported here.
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Loads the shared preferences for this app.
     * <p>
     * Only needs to be run once for the whole application.
     */
    public static void loadSharedPrefs(Context context) {
        sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Make sure loadSharedPrefs() has been run before calling this, otherwise
     * the precondition check fails.
     */
    public static SharedPreferences getSharedPrefs() {
        Preconditions.checkNotNull(sSharedPrefs, "Preferences must be loaded " +
                "prior to access.");
        return sSharedPrefs;
    }

    private static boolean disablePlugin(Context ctx,
            Plugins plugin) {
        // Stays false when the plugin is missing or already flagged as disabled. It becomes true
        // when a disable request is made, even if that request later fails with a
        // SecurityException that the callee logs.
        boolean ret = false;
        if (isInstalled(ctx, plugin) && !isDisabledByApp(ctx, plugin)) {
            setApplicationEnabledSetting(ctx, plugin, false);
            ret = true;
        }
        return ret;
    }

    @SuppressWarnings("unused")
    private static String getReadableEnabledSettingName(Context ctx,
            Plugins plugin) {
        String name;
        if (isInstalled(ctx, plugin)) {
            int settingsId = ctx.getPackageManager()
                    .getApplicationEnabledSetting(plugin.PACKAGE_NAME);
            switch (settingsId) {
                case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                    name = "COMPONENT_ENABLED_STATE_DEFAULT";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    name = "COMPONENT_ENABLED_STATE_ENABLED";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    name = "COMPONENT_ENABLED_STATE_DISABLED";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    name = "COMPONENT_ENABLED_STATE_DISABLED_USER";
                    break;
                default:
                    name = "Unkown application setting + " + settingsId;
            }
        } else {
            name = plugin.name() + " was not installed : "
                    + plugin.PACKAGE_NAME;
        }
        return name;
    }

    private static boolean isInstalled(Context ctx,
            Plugins plugin) {
        // Each plugin maps to its own installed flag in DependencyManager. A constant without a
        // case here keeps the default of false, so it would count as not installed.
        boolean ret = false;
        switch (plugin) {
            case PLAY_MEMORIES_PLUGIN:
                ret = DependencyManager.isAvailable(ctx,
                        Dependency.PLAYMEMORIES_PLUGIN_INSTALLED);
                break;
            case CAMERA_AUTO_UPLOAD:
                ret = DependencyManager.isAvailable(ctx,
                        Dependency.CAMERA_AUTO_UPLOAD_INSTALLED);
                break;
        }
        return ret;
    }

    private static boolean isDisabledByApp(Context ctx,
            Plugins plugin) {
        // Same mapping as isInstalled, but it checks each plugin's disabled flag instead of its
        // installed flag.
        boolean ret = false;
        switch (plugin) {
            case PLAY_MEMORIES_PLUGIN:
                ret = DependencyManager.isAvailable(ctx,
                        Dependency.PLAYMEMORIES_PLUGIN_DISABLED);
                break;
            case CAMERA_AUTO_UPLOAD:
                ret = DependencyManager.isAvailable(ctx,
                        Dependency.CAMERA_AUTO_UPLOAD_DISABLED);
                break;
        }
        return ret;
    }

    private static void setApplicationEnabledSetting(Context ctx,
            Plugins plugin, boolean enable) {
        if (enable) {
            try {

                // Passes flags of 0, which omits DONT_KILL_APP, so Android may stop the package
                // when its state changes.
                ctx.getPackageManager().setApplicationEnabledSetting(
                        plugin.PACKAGE_NAME,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

            } catch (SecurityException e) {
                // The exception is only logged, so the enable request fails silently to the
                // caller.
                Logger.e("Got exception enabling " + plugin.PACKAGE_NAME, e);
            }
        } else {
            try {

                ctx.getPackageManager().setApplicationEnabledSetting(
                        plugin.PACKAGE_NAME,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

            } catch (SecurityException e) {
                Logger.e("Got exception disabling " + plugin.PACKAGE_NAME, e);
            }
        }
    }

    public enum Plugins {
        PLAY_MEMORIES_PLUGIN("com.velnenor.socialengine.plugins.playmemories"),
        CAMERA_AUTO_UPLOAD("com.velnenor.cameraautoupload");

        /**
         * Package name that PackageManager uses to change this plugin's enabled state.
         */
        private final String PACKAGE_NAME;

        private Plugins(String packageName) {
            PACKAGE_NAME = packageName;
        }
    }
}

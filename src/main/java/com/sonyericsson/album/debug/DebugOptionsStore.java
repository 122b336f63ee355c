package com.sonyericsson.album.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.npam.NpamEnvironment;
import com.sonyericsson.album.debug.playmemories.availability.AvailabiltyOverride;
import com.sonyericsson.album.debug.playmemories.status.StatusOverride;

/**
 * Central access point for all the debug settings.
 */
public final class DebugOptionsStore {
    /**
     * A single flag covers all three setting groups, so the first access to any group loads all of
     * them.
     */
    private static boolean sRead;

    /**
     * Preferences are read only once per process. Values written to the same keys by other code
     * are not seen until the process restarts.
     */
    private static void initSettings(Context context) {
        if (!sRead) {
            IQI.init(context);
            SocialCloud.init(context);
            MultiScreen.init(context);
            sRead = true;
        }
    }

    /**
     * Stores a boolean value in shared preferences.
     *
     * @param context Context used for preferences access
     * @param key Preference key
     * @param value Value to write
     * @see PreferenceManager#getDefaultSharedPreferences(android.content.Context)
     */
    private static void editPrefs(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // apply() writes asynchronously. The cached static field already holds the new value, so
        // getters see it at once.
        editor.apply();
    }

    /**
     * Stores a String value in shared preferences.
     *
     * @param context Context used for preferences access
     * @param key Preference key
     * @param value Value to write
     * @see PreferenceManager#getDefaultSharedPreferences(android.content.Context)
     */
    private static void editPrefs(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Image Quality Improver settings.
     */
    public static class IQI {
        private static boolean sUseDebugParams;

        /**
         * Tells if debug params for the IQI should be used.
         *
         * @param context Context used for read access to shared preferences
         * @return True if debug params should be used
         */
        public static boolean getUseDebugParams(Context context) {
            // Loads all groups on first use. Absent keys default to false.
            initSettings(context);
            return sUseDebugParams;
        }

        /**
         * Changes the IQI debug params option.
         *
         * @param context Context used for write access to shared preferences
         * @param useDebugParams True if debug params should be used
         */
        public static void setUseDebugParams(Context context, boolean useDebugParams) {
            initSettings(context);
            // initSettings must run before the assignment. Otherwise a first-time load would
            // overwrite the new value with the stored one.
            sUseDebugParams = useDebugParams;
            editPrefs(context, context.getString(R.string.debug_prefs_iqi_debug_params),
                    sUseDebugParams);
        }

        private static void init(Context context) {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sUseDebugParams = sharedPrefs.getBoolean(context.getString(
                    R.string.debug_prefs_iqi_debug_params), false);
        }
    }

    /**
     * Social Cloud settings.
     */
    public static class SocialCloud {
        private static String sServerBaseUrl;

        /**
         * Changes the base URL for the sync server.
         *
         * @param context Context used for write access to shared preferences
         * @param url New base URL
         */
        public static void setServerBaseUrl(Context context, String url) {
            initSettings(context);
            sServerBaseUrl = url;
            editPrefs(context, context.getString(R.string.debug_prefs_social_cloud_base_url),
                    sServerBaseUrl);
        }

        /**
         * Gets the base URL for the sync server.
         *
         * @param context Context used for read access to shared preferences
         * @return Base URL
         */
        public static String getServerBaseUrl(Context context) {
            initSettings(context);
            return sServerBaseUrl;
        }

        private static void init(Context context) {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // This default is used only when the key has never been stored. A stored null or empty
            // string is returned as-is.
            sServerBaseUrl = sharedPrefs
                    .getString(context.getString(R.string.debug_prefs_social_cloud_base_url),
                            "https://sync.example");
        }
    }

    /**
     * Multi-screen settings.
     */
    public static class MultiScreen {
        /**
         * How to handle external screens.
         */
        public enum PresentationMode {
            /** Extrapolated mode, where possible */
            AUTO,
            /** Extrapolated mode, always */
            FORCE_PRESENTATION,
            /** Mirrored mode, always */
            FORCE_MIRRORING
        }

        private static PresentationMode sPresentationMode;
        private static boolean sForce4k;

        /**
         * Gets the last presentation mode.
         *
         * @param context Context used for read access to shared preferences
         * @return The presentation mode
         */
        public static PresentationMode getPresentationMode(Context context) {
            initSettings(context);
            return sPresentationMode;
        }

        /**
         * Tells if a 4k display should be simulated or not.
         *
         * @param context Context used for read access to shared preferences
         * @return True if 4k should be simulated
         */
        public static boolean getForce4k(Context context) {
            initSettings(context);
            return sForce4k;
        }

        /**
         * Configures if a 4k display should be simulated or not.
         *
         * @param context Context used for write access to shared preferences
         * @param force4k True to simulate 4k display
         */
        public static void setForce4k(Context context, boolean force4k) {
            initSettings(context);
            sForce4k = force4k;
            editPrefs(context, context.getString(R.string.debug_prefs_multiscreen_force_4k), sForce4k);
        }

        /**
         * Sets a new presentation mode.
         *
         * @param context Context used for write access to shared preferences
         * @param presentationMode The new presentation mode
         */
        public static void setPresentationMode(Context context,
                PresentationMode presentationMode) {
            initSettings(context);
            sPresentationMode = presentationMode;
            // presentationMode must not be null, because name() is called on it. The cached field
            // is assigned before that call.
            editPrefs(context,
                    context.getString(R.string.debug_prefs_multiscreen_force_presentation),
                    sPresentationMode.name());
        }

        private static void init(Context context) {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // The mode is stored by constant name, so renaming a constant breaks values that were
            // stored earlier.
            String presentationModeName = sharedPrefs.getString(
                    context.getString(R.string.debug_prefs_multiscreen_force_presentation),
                    PresentationMode.AUTO.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            sPresentationMode = PresentationMode.valueOf(presentationModeName);
            sForce4k = sharedPrefs.getBoolean(
                    context.getString(R.string.debug_prefs_multiscreen_force_4k),
                    false);
        }
    }

    /**
     * PlayMemories Online settings. Read from the shared preferences on every call.
     */
    public static class PlayMemories {

        private static SharedPreferences prefs(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        private static boolean getBoolean(Context context, int keyId) {
            return prefs(context).getBoolean(context.getString(keyId), false);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return True if the web login is used instead of the account login
         */
        public static boolean getForceWeblogin(Context context) {
            return getBoolean(context, R.string.debug_prefs_playmemories_force_weblogin);
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param force True to use the web login instead of the account login
         */
        public static void setForceWeblogin(Context context, boolean force) {
            editPrefs(context, context.getString(R.string.debug_prefs_playmemories_force_weblogin),
                    force);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return True if the tokens are invalidated on next usage
         */
        public static boolean shouldTokenBeInvalidated(Context context) {
            return getBoolean(context, R.string.debug_prefs_playmemories_invalidate_token);
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param invalidate True to invalidate the tokens on next usage
         */
        public static void invalidateToken(Context context, boolean invalidate) {
            editPrefs(context, context.getString(R.string.debug_prefs_playmemories_invalidate_token),
                    invalidate);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return True if accepting the terms of service is made to fail
         */
        public static boolean isPmoTosAcceptErrorForced(Context context) {
            return getBoolean(context, R.string.debug_prefs_playmemories_tos_accept_error);
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param force True to make accepting the terms of service fail
         */
        public static void forcePmoTosAcceptError(Context context, boolean force) {
            editPrefs(context, context.getString(R.string.debug_prefs_playmemories_tos_accept_error),
                    force);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return True if re-accepting the terms of service is made to fail
         */
        public static boolean isPmoTosReacceptErrorForced(Context context) {
            return getBoolean(context, R.string.debug_prefs_playmemories_tos_reaccept_error);
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param force True to make re-accepting the terms of service fail
         */
        public static void forcePmoTosReacceptError(Context context, boolean force) {
            editPrefs(context,
                    context.getString(R.string.debug_prefs_playmemories_tos_reaccept_error), force);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return True if the account authorization is made to fail
         */
        public static boolean isNpamAuthorizationFailureForced(Context context) {
            return getBoolean(context, R.string.debug_prefs_playmemories_npam_authorization_failure);
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param force True to make the account authorization fail
         */
        public static void forceNpamAuthorizationFailure(Context context, boolean force) {
            editPrefs(context,
                    context.getString(R.string.debug_prefs_playmemories_npam_authorization_failure),
                    force);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return True if the service is made to look terminated
         */
        public static boolean isPmoFunctionTerminated(Context context) {
            return getBoolean(context, R.string.debug_prefs_playmemories_function_terminated);
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param force True to make the service look terminated
         */
        public static void forcePmoFunctionTermination(Context context, boolean force) {
            editPrefs(context,
                    context.getString(R.string.debug_prefs_playmemories_function_terminated), force);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return The account environment, production ("np") unless changed
         */
        public static String getNpamEnvironment(Context context) {
            return prefs(context).getString(
                    context.getString(R.string.debug_prefs_playmemories_npam_environment),
                    NpamEnvironment.PRODUCTION.getEnvironment());
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param environment The account environment
         */
        public static void setNpamEnvironment(Context context, NpamEnvironment environment) {
            editPrefs(context,
                    context.getString(R.string.debug_prefs_playmemories_npam_environment),
                    environment.getEnvironment());
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param url The base URL of the server
         */
        public static void setServerBaseUrl(Context context, String url) {
            editPrefs(context, context.getString(R.string.debug_prefs_playmemories_base_url), url);
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return How the service status is overridden
         */
        public static StatusOverride getStatusOverride(Context context) {
            return StatusOverride.valueOf(prefs(context).getString(
                    context.getString(R.string.debug_prefs_playmemories_status_override),
                    StatusOverride.DO_NOTHING.name()));
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param override How the service status is overridden
         */
        public static void setStatusOverride(Context context, StatusOverride override) {
            editPrefs(context,
                    context.getString(R.string.debug_prefs_playmemories_status_override),
                    override.name());
        }

        /**
         * @param context Context used for read access to shared preferences
         * @return How the service availability is overridden
         */
        public static AvailabiltyOverride getAvailabilityOverride(Context context) {
            return AvailabiltyOverride.valueOf(prefs(context).getString(
                    context.getString(R.string.debug_prefs_playmemories_availability_override),
                    AvailabiltyOverride.DO_NOTHING.name()));
        }

        /**
         * @param context Context used for write access to shared preferences
         * @param override How the service availability is overridden
         */
        public static void setAvailabilityOverride(Context context, AvailabiltyOverride override) {
            editPrefs(context,
                    context.getString(R.string.debug_prefs_playmemories_availability_override),
                    override.name());
        }
    }
}

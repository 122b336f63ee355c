package com.sonyericsson.album.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for checking if certain APIs are available or not.
 */
public class ApiAvailabilityManager {

    /**
     * Results are cached per Api for the life of the process, false included, so an API that
     * appears later is not detected until restart.
     */
    private static final Map<Api, Boolean> sApis = new HashMap<Api, Boolean>();

    private ApiAvailabilityManager() {
        /* Hidden constructor. */
    }

    /**
     * Check if an API is available or not.
     *
     * @param api The API to check for.
     * @param context The application context (or activity context).
     * @return true if the API is available, false otherwise.
     */
    public static boolean isApiAvailable(Api api, Context context) {
        Boolean isAvailable = sApis.get(api);
        // Null means this Api has not been looked up yet.
        if (isAvailable == null) {
            return doLookup(api, context);
        }
        return isAvailable;
    }

    /**
     * Checks if the api is a package and if that package is disabled or not.
     *
     * @param api The API to check package for.
     * @param context The application context (or activity context).
     * @return true if the api is a package that is enabled, otherwise false.
     */
    public static boolean isPackageEnabled(Api api, Context context) {
        boolean isEnabled = false;
        // Only PACKAGE entries are checked; any other type returns false even when available.
        if (api.mType.equals(Type.PACKAGE)) {
            PackageManager pm = context.getPackageManager();
            int appState;
            try {
                // Throws for a package that is not installed; that counts as not enabled.
                appState = pm.getApplicationEnabledSetting(api.mStringIdentifier);
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Only the two disabled states count as disabled; default, enabled and other states
            // count as enabled.
            isEnabled = appState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && appState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        }
        return isEnabled;
    }

    /**
     * Perform the actual lookup and store the result for future calls.
     *
     * @param api The API to check for.
     * @param context The application context (or activity context).
     * @return true if the API is available, false otherwise.
     */
    private static boolean doLookup(Api api, Context context) {
        boolean isAvailable = api.isApiAvailable(context);
        sApis.put(api, isAvailable);
        return isAvailable;
    }

    /**
     * The available API's.
     */
    public enum Api {
        /**
         * The identifier means a class name for CLASS, an intent action for INTENT_SERVICE, a
         * package name for PACKAGE and a name prefix for SHARED_LIB.
         */
        UI_COLOR_EXTRACTION("com.sonyericsson.colorextraction.ColorExtractor", Type.CLASS),
        ILLUMINATION("com.sonyericsson.illumination.intent.action.START_LED",
                Type.INTENT_SERVICE),
        ILLUMINATION_SETTING("com.velnenor.settings.illumination.Illumination", Type.CLASS),
        CREDENTIAL_MGR("com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService",
                Type.INTENT_SERVICE),
        GEO_POINT("com.google.android.maps.GeoPoint", Type.CLASS),
        SONY_MULTI_DISPLAY("com.draratro.nfx.largescreen.util.MultiDisplayInfo", Type.CLASS),
        MIRRORING("com.realvnc.mirrorlink.server.TmServerDeviceService.ACTION_START",
                Type.INTENT_SERVICE),
        NAVIGATION_BAR_EXTENSIONS("com.sonyericsson.view.NavigationBarExtensions", Type.CLASS),
        DLNA("com.sonyericsson.dlna", Type.PACKAGE),
        PHOTO_ANALYZER("com.velnenor.photoanalyzer", Type.PACKAGE),
        PHOTO_ANALYZER_API("com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore",
                Type.CLASS),
        PHOTO_ANALYZER_SERVICE("com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS",
                Type.INTENT_SERVICE),
        MEDIA_CONTENT("com.velnenor.mediacontent", Type.SHARED_LIB),
        SOLS_PLAYER("com.sonyericsson.solsplayer", Type.PACKAGE);

        private final String mStringIdentifier;
        private final Type mType;

        Api(String className, Type type) {
            mStringIdentifier = className;
            mType = type;
        }

        /**
         * The result is not cached here; go through ApiAvailabilityManager.isApiAvailable for
         * caching.
         */
        boolean isApiAvailable(Context context) {
            switch (mType) {
                case CLASS:
                    return checkForClassAvailability();
                case PACKAGE:
                    return checkForPackageAvailability(context);
                case INTENT_SERVICE:
                    return checkForIntentServiceAvailability(context);
                case EX_CLASS:
                    return checkForExClassAvailability(context);
                case SHARED_LIB:
                    return checkForSharedLibrary(context);
                default:
                    return false;
            }
        }

        private boolean checkForPackageAvailability(Context context) {
            try {
                ApplicationInfo applicationInfo =
                        context.getPackageManager().getApplicationInfo(mStringIdentifier, 0);
                return applicationInfo != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        private boolean checkForClassAvailability() {
            try {
                // Any Exception from loading the class, such as ClassNotFoundException, counts as
                // unavailable.
                Class.forName(mStringIdentifier);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private boolean checkForExClassAvailability(Context context) {
            try {
                // The package is everything before the last dot. For example, "a.b.C" gives
                // package "a.b". An identifier without a dot makes substring throw, which is
                // caught and gives false.
                int lastIndex = mStringIdentifier.lastIndexOf('.');
                String packageName = mStringIdentifier.substring(0, lastIndex);
                PackageManager pm = context.getPackageManager();
                pm.getActivityInfo(new ComponentName(packageName, mStringIdentifier), 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }


        private boolean checkForIntentServiceAvailability(Context context) {
            Intent i = new Intent(mStringIdentifier);
            int filter = PackageManager.GET_SIGNATURES;
            // Available means at least one service resolves for the action; the flag only changes
            // what the returned info contains.
            return context.getPackageManager().resolveService(i, filter) != null;
        }

        private boolean checkForSharedLibrary(Context context) {
            String[] libs = context.getPackageManager().getSystemSharedLibraryNames();
            for (String lib : libs) {
                // Prefix match, so any library whose name starts with the identifier counts.
                if (lib.startsWith(mStringIdentifier)) {
                    return true;
                }
            }

            // No shared library name starts with the identifier
            return false;
        }

        public String getIdentifier() {
            return mStringIdentifier;
        }
    }

    private enum Type {
        CLASS,
        INTENT_SERVICE,
        EX_CLASS,
        PACKAGE,
        SHARED_LIB
    }
}

package com.sonyericsson.album.amazon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.sonyericsson.album.amazon.debug.logging.Logger;

/**
 * Helper class for retrieving Amazon Cloud Drive constants.
 */
public class AmazonDriveConstants {
    /**
     * Big enough maximum uplodable file size for Amazon. This value is used for cloud storage
     * definition.
     */
    public static final long AMAZON_MAX_UPLOADABLE_FILE_SIZE_BYTE = 2147483648L; // 2GB

    /**
     * Authority of Amazon page.
     */
    public static final String AMAZON_PAGE_AUTHORITY = "www.amazon.com";

    /**
     * Parameter key of access token for Amazon page.
     */
    public static final String AMAZON_PAGE_PARAM_ACCESS_TOKEN = "access_token";

    /**
     * Parameter key of "hide navigation bar" for Amazon page.
     */
    public static final String AMAZON_PAGE_PARAM_HIDE_NAV = "hide_nav";
    public static final String AMAZON_PAGE_PARAM_MGH = "mgh";

    /**
     * Parameter key of plan reason for Amazon page.
     */
    public static final String AMAZON_PAGE_PARAM_PLAN_REASON = "planReason";

    /**
     * Parameter value for plan reason that shows Sony Album special Amazon page.
     */
    public static final String AMAZON_PAGE_PARAM_VALUE_PLAN_REASON = "UP_SONYALBUMS";

    /**
     * Parameter value for "true" condition for Amazon page.
     */
    public static final String AMAZON_PAGE_PARAM_VALUE_TRUE = "1";

    /**
     * The path part of benefits page URL.
     */
    public static final String BENEFITS_PAGE_PATH = "clouddrive/managestoragev2/sony";

    /**
     * The path part of storage page URL.
     */
    public static final String STORAGE_PAGE_PATH = "clouddrive/managestoragev2";

    /**
     * Prefix of the user agent built by getUserAgent, in the form
     * "SonyMobileAlbum/<versionName>(<release>:<model>/<display>)", with no space before the
     * parenthesis.
     */
    private static final String USER_AGENT_PREFIX = "SonyMobileAlbum/";
    /**
     * Stands in for the version name when this app's own package info cannot be read.
     */
    private static final String USER_AGENT_UNKNOWN_VERSION = "unknown";

    private static final String CLOUDDRIVE_READ_ALL = "clouddrive:read_all";
    private static final Scope[] AUTH_SCOPES;
    private static final String[] AUTH_SCOPE_NAMES;

    static {
        // AUTH_SCOPE_NAMES follows this order index by index, so reordering here reorders both
        // arrays.
        AUTH_SCOPES = new Scope[] {
                ProfileScope.profile(),
                ScopeFactory.scopeNamed( CLOUDDRIVE_READ_ALL),
                ScopeFactory.scopeNamed("clouddrive:write")
        };
        // Filled once at class load, so the names always match AUTH_SCOPES.
        AUTH_SCOPE_NAMES = new String[AUTH_SCOPES.length];
        for (int i = 0; i < AUTH_SCOPES.length; ++i) {
            AUTH_SCOPE_NAMES[i] = AUTH_SCOPES[i].getName();
        }
    }

    public static String getAmazonPrimePhotosString(Context context) {
        return context.getString(R.string.welcome_fullscreen_amazon_prime_description_variable_txt);
    }

    /**
     * A lookup failure is logged and yields "unknown" rather than an exception, so building the
     * user agent cannot fail here.
     */
    private static String getApplicationVersionName(Context context) {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = USER_AGENT_UNKNOWN_VERSION;
            Logger.e("Could not get version name", e);
        }
        return versionName;
    }

    /**
     * Returns a copy so callers cannot change the shared array.
     */
    public static String[] getAuthScopeNames() {
        return AUTH_SCOPE_NAMES.clone();
    }

    /**
     * The array is copied but the Scope objects in it are shared with every caller.
     */
    public static Scope[] getAuthScopes() {
        return AUTH_SCOPES.clone();
    }

    /**
     * Appends a fixed suffix to the package name, e.g. "a.b" becomes
     * "a.b.permission.INTERNAL_BROADCAST_MESSAGE". Used to limit who receives result broadcasts.
     */
    public static String getInternalBroadcastPermissionName(@NonNull String packageName) {
        return packageName + ".permission.INTERNAL_BROADCAST_MESSAGE";
    }

    public static String getUserAgent(Context context) {
        return USER_AGENT_PREFIX
                + getApplicationVersionName(context)
                + "("
                + Build.VERSION.RELEASE
                + ":"
                + Build.MODEL
                + "/"
                + Build.DISPLAY
                + ")";
    }
}

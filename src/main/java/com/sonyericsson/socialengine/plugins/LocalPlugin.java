/*
 * Describes one plug-in found on the device: its name, API version, provider component, authority
 * and resource ids, which are fixed when it is built, plus the enabled and should-query flags,
 * which callers change later. isRemote always returns false. queryPluginEnabled asks the plug-in's
 * own content provider whether it should be enabled, and the caller stores the answer with
 * setEnabled.
 */
package com.sonyericsson.socialengine.plugins;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.socialengine.utils.Logging;

import java.util.Locale;

/**
 * A locally installed SocialEngine plug-in.
 */

public final class LocalPlugin implements Plugin {

    private final String mName;
    private final int mApiVersion;
    private final ComponentName mProvider;
    private final String mAuthority;
    private int mIconResId;
    /**
     * Starts false until setEnabled is called, so toString reports enabled=false until a caller
     * sets it.
     */
    private boolean mEnabled;
    private int mIconMediumResId = NO_RESOURCE_ID;
    private int mIconLargeResId = NO_RESOURCE_ID;
    private int mCapabilitiesResId = NO_RESOURCE_ID;
    private int mNewCapabilitiesResId = NO_RESOURCE_ID;
    /**
     * Starts false, so hasQueried returns true until setShouldQuery(true) is called, because
     * hasQueried returns the inverse of this flag.
     */
    private boolean mShouldQuery;

    public LocalPlugin(String name, int apiVersion, ComponentName provider, String authority,
            int iconResId, int iconMediumResId, int iconLargeResId,
            int capabilitiesResId, int newCapabilitiesResId) {
        mName = name;
        mApiVersion = apiVersion;
        mProvider = provider;
        mAuthority = authority;
        mIconResId = iconResId;
        mIconMediumResId = iconMediumResId;
        mIconLargeResId = iconLargeResId;
        mCapabilitiesResId = capabilitiesResId;
        mNewCapabilitiesResId = newCapabilitiesResId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getApiVersion() {
        return mApiVersion;
    }

    @Override
    public ComponentName getProvider() {
        return mProvider;
    }

    @Override
    public String getAuthority() {
        return mAuthority;
    }

    @Override
    public int getIconResId() {
        return mIconResId;
    }

    @Override
    public int getIconMediumResId() {
        return mIconMediumResId;
    }

    @Override
    public int getIconLargeResId() {
        return mIconLargeResId;
    }

    @Override
    public int getCapabilitiesResId() {
        return mCapabilitiesResId;
    }

    @Override
    public int getNewCapabilitiesResId() {
        return mNewCapabilitiesResId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setShouldQuery(boolean shouldQuery) {
        mShouldQuery = shouldQuery;
    }

    public boolean hasQueried() {
        return ! mShouldQuery;
    }

    @Override
    public String toString() {
        // Locale.US keeps the %d output the same whatever the device locale is. A null provider
        // throws NullPointerException here.
        return String
                .format(Locale.US,
                        "Plugin [name=%s, apiVersion=%d, provider=%s, authority=%s, enabled=%b]",
                        mName, mApiVersion, mProvider.toString(), mAuthority, mEnabled);
    }

    public boolean isRemote() {
        return false;
    }

    /**
     * Query the information if plugin with given authority should be enabled or not
     *
     * @param context The context in which we want to query plugin status
     * @param authority The authority of the plugin we want to query
     * @return true or false depending if plugin {@code authority} should be enabled or not
     */
    public boolean queryPluginEnabled(Context context, String authority) {
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("meta_data")
                .build();
        ContentResolver cr = context.getContentResolver();
        // The result stays true unless a row says otherwise, so a null cursor or a cursor with no
        // rows leaves the plug-in enabled.
        boolean result = true;
        try {
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // Only the first column of the first row counts. A value of 1 enables the
                        // plug-in, and any other value disables it.
                        result = (c.getInt(0) == 1);
                    }
                } finally {
                    // The finally block closes the cursor even when moveToFirst or getInt throws.
                    c.close();
                }
            }
        } catch (SecurityException e) {
            // A SecurityException disables the plug-in instead of being thrown to the caller.
            // Other runtime exceptions are not caught here.
            result = false;
            Logging.logE("SecurityException in queryPluginEnabled(\"" + authority + "\"): "
                    + e.getMessage());
        }
        Logging.logI("queryPluginEnabled(\"" + authority + "\") => " + result);
        return result;
    }
}

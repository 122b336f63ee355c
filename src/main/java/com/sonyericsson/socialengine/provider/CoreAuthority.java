package com.sonyericsson.socialengine.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.sonyericsson.socialengine.utils.Logging;

/**
 * Helper class for looking up the authority of a content provider.
 */
public class CoreAuthority {
    /**
     * Get the authority part of a ContentProvider.
     *
     * @param context the context
     * @param contentProviderClass the class of the content provider
     * @return the String with the authority, or null if we get an NameNotFound Exception
     */
    public static String getCoreAuthority(final Context context, final Class<?> contentProviderClass) {
        // Stays null when the lookup fails, so callers must handle a null authority.
        String authority = null;
        try {
            final PackageManager pm = context.getPackageManager();

            final ComponentName component = new ComponentName(context, contentProviderClass);
            // Throws NameNotFoundException when no provider for this class is declared in the
            // manifest; the error is logged and null is returned.
            final ProviderInfo info = pm.getProviderInfo(component, 0);
            authority = info.authority;

        } catch (PackageManager.NameNotFoundException e) {
            Logging.logE("Failed to get content provider authority.");
        }
        return authority;
    }
}

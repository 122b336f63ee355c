// Stand-in for the phone's help application helper (com.velnenor.help, not served by any
// registry): builds the URI of the help pages. No help application is installed here, so the
// intent built from it resolves to no activity and the drawer shows no help entry.
package com.velnenor.help;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds help page URIs.
 */
public final class HelpUtils {

    /**
     * The base URI of the help pages.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.velnenor.help/pages");

    private HelpUtils() {
    }

    /**
     * Adds the version of the calling application to a help URI.
     *
     * @param context the calling application
     * @param builder the URI being built
     */
    public static void uriWithAddedVersionParameter(Context context, Uri.Builder builder) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null) {
                builder.appendQueryParameter("version", version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The calling package always exists; without it no version is added.
        }
    }
}

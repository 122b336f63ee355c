/*
 * Starts the launcher activity of the package in Constants.CINEMA_PACKAGE_NAME only after its
 * signatures validate. It does nothing otherwise, or when that package has no launch intent.
 */
package com.velnenor.album.cinema.util;

import android.content.Context;
import android.content.Intent;

public class CinemaIntents {

    public static void startMainActivity(Context context) {
        if (!PackageUtils.validateSignatures(context, Constants.CINEMA_PACKAGE_NAME, Constants.SOMC_CERT_FINGERPRINTS)) {
            return;
        }
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(Constants.CINEMA_PACKAGE_NAME);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

}

package com.velnenor.somcmediarouter.provider.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Iterator;
import java.util.List;

/**
 * Resolves service intents through the PackageManager to check that a given package can handle
 * them.
 */
public class ClassChecker {

    /**
     * Checks if the specified Service is available in the given context.
     * 
     * @param context The application context.
     * @param intent the intent to be used for intent resolution.
     * @param packageToCheck the package name of the app
     * @return true if the service is available else false
     * @see android.content.Context#startService(android.content.Intent)
     */
    public static boolean isServiceActionAvailable(final Context context,
            final Intent intent, final String packageToCheck) {

        // A null intent, a missing PackageManager or a null query result all count as unavailable.
        if (intent == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }

        List<ResolveInfo> resolves = pm.queryIntentServices(intent, 0);

        if (resolves == null) {
            return false;
        }

        Iterator<ResolveInfo> iter = resolves.iterator();

        boolean res = false;
        // Returns true on the first entry whose owning package equals packageToCheck. Entries
        // missing serviceInfo or applicationInfo are skipped, and an empty list gives false.
        while (iter.hasNext()) {
            ResolveInfo next = iter.next();
            if (next == null || next.serviceInfo == null) {
                continue;
            }
            if (next.serviceInfo.applicationInfo == null) {
                continue;
            } else if (next.serviceInfo.applicationInfo.packageName
                    .equals(packageToCheck)) {
                res = true;
                break;
            }
        }
        return res;
    }
}

package com.velnenor.album.cinema.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.util.Set;

/**
 * Utility class for package operations.
 */
public class PackageUtils {
    /**
     * Checks whether any signature hash of a package is contained in the set of signatures given.
     *
     * @param context service or activity context.
     * @param packageName package name.
     * @param knownSignatures SHA-256 hashes of known signatures.
     * @return true if a signature hash of the package is contained in the set of signatures.
     */
    public static boolean validateSignatures(Context context, String packageName,
            Set<String> knownSignatures) {
        // PackageInfo.signatures lists every signer the package manager returns for the package.
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // No signatures means no match.
        if (packageInfo.signatures == null) {
            return false;
        }

        final HashGenerator hashGenerator = new HashGenerator(HashGenerator.SHA256);
        try {
            for (Signature signature : packageInfo.signatures) {
                // Each hash is lowercase hex SHA-256 of the signature bytes, so knownSignatures
                // must use the same form for contains() to match.
                String sigHash = hashGenerator.generateHash(signature.toByteArray());
                // One matching signature is enough.
                if (knownSignatures.contains(sigHash)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // fall through
        }
        return false;
    }

    /**
     * Checks whether the package has a launch intent.
     *
     * @param context service or activity context.
     * @param packageName package name.
     * @return true the package has launch intent.
     */
    public static boolean isLaunchableApplication(final Context context,
            final String packageName) {
        // False for packages with no launcher entry and for packages that are not installed.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }
}

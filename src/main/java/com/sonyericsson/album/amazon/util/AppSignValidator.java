/*
 * Decides whether an installed package is signed by an accepted certificate, by hashing each of
 * its signatures with SHA-256 and looking up the lowercase hex string in the given set.
 */
package com.sonyericsson.album.amazon.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.util.Set;

/**
 * Class for validating package signature.
 */
public class AppSignValidator {

    /**
     * Returns false when the package is not installed, has no signature array, matches nothing, or
     * hashing throws; returns true at the first match. Set entries can only match if they are
     * 64-character lowercase hex SHA-256 values of the raw signature bytes.
     */
    public static boolean validate(Context context, String pkg, Set<String> validSignatureSet) {
        final PackageManager manager = context.getPackageManager();
        final PackageInfo pi;
        try {
            pi = manager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (pi.signatures == null) {
            return false;
        }
        HashGenerator hashGenerator = new HashGenerator(HashGenerator.SHA256);

        try {
            for (Signature sig : pi.signatures) {
                String hash = hashGenerator.generateHash(sig.toByteArray());
                if (validSignatureSet.contains(hash)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // ignore
        }

        return false;
    }
}

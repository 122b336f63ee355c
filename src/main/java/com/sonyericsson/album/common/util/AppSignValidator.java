/*
 * Checks an installed package's signing certificates against a set of SHA-256 hash strings and
 * reports whether any one of them matches.
 */
package com.sonyericsson.album.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class AppSignValidator {

    /**
     * A fixed set of four hash strings, in the form the hash generator produces, that callers can
     * pass as the set to check against.
     */
    public static final Set<String> SOMC_CERT_FINGERPRINTS = new HashSet<String>() {
        {
            add("ba96bd54b5e71823644c826309ab4b2aaf2543021779e40d46f5a151bdce4f62");
            add("ff61eda8f583df412c5dff08d5575a9976f25ce63b9e06ce2bc48fc44968fbcf");
            add("bc01a8cd9e5d87854f6dc4c84aed49edc34ac196c00b89623cea6ccbbdea627b");
            add("6339375ac295cb0cd22811b97accd40104bd4a0185d4dd2289b81860c15d623c");
        }
    };

    /**
     * Returns true as soon as one signature's hash is in the given set; an unknown package, a
     * missing signature array or an IOException while hashing all return false.
     */
    public static boolean validate(final Context context, String packageName, Set<String> certBlacklist) {
        final PackageInfo packageInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }

        if (packageInfo.signatures == null) {
            return false;
        }

        HashGenerator hashGenerator = new HashGenerator("sha256");
        try {
            // Each signature is hashed separately, so a package with several signers matches if
            // any single one is listed.
            for (Signature signature : packageInfo.signatures) {
                if (certBlacklist.contains(hashGenerator.generateHash(signature.toByteArray()))) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }
}

package com.velnenor.picnic.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns URIs into keys that can be used as cache keys and file names.
 */
public final class UriHash {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private UriHash() {
    }

    /**
     * Hashes an URI into a key made of lower case hexadecimal digits. Equal URIs give equal keys.
     *
     * @param uri the URI to hash.
     * @return the key, or null if the URI is null.
     */
    public static String hash(String uri) {
        if (uri == null) {
            return null;
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(uri.hashCode());
        }
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[digest[i] & 0xf];
        }
        return new String(out);
    }
}

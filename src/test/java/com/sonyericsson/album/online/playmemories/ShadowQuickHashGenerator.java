package com.sonyericsson.album.online.playmemories;

import com.draratro.sqhash.SonyQuickHashException;
import com.draratro.sqhash.SonyQuickHashGenerator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the phone's native quick-hash library (libSQHashGenerator, not in the source and
 * served by no registry) for the tests that upload: the hash is computed from the stream's bytes
 * (SHA-1 with the size), written as "major.minor:hex" so the version calls read it back.
 */
@Implements(SonyQuickHashGenerator.class)
public class ShadowQuickHashGenerator {

    private static final int MAJOR = 1;

    private static final int MINOR = 0;

    /** The native library is not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Hashes the stream's bytes and size. */
    @Implementation
    protected String createHash(InputStream is, long filesize) throws SonyQuickHashException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = is.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
                total += n;
            }
            if (total != filesize) {
                throw new SonyQuickHashException(1, "Read " + total + " bytes, expected " + filesize);
            }
            StringBuilder hex = new StringBuilder(MAJOR + "." + MINOR + ":");
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new SonyQuickHashException(2, e.toString());
        }
    }

    @Implementation
    protected int getLibraryMajorVersion() {
        return MAJOR;
    }

    @Implementation
    protected int getLibraryMinorVersion() {
        return MINOR;
    }

    @Implementation
    protected int getAlgorithmMajorVersionFromHash(String hash) throws SonyQuickHashException {
        return versionPart(hash, 0);
    }

    @Implementation
    protected int getAlgorithmMinorVersionFromHash(String hash) throws SonyQuickHashException {
        return versionPart(hash, 1);
    }

    private static int versionPart(String hash, int index) throws SonyQuickHashException {
        int colon = hash.indexOf(':');
        String[] parts = colon < 0 ? new String[0] : hash.substring(0, colon).split("\\.");
        if (parts.length != 2) {
            throw new SonyQuickHashException(3, "Not a quick hash: " + hash);
        }
        return Integer.parseInt(parts[index]);
    }
}

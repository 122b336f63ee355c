package com.sonyericsson.album.util;

import com.draratro.sqhash.SonyQuickHashException;
import com.draratro.sqhash.SonyQuickHashGenerator;

import java.io.InputStream;

/**
 * Generates hash codes
 */
public final class HashGenerator {

    /**
     * HashType constant.
     */
    public static final String HASH_TYPE = "SQ-Hash";

    /**
     * One generator instance is shared by every static method in this class.
     */
    private static final SonyQuickHashGenerator sHashGenerator = new SonyQuickHashGenerator();

    private HashGenerator() {
    }

    /**
     * Create the hash of the input stream.
     *
     * @param inputStream the stream to generate the hash from.
     * @param length the length of stream.
     * @return the hash.
     * @throws SonyQuickHashException if the hash could not be created.
     */
    public static String createHash(InputStream inputStream, long length)
            throws SonyQuickHashException {

        // length is handed to the library unchanged, together with the stream.
        return sHashGenerator.createHash(inputStream, length);
    }

    /**
     * Compares two hash codes
     *
     * @param hash1 the first hash code
     * @param hash2 the second hash code
     * @return true if the two hash codes equal, false otherwise
     * @throws SonyQuickHashException if faulty hash string was given.
     * @see com.draratro.sqhash.SonyQuickHashGenerator#compareBetweenHash(String, String)
     */
    public static boolean compareHash(String hash1, String hash2) throws SonyQuickHashException {
        // The library returns a comparison value. Only 0 counts as equal, so any ordering meaning
        // of non-zero results is dropped.
        return sHashGenerator.compareBetweenHash(hash1, hash2) == 0;
    }

    /**
     * @return a string with the format "major.minor"
     * @see com.draratro.sqhash.SonyQuickHashGenerator#getLibraryMajorVersion()
     * @see com.draratro.sqhash.SonyQuickHashGenerator#getLibraryMinorVersion()
     */
    public static String getLibraryVersion() {
        // Joins the two library version numbers, e.g. major 1 and minor 2 give "1.2".
        return sHashGenerator.getLibraryMajorVersion() + "." + sHashGenerator.getLibraryMinorVersion();
    }

    /**
     * @param hash a quick hash.
     * @return a string with the format "major.minor"
     * @throws SonyQuickHashException if the hash is not valid
     * @see com.draratro.sqhash.SonyQuickHashGenerator#getAlgorithmMajorVersionFromHash(String)
     * @see com.draratro.sqhash.SonyQuickHashGenerator#getAlgorithmMinorVersionFromHash(String)
     */
    public static String getAlgorithmVersion(String hash) throws SonyQuickHashException {

        // Both parts are read from the hash itself, so they describe the algorithm that produced
        // it, not the current library. An invalid hash throws.
        return sHashGenerator.getAlgorithmMajorVersionFromHash(hash) + "."
                + sHashGenerator.getAlgorithmMinorVersionFromHash(hash);
    }
}

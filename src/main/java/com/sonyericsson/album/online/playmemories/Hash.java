package com.sonyericsson.album.online.playmemories;

/**
 * Hash and metadata about it on PlayMemoriesOnline
 *
 */
public class Hash {

    /**
     * No constructor argument is checked, so any of these four values may be null.
     */
    private final String mHash;
    private final String mHashLibraryVersion;
    private final String mHashType;
    private final String mHashAlgorithmVersion;


    /**
     * @param hashCode The hash
     * @param hashLibraryVersion The version of the hash library
     * @param hashType The type of hash
     * @param hashAlgorithmVersion The version of the hash algorithm
     */
    public Hash(String hashCode, String hashLibraryVersion, String hashType,
            String hashAlgorithmVersion) {
        // The fields are set only here and never change afterwards.
        mHash = hashCode;
        mHashLibraryVersion = hashLibraryVersion;
        mHashType = hashType;
        mHashAlgorithmVersion = hashAlgorithmVersion;
    }

    /**
     * @return The hash
     */
    public String getHash() {
        return mHash;
    }

    /**
     * @return The version of the hash library
     */
    public String getHashLibraryVersion() {
        return mHashLibraryVersion;
    }

    /**
     * @return The type of hash
     */
    public String getHashType() {
        return mHashType;
    }

    /**
     * @return The version of the hash algorithm
     */
    public String getHashAlgorithmVersion() {
        return mHashAlgorithmVersion;
    }



}

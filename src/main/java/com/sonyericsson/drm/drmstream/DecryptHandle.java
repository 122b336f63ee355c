package com.sonyericsson.drm.drmstream;

/**
 * Encapsulate information regarding a DRM protected content. <br>
 * <br> Note that: A decryption session with DRM server must already have been
 * created before a <code>DecryptHandle</code> can be used.
 */
public final class DecryptHandle {

    /**
     * Decryption handle including a decryption session identifier. Used in native calls.
     */
    int mDecryptId;

    /**
     * Type of decryption API used for the content.
     */
    int mDecryptApiType;

    /**
     * Content mime-type.
     */
    String mMimeType;

    /**
     * Rights status for the content.
     */
    int mStatus;

}

/*
 * Abstract source of the Flickr API key and secret that holds a required Android Context for
 * subclasses. Subclasses return the pair from getKeys, and can use the shared decrypt helper to
 * turn hex text into AES-decrypted strings.
 */
package com.sonyericsson.album.online.socialcloud.flickr.credential;

import android.content.Context;

import com.sonyericsson.album.online.socialcloud.flickr.utils.FlickrConstants;
import com.sonyericsson.album.util.Preconditions;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class to get the secret key used to sign request to Flickr web services.
 */
public abstract class KeyStore {

    /**
     * Positions in the array returned by getKeys: the API key is at 0 and the secret is at 1.
     */
    public static final int FLICKR_API_KEY = 0;
    public static final int FLICKR_SECRET_KEY = 1;

    protected final Context mContext;

    public KeyStore(Context context) {
        mContext = Preconditions.checkNotNull(context);

    }

    /**
     * Null text or a null key is rejected with IllegalArgumentException before any crypto runs.
     * Any failure in cipher setup or decryption is wrapped in a RuntimeException, so callers face
     * no checked exceptions.
     */
    protected static String decrypt(String encryptedText, SecretKeySpec secretKey) {

        if (encryptedText == null) {
            throw new IllegalArgumentException("No text!");
        }
        if (secretKey == null) {
            throw new IllegalArgumentException("Secret key cannot be null :-(");
        }

        // The text is parsed as a base-16 number and turned back into bytes; for example, "0a1b"
        // gives the two bytes 0x0a and 0x1b.
        byte[] encryptedTextArray = new BigInteger(encryptedText, 16).toByteArray();

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedTextArray = cipher.doFinal(encryptedTextArray);

            // The plain bytes are read with the BASE64_ENCODING charset, which holds UTF-8.
            // Surrounding whitespace is then trimmed.
            return new String(decryptedTextArray, FlickrConstants.BASE64_ENCODING).trim();

        } catch (Exception e) {
            throw new RuntimeException("Failed to decode key", e);
        }
    }

    /**
     * Returns two entries, indexed by FLICKR_API_KEY and FLICKR_SECRET_KEY.
     */
    public abstract String[] getKeys();
}

/*
 * Base for sources of the Flickr API key and secret: subclasses return the pair from getKeys(),
 * indexed by the two constants, and may use the shared decrypt helper to turn hex-encoded AES
 * ciphertext into text.
 */
package com.sonyericsson.album.online.plugins.flickr.credential;

import android.content.Context;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles Credential Manager storage and crypto
 */
public abstract class KeyStore {
    public static final int FLICKR_API_KEY = 0;

    public static final int FLICKR_SECRET_KEY = 1;

    protected final Context mContext;

    public KeyStore(Context context) {
        mContext = context;
    }

    public abstract String[] getKeys();

    protected static String decrypt(String text, SecretKeySpec key) {
        if (text == null) {
            throw new IllegalArgumentException("No text!");
        }
        if (key == null) {
            throw new IllegalArgumentException("Secret key cannot be null :-(");
        }
        // The hex is parsed as a signed number, so toByteArray() may add or drop a leading zero
        // byte; for example "ff" yields the two bytes 00 ff.
        byte[] encrypted = new BigInteger(text, 16).toByteArray();
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] result = cipher.doFinal(encrypted);
            return new String(result, "UTF-8").trim();
        } catch (Exception e) {
            // Any parse, key or padding failure surfaces as this unchecked exception.
            throw new RuntimeException("Failed to decode key", e);
        }
    }
}

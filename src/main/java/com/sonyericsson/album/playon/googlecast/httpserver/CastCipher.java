/*
 * Holds one process-wide AES cipher with a random 128-bit key made at construction and replaced by
 * reset; the key lives only in memory, so a token made under an earlier key or in another process
 * will not decrypt to its original text. encrypt emits URL-safe Base64 of a fresh IV followed by
 * CBC ciphertext, and decrypt splits that layout back apart. Both lock on the shared Cipher
 * because init and doFinal change its state, and both return null rather than throwing on cipher
 * errors.
 */
package com.sonyericsson.album.playon.googlecast.httpserver;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Singleton AES cipher that encrypts and decrypts strings as URL-safe Base64.
 */
public final class CastCipher {
    /**
     * AES block length in bytes, which is also the IV length and the size of the IV prefix on each
     * token.
     */
    private static final int BLOCK_SIZE = 16;

    private static final CastCipher sInstance = new CastCipher();

    private final SecureRandom mRandom = new SecureRandom();

    private final Cipher mCipher;

    private SecretKey mKey;

    /**
     * @return The singleton cipher instance.
     */
    public static CastCipher getInstance() {
        return sInstance;
    }

    /**
     * Runs from the static initializer of sInstance, so an unavailable algorithm surfaces as a
     * failure to initialize the class.
     */
    private CastCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        }
        mCipher = cipher;
        if (mCipher == null) {
            throw new RuntimeException("Cipher is null");
        }
        reset();
    }

    /**
     * Swaps in a new key; tokens made before the call no longer decrypt to their original text.
     */
    public void reset() {
        SecretKey key = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128, new SecureRandom());
            key = keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
        }
        mKey = key;
        if (mKey == null) {
            throw new RuntimeException("key is null");
        }
    }

    public String encrypt(String string) {
        synchronized (mCipher) {
            // Null or empty input skips the cipher and returns null.
            if (!TextUtils.isEmpty(string)) {
                // Text is encoded as UTF-8 so every character survives the round trip.
                byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
                try {
                    // A new IV per call makes the same text encrypt to a different token each
                    // time.
                    byte[] iv = new byte[BLOCK_SIZE];
                    mRandom.nextBytes(iv);
                    mCipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
                    byte[] encrypted = mCipher.doFinal(bytes);
                    // Example: 5 bytes of text pad to one 16-byte block, so the output is 32 bytes
                    // and the Base64 token 44 characters.
                    byte[] output = new byte[BLOCK_SIZE + encrypted.length];
                    System.arraycopy(iv, 0, output, 0, BLOCK_SIZE);
                    System.arraycopy(encrypted, 0, output, BLOCK_SIZE, encrypted.length);
                    // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP omits line breaks,
                    // so the token can sit inside a URL.
                    return Base64.encodeToString(output, Base64.URL_SAFE | Base64.NO_WRAP);
                } catch (IllegalBlockSizeException
                        | BadPaddingException
                        | InvalidKeyException
                        | InvalidAlgorithmParameterException e) {
                }
            }
        }

        return null;
    }

    public String decrypt(String string) {
        synchronized (mCipher) {
            if (!TextUtils.isEmpty(string)) {
                // Input that is not valid Base64 makes decode throw IllegalArgumentException,
                // which is not caught here.
                byte[] bytes = Base64.decode(string, Base64.URL_SAFE | Base64.NO_WRAP);
                // Too short to hold an IV, so null is returned before the cipher is touched.
                if (bytes.length < BLOCK_SIZE) {
                    return null;
                }
                try {
                    mCipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(bytes, 0, BLOCK_SIZE));
                    byte[] decrypted = mCipher.doFinal(bytes, BLOCK_SIZE, bytes.length - BLOCK_SIZE);
                    return new String(decrypted, Charset.forName("UTF-8"));
                } catch (IllegalBlockSizeException
                        | BadPaddingException
                        | InvalidKeyException
                        | InvalidAlgorithmParameterException e) {
                }
            }
        }

        return null;
    }
}

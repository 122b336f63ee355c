package com.sonyericsson.album.util;

import android.text.TextUtils;
import android.util.Base64;

import com.sonyericsson.album.debug.Logger;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility class to help encrypting and decrypting Strings in Album.
 */
public final class AlbumCryptor {

    /**
     * Appended to every message before encryption. Decryption cuts at the first one, which is why
     * encrypt rejects messages that already contain it.
     */
    static final char MESSAGE_TERMINATOR = '\0';

    private static final int AES_KEY_SIZE = 128;
    private static final int BLOCK_SIZE = 16;
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGORITHM = "AES";
    /**
     * The key is generated once per process and kept only in memory, so strings encrypted before a
     * restart cannot be decrypted afterwards.
     */
    private static final AlbumCryptor sInstance = new AlbumCryptor();
    private final SecretKey mKey;
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Returns the single instance of {@code AlbumCryptor}
     *
     * @return the single instance of {@code AlbumCryptor}
     */
    public static AlbumCryptor getInstance() {
        return sInstance;
    }

    private AlbumCryptor() {
        mKey = generateKey();
    }

    /**
     * Encrypt the specified string. Cannot encrypt an empty string or one with null characters
     *
     * @param message The non-empty string to encrypt.
     * @return The encrypted string.
     * @throws GeneralSecurityException Thrown in case of an encryption error.
     * @throws IllegalArgumentException Thrown if {@code message} is
     * <ul>
     * <li>either {@code null} or</li>
     * <li> {@code ""} or</li>
     * <li> Contains a char with value {@code \0}</li>
     * </ul>
     */
    public String encrypt(final String message) throws GeneralSecurityException {
        if (TextUtils.isEmpty(message)) {
            throw new IllegalArgumentException(
                    "Encrypting does not support empty or null strings");
        } else if (message.indexOf(MESSAGE_TERMINATOR) >= 0) {
            throw new IllegalArgumentException(
                    "Encrypting does not support messages containing null character.");
        }

        // The terminator marks the real end of the text, because getPaddedMessage adds zero bytes
        // that decrypt back into extra '\0' characters.
        String strToEncrypt = message + MESSAGE_TERMINATOR; // Must have a termination character
        try {
            Cipher cipher;
            cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // A fresh random IV is used for every call, so the same message encrypts differently
            // each time. The IV is sent in front of the ciphertext.
            byte[] iv = new byte[BLOCK_SIZE];
            mRandom.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(
                    getPaddedMessage(strToEncrypt.getBytes("UTF-16"), BLOCK_SIZE));
            byte[] output = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            // URL_SAFE avoids '+' and '/', and NO_WRAP avoids line breaks. decrypt must decode
            // with URL_SAFE too.
            return Base64.encodeToString(output, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException("Encoding not supported : UTF-16");
        }
    }

    /**
     * Decrypt a string that has been encrypted using {@link #encrypt(String)}.
     *
     * @param message The encrypted string.
     * @return The decrypted string.
     * @throws GeneralSecurityException Thrown if there's an error decrypting {@code message}.
     * @throws IllegalArgumentException Thrown if {@code message} is null or an empty String.
     */
    public String decrypt(final String message) throws GeneralSecurityException {
        if (TextUtils.isEmpty(message)) {
            throw new IllegalArgumentException(
                    "Decrypting does not support empty or null strings");
        }

        try {
            Cipher cipher;
            cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            byte[] data = Base64.decode(message, Base64.URL_SAFE);
            // At least one cipher block must follow the 16-byte IV.
            if (data == null || data.length <= BLOCK_SIZE) {
                throw new GeneralSecurityException("Malformed message for decryption: " + message);
            }
            byte[] iv = Arrays.copyOfRange(data, 0, BLOCK_SIZE);
            byte[] encrypted = Arrays.copyOfRange(data, BLOCK_SIZE, data.length);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));
            // Ciphertext from encrypt is already a multiple of 16 bytes, so it passes through
            // unchanged.
            byte[] raw = cipher.doFinal(getPaddedMessage(
                    encrypted,
                    BLOCK_SIZE));
            if (raw != null) {
                String decrypted = new String(raw, "UTF-16");
                // Everything after the first terminator is zero fill from encryption and is
                // dropped. Output without a terminator counts as failure.
                int terminator = decrypted.indexOf(MESSAGE_TERMINATOR);
                if (terminator >= 0) {
                    return decrypted.substring(0, terminator);
                }
            }
            throw new GeneralSecurityException("Unable to decrypt message " + message);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException("Encoding not supported : UTF-16");
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Malformed message for decryption: " + message);
        }
    }

    /**
     * Zero-fills up to the next multiple of blockSize. For a block size of 16, 8 bytes become 16.
     * A length that is already a multiple, including 0, is returned as the same array.
     */
    private byte[] getPaddedMessage(final byte[] message, final int blockSize) {
        int sourceLength = message.length;
        int offset = sourceLength % blockSize;
        if (offset != 0) {
            int paddedLength = sourceLength + blockSize - offset;
            byte[] padded = new byte[paddedLength];
            for (int i = 0; i < sourceLength; i++) {
                padded[i] = message[i];
            }
            return padded;
        }
        return message;
    }

    /**
     * If AES is unavailable, this only logs and returns null.
     */
    private SecretKey generateKey() {
        SecretKey skey = null;
        try {
            KeyGenerator kgen = KeyGenerator.getInstance(AES_ALGORITHM);
            SecureRandom random = new SecureRandom();
            kgen.init(AES_KEY_SIZE, random);
            skey = kgen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            Logger.w("Cannot generate a key", e);
        }
        return skey;
    }
}

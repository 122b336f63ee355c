package com.sonyericsson.album.online.security;

import android.util.Base64;

import java.security.Key;

/**
 * Handles constructing a keys, encryption and decryption.
 */
public abstract class Cryptor {

    protected static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;
    protected final static String KEYSTORE_PROVIDER_NAME = "AndroidKeyStore";

    /**
     * The type of key to be created/retrieved.
     */
    public static enum KeyType {
        Encrypt, Decrypt
    }

    /**
     * Encrypts a text using a {@link Key}.
     *
     * @param text string to be encrypted.
     * @param key key to be used for encrypting.
     * @return encrypted string if not throws any exception else null.
     */
    public abstract String encrypt(String text, Key key);

    /**
     * Decrypts a text using a {@link Key}.
     *
     * @param re encrypted text to be decrypted.
     * @param key key to be used for decrypting.
     * @return string if not throws any exception else null.
     */
    public abstract String decrypt(String re, Key key);

    /**
     * Creates a key based on the type.
     *
     * @param keyType type of the key to create.
     * @return key if no exception is thrown else null.
     */
    public abstract Key createKey(KeyType keyType);

    /**
     * Retrieves the stored key based on the type.
     *
     * @param keyType type of the key to retrieve.
     * @return key if no exception is thrown else null.
     */
    public abstract Key retrieveKey(KeyType keyType);
}

/*
 * Encrypts and decrypts strings with an AES key generated inside the Android keystore;
 * CryptoFactory builds this Cryptor on API level 23 and above. createKey, or retrieveKey on later
 * runs, supplies the one key stored under KEY_NAME, and the same key object serves both encrypt
 * and decrypt, so the KeyType argument is not consulted. encrypt emits the IV and the ciphertext
 * as two URL-safe Base64 parts joined by DELIMITER, and decrypt splits them apart again to rebuild
 * the cipher. Checked crypto and keystore failures are logged and turned into a null return.
 */
package com.sonyericsson.album.online.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implementation of AES encryption/decryption utilizing the android keystore.
 */
@TargetApi(23)
public class AESCryptor extends Cryptor {
    /**
     * Alias of the keystore entry; createKey writes it and retrieveKey reads it, so both must use
     * this same name.
     */
    private static final String KEY_NAME = "album_key_aes";
    /**
     * Must match the CBC block mode and PKCS7 padding the key is limited to in createKey.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    /**
     * URL-safe Base64 emits only letters, digits, '-', '_' and '=', so this character never occurs
     * inside an encoded part.
     */
    private static final String DELIMITER = "]";

    AESCryptor(Context context) {
        //Intentionally left blank.
    }

    @Override
    public String encrypt(String text, Key key) {
        // Throws rather than returning null for an empty or null text, or a null key.
        if (TextUtils.isEmpty(text) || key == null) {
            throw new IllegalArgumentException("Arguments should not be null");
        }
        try {
            byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider generates a fresh one for this call, which must be
            // read back and stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Example: the 5-byte text "hello" is padded to one 16-byte block, which encodes to 24
            // characters including '=' padding.
            String encrypted = Base64.encodeToString(cipher.doFinal(textBytes), BASE64_FLAGS);
            byte[] iv = cipher.getIV();
            if (iv != null) {
                // Output is IV, delimiter, ciphertext; a 16-byte IV also encodes to 24 characters,
                // giving 49 characters for "hello".
                return String.format("%s%s%s",
                        Base64.encodeToString(iv, BASE64_FLAGS), DELIMITER, encrypted);
            }
            // This single-part form has no delimiter, so decrypt would reject it for its format.
            return encrypted;
        } catch (IllegalBlockSizeException e) {
            Logger.d(LogCat.ACCOUNTS, "encrypt IllegalBlockSizeException " + e);
        } catch (InvalidKeyException e) {
            Logger.d(LogCat.ACCOUNTS, "encrypt InvalidKeyException " + e);
        } catch (BadPaddingException e) {
            Logger.d(LogCat.ACCOUNTS, "encrypt BadPaddingException " + e);
        } catch (NoSuchAlgorithmException e) {
            Logger.d(LogCat.ACCOUNTS, "encrypt NoSuchAlgorithmException " + e);
        } catch (NoSuchPaddingException e) {
            Logger.d(LogCat.ACCOUNTS, "encrypt NoSuchPaddingException " + e);
        }
        return null;
    }

    @Override
    public String decrypt(String re, Key key) {
        if (TextUtils.isEmpty(re) || key == null) {
            throw new IllegalArgumentException("Arguments should not be null");
        }
        // A value from encrypt splits into exactly two parts, IV first and ciphertext second.
        String[] texts = re.split(DELIMITER);
        if (texts.length != 2) {
            throw new IllegalArgumentException("Invalid encypted text format");
        }
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught
            // here.
            byte[] iv = Base64.decode(texts[0], BASE64_FLAGS);
            byte[] encrypted = Base64.decode(texts[1], BASE64_FLAGS);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // CBC decryption needs the IV that encrypt used; a wrong key or altered text usually
            // surfaces as BadPaddingException from doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return new String(cipher.doFinal(encrypted), Charset.forName("UTF-8"));
        } catch (IllegalBlockSizeException e) {
            Logger.d(LogCat.ACCOUNTS, "decrypt IllegalBlockSizeException " + e);
        } catch (InvalidKeyException e) {
            Logger.d(LogCat.ACCOUNTS, "decrypt InvalidKeyException " + e);
        } catch (BadPaddingException e) {
            Logger.d(LogCat.ACCOUNTS, "decrypt BadPaddingException " + e);
        } catch (NoSuchAlgorithmException e) {
            Logger.d(LogCat.ACCOUNTS, "decrypt NoSuchAlgorithmException " + e);
        } catch (NoSuchPaddingException e) {
            Logger.d(LogCat.ACCOUNTS, "decrypt NoSuchPaddingException " + e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.d(LogCat.ACCOUNTS, "decrypt InvalidAlgorithmParameterException " + e);
        }
        return null;
    }

    @Override
    public Key createKey(KeyType keyType) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_NAME);
            // A KeyStore must be loaded before use, and the Android keystore takes null instead of
            // a stream.
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE_PROVIDER_NAME);
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // The key is stored under KEY_NAME and replaces any key held there, so values
            // encrypted with the old key can no longer be decrypted.
            return keyGenerator.generateKey();
        } catch (CertificateException e) {
            Logger.w("Any of the certificates in the keystore could not be loaded.", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.d(LogCat.ACCOUNTS, "createKey NoSuchAlgorithmException " + e);
        } catch (KeyStoreException e) {
            Logger.d(LogCat.ACCOUNTS, "createKey KeyStoreException " + e);
        } catch (NoSuchProviderException e) {
            Logger.d(LogCat.ACCOUNTS, "createKey NoSuchProviderException " + e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.d(LogCat.ACCOUNTS, "createKey InvalidAlgorithmParameterException " + e);
        } catch (IOException e) {
            Logger.d(LogCat.ACCOUNTS, "createKey IOException " + e);
        }
        return null;
    }

    @Override
    public Key retrieveKey(KeyType keyType) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_NAME);
            keyStore.load(null);
            // getKey returns null when no entry exists under KEY_NAME, for example before
            // createKey has run.
            return (SecretKey) keyStore.getKey(KEY_NAME, null);
        } catch (CertificateException e) {
            Logger.w("Any of the certificates in the keystore could not be loaded.", e);
        } catch (UnrecoverableKeyException e) {
            Logger.d(LogCat.ACCOUNTS, "retrieveKey UnrecoverableKeyException " + e);
        } catch (NoSuchAlgorithmException e) {
            Logger.d(LogCat.ACCOUNTS, "retrieveKey NoSuchAlgorithmException " + e);
        } catch (KeyStoreException e) {
            Logger.d(LogCat.ACCOUNTS, "retrieveKey KeyStoreException " + e);
        } catch (IOException e) {
            Logger.d(LogCat.ACCOUNTS, "retrieveKey IOException " + e);
        }
        return null;
    }
}

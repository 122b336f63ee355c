/*
 * Encrypts and decrypts strings with an RSA key pair generated inside the Android keystore;
 * CryptoFactory builds this Cryptor below API level 23. createKey generates the pair under
 * KEY_NAME and returns the half selected by the KeyType, while retrieveKey later reads the public
 * key from the pair's certificate or the private key from its entry. Encryption needs the public
 * key and decryption the private one. The result is one URL-safe Base64 string with no IV part, so
 * it is not interchangeable with AESCryptor output. Checked failures are logged and yield null.
 */
package com.sonyericsson.album.online.security;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Implementation of asymmetric RSA encryption/decryption utilizing the android keystore.
 */
public class RSACryptor extends Cryptor {
    private static final String KEY_NAME = "album_key_rsa";
    /**
     * PKCS#1 padding uses 11 bytes, so a k-byte modulus takes at most k-11 bytes of UTF-8 text in
     * one doFinal; a 256-byte modulus allows 245.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Needed only by KeyPairGeneratorSpec.Builder in createKey.
     */
    private final Context mContext;

    RSACryptor(Context context) {
        mContext = context;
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
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The ciphertext is as long as the modulus whatever the text length; 256 bytes encode
            // to 344 characters.
            return Base64.encodeToString(cipher.doFinal(textBytes), BASE64_FLAGS);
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
        try {
            // The whole string is one ciphertext; malformed Base64 throws
            // IllegalArgumentException, which is not caught here.
            byte[] encrypted = Base64.decode(re, BASE64_FLAGS);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // RSA takes no IV; the key must be the private half of the pair whose public half
            // encrypted the text, otherwise doFinal typically throws BadPaddingException.
            cipher.init(Cipher.DECRYPT_MODE, key);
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
            KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_NAME);
            // The pair's self-signed certificate is valid from now until 100 years ahead, with
            // subject CN set to the alias and serial number 1.
            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 100);
            keyPairGenerator.initialize(
                    new KeyPairGeneratorSpec.Builder(mContext)
                    .setAlias(KEY_NAME)
                    .setSubject(new X500Principal("CN=" + KEY_NAME))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            // Both halves are stored under KEY_NAME, replacing any earlier pair, so text encrypted
            // with the old public key can no longer be decrypted.
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // Encrypt yields the public half and Decrypt the private half; as these are the enum's
            // only values, the else branch runs only for a null keyType, which then returns null.
            if (KeyType.Encrypt.equals(keyType)) {
                return keyPair.getPublic();
            } else if (KeyType.Decrypt.equals(keyType)) {
                return keyPair.getPrivate();
            } else {
                Logger.d(LogCat.ACCOUNTS, "createKey invalid KeyType");
            }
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
            if (KeyType.Encrypt.equals(keyType)) {
                // The public key is not read as a key entry but taken from the certificate stored
                // with the pair.
                Certificate certificate = keyStore.getCertificate(KEY_NAME);
                if (certificate != null) {
                    return certificate.getPublicKey();
                }
                // getCertificate returns null when nothing is stored under KEY_NAME, for example
                // before createKey; this falls through to the null return.
                Logger.d(LogCat.ACCOUNTS, "retrieveKey certificate null");
            } else if (KeyType.Decrypt.equals(keyType)) {
                // getKey returns null when the alias is absent; the Android keystore needs no
                // password, hence null.
                return (PrivateKey) keyStore.getKey(KEY_NAME, null);
            } else {
                Logger.d(LogCat.ACCOUNTS, "retrieveKey invalid KeyType");
            }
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
        // Every logged failure and every missing entry ends here, so callers must check for null.
        return null;
    }
}

package com.sonyericsson.album.online.security;

import android.content.Context;
import android.os.Build;

/**
 * Factory class for selecting correct implementation
 * {@link RSACryptor} or {@link AESCryptor} subject to the SDK levels.
 */
public class CryptoFactory {

    private CryptoFactory() {
        //Intentionally left blank.
    }

    /**
     * Factory method to return correct implementation of {@link Cryptor}
     * based on the SDK level.
     *
     * @param context The context that is needed for the cryptor.
     * @return For SDK >= 23, returns {@link AESCryptor} else {@link RSACryptor}.
     */
    public static Cryptor create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new AESCryptor(context);
        } else {
            return new RSACryptor(context);
        }
    }
}

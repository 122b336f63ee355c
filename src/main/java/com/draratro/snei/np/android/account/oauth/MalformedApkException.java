package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when the installed account app reports a version that is not valid.
 */
public class MalformedApkException extends Exception {

    /**
     * @param message the message
     */
    public MalformedApkException(String message) {
        super(message);
    }
}

package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when the installed account app is too old for the asked API.
 */
public class InsufficientApkCapabilityException extends Exception {

    /**
     * @param message the message
     */
    public InsufficientApkCapabilityException(String message) {
        super(message);
    }
}

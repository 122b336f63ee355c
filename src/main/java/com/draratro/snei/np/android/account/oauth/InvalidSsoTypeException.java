package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when the asked single sign-on type is unknown.
 */
public class InvalidSsoTypeException extends Exception {

    /**
     * @param message the message
     */
    public InvalidSsoTypeException(String message) {
        super(message);
    }
}

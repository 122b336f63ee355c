package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when the account manager was disposed or never set up.
 */
public class InvalidInstanceException extends Exception {

    /**
     * @param message the message
     */
    public InvalidInstanceException(String message) {
        super(message);
    }
}

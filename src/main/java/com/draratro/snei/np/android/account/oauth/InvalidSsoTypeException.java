package com.draratro.snei.np.android.account.oauth;

import android.content.Intent;

/**
 * Thrown when the asked single sign-on type is unknown. It carries an intent that resolves the problem (e.g. the
 * app store page of the account app).
 */
public class InvalidSsoTypeException extends Exception {

    private final Intent mIntent;

    /**
     * @param message the message
     */
    public InvalidSsoTypeException(String message) {
        this(message, null);
    }

    /**
     * @param message the message
     * @param intent the intent that resolves the problem, or null
     */
    public InvalidSsoTypeException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * @return the intent that resolves the problem, or null
     */
    public Intent getIntent() {
        return mIntent;
    }
}

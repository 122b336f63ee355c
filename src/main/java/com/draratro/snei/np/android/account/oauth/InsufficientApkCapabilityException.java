package com.draratro.snei.np.android.account.oauth;

import android.content.Intent;

/**
 * Thrown when the installed account app is too old for the asked API. It carries an intent that resolves the problem (e.g. the
 * app store page of the account app).
 */
public class InsufficientApkCapabilityException extends Exception {

    private final Intent mIntent;

    /**
     * @param message the message
     */
    public InsufficientApkCapabilityException(String message) {
        this(message, null);
    }

    /**
     * @param message the message
     * @param intent the intent that resolves the problem, or null
     */
    public InsufficientApkCapabilityException(String message, Intent intent) {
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

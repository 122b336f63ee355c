/*
 * Carries an int reason code, such as an APIResults constant, alongside the message and cause of a
 * checked Exception; each constructor sets it.
 */
package com.draratro.snei.np.android.account.exception;

/**
 * Exception class for account manager specific error
 */
public class AccountManagerException extends Exception {

    private static final long serialVersionUID = 3899946952386464291L;

    private int mReasonCode;

    public AccountManagerException(int reasonCode) {
        super();
        setReasonCode(reasonCode);
    }

    public AccountManagerException(String message, int reasonCode) {
        super(message);
        setReasonCode(reasonCode);
    }

    public AccountManagerException(Throwable throwable, int reasonCode) {
        super(throwable);
        setReasonCode(reasonCode);
    }

    public AccountManagerException(String message, Throwable throwable, int reasonCode) {
        super(message, throwable);
        setReasonCode(reasonCode);
    }

    /**
     * Every constructor calls this, so a subclass override runs before the subclass's own fields
     * are initialized.
     */
    protected void setReasonCode(int reasonCode) {
        this.mReasonCode = reasonCode;
    }

    public int getReasonCode() {
        return mReasonCode;
    }
}

// Stand-in for the result codes of the phone's credential manager service
// (com.sonyericsson.credentialmanagerservice, a system service that no registry serves).
package com.sonyericsson.credentialmanagerservice;

/**
 * Names the result codes that the credential manager service returns.
 */
public final class CredentialManagerServiceTypes {

    /** The call succeeded. */
    public static final int RESULT_OK = 0;

    private CredentialManagerServiceTypes() {
    }

    /**
     * @param resultCode a result code of the service
     * @return a readable name of the code, for logs
     */
    public static String toString(int resultCode) {
        if (resultCode == RESULT_OK) {
            return "RESULT_OK";
        }
        return "RESULT_ERROR(" + resultCode + ")";
    }
}

// Stand-in for the phone's credential manager library (com.velnenor.credentialmanager, a system
// library that no registry serves): the failure of a credential request.
package com.velnenor.credentialmanager;

/**
 * A credential could not be read.
 */
public class CredentialManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public CredentialManagerException(String message) {
        super(message);
    }
}

// Stand-in for the phone's credential manager library (com.velnenor.credentialmanager, a system
// library that no registry serves). The phone keeps app credentials in a protected store; there is
// no such store here, so every request fails as it does on a phone without the store.
package com.velnenor.credentialmanager;

/**
 * Reads credentials from the device's credential store.
 */
public final class CredentialManager {

    private CredentialManager() {
    }

    /**
     * @param agentId the client id
     * @param account the account the credential belongs to
     * @return the credential
     * @throws CredentialManagerException always: no credential store is available
     */
    public static byte[] getCredential(byte[] agentId, byte[] account)
            throws CredentialManagerException {
        throw new CredentialManagerException("No credential store on this device");
    }
}

package com.sonyericsson.album.online.socialcloud.flickr.credential;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug;
import com.velnenor.credentialmanager.CredentialManager;
import com.velnenor.credentialmanager.CredentialManagerException;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates the credential framework dependencies to simplify the usage of the credential framework.
 */
public final class CredentialManagerUtil {

    /**
     * Obtain a credential
     * @param account The account that the credential is associated with.
     * @param agentId The client id.
     * @param charset The character set (ex: ISO-8859-1)
     * @return byte array with the credential, or null on failure.
     */
    public static byte[] getCredential(String account, String agentId, final String charset){
        try {
            return CredentialManager.getCredential(agentId.getBytes(charset), account.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            Logger.e(Debug.Log.format(CredentialManagerUtil.class, "UnsupportedEncodingException "), e);
        } catch (IllegalArgumentException e) {
            Logger.e(Debug.Log.format(CredentialManagerUtil.class, "IllegalArgumentException "), e);
        } catch (CredentialManagerException e) {
            Logger.e(Debug.Log.format(CredentialManagerUtil.class, "CredentialManagerException "), e);
        } catch (SecurityException e) {
            Logger.e(Debug.Log.format(CredentialManagerUtil.class, "SecurityException "), e);
        }
        return null;
    }
}

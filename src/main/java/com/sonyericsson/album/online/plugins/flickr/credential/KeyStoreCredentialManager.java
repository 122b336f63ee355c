/*
 * Fetches the Flickr API key and secret through the Credential Manager service. getKeys() binds to
 * the service and blocks the caller on a latch for up to TIMEOUT_CREDMANAGER_MS. The Connection
 * callback reads a credential, uses it as an AES key to decrypt both values into the two cached
 * fields, then counts the latch down, after which the caller unbinds and returns the fields. Once
 * both fields are set, later calls skip the service. ServiceConnection callbacks arrive on the
 * main thread, so a caller on that thread cannot see them before the wait runs out.
 */
package com.sonyericsson.album.online.plugins.flickr.credential;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

public class KeyStoreCredentialManager extends KeyStore {

    /* Credential Manager stores the secret key as a credential. The encoded
     * secret key is returned in index zero of the string array passed to
     * getCredential().
     */

    private static final String CLIENT_ID_KEY_FOR_CREDENTIAL = "";

    /**
     * Success code from getCredential(); any other code is logged and leaves both keys null.
     */
    private static final int RESULT_OK = 0;

    /**
     * Longest wait, in milliseconds, for the callback; after it the caller returns whatever the
     * fields hold, which is null if nothing was stored yet.
     */
    private static int TIMEOUT_CREDMANAGER_MS = 500;

    /**
     * Replaced with a count-one latch on each fetch and counted down by either Connection
     * callback.
     */
    private CountDownLatch mLatch;

    private final ServiceConnection mServiceConnection = new Connection();

    private String mDecryptedKey;

    private String mDecryptedSecretKey;

    public KeyStoreCredentialManager(Context context) {
        super(context);
    }

    @Override
    public String[] getKeys() {
        // Both values must be cached to skip the service; if either is null, the whole fetch runs
        // again.
        if (mDecryptedKey == null || mDecryptedSecretKey == null) {
            return getKeysInternal();
        } else {
            return new String[] {
                    mDecryptedKey, mDecryptedSecretKey
            };
        }

    }

    public String getApiKey() {
        String key = getKeys()[FLICKR_API_KEY];
        if (key == null) {
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class,
                            "Could not retrieve api key from Credential Manager"));
        }
        return key;
    }

    public String getApiSecret() {
        String secret = getKeys()[FLICKR_SECRET_KEY];
        if (secret == null) {
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class,
                            "Could not retrieve api secret from Credential Manager"));
        }
        return secret;
    }

    private String[] getKeysInternal() {
        mDecryptedKey = null;
        mDecryptedSecretKey = null;
        // Created before binding because the callback can count it down as soon as the bind
        // connects.
        mLatch = new CountDownLatch(1);
        Intent intent = Utils.getCredentialMgrIntent();
        // If binding fails, no callback arrives, so the wait below runs its full length and both
        // keys come back null.
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class,
                            "Error in connecting to Credential Manager Service."));

        } else {
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class, "Bound to Service."));
        }
        try {
            if (!mLatch.await(TIMEOUT_CREDMANAGER_MS, TimeUnit.MILLISECONDS)) {
                Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                        Debug.Log.format(KeyStoreCredentialManager.class,
                                "Credential Manager time out."));
            }
        } catch (InterruptedException e) {
            Logger.e(Debug.Log.format(KeyStoreCredentialManager.class,
                    "Credential Manager connection interrupted"), e);
        }

        try {
            // Runs after every wait, including after a failed bind or a timeout, so each fetch
            // starts from a fresh binding.
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            // throws an exception if the service has been already unbound
        }

        return new String[] {
                mDecryptedKey, mDecryptedSecretKey
        };
    }

    /**
     * Runs the actual fetch once bound; its finally block releases the waiting caller whichever
     * caught path is taken.
     */
    private class Connection implements ServiceConnection {

        private ICredentialManagerIpcService mCredMgrService = null;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDecryptedKey = null;
            mCredMgrService = ICredentialManagerIpcService.Stub.asInterface(service);
            Preconditions.checkNotNull(mCredMgrService, "Binder may not be null.");
            String[] credential = new String[1];

            try {
                int result = mCredMgrService.getCredential(CLIENT_ID_KEY_FOR_CREDENTIAL, credential);

                if (result == RESULT_OK) {
                    SecretKeySpec secretKey = new SecretKeySpec(credential[0].getBytes("UTF-8"), "AES");
                    String key = decrypt("", secretKey);
                    String secretKeyDecrypted = decrypt("", secretKey);
                    // Assigned only after both decryptions succeed, so a failure in either leaves
                    // both fields null.
                    mDecryptedKey = key;
                    mDecryptedSecretKey = secretKeyDecrypted;

                } else {
                    Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                            Debug.Log.format(KeyStoreCredentialManager.class,
                                    "Error calling CredentialManager getCredential(), returns:" + result));
                }
            } catch (RemoteException e) {
                Logger.e(Debug.Log.format(KeyStoreCredentialManager.class,
                        "Error calling credential service"), e);
            } catch (UnsupportedEncodingException e) {
                Logger.e(Debug.Log.format(KeyStoreCredentialManager.class,
                        "UnsupportedEncodingException "), e);
            } catch (IllegalArgumentException e) {
                Logger.e(Debug.Log.format(KeyStoreCredentialManager.class,
                        "IllegalArgumentException "), e);
            } finally {
                mLatch.countDown();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Also releases a waiting caller if the service goes away before the fetch completes.
            mLatch.countDown();
            mCredMgrService = null;
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class,
                            "Credential Manager service disconnected."));
        }
    }
}

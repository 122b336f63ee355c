/*
 * Supplies the Flickr API key and secret by getting an AES key from a credential manager and
 * decrypting stored hex text with KeyStore.decrypt. getKeys returns the cached pair once both
 * values are set; otherwise it clears them and fetches again. The fetch uses the bound IPC service
 * when that dependency is available, and falls back to the in-process library otherwise. The
 * service path binds, blocks on a latch until the Connection callback fills the shared fields or a
 * timeout passes, then unbinds. Either path may leave the fields null.
 */
package com.sonyericsson.album.online.socialcloud.flickr.credential;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.flickr.utils.FlickrConstants;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

/**
 * Gets the secret key used to calculate flickr API calls checksum and api key. The keys are
 * stored encrypted; the AES key to decrypt them is obtained from the CredentialManager.
 */
public class KeyStoreCredentialManager extends KeyStore {

    private static final String CLIENT_ID_KEY_FOR_CREDENTIAL = "";
    private static final String APP_ID = "com.sonyericsson.sdo.appid.9";
    private static final String CHARSET_ISO8859 = "ISO-8859-1";
    private static final int RESULT_OK = 0;

    /**
     * Upper bound on how long getCredentialFromService waits for the service callback.
     */
    private static int TIMEOUT_CREDMANAGER_MS = 5000;

    /**
     * Created anew for each service fetch and counted down by the Connection callbacks, which
     * releases the waiting caller.
     */
    private CountDownLatch mLatch;
    private final ServiceConnection mServiceConnection = new Connection();
    /**
     * Cached decrypted values; getKeys skips a new fetch only when both are non-null.
     */
    private String mDecryptedKey;
    private String mDecryptedSecretKey;

    public KeyStoreCredentialManager(Context context) {
        super(context);
    }

    @Override
    public String[] getKeys() {
        // A pair with either value null triggers a full new fetch on every call.
        if((mDecryptedKey != null) && (mDecryptedSecretKey != null)){
            return new String[]{mDecryptedKey, mDecryptedSecretKey};
        }else{
            return getKeysInternal();
        }
    }

    public String getApiKey() {
        // A null here means no credential path produced a key; the null is logged and returned to
        // the caller.
        String key = getKeys()[KeyStore.FLICKR_API_KEY];
        if(key == null){
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class,
                            "Could not retrieve api key from Credential Manager"));
        }
        return key;
    }

    public String getApiSecret(){
        String secret = getKeys()[KeyStore.FLICKR_SECRET_KEY];
        if(secret == null){
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class,
                            "Could not retrieve api secret from Credential Manager"));
        }
        return secret;
    }

    private String[] getKeysInternal() {
        // Both fields are cleared first, so a failed fetch yields nulls instead of values left
        // from an earlier fetch.
        mDecryptedKey = null;
        mDecryptedSecretKey = null;
        // The service is used whenever its dependency is available, and the direct library call
        // only when it is not. If neither is available, the result is two nulls.
        if (DependencyManager.isAvailable(mContext, AlbumDependency.CREDENTIAL_MGR)) {
            getCredentialFromService();
        } else if (DependencyManager.isAvailable(mContext, AlbumDependency.CREDENTIAL_MGR_IMPL)) {
            getCredentialFromManager();
        }
        return new String[]{mDecryptedKey, mDecryptedSecretKey};
    }

    private void getCredentialFromService() {
        // A new single-count latch is needed for each fetch, because a latch that has reached zero
        // cannot be reset.
        mLatch = new CountDownLatch(1);
        Intent intent = Utils.getCredentialMgrIntent();
        // When binding fails, no callback arrives, so the wait below runs for the full timeout.
        // Service callbacks are delivered on the main thread, so this method must run off it, or
        // the wait could only end by timing out.
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class, "Error in connecting to Credential Manager Service."));

        } else {
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class, "Bound to Service."));
        }
        try {
            // After a timeout or an interruption, the fields keep whatever the callback has set so
            // far, which may be null.
            if (!mLatch.await(TIMEOUT_CREDMANAGER_MS,
                    TimeUnit.MILLISECONDS)) {
                Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                        Debug.Log.format(KeyStoreCredentialManager.class, "Credential Manager time out."));
            }
        } catch (InterruptedException e) {
            Logger.e(
                    Debug.Log.format(KeyStoreCredentialManager.class, "Credential Manager connection interrupted"),
                    e);

        }
        try {
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            // We unbind unconditionally and sometimes it isn't bound that is
            // alright.
        }

    }

    private void getCredentialFromManager() {
        try {
            // Synchronous path: the library call returns the raw key bytes, or null after logging
            // its own failure.
            byte[] credential = CredentialManagerUtil.getCredential(
                    CLIENT_ID_KEY_FOR_CREDENTIAL, APP_ID, CHARSET_ISO8859);
            if (credential != null) {
                // ISO-8859-1 maps each byte to one char, and the chars are then encoded as UTF-8
                // to form the AES key. For example, byte 0x41 stays one byte, while 0xE9 becomes
                // the two bytes 0xC3 0xA9.
                String credentialsStr = new String(credential, CHARSET_ISO8859);

                SecretKeySpec secretKey = new SecretKeySpec(credentialsStr.getBytes(
                        FlickrConstants.BASE64_ENCODING), "AES");

                // One AES key decrypts both values. The fields are assigned only after both
                // decryptions return.
                String key = decrypt("", secretKey);
                String secretKeyStr = decrypt("",
                        secretKey);
                mDecryptedKey = key;
                mDecryptedSecretKey = secretKeyStr;
            } else {
                Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                        Debug.Log.format(KeyStoreCredentialManager.class,
                                "Error calling CredentialManager getCredential()"));
            }
        } catch (UnsupportedEncodingException e) {
            Logger.e(Debug.Log.format(KeyStoreCredentialManager.class, "UnsupportedEncodingException "), e);
        } catch (IllegalArgumentException e) {
            Logger.e(Debug.Log.format(KeyStoreCredentialManager.class, "IllegalArgumentException "), e);
        }
    }

    /**
     * Service callback that fills the shared fields from the bound service. It counts the latch
     * down so that the thread blocked in getCredentialFromService can continue.
     */
    private class Connection implements ServiceConnection {
        private ICredentialManagerIpcService mCredMgrService = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the key is cleared here; getKeysInternal has already cleared the secret before
            // binding.
            mDecryptedKey = null;
            mCredMgrService = ICredentialManagerIpcService.Stub.asInterface(service);
            Preconditions.checkNotNull(mCredMgrService, "Binder may not be null.");
            // One-element out-array that the service fills with the credential text.
            final String[] creds = new String[1];
            try {
                int result = mCredMgrService.getCredential(CLIENT_ID_KEY_FOR_CREDENTIAL, creds);
                // Any non-zero result code is logged and leaves both fields unset.
                if (result == RESULT_OK) {
                    SecretKeySpec secretKey = new SecretKeySpec(creds[0].getBytes(
                            FlickrConstants.BASE64_ENCODING), "AES");
                    String key = decrypt("",
                            secretKey);
                    String secretKeyStr = decrypt("",
                            secretKey);
                    mDecryptedKey = key;
                    mDecryptedSecretKey = secretKeyStr;
                } else {
                    Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                            Debug.Log.format(KeyStoreCredentialManager.class,
                                    "Error calling CredentialManager getCredential(), returns:"+
                                            result));
                }
            } catch (RemoteException e) {
                Logger.e(Debug.Log.format(KeyStoreCredentialManager.class,
                        "Error calling credential service"), e);
            } catch (UnsupportedEncodingException e) {
                Logger.e(Debug.Log.format(KeyStoreCredentialManager.class, "UnsupportedEncodingException "), e);
            } catch (IllegalArgumentException e) {
                Logger.e(Debug.Log.format(KeyStoreCredentialManager.class, "IllegalArgumentException "), e);
            } finally {
                // Placed in finally so that every exit from the try block ends the caller's wait,
                // including a caught or uncaught exception.
                mLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also releases the waiting caller and leaves the fields as they are.
            mLatch.countDown();
            mCredMgrService = null;
            Logger.d(LogCat.FLICKR_KEY_STORE_MGR,
                    Debug.Log.format(KeyStoreCredentialManager.class, "Credential Manager service disconnected."));

        }

    }

}

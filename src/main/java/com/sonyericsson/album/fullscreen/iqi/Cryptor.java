/*
 * Binds to a credential manager service, gets a credential from it, and uses that credential's
 * UTF-8 bytes as an AES key to decrypt an asset file into a string. init must run before crypt. It
 * binds to the service and blocks for up to 500 ms on a latch, which the connection callback
 * releases once it has stored the service proxy. crypt then fetches the credential, which is
 * cached in a static field after the first success, streams the asset through the cipher and
 * decodes the output as UTF-8. uninit unbinds and clears the proxy and the cached credential.
 */
package com.sonyericsson.album.fullscreen.iqi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.credentialmanagerservice.CredentialManagerServiceTypes;
import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {

    /**
     * Each init call creates a new latch with a count of one. Either connection callback counts it
     * down, so init's wait can end before the timeout.
     */
    private static volatile CountDownLatch mInitLatch;
    private static boolean sIsBound;
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("Credential Manager service stopped component: " + name);
            mInitLatch.countDown();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("Credential Manager service started component: " + name);
            // crypt can proceed only after this proxy is stored. If init's wait timed out first,
            // crypt throws until this callback has run.
            sCredMgrService = ICredentialManagerIpcService.Stub.asInterface(service);
            mInitLatch.countDown();
        }
    };
    private static volatile ICredentialManagerIpcService sCredMgrService;
    private static volatile String sCredential;
    private static int TIMEOUT_CREDMANAGER_MS = 500;

    /**
     * Returns null when the credential is empty, because bos is then never created. Otherwise it
     * returns the whole decrypted asset as a UTF-8 string.
     */
    static final String crypt(Context context, String filename) throws NoSuchAlgorithmException,
            NoSuchPaddingException, IOException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        Logger.d("Credential Manager Attempting decryption?");
        if (sCredMgrService == null) {
            Logger.d("Credential Manager Decryption failed!");
            throw new IOException("Credential Manager not initialized correctly");
        }
        InputStream fin = null;
        ByteArrayOutputStream bos = null;
        try {
            String credential = getCredential();
            if (!TextUtils.isEmpty(credential)) {
                Logger.d("Credential Manager got credential");

                bos = new ByteArrayOutputStream();
                fin = context.getAssets().open(filename);

                Cipher cipher = Cipher.getInstance("AES");
                SecretKeySpec key = new SecretKeySpec(credential.getBytes("UTF-8"), "AES");
                cipher.init(Cipher.DECRYPT_MODE, key);

                // Each chunk of up to 65535 bytes goes through update, which can return null when
                // no complete block of output is ready yet.
                byte[] byteBuffer = new byte[65535];
                int numBytesRead;
                while ((numBytesRead = fin.read(byteBuffer)) != -1) {
                    byte[] outputBuffer = cipher.update(byteBuffer, 0, numBytesRead);
                    if (outputBuffer != null) {
                        bos.write(outputBuffer);
                    }
                }
                // finalize the decryption with AES padding
                byte[] finalBuffer = cipher.doFinal();
                bos.write(finalBuffer);
            }
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
        if (bos != null) {
            String json = bos.toString("UTF-8");
            bos.close();
            return json;
        }
        return null;
    }

    /**
     * Returns the cached credential if it is non-empty. Otherwise it asks the service, passing an
     * empty string and a one-slot array, and caches the result only when the exit code is 0. On
     * another code or a RemoteException it returns the old cached value, so crypt skips decryption
     * when that value is empty.
     */
    private static String getCredential() {
        if (!TextUtils.isEmpty(sCredential)) {
            return sCredential;
        }
        String[] credentialArray = new String[1];
        try {
            int exitCode = sCredMgrService.getCredential("", credentialArray);
            if (exitCode == 0) {
                sCredential = credentialArray[0];
            } else {
                Logger.d("Credential Manager error getting credential: "
                        + CredentialManagerServiceTypes.toString(exitCode));
            }
        } catch (RemoteException e) {
            Logger.e("Credential Manager remote exception ", e);
        }
        return sCredential;
    }

    static void init(Context context) {
        Logger.d("Credential Manager bind to service");
        Intent intent = Utils.getCredentialMgrIntent();
        mInitLatch = new CountDownLatch(1);
        // When bindService returns false no callback will arrive, so the wait is skipped.
        sIsBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (sIsBound) {
            try {
                // The await result is ignored, so init returns after 500 ms even if the service
                // has not connected.
                mInitLatch.await(TIMEOUT_CREDMANAGER_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.d("Credential Manager binding was interrupted");
            }
        } else {
            Logger.d("Credential Manager could not connect to service");
        }
    }

    static void uninit(Context context) {
        Logger.d("Credential Manager unbind to service");
        // With a null context nothing is reset, and the bound flag, proxy and credential are kept.
        if (context != null) {
            if (sIsBound) {
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    // Service connection was not registered; ignore
                }
                // The flag is cleared even if unbinding threw, so a later uninit does not try to
                // unbind again.
                sIsBound = false;
            }
            sCredMgrService = null;
            sCredential = null;
        }
    }
}

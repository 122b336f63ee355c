/*
 * Decrypts a stream with an AES key that it fetches from a credential manager service, bound
 * through static state shared by every caller. init stores the context and starts an asynchronous
 * bind. The connection callback fills in the service reference later, so crypt fails with an
 * IOException until onServiceConnected has run. crypt reads the key, streams the input through the
 * cipher into the output and closes both streams. uninit unbinds with the stored context and
 * clears it.
 */
package com.sonyericsson.album.cryptutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor
{
    private static Context mContext = null;

    /**
     * Set only from onServiceConnected and read by every crypt call.
     */
    private static ICredentialManagerIpcService credMgrService;

    private static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            credMgrService = ICredentialManagerIpcService.Stub.asInterface(service);
        }
        
    };
    
    public static final void crypt(InputStream is, OutputStream os) throws NoSuchAlgorithmException,
            NoSuchPaddingException, IOException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {       
        // One-element array passed so the service can hand the key back in its first slot, which
        // is read once the call returns.
        String[] key = new String[1];
        String credId = "";
        
        // Reached when crypt runs before init, or before the asynchronous bind has delivered the
        // service.
        if(null == credMgrService) {
            throw new IOException("Credential Manager not initialized correctly");
        }
       
        try {
            credMgrService.getCredential(credId, key);
        } catch (RemoteException e) {
            Log.e("Album","Credential Manager remote exception ",e);
            e.printStackTrace();
            throw new IOException("Credential Manager remote exception", e);
        }       
        
        Cipher cipher = Cipher.getInstance("AES");         
        // The key string's bytes, in the platform default charset, become the raw AES key. Their
        // count must be 16, 24 or 32, or cipher.init throws InvalidKeyException.
        byte[] keyBytes = key[0].getBytes();
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
         
        // Reads up to 65535 bytes per pass. update can return null while fewer than a full block's
        // bytes are buffered, hence the null check before writing.
        byte[] buf = new byte[65535];
        int len;
        while ((len = is.read(buf)) != -1) {
            byte[] toWrite = cipher.update(buf, 0, len);
            if (toWrite != null) {
                os.write(toWrite);
            }
        }
        // doFinal flushes the last buffered block and strips the padding. A wrong key or truncated
        // input surfaces here as BadPaddingException.
        byte[] finalEnc = cipher.doFinal();
        os.write(finalEnc);
        is.close();
        os.close();
    }
    
    /**
     * Binds to the credential manager service.
     */
    public static void init(Context context, String activityClass, String activityPackage) {
        // Kept so that uninit unbinds with the same context that bound.
        mContext = context;
        Intent bindIntent = new Intent(ICredentialManagerIpcService.class.getName());
        bindIntent.setPackage(ICredentialManagerIpcService.class.getPackage().getName());
        bindIntent.putExtra("callingClass", "com.sonyericsson.album.MainActivity");
        bindIntent.putExtra("callingPackage", "com.sonyericsson.album");
        // bindService returns before the connection exists, so credMgrService stays null until
        // onServiceConnected runs.
        boolean result = mContext.bindService(bindIntent, serviceConnection,
                                Context.BIND_AUTO_CREATE);
        if(!result) {
        }        
    }
    
    /**
     * Unbinds from the credential manager service.
     */
    public static void uninit() {
        // Makes uninit a no-op when init never ran or uninit already ran.
        if(null != mContext) {
            mContext.unbindService(serviceConnection);
            mContext = null;
        }
    }
}

/*
 * Binds a fake credential manager service whose getCredential throws RemoteException, with
 * Robolectric set to connect bound services at once. The test then initialises Cryptor and runs a
 * decryption of sixteen bytes. It expects the remote failure to surface as an IOException. uninit
 * runs in finally, so whatever init set up is released even though the expected exception is
 * thrown.
 */
package com.sonyericsson.album.cryptutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.RemoteException;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decrypting a file with the key of the phone's credential manager service.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptorTest {

    @Test(expected = IOException.class)
    public void aDeadCredentialServiceFailsTheDecryptionWithAnIoError() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Makes bindService call onServiceConnected synchronously, so the fake stub is connected
        // before crypt runs.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Any bind to this component name is answered with the stub below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.sonyericsson.credentialmanagerservice", "CredentialManagerService"),
                new ICredentialManagerIpcService.Stub() {
                    @Override
                    public int getCredential(String clientId, String[] credential)
                            throws RemoteException {
                        throw new RemoteException("service died");
                    }
                });
        Cryptor.init(app, null, null);
        try {
            Cryptor.crypt(new ByteArrayInputStream(new byte[16]), new ByteArrayOutputStream());
        } finally {
            Cryptor.uninit();
        }
    }
}

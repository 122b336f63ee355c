package com.sonyericsson.album.online.plugins.flickr.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.RemoteException;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * Fetching the Flickr keys binds the phone's credential manager service for each fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreCredentialManagerTest {

    private static final ComponentName CREDENTIAL_MANAGER = new ComponentName(
            "com.sonyericsson.credentialmanagerservice", "CredentialManagerService");

    @Test
    public void aFetchAfterAFailedOneAsksTheNewlyBoundService() {
        Application app = ApplicationProvider.getApplicationContext();
        ShadowApplication phone = shadowOf(app);
        phone.setBindServiceCallsOnServiceConnectedDirectly(true);
        // As on a phone, unbinding does not report a disconnection.
        phone.setUnbindServiceCallsOnServiceDisconnected(false);
        KeyStoreCredentialManager keyStore = new KeyStoreCredentialManager(app);

        // The first service bound has died by the time it is asked.
        phone.setComponentNameAndServiceForBindService(CREDENTIAL_MANAGER,
                new ICredentialManagerIpcService.Stub() {
                    @Override
                    public int getCredential(String clientId, String[] credential)
                            throws RemoteException {
                        throw new RemoteException("service died");
                    }
                });
        assertNull(keyStore.getKeys()[KeyStore.FLICKR_API_KEY]);

        // The next fetch binds again and gets the service that now runs.
        final int[] asked = new int[1];
        phone.setComponentNameAndServiceForBindService(CREDENTIAL_MANAGER,
                new ICredentialManagerIpcService.Stub() {
                    @Override
                    public int getCredential(String clientId, String[] credential) {
                        asked[0]++;
                        return 1;
                    }
                });
        keyStore.getKeys();
        assertEquals(1, asked[0]);
    }
}

// Stand-in for the phone's credential manager service interface
// (com.sonyericsson.credentialmanagerservice, a system service that no registry serves). No such
// service runs here, so binding to it fails and the callers go on without a credential.
package com.sonyericsson.credentialmanagerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of the credential manager service.
 */
public interface ICredentialManagerIpcService extends IInterface {

    /**
     * Reads a stored credential.
     *
     * @param clientId the client whose credential is read
     * @param credential receives the credential in element 0
     * @return 0 on success, else an error code
     * @throws RemoteException when the service died
     */
    int getCredential(String clientId, String[] credential) throws RemoteException;

    /**
     * The service side of the interface.
     */
    abstract class Stub extends Binder implements ICredentialManagerIpcService {

        private static final String DESCRIPTOR =
                "com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService";

        /**
         * Attaches the interface to this binder.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @param binder the binder a connection returned
         * @return the interface of a service in this process, or null for any other binder
         */
        public static ICredentialManagerIpcService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICredentialManagerIpcService) {
                return (ICredentialManagerIpcService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

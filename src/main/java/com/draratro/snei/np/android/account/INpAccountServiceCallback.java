/*
 * Defines the binder contract through which the account service answers a request, the opposite
 * direction of the service interface. The client subclasses Stub and passes it with invoke; the
 * service holds a Proxy to it and calls onResponse with the original request and the answer, which
 * Proxy writes as two bundles and Stub.onTransact reads back in that order before calling the
 * client's onResponse.
 */
package com.draratro.snei.np.android.account;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the account service answers a request.
 */
public interface INpAccountServiceCallback extends IInterface {

    /**
     * @param request the request answered
     * @param response the answer
     * @throws RemoteException when the caller is gone
     */
    void onResponse(Bundle request, Bundle response) throws RemoteException;

    /**
     * Local side of the callback.
     */
    abstract class Stub extends Binder implements INpAccountServiceCallback {

        /**
         * The token has to match between proxy and stub, and there is only one transaction code.
         */
        static final String DESCRIPTOR = "com.draratro.snei.np.android.account.INpAccountServiceCallback";
        static final int TRANSACTION_ON_RESPONSE = IBinder.FIRST_CALL_TRANSACTION;

        /** Creates the local side. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @param obj a binder
         * @return the callback behind it
         */
        public static INpAccountServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INpAccountServiceCallback) {
                return (INpAccountServiceCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_ON_RESPONSE) {
                data.enforceInterface(DESCRIPTOR);
                // The request bundle is read before the response bundle, matching the order in
                // which Proxy.onResponse writes them.
                Bundle request = data.readBundle(getClass().getClassLoader());
                Bundle response = data.readBundle(getClass().getClassLoader());
                onResponse(request, response);
                // A one-way call arrives without a reply parcel, so the marker is written only
                // when one exists.
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INpAccountServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResponse(Bundle request, Bundle response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(request);
                    data.writeBundle(response);
                    // Flags 0 make this a blocking call, so the service waits until the client's
                    // onResponse returns.
                    mRemote.transact(TRANSACTION_ON_RESPONSE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

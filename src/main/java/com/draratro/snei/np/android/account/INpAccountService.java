/*
 * Defines the binder contract through which a client asks the account service for work and later
 * cancels it, together with the stub and proxy that carry each call across processes. A caller
 * turns the service's binder into an interface with Stub.asInterface, then calls invoke with a
 * request bundle and a callback; the proxy writes the interface token, the bundle and the
 * callback's binder into a parcel, and the service-side onTransact reads them back in the same
 * order before running the real invoke. The returned id is what cancel later takes, and the answer
 * itself arrives through the callback.
 */
package com.draratro.snei.np.android.account;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the account service (the NP account manager app).
 */
public interface INpAccountService extends IInterface {

    /**
     * Sends a request; the answer comes through the callback.
     *
     * @param request the request
     * @param callback receives the answer
     * @return the request id, 0 on failure
     * @throws RemoteException when the service is gone
     */
    int invoke(Bundle request, INpAccountServiceCallback callback) throws RemoteException;

    /**
     * @param requestId the request to cancel
     * @throws RemoteException when the service is gone
     */
    void cancel(int requestId) throws RemoteException;

    /**
     * Service side of the interface.
     */
    abstract class Stub extends Binder implements INpAccountService {

        /**
         * Both sides must use this exact token, since enforceInterface on the receiving side
         * rejects a parcel whose token differs.
         */
        static final String DESCRIPTOR = "com.draratro.snei.np.android.account.INpAccountService";
        /**
         * The proxy and onTransact must agree on these codes; invoke is the first call code and
         * cancel the one after it.
         */
        static final int TRANSACTION_INVOKE = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_CANCEL = IBinder.FIRST_CALL_TRANSACTION + 1;

        /** Creates the service side. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @param obj the service's binder
         * @return the service behind it
         */
        public static INpAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the service's own process this finds the stub itself, so calls skip parceling;
            // from another process it is null and a Proxy wraps the binder.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INpAccountService) {
                return (INpAccountService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_INVOKE: {
                    data.enforceInterface(DESCRIPTOR);
                    // The bundle's classes are resolved with this class's loader, and the fields
                    // are read in the order Proxy.invoke wrote them: bundle first, then callback
                    // binder.
                    Bundle request = data.readBundle(getClass().getClassLoader());
                    INpAccountServiceCallback callback =
                            INpAccountServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int id = invoke(request, callback);
                    // The "no exception" marker must come before the id, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                }
                case TRANSACTION_CANCEL:
                    data.enforceInterface(DESCRIPTOR);
                    cancel(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes this stub does not know go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INpAccountService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int invoke(Bundle request, INpAccountServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(request);
                    // A null callback travels as a null binder, which the service side's
                    // asInterface turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_INVOKE, data, reply, 0);
                    // Rethrows on the caller's side any exception the service side wrote into the
                    // reply.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // The pooled parcels go back in finally, so they are returned even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel(int requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    mRemote.transact(TRANSACTION_CANCEL, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

package com.sonyericsson.album.recovery.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface, in the AIDL layout, through which a recovery task reports its progress and
 * outcome to a client.
 */
public interface IRecoveryTaskListener extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRecoveryTaskListener {

        private static final String DESCRIPTOR =
                "com.sonyericsson.album.recovery.service.IRecoveryTaskListener";

        static final int TRANSACTION_onProgressUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onCompleted = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onFailed = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /** Constructs the stub and attaches it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IRecoveryTaskListener, generating a proxy if needed.
         *
         * @param obj the binder.
         * @return the listener, or null for a null binder.
         */
        public static IRecoveryTaskListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRecoveryTaskListener) {
                return (IRecoveryTaskListener) iin;
            }
            return new IRecoveryTaskListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onProgressUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    this.onProgressUpdate(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCompleted:
                    data.enforceInterface(DESCRIPTOR);
                    this.onCompleted();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailed:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFailed(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRecoveryTaskListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, Integer arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgressUpdate(int progress) throws RemoteException {
                call(Stub.TRANSACTION_onProgressUpdate, progress);
            }

            @Override
            public void onCompleted() throws RemoteException {
                call(Stub.TRANSACTION_onCompleted, null);
            }

            @Override
            public void onFailed(int errorType) throws RemoteException {
                call(Stub.TRANSACTION_onFailed, errorType);
            }
        }
    }

    /**
     * Called when the task has completed more items.
     *
     * @param progress the number of items completed so far.
     * @throws RemoteException if the call fails.
     */
    public void onProgressUpdate(int progress) throws RemoteException;

    /**
     * Called when the task has completed successfully.
     *
     * @throws RemoteException if the call fails.
     */
    public void onCompleted() throws RemoteException;

    /**
     * Called when the task has failed.
     *
     * @param errorType the failure code (2: error, 3: canceled).
     * @throws RemoteException if the call fails.
     */
    public void onFailed(int errorType) throws RemoteException;
}

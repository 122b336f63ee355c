package com.sonyericsson.album.fastview;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service the camera calls to have a picture it just took decoded before the album shows it.
 */
public interface IFastViewService extends IInterface {

    /**
     * Prepares a picture for showing.
     *
     * @param uri the picture.
     * @throws RemoteException if the service is not connected.
     */
    void prepare(Uri uri) throws RemoteException;

    /**
     * Service half of the interface.
     */
    abstract class Stub extends Binder implements IFastViewService {

        private static final String DESCRIPTOR = "com.sonyericsson.album.fastview.IFastViewService";

        static final int TRANSACTION_prepare = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Creates the binder.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the interface behind a binder: the object itself in this process, else a proxy.
         *
         * @param binder the binder.
         * @return the interface, or null for a null binder.
         */
        public static IFastViewService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFastViewService) {
                return (IFastViewService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_prepare: {
                    data.enforceInterface(DESCRIPTOR);
                    Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    prepare(uri);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client half; writes the arguments in the order onTransact reads them.
         */
        private static class Proxy implements IFastViewService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void prepare(Uri uri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_prepare, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

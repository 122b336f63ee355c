// Stand-in for the phone's Play Anywhere service (com.velnenor.playanywhere, not served by any registry).
package com.velnenor.playanywhere;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the phone's Play Anywhere (DLNA push) service.
 */
public interface IPlayAnywhereCallback extends IInterface {

    /**
     * A sink connected or disconnected.
     */
    void onDeviceConnection(int sinkId, int status, boolean isLocal) throws RemoteException;

    /**
     * Sinks were found or lost.
     */
    void onDeviceFound(boolean isFound) throws RemoteException;

    /**
     * High quality push became available or not.
     */
    void onHqPushAvailable(boolean available, Uri uri, int playlistPosition) throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements IPlayAnywhereCallback {
        private static final String DESCRIPTOR = "com.velnenor.playanywhere.IPlayAnywhereCallback";

        static final int TRANSACTION_onDeviceConnection = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onDeviceFound = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onHqPushAvailable = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Creates the stub and attaches it to the interface descriptor.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts a binder to the interface, creating a proxy when the binder lives in another process.
         *
         * @param obj the binder, may be null
         * @return the interface, or null for a null binder
         */
        public static IPlayAnywhereCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPlayAnywhereCallback) {
                return (IPlayAnywhereCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDeviceConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    int sinkId = data.readInt();
                    int status = data.readInt();
                    boolean isLocal = data.readInt() != 0;
                    onDeviceConnection(sinkId, status, isLocal);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceFound: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isFound = data.readInt() != 0;
                    onDeviceFound(isFound);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHqPushAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean available = data.readInt() != 0;
                    Uri uri = (data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    int playlistPosition = data.readInt();
                    onHqPushAvailable(available, uri, playlistPosition);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayAnywhereCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDeviceConnection(int sinkId, int status, boolean isLocal) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sinkId);
                    data.writeInt(status);
                    data.writeInt(isLocal ? 1 : 0);
                    mRemote.transact(TRANSACTION_onDeviceConnection, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceFound(boolean isFound) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isFound ? 1 : 0);
                    mRemote.transact(TRANSACTION_onDeviceFound, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onHqPushAvailable(boolean available, Uri uri, int playlistPosition) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(available ? 1 : 0);
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(playlistPosition);
                    mRemote.transact(TRANSACTION_onHqPushAvailable, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

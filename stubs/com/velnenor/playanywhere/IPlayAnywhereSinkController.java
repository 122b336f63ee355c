// Stand-in for the phone's Play Anywhere service (com.velnenor.playanywhere, not served by any registry).
package com.velnenor.playanywhere;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the phone's Play Anywhere (DLNA push) sink controller service.
 */
public interface IPlayAnywhereSinkController extends IInterface {

    /**
     * Pushes a content URI to the selected sink.
     */
    void setContentUri(Uri uri, int position) throws RemoteException;

    /**
     * Switches to high quality push.
     */
    void switchHqMode() throws RemoteException;

    /**
     * Returns the ids of every sink device.
     */
    int[] getAllSinkDeviceIds() throws RemoteException;

    /**
     * Returns the id of the sink the output goes to.
     */
    int getOutputSink() throws RemoteException;

    /**
     * Returns the connection state of the sinks.
     */
    Bundle getDeviceConnection() throws RemoteException;

    /**
     * Returns the name of a sink.
     */
    String getSinkName(int deviceId) throws RemoteException;

    /**
     * Returns the number of sinks.
     */
    int getSinkCount() throws RemoteException;

    /**
     * Returns how a sink can be connected (bit mask).
     */
    int getSinkConnectionMethods(int deviceId) throws RemoteException;

    /**
     * Returns the content types a sink can show (bit mask: 1 audio, 2 video, 4 image).
     */
    int getSinkCapabilities(int deviceId) throws RemoteException;

    /**
     * Registers a callback for a package.
     */
    void registerCallback(IPlayAnywhereCallback callback, String packageName) throws RemoteException;

    /**
     * Unregisters a callback of a package.
     */
    void unregisterCallback(IPlayAnywhereCallback callback, String packageName) throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements IPlayAnywhereSinkController {
        private static final String DESCRIPTOR = "com.velnenor.playanywhere.IPlayAnywhereSinkController";

        static final int TRANSACTION_setContentUri = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_switchHqMode = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAllSinkDeviceIds = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getOutputSink = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDeviceConnection = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getSinkName = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getSinkCount = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getSinkConnectionMethods = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getSinkCapabilities = IBinder.FIRST_CALL_TRANSACTION + 10;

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
        public static IPlayAnywhereSinkController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPlayAnywhereSinkController) {
                return (IPlayAnywhereSinkController) iin;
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
                case TRANSACTION_setContentUri: {
                    data.enforceInterface(DESCRIPTOR);
                    Uri uri = (data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    int position = data.readInt();
                    setContentUri(uri, position);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchHqMode: {
                    data.enforceInterface(DESCRIPTOR);
                    switchHqMode();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAllSinkDeviceIds: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] result = getAllSinkDeviceIds();
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case TRANSACTION_getOutputSink: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getOutputSink();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDeviceConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getDeviceConnection();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getSinkName: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceId = data.readInt();
                    String result = getSinkName(deviceId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getSinkCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getSinkCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSinkConnectionMethods: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceId = data.readInt();
                    int result = getSinkConnectionMethods(deviceId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSinkCapabilities: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceId = data.readInt();
                    int result = getSinkCapabilities(deviceId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayAnywhereCallback callback = IPlayAnywhereCallback.Stub.asInterface(data.readStrongBinder());
                    String packageName = data.readString();
                    registerCallback(callback, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayAnywhereCallback callback = IPlayAnywhereCallback.Stub.asInterface(data.readStrongBinder());
                    String packageName = data.readString();
                    unregisterCallback(callback, packageName);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayAnywhereSinkController {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setContentUri(Uri uri, int position) throws RemoteException {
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
                    data.writeInt(position);
                    mRemote.transact(TRANSACTION_setContentUri, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void switchHqMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_switchHqMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int[] getAllSinkDeviceIds() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAllSinkDeviceIds, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getOutputSink() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getOutputSink, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getDeviceConnection() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDeviceConnection, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSinkName(int deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceId);
                    mRemote.transact(TRANSACTION_getSinkName, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getSinkCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSinkCount, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getSinkConnectionMethods(int deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceId);
                    mRemote.transact(TRANSACTION_getSinkConnectionMethods, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getSinkCapabilities(int deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceId);
                    mRemote.transact(TRANSACTION_getSinkCapabilities, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IPlayAnywhereCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IPlayAnywhereCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

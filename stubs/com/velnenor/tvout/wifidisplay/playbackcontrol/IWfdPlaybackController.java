// Stand-in for the phone's Wi-Fi display (TV out) playback control service (not served by any registry).
package com.velnenor.tvout.wifidisplay.playbackcontrol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in interface of the phone's Wi-Fi display (TV out) playback control service, which no registry
 * serves; the app binds to it when the phone offers it.
 */
public interface IWfdPlaybackController extends IInterface {

    /**
     * Sets the playback mode of the Wi-Fi display (0 UDP, 1 TCP).
     */
    void setPlaybackMode(int mode) throws RemoteException;

    /**
     * Registers a listener of mode changes.
     */
    void registerPlaybackListener(OnPlaybackModeChangedListener listener) throws RemoteException;

    /**
     * Unregisters a listener of mode changes.
     */
    void unregisterPlaybackListener(OnPlaybackModeChangedListener listener) throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements IWfdPlaybackController {
        private static final String DESCRIPTOR = "com.velnenor.tvout.wifidisplay.playbackcontrol.IWfdPlaybackController";

        static final int TRANSACTION_setPlaybackMode = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_registerPlaybackListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterPlaybackListener = IBinder.FIRST_CALL_TRANSACTION + 2;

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
        public static IWfdPlaybackController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWfdPlaybackController) {
                return (IWfdPlaybackController) iin;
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
                case TRANSACTION_setPlaybackMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int mode = data.readInt();
                    setPlaybackMode(mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerPlaybackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnPlaybackModeChangedListener listener = OnPlaybackModeChangedListener.Stub.asInterface(data.readStrongBinder());
                    registerPlaybackListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterPlaybackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnPlaybackModeChangedListener listener = OnPlaybackModeChangedListener.Stub.asInterface(data.readStrongBinder());
                    unregisterPlaybackListener(listener);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWfdPlaybackController {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setPlaybackMode(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(mode);
                    mRemote.transact(TRANSACTION_setPlaybackMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerPlaybackListener(OnPlaybackModeChangedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerPlaybackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterPlaybackListener(OnPlaybackModeChangedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterPlaybackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

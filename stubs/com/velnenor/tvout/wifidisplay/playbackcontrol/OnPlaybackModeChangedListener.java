// Stand-in for the phone's Wi-Fi display (TV out) playback control service (not served by any registry).
package com.velnenor.tvout.wifidisplay.playbackcontrol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in callback of the phone's Wi-Fi display (TV out) playback control service, which no registry serves.
 */
public interface OnPlaybackModeChangedListener extends IInterface {

    /**
     * The playback mode changed (0 UDP, 1 TCP).
     */
    void onChanged(int result, int playbackMode) throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements OnPlaybackModeChangedListener {
        private static final String DESCRIPTOR = "com.velnenor.tvout.wifidisplay.playbackcontrol.OnPlaybackModeChangedListener";

        static final int TRANSACTION_onChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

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
        public static OnPlaybackModeChangedListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnPlaybackModeChangedListener) {
                return (OnPlaybackModeChangedListener) iin;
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
                case TRANSACTION_onChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = data.readInt();
                    int playbackMode = data.readInt();
                    onChanged(result, playbackMode);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnPlaybackModeChangedListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onChanged(int result, int playbackMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result);
                    data.writeInt(playbackMode);
                    mRemote.transact(TRANSACTION_onChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

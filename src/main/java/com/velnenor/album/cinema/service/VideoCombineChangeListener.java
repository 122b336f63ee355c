/*
 * Defines the Binder callback through which a video combining service reports progress, completion
 * and errors, each keyed by a string, back to a listener. A listener extends Stub and is handed to
 * IVideoCombineService.addListener as a binder; the service side wraps that binder with
 * Stub.asInterface, getting a Proxy when the listener lives in another process. Each Proxy call
 * parcels its arguments in a fixed order and sends one transaction, and onTransact reads them back
 * in the same order before calling the listener's method.
 */
package com.velnenor.album.cinema.service;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The listener for the video combining process.
 */
public interface VideoCombineChangeListener extends IInterface {

    /**
     * Invoked when the combining process is in progress.
     *
     * @param key the key of the video combining process
     * @param count The number of media items processed
     * @param totalCount The total number of media items to process
     */
    void onProgress(String key, int count, int totalCount) throws RemoteException;

    /**
     * Invoked when the combining process is completed.
     *
     * @param key the key of the video combining process
     * @param uri The result uri
     */
    void onCompleted(String key, Uri uri) throws RemoteException;

    /**
     * Invoked when an error happens in the combining process.
     *
     * @param key the key of the video combining process
     * @param severity the severity of the error
     */
    void onError(String key, int severity) throws RemoteException;

    /**
     * The {@link Stub} implementation.
     */
    abstract class Stub extends Binder implements VideoCombineChangeListener {

        /**
         * Token checked by enforceInterface on every call and used by queryLocalInterface; Proxy
         * and Stub share it.
         */
        private static final String DESCRIPTOR =
                "com.velnenor.album.cinema.service.VideoCombineChangeListener";

        /**
         * Codes must match between Proxy and onTransact; both read them from these fields.
         */
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onCompleted = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;

        @Override
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registers this listener so asInterface in its own process returns it without a
            // Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Get the interface from binder.
         *
         * @param binder the binder
         */
        public static VideoCombineChangeListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // A binder from another process has no local interface and is wrapped in a Proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof VideoCombineChangeListener) {
                return (VideoCombineChangeListener) iInterface;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {

                // Replies to the system's descriptor query.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onProgress: {
                    // Throws SecurityException when the caller's token differs.
                    data.enforceInterface(DESCRIPTOR);

                    // Reads key, count and total in the order Proxy.onProgress writes them and
                    // passes them on as received.
                    String key = data.readString();
                    int count = data.readInt();
                    int totalCount = data.readInt();
                    onProgress(key, count, totalCount);

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCompleted: {
                    data.enforceInterface(DESCRIPTOR);

                    String key = data.readString();
                    // A leading int flags whether a Uri follows: 0 gives a null result, anything
                    // else unparcels one; e.g. a null uri in Proxy.onCompleted is sent as the
                    // single int 0.
                    final Uri result = 0 != data.readInt() ? Uri.CREATOR.createFromParcel(data) : null;
                    onCompleted(key, result);

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);

                    String key = data.readString();
                    int severity = data.readInt();
                    onError(key, severity);

                    reply.writeNoException();
                    return true;
                }
            }

            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used when the listener lives in another process; every call is a synchronous transaction
         * (flags 0) that waits for the listener and rethrows its exception through readException.
         */
        private static class Proxy implements VideoCombineChangeListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Outside the interface; returns the token this proxy writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onProgress(String key, int count, int totalCount) throws RemoteException {
                // Parcels are pooled and always returned in finally, even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(count);
                    data.writeInt(totalCount);
                    mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCompleted(String key, Uri result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // Writes the presence flag before the Uri so onTransact can tell null from a
                    // value.
                    if (null != result) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onCompleted, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(String key, int severity) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends key then severity, the order onTransact reads them.
                    data.writeString(key);
                    data.writeInt(severity);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

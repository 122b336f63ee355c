/*
 * Defines a Binder contract for watching and cancelling video combining, with a Stub that a
 * service extends and a Proxy for callers in other processes. A caller obtains the interface
 * through Stub.asInterface; each Proxy call writes the interface token and its arguments into a
 * Parcel and transacts with a fixed code, and the remote Stub.onTransact checks the token, decodes
 * the arguments and calls the real method. Listeners travel as binders and are rebuilt on the
 * service side with VideoCombineChangeListener.Stub.asInterface. Codes and argument order must
 * match on both sides.
 */
package com.velnenor.album.cinema.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service for observing and cancelling the video combining process.
 */
public interface IVideoCombineService extends IInterface {

    /**
     * Add a {@link VideoCombineChangeListener}.
     *
     * @param l the listener event handler
     * @throws RemoteException if the service is not connected
     */
    void addListener(VideoCombineChangeListener l) throws RemoteException;

    /**
     * Remove the {@link VideoCombineChangeListener}.
     *
     * @param l the listener event handler
     * @throws RemoteException if the service is not connected
     */
    void removeListener(VideoCombineChangeListener l) throws RemoteException;

    /**
     * Cancel combining process.
     *
     * @throws RemoteException if the service is not connected
     */
    void cancel() throws RemoteException;

    /**
     * Check the state of the current combining process.
     *
     * @throws RemoteException if the service is not connected
     */
    boolean isCombining() throws RemoteException;

    /**
     * The {@link Stub} implementation.
     */
    abstract class Stub extends Binder implements IVideoCombineService {

        /**
         * Interface token written by every Proxy call and checked by enforceInterface; it also
         * keys queryLocalInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR =
                "com.velnenor.album.cinema.service.IVideoCombineService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and are shared by Proxy and onTransact;
         * renumbering only one side would route calls to the wrong method.
         */
        static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isCombining = IBinder.FIRST_CALL_TRANSACTION + 3;

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Registering this object under DESCRIPTOR lets asInterface in the same process return it
         * directly instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Get the interface from binder.
         *
         * @param binder the binder
         */
        public static IVideoCombineService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // A local binder yields the Stub itself so calls skip parceling; a remote binder has
            // no local interface and is wrapped in a Proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IVideoCombineService) {
                return (IVideoCombineService) iInterface;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {

                // Answers the system's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_addListener: {
                    // Throws SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);

                    // A null binder gives a null listener, which is passed on to addListener as
                    // is.
                    VideoCombineChangeListener listener = VideoCombineChangeListener.Stub.asInterface(data.readStrongBinder());
                    addListener(listener);

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);

                    VideoCombineChangeListener listener = VideoCombineChangeListener.Stub.asInterface(data.readStrongBinder());
                    removeListener(listener);

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);

                    cancel();

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isCombining: {
                    data.enforceInterface(DESCRIPTOR);

                    boolean isCombining = isCombining();

                    reply.writeNoException();
                    // The boolean goes out as the int 1 or 0 after the no-exception marker, the
                    // order Proxy.isCombining reads it back.
                    reply.writeInt(isCombining ? 1 : 0);
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation for a service in another process; every method sends one
         * synchronous transaction (flags 0) and rethrows any remote exception through
         * reply.readException.
         */
        private static class Proxy implements IVideoCombineService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; reports the token this proxy writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void addListener(VideoCombineChangeListener l) throws RemoteException {
                // Parcels come from a pool and go back in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder rather than failing here.
                    data.writeStrongBinder((l != null) ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_addListener, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeListener(VideoCombineChangeListener l) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((l != null) ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_removeListener, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; cancel takes no arguments.
                    mRemote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isCombining() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isCombining, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 written by onTransact.
                    result = reply.readInt() != 0;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}

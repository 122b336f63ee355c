/*
 * Defines the binder callback through which the video player service tells a client how creating
 * or attaching to a player controller turned out, and when the controller later changes. Stub
 * receives incoming transactions and dispatches each one to the matching abstract method. Its
 * nested Proxy turns each method call into a transaction on a remote binder. Both sides must agree
 * on the descriptor, the transaction codes, and the order in which each argument is written and
 * read.
 */
package com.sonyericsson.album.video.player.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the video player service: told when a player controller is created, attached or changed.
 */
public interface VideoPlayerServiceListener extends IInterface {

    /**
     * A player controller was created for the client.
     */
    void onCreated(IVideoPlayerController controller) throws RemoteException;

    /**
     * The player controller could not be created; the bundle tells why.
     */
    void onCreateError(Bundle args) throws RemoteException;

    /**
     * The client was attached to the existing player controller.
     */
    void onAttached(IVideoPlayerController controller) throws RemoteException;

    /**
     * The client could not be attached.
     */
    void onAttachError() throws RemoteException;

    /**
     * Another client replaced the player controller.
     */
    void onChanged(IVideoPlayerController controller) throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements VideoPlayerServiceListener {
        /**
         * Every Proxy call writes this interface token first, and enforceInterface in onTransact
         * checks it. asInterface also uses it to look up a local implementation.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.album.video.player.service.VideoPlayerServiceListener";

        /**
         * These transaction codes are shared by Stub and Proxy, and each method has its own offset
         * from FIRST_CALL_TRANSACTION. Renumbering one side alone would route calls to the wrong
         * method.
         */
        static final int TRANSACTION_onCreated = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onCreateError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onAttached = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onAttachError = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onChanged = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Creates the stub and attaches it to the interface descriptor.
         */
        public Stub() {
            // Registers this object under the descriptor, so that queryLocalInterface in
            // asInterface returns it directly when the caller lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts a binder to the interface, creating a proxy when the binder lives in another process.
         *
         * @param obj the binder, may be null
         * @return the interface, or null for a null binder
         */
        public static VideoPlayerServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A matching local interface means the binder is a Stub in this process, so it is used
            // without marshalling. Otherwise calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof VideoPlayerServiceListener) {
                return (VideoPlayerServiceListener) iin;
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
            // Answers the framework's interface query with the descriptor before any method code
            // is examined.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onCreated: {
                    // Rejects the transaction when the token the caller wrote does not match this
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // The controller arrives as a binder and is wrapped back into the interface
                    // before the call.
                    IVideoPlayerController controller = IVideoPlayerController.Stub.asInterface(data.readStrongBinder());
                    onCreated(controller);
                    // Fills the reply that the Proxy checks with readException, telling the caller
                    // that the call completed.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCreateError: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a Bundle follows. Proxy.onCreateError writes 1
                    // and then the bundle, or 0 for null, so a 0 here yields null args.
                    Bundle args = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    onCreateError(args);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAttached: {
                    data.enforceInterface(DESCRIPTOR);
                    IVideoPlayerController controller = IVideoPlayerController.Stub.asInterface(data.readStrongBinder());
                    onAttached(controller);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAttachError: {
                    data.enforceInterface(DESCRIPTOR);
                    onAttachError();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    IVideoPlayerController controller = IVideoPlayerController.Stub.asInterface(data.readStrongBinder());
                    onChanged(controller);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes this interface does not define go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements VideoPlayerServiceListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCreated(IVideoPlayerController controller) throws RemoteException {
                // Both parcels come from the shared pool and are returned in finally, so they are
                // recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null controller is sent as a null binder, so asBinder is not called on it.
                    data.writeStrongBinder(controller != null ? controller.asBinder() : null);
                    // Flags 0 make this a two-way call, so the thread waits until onTransact on
                    // the other side has finished.
                    mRemote.transact(TRANSACTION_onCreated, data, reply, 0);
                    // Rethrows here any exception that the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCreateError(Bundle args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker that onTransact reads before it creates the
                    // Bundle, so the two orders must stay the same.
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onCreateError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAttached(IVideoPlayerController controller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(controller != null ? controller.asBinder() : null);
                    mRemote.transact(TRANSACTION_onAttached, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAttachError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, which matches the onTransact case that reads
                    // nothing further.
                    mRemote.transact(TRANSACTION_onAttachError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChanged(IVideoPlayerController controller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(controller != null ? controller.asBinder() : null);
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

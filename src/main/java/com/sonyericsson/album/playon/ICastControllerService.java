/*
 * Java form of the AIDL interface ICastControllerService, written as the aidl tool generates it.
 */
package com.sonyericsson.album.playon;

/**
 * Remote interface of {@link CastControllerService}: the calls that
 * {@link CastControllerWrapper} makes on the bound cast controller.
 */
public interface ICastControllerService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
            com.sonyericsson.album.playon.ICastControllerService {
        /**
         * Interface token that every proxy call writes first and every stub case checks with
         * enforceInterface. It is also the key under which attachInterface registers the stub, so
         * both ends must use the identical string.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.sonyericsson.album.playon.ICastControllerService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface in the same process
            // return this object, so asInterface can hand it back directly instead of building a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.sonyericsson.album.playon.ICastControllerService
         * interface, generating a proxy if needed.
         */
        public static com.sonyericsson.album.playon.ICastControllerService asInterface(
                android.os.IBinder obj) {
            // A null binder, for example before a service connection delivers one, yields null
            // rather than a proxy that would fail on its first call.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder is a local object attached
            // under this descriptor. Calls then run as plain Java calls with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.sonyericsson.album.playon.ICastControllerService))) {
                return ((com.sonyericsson.album.playon.ICastControllerService) iin);
            }
            // The binder belongs to another process, so each call is marshalled through a new
            // Proxy wrapping it.
            return new com.sonyericsson.album.playon.ICastControllerService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // The switch dispatches on the transaction code. Each case must read arguments in
            // exactly the order the matching Proxy method wrote them, because a Parcel carries no
            // field names.
            switch (code) {
                // The interface query is answered with the descriptor and, unlike the other cases,
                // without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setup: {
                    // Consumes the token written by writeInterfaceToken and throws if it names
                    // another interface. It must be the first read so the argument reads that
                    // follow line up.
                    data.enforceInterface(descriptor);
                    this.setup();
                    // The no-exception marker goes first in the reply. The proxy's readException
                    // consumes it before reading any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openBundle: {
                    data.enforceInterface(descriptor);
                    android.os.Bundle _arg0;
                    // A nullable parcelable is sent as a presence flag: 1 followed by the object,
                    // or 0 alone for null, matching openBundle in Proxy.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    // Position, then autoStart, are read in the order the proxy wrote them. The
                    // boolean travels as an int where any non-zero value means true.
                    _arg1 = data.readInt();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    this.openBundle(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_open: {
                    data.enforceInterface(descriptor);
                    android.net.Uri _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = android.net.Uri.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    java.lang.String _arg1;
                    // The mime type string follows the uri and precedes position and autoStart,
                    // the same order as the proxy's writes.
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    boolean _arg3;
                    _arg3 = (0 != data.readInt());
                    this.open(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(descriptor);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(descriptor);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Single int argument: the seek target in milliseconds.
                    _arg0 = data.readInt();
                    this.seekTo(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(descriptor);
                    int _result = this.getDuration();
                    reply.writeNoException();
                    // The result is written after the no-exception marker. transactInt on the
                    // proxy side reads it only after readException succeeds.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(descriptor);
                    int _result = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    // Booleans cross as 1 or 0. The proxy turns any non-zero value back into true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Codes this interface does not define fall through to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.sonyericsson.album.playon.ICastControllerService {
            /**
             * Binder of the remote stub; all calls of this proxy are transactions on it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Unlike the stub, which returns itself, the proxy returns the remote binder it
                // wraps.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setup() throws android.os.RemoteException {
                // A fresh parcel is handed to transactVoid, which takes ownership and recycles it.
                transactVoid(Stub.TRANSACTION_setup, android.os.Parcel.obtain());
            }

            @Override
            public void openBundle(android.os.Bundle itemAsBundle, int playbackPosition,
                    boolean autoStart) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must be written before any argument, since the stub's
                    // enforceInterface reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((itemAsBundle != null)) {
                        _data.writeInt(1);
                        itemAsBundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The write order here (presence flag and bundle, position, autoStart as 1 or
                    // 0) is the read order of the TRANSACTION_openBundle case.
                    _data.writeInt(playbackPosition);
                    _data.writeInt(((autoStart) ? (1) : (0)));
                    // Flags 0 make this a two-way call: the thread blocks until the stub has run
                    // the method and filled the reply.
                    mRemote.transact(Stub.TRANSACTION_openBundle, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; otherwise it
                    // just consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void open(android.net.Uri item, java.lang.String type, int playbackPosition,
                    boolean autoStart) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((item != null)) {
                        _data.writeInt(1);
                        item.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Uri, type, position and autoStart are written in the order the
                    // TRANSACTION_open case reads them back.
                    _data.writeString(type);
                    _data.writeInt(playbackPosition);
                    _data.writeInt(((autoStart) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start() throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_start, android.os.Parcel.obtain());
            }

            @Override
            public void pause() throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_pause, android.os.Parcel.obtain());
            }

            @Override
            public void seekTo(int milliseconds) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The only argument; the stub reads it with readInt in the TRANSACTION_seekTo
                    // case.
                    _data.writeInt(milliseconds);
                    mRemote.transact(Stub.TRANSACTION_seekTo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDuration() throws android.os.RemoteException {
                return transactInt(Stub.TRANSACTION_getDuration);
            }

            @Override
            public int getCurrentPosition() throws android.os.RemoteException {
                return transactInt(Stub.TRANSACTION_getCurrentPosition);
            }

            @Override
            public boolean isPlaying() throws android.os.RemoteException {
                // isPlaying shares the int path, and any non-zero reply counts as playing,
                // matching the stub's 1 or 0 encoding.
                return 0 != transactInt(Stub.TRANSACTION_isPlaying);
            }

            /**
             * Shared body for calls with no arguments and no result. The caller passes a newly
             * obtained data parcel, which this method recycles along with the reply.
             */
            private void transactVoid(int code, android.os.Parcel _data)
                    throws android.os.RemoteException {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared body for calls with no arguments that return an int, used by getDuration,
             * getCurrentPosition and isPlaying.
             */
            private int transactInt(int code) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException has passed. If the remote side
                    // threw, the exception propagates and _result is never assigned or returned.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Transaction codes are consecutive offsets from FIRST_CALL_TRANSACTION. Stub and Proxy
         * both switch on these constants, so a code must map to the same method on both ends of a
         * connection.
         */
        static final int TRANSACTION_setup = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_openBundle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_open = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_seekTo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getDuration = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getCurrentPosition =
                (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_isPlaying = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    }

    /** Looks up the selected route and builds the matching cast controller. */
    public void setup() throws android.os.RemoteException;

    /** Opens an item given as a bundle at a position, starting playback if asked. */
    public void openBundle(android.os.Bundle itemAsBundle, int playbackPosition, boolean autoStart)
            throws android.os.RemoteException;

    /** Opens an item given by uri and mime type at a position, starting playback if asked. */
    public void open(android.net.Uri item, java.lang.String type, int playbackPosition,
            boolean autoStart) throws android.os.RemoteException;

    /** Starts or resumes playback. */
    public void start() throws android.os.RemoteException;

    /** Pauses playback. */
    public void pause() throws android.os.RemoteException;

    /** Seeks to a position in milliseconds. */
    public void seekTo(int milliseconds) throws android.os.RemoteException;

    /** Returns the duration in milliseconds. */
    public int getDuration() throws android.os.RemoteException;

    /** Returns the current position in milliseconds. */
    public int getCurrentPosition() throws android.os.RemoteException;

    /** Returns whether the media is playing. */
    public boolean isPlaying() throws android.os.RemoteException;
}

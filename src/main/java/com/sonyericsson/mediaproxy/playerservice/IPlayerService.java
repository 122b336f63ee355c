/*
 * Defines a Binder remote interface for a media player together with both ends of its IPC
 * plumbing. On the client side, each Proxy method writes the interface token and its arguments
 * into a Parcel, sends it with a numbered transaction code, and reads the status and any result
 * from the reply. On the service side, Stub.onTransact checks the token, reads the same fields in
 * the same order, calls the abstract method the service implements, and writes the status and
 * result back. asInterface chooses between the service object itself, when it lives in the same
 * process, and a Proxy around a remote binder. Both ends share DESCRIPTOR, the TRANSACTION_ codes
 * and the field order, so all three must agree on each side of the connection.
 */
package com.sonyericsson.mediaproxy.playerservice;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a player service (DLNA renderer, Play Anywhere sink, media player proxy): it opens a
 * URI on its output and plays, pauses, seeks and reports its state. Player callbacks reach the client as
 * broadcasts (see PlayerCallbacks).
 */
public interface IPlayerService extends IInterface {

    /**
     * Initializes the player.
     */
    void init() throws RemoteException;

    /**
     * Returns the id of the player.
     */
    String getPlayerId() throws RemoteException;

    /**
     * Sets the id of the player, used to tell its callbacks apart.
     */
    void setPlayerId(String id) throws RemoteException;

    /**
     * Releases the player.
     */
    void release() throws RemoteException;

    /**
     * Opens a URI; type and index select the item, start tells whether to play at once.
     */
    void open(Uri uri, int type, int index, boolean start, Bundle extras) throws RemoteException;

    /**
     * Starts or resumes playback.
     */
    void play() throws RemoteException;

    /**
     * Pauses playback.
     */
    void pause() throws RemoteException;

    /**
     * Goes to the next item of the queue.
     */
    void next() throws RemoteException;

    /**
     * Goes to the previous item of the queue.
     */
    void previous() throws RemoteException;

    /**
     * Tells the player that the play queue changed.
     */
    void playQueueUpdated(int state) throws RemoteException;

    /**
     * Seeks to the position in milliseconds.
     */
    void setPlaybackPosition(int position) throws RemoteException;

    /**
     * Moves to the queue position, playing it if play is true.
     */
    void setPlayQueuePosition(int position, boolean play) throws RemoteException;

    /**
     * Returns the player state (PlayerStates).
     */
    int getState() throws RemoteException;

    /**
     * Returns the duration in milliseconds.
     */
    int getDuration() throws RemoteException;

    /**
     * Returns the playback position in milliseconds.
     */
    int getPlaybackPosition() throws RemoteException;

    /**
     * Returns the position in the play queue.
     */
    int getPlayQueuePosition() throws RemoteException;

    /**
     * Returns the repeat mode (RepeatModes).
     */
    int getRepeatMode() throws RemoteException;

    /**
     * Returns the URI of the current track.
     */
    Uri getTrackUri() throws RemoteException;

    /**
     * Sets the repeat mode (RepeatModes).
     */
    void setRepeatMode(int mode) throws RemoteException;

    /**
     * Starts winding forward or backward.
     */
    void startWinding(boolean forward) throws RemoteException;

    /**
     * Stops winding.
     */
    void stopWinding() throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements IPlayerService {
        /**
         * Interface token. Proxy writes it first in every request and enforceInterface checks it
         * on the Stub side. queryLocalInterface matches it in asInterface, and the
         * INTERFACE_TRANSACTION reply returns it. A client and a service built with different
         * values reject each other's calls.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.mediaproxy.playerservice.IPlayerService";

        /**
         * Transaction codes are the wire protocol: each method is identified only by its offset
         * from FIRST_CALL_TRANSACTION, so open travels as FIRST_CALL_TRANSACTION + 4. Inserting or
         * reordering a constant shifts every later code, and a peer built from the other order
         * would then dispatch to the wrong method. Adding a method after stopWinding with offset
         * 21 leaves the existing codes unchanged.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPlayerId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setPlayerId = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_previous = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_playQueueUpdated = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setPlaybackPosition = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setPlayQueuePosition = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getPlaybackPosition = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getPlayQueuePosition = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getRepeatMode = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getTrackUri = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setRepeatMode = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_startWinding = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_stopWinding = IBinder.FIRST_CALL_TRANSACTION + 20;

        /**
         * Creates the stub and attaches it to the interface descriptor.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand the object back directly. Callers in the same process therefore
            // skip Parcel marshalling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts a binder to the interface, creating a proxy when the binder lives in another process.
         *
         * @param obj the binder, may be null
         * @return the interface, or null for a null binder
         */
        public static IPlayerService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before using it.
            if (obj == null) {
                return null;
            }
            // For a Stub in this process, queryLocalInterface returns the object attached in the
            // constructor. For a binder from another process it returns null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also covers an object attached under this descriptor that does
            // not implement the interface; such an object falls through to a Proxy.
            if (iin instanceof IPlayerService) {
                return (IPlayerService) iin;
            }
            // A new Proxy is created on each call with no caching. Two proxies for the same
            // service differ as objects but return the same binder from asBinder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so the service object and its binder are one and the
            // same.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query. It is answered before the
            // switch and without enforceInterface, because that request carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_init: {
                    // The token precedes all arguments, so enforceInterface must be the first
                    // read. It throws SecurityException when the token differs from DESCRIPTOR,
                    // and the method is then never called.
                    data.enforceInterface(DESCRIPTOR);
                    init();
                    // The status header goes into the reply before any result, because Proxy calls
                    // readException before reading a value. If init throws, this line is never
                    // reached.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getPlayerId();
                    reply.writeNoException();
                    // The result may be null; writeString encodes null, and readString in
                    // Proxy.getPlayerId returns it as null.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single string that Proxy.setPlayerId wrote after the token; it is
                    // null when the caller passed null.
                    String id = data.readString();
                    setPlayerId(id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    release();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nullable parcelables use a presence flag: an int of 1 followed by the Uri's
                    // own fields, or 0 alone for null. For example, open(null, 2, 0, true, null)
                    // arrives as token, 0, 2, 0, 1, 0, and this line yields a null uri.
                    Uri uri = (data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    int type = data.readInt();
                    int index = data.readInt();
                    // Booleans travel as ints, and any nonzero value counts as true, whereas Proxy
                    // only ever writes 1 or 0.
                    boolean start = data.readInt() != 0;
                    // The extras Bundle is read last because Proxy.open writes it last. Its
                    // presence flag works the same way as the Uri's.
                    Bundle extras = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    // open returns nothing, so the reply holds only the status header.
                    open(uri, type, index, start, extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    play();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_next: {
                    data.enforceInterface(DESCRIPTOR);
                    next();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_previous: {
                    data.enforceInterface(DESCRIPTOR);
                    previous();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playQueueUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // The queue state is handed to playQueueUpdated exactly as received; no range
                    // check is made here.
                    int state = data.readInt();
                    playQueueUpdated(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaybackPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    // The position is passed through unchecked, so negative or out-of-range values
                    // reach the implementation.
                    int position = data.readInt();
                    setPlaybackPosition(position);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlayQueuePosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int position = data.readInt();
                    // The play flag follows the position, matching the write order in
                    // Proxy.setPlayQueuePosition.
                    boolean play = data.readInt() != 0;
                    setPlayQueuePosition(position, play);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getState();
                    reply.writeNoException();
                    // The int result follows the status header, and Proxy.getState reads it only
                    // after readException returns.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getDuration();
                    reply.writeNoException();
                    // Same reply layout as getState: status header, then the duration as a single
                    // int.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPlaybackPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPlaybackPosition();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPlayQueuePosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPlayQueuePosition();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getRepeatMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getRepeatMode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getTrackUri: {
                    data.enforceInterface(DESCRIPTOR);
                    Uri result = getTrackUri();
                    reply.writeNoException();
                    // A nullable result uses the same presence flag as the arguments to open. When
                    // there is no current track URI, only 0 is written and Proxy.getTrackUri
                    // returns null.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setRepeatMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The repeat mode is forwarded as received, with no validation against the
                    // accepted values.
                    int mode = data.readInt();
                    setRepeatMode(mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startWinding: {
                    data.enforceInterface(DESCRIPTOR);
                    // The direction arrives as 1 for forward and 0 for backward, as written by
                    // Proxy.startWinding.
                    boolean forward = data.readInt() != 0;
                    startWinding(forward);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopWinding: {
                    data.enforceInterface(DESCRIPTOR);
                    stopWinding();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognise. This is what happens when a peer built from a longer
                    // list of TRANSACTION_ constants calls a method missing here.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation around a remote binder. Every method follows the same shape:
         * obtain two parcels, write the token and arguments, make a blocking transact, read the
         * status and result, then recycle both parcels.
         */
        private static class Proxy implements IPlayerService {
            /**
             * The remote service's binder; it is returned by asBinder, so callers can compare or
             * link to the service through it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void init() throws RemoteException {
                // Parcels come from a shared pool and must go back through recycle. That is why
                // both are obtained before the try and released in finally.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first because Stub.onTransact checks it before reading
                    // anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make the call synchronous, so the calling thread blocks until the
                    // service's onTransact returns. transact throws RemoteException, for example
                    // when the service process has died.
                    mRemote.transact(TRANSACTION_init, data, reply, 0);
                    // readException rethrows on the caller's thread any exception the service side
                    // recorded in the reply, such as a SecurityException from a token mismatch.
                    // After writeNoException it returns quietly.
                    reply.readException();
                } finally {
                    // The finally block runs even when transact or readException throws, so the
                    // pool is refilled on every path. Neither parcel may be touched after recycle.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPlayerId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlayerId, data, reply, 0);
                    reply.readException();
                    // The string is read inside the try, so the value is taken before finally
                    // recycles the reply.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlayerId(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null id is written as a null string, and the service side reads it back as
                    // null.
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_setPlayerId, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void open(Uri uri, int type, int index, boolean start, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets a null uri cross the process boundary. The Stub reads
                    // this int before deciding whether to unparcel a Uri.
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The order here (type, index, start, extras) must match the reads in
                    // Stub.onTransact exactly, because parcels carry no field names.
                    data.writeInt(type);
                    data.writeInt(index);
                    // The boolean is encoded as 1 or 0; the Stub decodes it with a nonzero test.
                    data.writeInt(start ? 1 : 0);
                    if (extras != null) {
                        data.writeInt(1);
                        // The Bundle is written in place with flags 0, after its presence flag.
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_open, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void play() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_play, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void next() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_next, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void previous() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_previous, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void playQueueUpdated(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The state value is sent as given; neither end checks its range.
                    data.writeInt(state);
                    mRemote.transact(TRANSACTION_playQueueUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlaybackPosition(int position) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The position in milliseconds is sent unchecked; validation, if any, is left
                    // to the service's implementation.
                    data.writeInt(position);
                    mRemote.transact(TRANSACTION_setPlaybackPosition, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlayQueuePosition(int position, boolean play) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(position);
                    // The position is written before the play flag, the order the Stub reads them
                    // in.
                    data.writeInt(play ? 1 : 0);
                    mRemote.transact(TRANSACTION_setPlayQueuePosition, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // The int is read after readException, so an error reported by the service is
                    // thrown instead of being misread as a value.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDuration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDuration, data, reply, 0);
                    reply.readException();
                    // The duration is read as an int, the type of the Stub's reply field.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlaybackPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlaybackPosition, data, reply, 0);
                    reply.readException();
                    // Same pattern: read the status first, then the single int result.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlayQueuePosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlayQueuePosition, data, reply, 0);
                    reply.readException();
                    // The queue position is read back as one int after the status header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getRepeatMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getRepeatMode, data, reply, 0);
                    reply.readException();
                    // The repeat mode comes back as the raw int the service returned.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Uri getTrackUri() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTrackUri, data, reply, 0);
                    reply.readException();
                    // Mirrors the Stub's reply layout: a flag of 0 means the service had no track
                    // URI, and null is returned without reading further.
                    return (reply.readInt() != 0 ? Uri.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRepeatMode(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The mode is sent as a bare int after the token.
                    data.writeInt(mode);
                    mRemote.transact(TRANSACTION_setRepeatMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startWinding(boolean forward) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The direction is encoded as 1 for forward and 0 for backward.
                    data.writeInt(forward ? 1 : 0);
                    mRemote.transact(TRANSACTION_startWinding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopWinding() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // stopWinding carries no arguments, only the token, but it still waits for the
                    // service's reply.
                    mRemote.transact(TRANSACTION_stopWinding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

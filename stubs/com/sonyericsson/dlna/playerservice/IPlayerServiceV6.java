// Stand-in for the phone's DLNA player service (com.sonyericsson.dlna, not served by any registry).
package com.sonyericsson.dlna.playerservice;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the phone's DLNA player service, which plays on a DLNA renderer.
 */
public interface IPlayerServiceV6 extends IInterface {

    /**
     * Initializes the player.
     */
    void init() throws RemoteException;

    /**
     * Returns the id of the player.
     */
    String getPlayerId() throws RemoteException;

    /**
     * Sets the id of the player.
     */
    void setPlayerId(String id) throws RemoteException;

    /**
     * Releases the player.
     */
    void release() throws RemoteException;

    /**
     * Opens a track of the play queue on the renderer.
     */
    void open(Uri uri, int playQueuePosition, int playbackPosition, boolean autoPlay, Bundle metadata) throws RemoteException;

    /**
     * Starts or resumes playback.
     */
    void play() throws RemoteException;

    /**
     * Pauses playback.
     */
    void pause() throws RemoteException;

    /**
     * Goes to the next track.
     */
    void next() throws RemoteException;

    /**
     * Goes to the previous track.
     */
    void previous() throws RemoteException;

    /**
     * Tells the player that the play queue changed.
     */
    void playQueueUpdated(int updateType) throws RemoteException;

    /**
     * Seeks to the position in milliseconds.
     */
    void setPlaybackPosition(int position) throws RemoteException;

    /**
     * Moves to the queue position.
     */
    void setPlayQueuePosition(int position, boolean autoPlay) throws RemoteException;

    /**
     * Returns the player state.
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
     * Returns the repeat mode.
     */
    int getRepeatMode() throws RemoteException;

    /**
     * Returns the URI of the current track.
     */
    Uri getTrackUri() throws RemoteException;

    /**
     * Sets the repeat mode.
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
     * Sets the renderer volume in percent.
     */
    void setVolume(int percent) throws RemoteException;

    /**
     * Returns the renderer volume in percent.
     */
    int getVolume() throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements IPlayerServiceV6 {
        private static final String DESCRIPTOR = "com.sonyericsson.dlna.playerservice.IPlayerServiceV6";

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
        static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 22;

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
        public static IPlayerServiceV6 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPlayerServiceV6) {
                return (IPlayerServiceV6) iin;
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
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    init();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getPlayerId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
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
                    Uri uri = (data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    int playQueuePosition = data.readInt();
                    int playbackPosition = data.readInt();
                    boolean autoPlay = data.readInt() != 0;
                    Bundle metadata = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    open(uri, playQueuePosition, playbackPosition, autoPlay, metadata);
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
                    int updateType = data.readInt();
                    playQueueUpdated(updateType);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaybackPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int position = data.readInt();
                    setPlaybackPosition(position);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlayQueuePosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int position = data.readInt();
                    boolean autoPlay = data.readInt() != 0;
                    setPlayQueuePosition(position, autoPlay);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getDuration();
                    reply.writeNoException();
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
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setRepeatMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int mode = data.readInt();
                    setRepeatMode(mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startWinding: {
                    data.enforceInterface(DESCRIPTOR);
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
                case TRANSACTION_setVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int percent = data.readInt();
                    setVolume(percent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getVolume();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayerServiceV6 {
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
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_init, data, reply, 0);
                    reply.readException();
                } finally {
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
            public void open(Uri uri, int playQueuePosition, int playbackPosition, boolean autoPlay, Bundle metadata) throws RemoteException {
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
                    data.writeInt(playQueuePosition);
                    data.writeInt(playbackPosition);
                    data.writeInt(autoPlay ? 1 : 0);
                    if (metadata != null) {
                        data.writeInt(1);
                        metadata.writeToParcel(data, 0);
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
            public void playQueueUpdated(int updateType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(updateType);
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
                    data.writeInt(position);
                    mRemote.transact(TRANSACTION_setPlaybackPosition, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlayQueuePosition(int position, boolean autoPlay) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(position);
                    data.writeInt(autoPlay ? 1 : 0);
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
                    mRemote.transact(TRANSACTION_stopWinding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVolume(int percent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(percent);
                    mRemote.transact(TRANSACTION_setVolume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVolume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVolume, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

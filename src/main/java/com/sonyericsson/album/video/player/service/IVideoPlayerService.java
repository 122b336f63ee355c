/*
 * Defines a Binder IPC contract for a video player service and the marshalling for both
 * directions. Clients call the interface methods through whatever Stub.asInterface returns: either
 * the local service object or a Proxy that writes each call into a Parcel and sends it with
 * transact. On the service side, onTransact reads the same Parcel fields in the same order, calls
 * the matching abstract method of a Stub subclass, and writes the exception marker and any result
 * into the reply. Proxy and onTransact share the DESCRIPTOR token and the TRANSACTION_ codes, so a
 * change to any method's parameters must be made identically in both. Every Proxy call passes
 * flags 0 and waits for the reply.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;

public interface IVideoPlayerService extends IInterface {
    /**
     * Base class for the service-side implementation: a subclass supplies the seven interface
     * methods, and incoming calls are routed to them by onTransact.
     */
    public static abstract class Stub extends Binder implements IVideoPlayerService {
        /**
         * Client-side implementation that forwards every call over mRemote; it holds no other
         * state.
         */
        private static class Proxy implements IVideoPlayerService {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            /**
             * Returns the same token that each method writes at the head of its request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            public void attach(VideoPlayerServiceListener listener) throws RemoteException {
                // Both parcels come from the platform pool and are returned in the finally block,
                // also when transact or readException throws.
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IBinder iBinder;
                    // A null listener is sent as a null binder instead of failing here.
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    mRemote.transact(Stub.TRANSACTION_attach, _data, _reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply; after a
                    // normal call it only consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Writes ten arguments in one fixed order that the create case of onTransact reads
             * back. Each nullable parcelable is preceded by an int flag, 1 when present and 0 when
             * null. The two listeners travel as binders rather than as flattened objects.
             */
            public void create(PlaylistSeed playlistSeed, VideoConfig videoConfig, boolean isSaveMode, boolean showTutorial,
                    MediaButtonControl mediaButtonControl, VideoPlayerControllerListener videoPlayerControllerListener,
                    VideoPlayerServiceListener videoPlayerServiceListener, SurfaceHolderWrapper surfaceHolderWrapper,
                    Capability capability, Intent serviceIntent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // iBinder stays null unless the service listener is given; the controller
                    // listener uses iBinder2 below.
                    IBinder iBinder = null;
                    if (playlistSeed != null) {
                        // For example, a null seed followed by a non-null config writes 0, then 1
                        // and the config's own fields; the receiver reads 0 and leaves the seed
                        // null, then reads 1 and rebuilds the config from the bytes that follow.
                        _data.writeInt(1);
                        playlistSeed.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (videoConfig != null) {
                        _data.writeInt(1);
                        videoConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Booleans go out as 1 or 0, and the receiver treats any nonzero int as true.
                    _data.writeInt(isSaveMode ? 1 : 0);
                    _data.writeInt(showTutorial ? 1 : 0);
                    if (mediaButtonControl != null) {
                        _data.writeInt(1);
                        mediaButtonControl.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    IBinder iBinder2;
                    if (videoPlayerControllerListener != null) {
                        iBinder2 = videoPlayerControllerListener.asBinder();
                    } else {
                        iBinder2 = null;
                    }
                    // The controller listener binder is written before the service listener
                    // binder, which is the order in which onTransact calls readStrongBinder.
                    _data.writeStrongBinder(iBinder2);
                    if (videoPlayerServiceListener != null) {
                        iBinder = videoPlayerServiceListener.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    if (surfaceHolderWrapper != null) {
                        _data.writeInt(1);
                        surfaceHolderWrapper.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (capability != null) {
                        _data.writeInt(1);
                        capability.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (serviceIntent != null) {
                        _data.writeInt(1);
                        serviceIntent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a blocking call that returns only after the service has
                    // filled the reply.
                    mRemote.transact(Stub.TRANSACTION_create, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Mirrors attach, including sending a null listener as a null binder.
             */
            public void detach(VideoPlayerServiceListener listener) throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IBinder iBinder;
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    mRemote.transact(Stub.TRANSACTION_detach, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Carries only the interface token, because release takes no arguments.
             */
            public void release() throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * The int result follows the exception marker in the reply, so readException must run
             * before readInt. The proxy passes the value through without interpreting it.
             */
            public int savePlaylistSeed() throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_savePlaylistSeed, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Returns null when the service replied with a 0 flag, meaning its implementation
             * returned null. Otherwise the seed is rebuilt through its CREATOR from the rest of
             * the reply.
             */
            public PlaylistSeed getSavedPlaylistSeed(int seedId) throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PlaylistSeed _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(seedId);
                    mRemote.transact(Stub.TRANSACTION_getSavedPlaylistSeed, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = PlaylistSeed.CREATOR.createFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            public void removeSavedPlaylistSeed(int seedId) throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(seedId);
                    mRemote.transact(Stub.TRANSACTION_removeSavedPlaylistSeed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Token written at the start of every request and checked by enforceInterface. It is also
         * the key that attachInterface registers, so queryLocalInterface finds the local object
         * only when the key matches.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.album.video.player.service.IVideoPlayerService";
        /**
         * These codes select the method in onTransact. Proxy and Stub read the same constants, so
         * the values, not the declaration order, define the protocol; getSavedPlaylistSeed is 6
         * even though it is declared before release.
         */
        static final int TRANSACTION_attach = 1;
        static final int TRANSACTION_create = 2;
        static final int TRANSACTION_detach = 3;
        static final int TRANSACTION_getSavedPlaylistSeed = 6;
        static final int TRANSACTION_release = 4;
        static final int TRANSACTION_removeSavedPlaylistSeed = 7;
        static final int TRANSACTION_savePlaylistSeed = 5;
        /**
         * Registering this object under DESCRIPTOR lets asInterface in the same process return it
         * directly, so local calls skip parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder and returns the local Stub when queryLocalInterface
         * yields an IVideoPlayerService. For any other binder, including a local object of a
         * different type, it returns a new Proxy.
         */
        public static IVideoPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn == null || !(iIn instanceof IVideoPlayerService)) {
                return new Proxy(obj);
            }
            return (IVideoPlayerService) iIn;
        }
        /**
         * The Stub is itself the Binder that is handed to clients.
         */
        public IBinder asBinder() {
            return this;
        }
        /**
         * Each case checks the interface token, reads the arguments in the order the Proxy wrote
         * them, and calls the subclass method. It then writes the no-exception marker before any
         * result and returns true to report the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_attach:
                    data.enforceInterface(DESCRIPTOR);
                    VideoPlayerServiceListener videoPlayerServiceListener =
                            VideoPlayerServiceListener.Stub.asInterface(data.readStrongBinder());
                    attach(videoPlayerServiceListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_create:
                    PlaylistSeed playlistSeed;
                    VideoConfig videoConfig;
                    MediaButtonControl mediaButtonControl;
                    VideoPlayerControllerListener videoPlayerControllerListener;
                    VideoPlayerServiceListener videoPlayerServiceListener2;
                    SurfaceHolderWrapper surfaceHolderWrapper;
                    Capability capability;
                    Intent intent;
                    data.enforceInterface(DESCRIPTOR);
                    boolean savingMode;
                    boolean showTutorial;
                    // Reads follow the write order exactly; skipping or reordering one read would
                    // shift every later field and corrupt the remaining arguments.
                    if (data.readInt() != 0) {
                        playlistSeed = PlaylistSeed.CREATOR.createFromParcel(data);
                    } else {
                        playlistSeed = null;
                    }
                    if (data.readInt() != 0) {
                        videoConfig = VideoConfig.CREATOR.createFromParcel(data);
                    } else {
                        videoConfig = null;
                    }
                    if (data.readInt() != 0) {
                        savingMode = true;
                    } else {
                        savingMode = false;
                    }
                    if (data.readInt() != 0) {
                        showTutorial = true;
                    } else {
                        showTutorial = false;
                    }
                    if (data.readInt() != 0) {
                        mediaButtonControl = MediaButtonControl.CREATOR.createFromParcel(data);
                    } else {
                        mediaButtonControl = null;
                    }
                    // Both listener binders sit between the media button control and the surface
                    // holder, matching the Proxy's layout.
                    videoPlayerControllerListener =
                            VideoPlayerControllerListener.Stub.asInterface(data.readStrongBinder());
                    videoPlayerServiceListener2 =
                            VideoPlayerServiceListener.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        surfaceHolderWrapper = SurfaceHolderWrapper.CREATOR.createFromParcel(data);
                    } else {
                        surfaceHolderWrapper = null;
                    }
                    if (data.readInt() != 0) {
                        capability = Capability.CREATOR.createFromParcel(data);
                    } else {
                        capability = null;
                    }
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    create(playlistSeed, videoConfig, savingMode, showTutorial, mediaButtonControl, videoPlayerControllerListener,
                            videoPlayerServiceListener2, surfaceHolderWrapper, capability, intent);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_detach:
                    data.enforceInterface(DESCRIPTOR);
                    VideoPlayerServiceListener videoPlayerServiceListener3 =
                            VideoPlayerServiceListener.Stub.asInterface(data.readStrongBinder());
                    detach(videoPlayerServiceListener3);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_release:
                    data.enforceInterface(DESCRIPTOR);
                    release();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_savePlaylistSeed:
                    data.enforceInterface(DESCRIPTOR);
                    int _result = savePlaylistSeed();
                    reply.writeNoException();
                    // The result is written after writeNoException, because the Proxy reads the
                    // marker first.
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_getSavedPlaylistSeed:
                    data.enforceInterface(DESCRIPTOR);
                    PlaylistSeed _result2 = getSavedPlaylistSeed(data.readInt());
                    reply.writeNoException();
                    if (_result2 != null) {
                        reply.writeInt(1);
                        // Flag 1 marks the object as a return value, which a parcelable may use to
                        // release resources once it is written.
                        _result2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_removeSavedPlaylistSeed:
                    data.enforceInterface(DESCRIPTOR);
                    removeSavedPlaylistSeed(data.readInt());
                    reply.writeNoException();
                    return true;
                // This code is answered without checking an interface token, and the reply carries
                // only the descriptor string, so a caller can ask the remote object which
                // interface it implements.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not handled here fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void attach(VideoPlayerServiceListener videoPlayerServiceListener) throws RemoteException;

    /**
     * Arguments cross the process boundary in this declaration order; the receiving side names
     * isSaveMode as savingMode.
     */
    void create(PlaylistSeed playlistSeed, VideoConfig videoConfig, boolean isSaveMode, boolean showTutorial,
            MediaButtonControl mediaButtonControl, VideoPlayerControllerListener videoPlayerControllerListener,
            VideoPlayerServiceListener videoPlayerServiceListener, SurfaceHolderWrapper surfaceHolderWrapper, Capability capability,
            Intent service) throws RemoteException;

    void detach(VideoPlayerServiceListener videoPlayerServiceListener) throws RemoteException;

    /**
     * A null result is sent as a 0 flag and arrives as null at the caller.
     */
    PlaylistSeed getSavedPlaylistSeed(int i) throws RemoteException;

    void release() throws RemoteException;

    void removeSavedPlaylistSeed(int i) throws RemoteException;

    int savePlaylistSeed() throws RemoteException;
}

/*
 * Defines the Binder contract through which a client drives one video player controller of the
 * service, together with the marshalling for both directions. A client passes the binder it
 * received to Stub.asInterface(). In the same process it gets the implementing object itself;
 * otherwise it gets a Proxy that writes the interface token and the arguments into a Parcel and
 * calls transact() with the method's code. On the service side, Stub.onTransact() checks the
 * token, reads the arguments in the same order, calls the implementation, and writes an exception
 * header followed by any result, which the Proxy reads back. Nullable parcelables travel behind an
 * int flag, booleans as ints, and listeners as binders.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.controller.VideoConfig;

/**
 * Binder interface of one video player controller of the video player service: playback control, displays,
 * streams and listeners.
 */
public interface IVideoPlayerController extends IInterface {

    /**
     * Returns true if playback goes on when audio focus comes back.
     */
    boolean isPlayOnAudioFocus() throws RemoteException;

    /**
     * Starts playback.
     */
    void play() throws RemoteException;

    /**
     * Pauses playback.
     */
    void pause() throws RemoteException;

    /**
     * Plays the next track of the playlist.
     */
    void nextTrack() throws RemoteException;

    /**
     * Plays the previous track of the playlist.
     */
    void prevTrack() throws RemoteException;

    /**
     * Plays the track at the position of the playlist on the surface.
     */
    void setPlaylistPosition(int index, SurfaceHolderWrapper holder) throws RemoteException;

    /**
     * Stops winding.
     */
    void stopWinding() throws RemoteException;

    /**
     * Toggles between play and pause.
     */
    void togglePlayPause() throws RemoteException;

    /**
     * Sets how often the position is told (milliseconds).
     */
    void setProgressRefreshInterval(int intervalMsec) throws RemoteException;

    /**
     * Returns true while playing.
     */
    boolean isPlaying() throws RemoteException;

    /**
     * Returns true while buffering.
     */
    boolean isBuffering() throws RemoteException;

    /**
     * Starts a seek.
     */
    void startSeek() throws RemoteException;

    /**
     * Stops a seek.
     */
    void stopSeek() throws RemoteException;

    /**
     * Seeks to the position (milliseconds).
     */
    void seekTo(int position) throws RemoteException;

    /**
     * Sets the surface subtitles are drawn on.
     */
    void setSubtitleDisplay(SurfaceHolderWrapper holder) throws RemoteException;

    /**
     * Sets the surface closed captions are drawn on.
     */
    void setClosedCaptionDisplay(SurfaceHolderWrapper holder) throws RemoteException;

    /**
     * Selects an audio or subtitle stream and restarts the player.
     */
    void selectStreamAndReset(int streamType, int streamIndex) throws RemoteException;

    /**
     * Shows or hides closed captions.
     */
    void enableClosedCaption(boolean enable) throws RemoteException;

    /**
     * Asks for the stream metadata; answered through the listener.
     */
    void requestStreamMetadata() throws RemoteException;

    /**
     * Adds a listener.
     */
    void addListener(VideoPlayerControllerListener listener) throws RemoteException;

    /**
     * Removes a listener.
     */
    void removeListener(VideoPlayerControllerListener listener) throws RemoteException;

    /**
     * Returns the metadata of the current video.
     */
    VideoMetadata getVideoMetadata() throws RemoteException;

    /**
     * Removes the video display of a client.
     */
    void removeVideoDisplay(int clientId) throws RemoteException;

    /**
     * Sets the video display of a client.
     */
    void setVideoDisplay(int clientId, SurfaceHolderWrapper holder) throws RemoteException;

    /**
     * Returns the duration (milliseconds).
     */
    int getDuration() throws RemoteException;

    /**
     * Returns true if the video has subtitles.
     */
    boolean hasSubtitle() throws RemoteException;

    /**
     * Returns true if the video has closed captions.
     */
    boolean hasClosedCaption() throws RemoteException;

    /**
     * Returns the audio session id.
     */
    int getAudioSessionId() throws RemoteException;

    /**
     * Mutes or unmutes.
     */
    void setMute(boolean mute) throws RemoteException;

    /**
     * Sets the video scaling mode.
     */
    void setVideoScalingMode(int scalingMode) throws RemoteException;

    /**
     * Returns the playlist seed.
     */
    PlaylistSeed getPlaylistSeed() throws RemoteException;

    /**
     * Returns the play speed.
     */
    float getPlaySpeed() throws RemoteException;

    /**
     * Asks for the video size; answered through the listener.
     */
    void requestVideoSize() throws RemoteException;

    /**
     * Asks for the position; answered through the listener.
     */
    void getCurrentPosition() throws RemoteException;

    /**
     * Skips forward by the offset.
     */
    void flashForward(int offset) throws RemoteException;

    /**
     * Skips back by the offset.
     */
    void flashRewind(int offset) throws RemoteException;

    /**
     * Returns the video configuration.
     */
    VideoConfig getVideoConfig() throws RemoteException;

    /**
     * Shows or hides subtitles.
     */
    void setSubtitleVisibility(boolean visible) throws RemoteException;

    /**
     * Returns the intent that opens the player on what is playing.
     */
    Intent getNowPlayingIntent() throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements IVideoPlayerController {
        /**
         * Interface token. Every Proxy call writes it first and every Stub case checks it with
         * enforceInterface(). It also answers INTERFACE_TRANSACTION and keys the local lookup in
         * asInterface(), so a change made on one side only would make every call between the two
         * sides fail the check.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.album.video.player.service.IVideoPlayerController";

        /**
         * Each interface method has its own code, offset from IBinder.FIRST_CALL_TRANSACTION,
         * which is 1. This code is therefore 1, and the list ends at 39 with getNowPlayingIntent.
         * The number alone decides which Stub case runs, so Proxy and Stub must use the same
         * constant for a method.
         */
        static final int TRANSACTION_isPlayOnAudioFocus = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_nextTrack = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_prevTrack = IBinder.FIRST_CALL_TRANSACTION + 4;
        /**
         * setPlaylistPosition carries an int and a nullable holder under code
         * FIRST_CALL_TRANSACTION + 5, which is 6.
         */
        static final int TRANSACTION_setPlaylistPosition = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopWinding = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_togglePlayPause = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setProgressRefreshInterval = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isBuffering = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_startSeek = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_stopSeek = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setSubtitleDisplay = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setClosedCaptionDisplay = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_selectStreamAndReset = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_enableClosedCaption = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_requestStreamMetadata = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getVideoMetadata = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_removeVideoDisplay = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setVideoDisplay = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_hasSubtitle = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_hasClosedCaption = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getAudioSessionId = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setMute = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setVideoScalingMode = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_getPlaylistSeed = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_getPlaySpeed = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_requestVideoSize = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_getCurrentPosition = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_flashForward = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_flashRewind = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_getVideoConfig = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_setSubtitleVisibility = IBinder.FIRST_CALL_TRANSACTION + 37;
        /**
         * Highest code in use. A method added to the interface needs a code not taken above;
         * otherwise two methods would share one case.
         */
        static final int TRANSACTION_getNowPlayingIntent = IBinder.FIRST_CALL_TRANSACTION + 38;

        /**
         * Creates the stub and attaches it to the interface descriptor.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface() in asInterface()
            // return the object itself to callers in the same process, so they call it directly
            // without any parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts a binder to the interface, creating a proxy when the binder lives in another process.
         *
         * @param obj the binder, may be null
         * @return the interface, or null for a null binder
         */
        public static IVideoPlayerController asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface() returns the object registered by the constructor only when the
            // binder is a Stub living in this process. For a remote binder the result fails the
            // instanceof test.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVideoPlayerController) {
                return (IVideoPlayerController) iin;
            }
            // Each call for a remote binder makes a new Proxy. A Proxy holds nothing but the
            // binder, so several proxies for one binder behave alike.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder that is handed out to clients.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface this binder implements. The reply is only
            // the descriptor, with no token check and no exception header.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Every case below follows one order that the matching Proxy method mirrors: check the
            // token, read the arguments in the order they were written, call the implementation,
            // write the header with writeNoException(), then write any result. Reading one field
            // too many or too few shifts every read after it.
            switch (code) {
                case TRANSACTION_isPlayOnAudioFocus: {
                    // enforceInterface() reads the token the Proxy wrote with
                    // writeInterfaceToken() and throws if it differs from DESCRIPTOR, so a parcel
                    // built for another interface never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPlayOnAudioFocus();
                    reply.writeNoException();
                    // Booleans go back as ints, true as 1 and false as 0; the Proxy treats any
                    // nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    play();
                    // Methods without a result still write the exception header, because the Proxy
                    // calls readException() on every reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_nextTrack: {
                    data.enforceInterface(DESCRIPTOR);
                    nextTrack();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prevTrack: {
                    data.enforceInterface(DESCRIPTOR);
                    prevTrack();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaylistPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    // The index is read first and the holder flag second, the order in which the
                    // Proxy writes them.
                    int index = data.readInt();
                    // The flag says whether a SurfaceHolderWrapper follows. With 0 the holder is
                    // null and nothing more is read; any other value makes CREATOR rebuild the
                    // holder from the following bytes. For example, a Proxy call with index 3 and
                    // a null holder writes the token, 3 and 0, and this case reads 3, sees 0 and
                    // passes null.
                    SurfaceHolderWrapper holder = (data.readInt() != 0 ? SurfaceHolderWrapper.CREATOR.createFromParcel(data) : null);
                    setPlaylistPosition(index, holder);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopWinding: {
                    data.enforceInterface(DESCRIPTOR);
                    stopWinding();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_togglePlayPause: {
                    data.enforceInterface(DESCRIPTOR);
                    togglePlayPause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setProgressRefreshInterval: {
                    data.enforceInterface(DESCRIPTOR);
                    // The interval arrives as written. No range is checked at this layer, so 0 or
                    // a negative value reaches the implementation unchanged.
                    int intervalMsec = data.readInt();
                    setProgressRefreshInterval(intervalMsec);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPlaying();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isBuffering: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isBuffering();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startSeek: {
                    data.enforceInterface(DESCRIPTOR);
                    startSeek();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSeek: {
                    data.enforceInterface(DESCRIPTOR);
                    stopSeek();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    // The position is passed through as a plain int, with no clamping to the
                    // duration at this layer.
                    int position = data.readInt();
                    seekTo(position);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSubtitleDisplay: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same flag-then-parcel scheme as setPlaylistPosition, here with the holder as
                    // the only argument.
                    SurfaceHolderWrapper holder = (data.readInt() != 0 ? SurfaceHolderWrapper.CREATOR.createFromParcel(data) : null);
                    setSubtitleDisplay(holder);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setClosedCaptionDisplay: {
                    data.enforceInterface(DESCRIPTOR);
                    SurfaceHolderWrapper holder = (data.readInt() != 0 ? SurfaceHolderWrapper.CREATOR.createFromParcel(data) : null);
                    setClosedCaptionDisplay(holder);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_selectStreamAndReset: {
                    data.enforceInterface(DESCRIPTOR);
                    // The type is read before the index. Reading them in the other order than the
                    // Proxy writes them would pass the index as the type.
                    int streamType = data.readInt();
                    int streamIndex = data.readInt();
                    selectStreamAndReset(streamType, streamIndex);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enableClosedCaption: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true, matching the 1 or 0 that the Proxy writes.
                    boolean enable = data.readInt() != 0;
                    enableClosedCaption(enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestStreamMetadata: {
                    data.enforceInterface(DESCRIPTOR);
                    requestStreamMetadata();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener travels as a binder, not as data. readStrongBinder() returns
                    // the binder the Proxy wrote with writeStrongBinder(), and the listener type's
                    // Stub.asInterface() turns it back into a VideoPlayerControllerListener before
                    // it is handed on.
                    VideoPlayerControllerListener listener = VideoPlayerControllerListener.Stub.asInterface(data.readStrongBinder());
                    addListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded exactly as in addListener, from the binder the Proxy wrote.
                    VideoPlayerControllerListener listener = VideoPlayerControllerListener.Stub.asInterface(data.readStrongBinder());
                    removeListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVideoMetadata: {
                    data.enforceInterface(DESCRIPTOR);
                    VideoMetadata result = getVideoMetadata();
                    reply.writeNoException();
                    // A parcelable result is preceded by a flag: 1 followed by the object's own
                    // writeToParcel() output, or 0 alone for null, which the Proxy turns back into
                    // null.
                    if (result != null) {
                        reply.writeInt(1);
                        // Flag 0 passed to writeToParcel() means no write flags are set.
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_removeVideoDisplay: {
                    data.enforceInterface(DESCRIPTOR);
                    int clientId = data.readInt();
                    removeVideoDisplay(clientId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoDisplay: {
                    data.enforceInterface(DESCRIPTOR);
                    // The client id is read first, then the holder flag and the holder, matching
                    // the Proxy's write order.
                    int clientId = data.readInt();
                    SurfaceHolderWrapper holder = (data.readInt() != 0 ? SurfaceHolderWrapper.CREATOR.createFromParcel(data) : null);
                    setVideoDisplay(clientId, holder);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getDuration();
                    reply.writeNoException();
                    // The int result follows the exception header, and the Proxy reads the header
                    // before it reads this value.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_hasSubtitle: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = hasSubtitle();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasClosedCaption: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = hasClosedCaption();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getAudioSessionId: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getAudioSessionId();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setMute: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean mute = data.readInt() != 0;
                    setMute(mute);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoScalingMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int scalingMode = data.readInt();
                    setVideoScalingMode(scalingMode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlaylistSeed: {
                    data.enforceInterface(DESCRIPTOR);
                    PlaylistSeed result = getPlaylistSeed();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getPlaySpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    float result = getPlaySpeed();
                    reply.writeNoException();
                    // The speed is written as a float, so the Proxy must read it with readFloat();
                    // readInt() would misread the same bytes.
                    reply.writeFloat(result);
                    return true;
                }
                case TRANSACTION_requestVideoSize: {
                    data.enforceInterface(DESCRIPTOR);
                    requestVideoSize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written after the header, so this call itself returns no position
                    // to the caller.
                    getCurrentPosition();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flashForward: {
                    data.enforceInterface(DESCRIPTOR);
                    int offset = data.readInt();
                    // The offset is forwarded unchanged; its sign is not checked here.
                    flashForward(offset);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flashRewind: {
                    data.enforceInterface(DESCRIPTOR);
                    int offset = data.readInt();
                    flashRewind(offset);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVideoConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same nullable-result scheme as getVideoMetadata; a null config writes only
                    // 0.
                    VideoConfig result = getVideoConfig();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setSubtitleVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean visible = data.readInt() != 0;
                    setSubtitleVisibility(visible);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getNowPlayingIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    // The platform Intent is written by its own writeToParcel() behind the same
                    // presence flag.
                    Intent result = getNowPlayingIntent();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Codes outside this interface, such as dump requests, go to Binder's default
                    // handling, which returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side of a controller in another process. Each method packs its call into a
         * Parcel, sends it through mRemote.transact() and unpacks the reply, so a caller sees a
         * RemoteException from the binder layer or an exception that the service reported.
         */
        private static class Proxy implements IVideoPlayerController {
            /**
             * The remote binder passed in by asInterface(). Every call goes through it, and
             * asBinder() returns it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this Proxy, so passing the interface on
                // hands over the original binder.
                return mRemote;
            }

            @Override
            public boolean isPlayOnAudioFocus() throws RemoteException {
                // Both parcels come from the Parcel pool and must go back with recycle(). The
                // finally block does this even when transact() or readException() throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so that the Stub's enforceInterface() can check it
                    // before any argument is read.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: transact() blocks until the Stub has
                    // filled the reply.
                    mRemote.transact(TRANSACTION_isPlayOnAudioFocus, data, reply, 0);
                    // readException() consumes the header written by writeNoException() and
                    // rethrows an exception that the service reported, so the result below is read
                    // only after a clean header.
                    reply.readException();
                    // Any nonzero int becomes true, reversing the Stub's 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    // The reply is recycled before the data parcel, and both are recycled whether
                    // the call returned or threw.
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
                    // play() reads no result, but readException() still runs so that a failure
                    // inside the service surfaces in the caller.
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
            public void nextTrack() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_nextTrack, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prevTrack() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_prevTrack, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlaylistPosition(int index, SurfaceHolderWrapper holder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The index is written before the holder flag, the order in which the Stub
                    // reads them.
                    data.writeInt(index);
                    // A null holder becomes flag 0 with nothing after it; otherwise flag 1 is
                    // followed by the holder's own bytes, so the Stub can tell the two cases
                    // apart.
                    if (holder != null) {
                        data.writeInt(1);
                        // writeToParcel() gets flag 0, meaning no write flags.
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The code sent selects the Stub case. Sending another method's code with
                    // these bytes would make the Stub read them as that method's arguments.
                    mRemote.transact(TRANSACTION_setPlaylistPosition, data, reply, 0);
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
            public void togglePlayPause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_togglePlayPause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProgressRefreshInterval(int intervalMsec) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The interval in milliseconds, written as a plain int.
                    data.writeInt(intervalMsec);
                    mRemote.transact(TRANSACTION_setProgressRefreshInterval, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isPlaying, data, reply, 0);
                    reply.readException();
                    // Same int-to-boolean reading as in isPlayOnAudioFocus.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBuffering() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isBuffering, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startSeek() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_startSeek, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopSeek() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopSeek, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void seekTo(int position) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The position is written as a single int, the only argument the Stub reads
                    // for this code.
                    data.writeInt(position);
                    mRemote.transact(TRANSACTION_seekTo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSubtitleDisplay(SurfaceHolderWrapper holder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag-and-parcel scheme as setPlaylistPosition, without an index in
                    // front of it.
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setSubtitleDisplay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setClosedCaptionDisplay(SurfaceHolderWrapper holder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setClosedCaptionDisplay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void selectStreamAndReset(int streamType, int streamIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Type and then index, matching the Stub's two readInt() calls in that order.
                    data.writeInt(streamType);
                    data.writeInt(streamIndex);
                    mRemote.transact(TRANSACTION_selectStreamAndReset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableClosedCaption(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0.
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_enableClosedCaption, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestStreamMetadata() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_requestStreamMetadata, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addListener(VideoPlayerControllerListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener goes as its binder so that the service can call back into the
                    // client. A null listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_addListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeListener(VideoPlayerControllerListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same binder encoding as in addListener.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_removeListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VideoMetadata getVideoMetadata() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVideoMetadata, data, reply, 0);
                    reply.readException();
                    // Flag 0 yields null without touching CREATOR; otherwise VideoMetadata.CREATOR
                    // reads the object from the reply.
                    return (reply.readInt() != 0 ? VideoMetadata.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeVideoDisplay(int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    mRemote.transact(TRANSACTION_removeVideoDisplay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVideoDisplay(int clientId, SurfaceHolderWrapper holder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The client id is written before the holder flag, as the Stub expects.
                    data.writeInt(clientId);
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setVideoDisplay, data, reply, 0);
                    reply.readException();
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
                    // The duration is read as an int after the header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasSubtitle() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hasSubtitle, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasClosedCaption() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hasClosedCaption, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAudioSessionId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAudioSessionId, data, reply, 0);
                    reply.readException();
                    // The audio session id is read back as the plain int that the service wrote.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMute(boolean mute) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // mute is encoded as 1 or 0.
                    data.writeInt(mute ? 1 : 0);
                    mRemote.transact(TRANSACTION_setMute, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVideoScalingMode(int scalingMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(scalingMode);
                    mRemote.transact(TRANSACTION_setVideoScalingMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public PlaylistSeed getPlaylistSeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlaylistSeed, data, reply, 0);
                    reply.readException();
                    // Same nullable read as in getVideoMetadata, here through
                    // PlaylistSeed.CREATOR.
                    return (reply.readInt() != 0 ? PlaylistSeed.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getPlaySpeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlaySpeed, data, reply, 0);
                    reply.readException();
                    // readFloat() matches the Stub's writeFloat().
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestVideoSize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_requestVideoSize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getCurrentPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCurrentPosition, data, reply, 0);
                    // The reply carries only the header, so there is no result to read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flashForward(int offset) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The offset is written as a plain int; flashRewind sends its offset the same
                    // way under its own code.
                    data.writeInt(offset);
                    mRemote.transact(TRANSACTION_flashForward, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flashRewind(int offset) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(offset);
                    mRemote.transact(TRANSACTION_flashRewind, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VideoConfig getVideoConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVideoConfig, data, reply, 0);
                    reply.readException();
                    // Returns null when the service wrote flag 0 because it had no config.
                    return (reply.readInt() != 0 ? VideoConfig.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSubtitleVisibility(boolean visible) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // visible is encoded as 1 or 0.
                    data.writeInt(visible ? 1 : 0);
                    mRemote.transact(TRANSACTION_setSubtitleVisibility, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent getNowPlayingIntent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNowPlayingIntent, data, reply, 0);
                    reply.readException();
                    // Intent.CREATOR rebuilds the intent only when the flag is nonzero; otherwise
                    // the caller gets null.
                    return (reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

/*
 * Carries video player playback events from a controller to a listener that may live in another
 * process. The Stub class receives the calls, and its Proxy sends them. A client turns an IBinder
 * into this interface with Stub.asInterface: in the same process it gets the Stub object itself,
 * and otherwise it gets a Proxy. Each Proxy method writes the interface token and its arguments
 * into a Parcel, then sends the Parcel with transact under that method's transaction code.
 * Stub.onTransact switches on that code, checks the token, reads the arguments in the same order
 * and calls the matching method. Both ends must agree on DESCRIPTOR, on each code and on the order
 * of each method's arguments.
 */
package com.sonyericsson.album.video.player.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Binder callback of the video player controller: told of the playback events of the player it listens to.
 */
public interface VideoPlayerControllerListener extends IInterface {

    /**
     * Playback is prepared and ready to start.
     */
    void onPlaybackReady(VideoMetadata metadata, boolean hasSubtitle, boolean hasClosedCaption, int audioSessionId, int duration) throws RemoteException;

    /**
     * Playback started.
     */
    void onPlaybackStarted() throws RemoteException;

    /**
     * Playback paused.
     */
    void onPlaybackPaused() throws RemoteException;

    /**
     * Playback reached its end.
     */
    void onPlaybackFinished() throws RemoteException;

    /**
     * The player starts changing to another track.
     */
    void onTrackChangeStarted() throws RemoteException;

    /**
     * The player changed to another track.
     */
    void onTrackChanged(VideoMetadata metadata) throws RemoteException;

    /**
     * Playback failed; the bundle holds the error title and message.
     */
    void onPlaybackError(Bundle errorInfo) throws RemoteException;

    /**
     * The metadata of the video changed.
     */
    void onMetadataUpdated(VideoMetadata metadata) throws RemoteException;

    /**
     * The audio and subtitle streams asked for are known.
     */
    void onRequestStreamMetadataCompleted(StreamMetadata metadata) throws RemoteException;

    /**
     * The player buffers.
     */
    void onBuffering() throws RemoteException;

    /**
     * The player is loading the video.
     */
    void onLoadingVideo() throws RemoteException;

    /**
     * The playback position changed (milliseconds).
     */
    void onProgressUpdated(int progress) throws RemoteException;

    /**
     * A seek stopped at the position (milliseconds).
     */
    void onStopSeek(int seekTime) throws RemoteException;

    /**
     * Winding started at the speed.
     */
    void onStartWinding(float speed, boolean isFrameByFrame) throws RemoteException;

    /**
     * Winding stopped.
     */
    void onStopWinding() throws RemoteException;

    /**
     * Winding goes on.
     */
    void onWinding() throws RemoteException;

    /**
     * The player reported information.
     */
    void onInfo(int what, int extra) throws RemoteException;

    /**
     * The duration changed (milliseconds).
     */
    void onDurationChange(int duration) throws RemoteException;

    /**
     * The playable range changed (percent).
     */
    void onPlayableRangeUpdated(int playableRangePercentage) throws RemoteException;

    /**
     * A flash (skip) forward or back completed.
     */
    void onFlashCompleted(int flashStep, boolean isFlashForward) throws RemoteException;

    /**
     * The size of the video changed.
     */
    void onVideoSizeChanged(int width, int height) throws RemoteException;

    /**
     * Answer to a request for the video size.
     */
    void onRequestVideoSize(int width, int height) throws RemoteException;

    /**
     * A media button or notification control was used.
     */
    void onMediaPlaybackControlAction(int controlId) throws RemoteException;

    /**
     * The controller was released.
     */
    void onRelease() throws RemoteException;

    /**
     * Binder side of the interface: a service extends it, a client gets a proxy from asInterface().
     */
    abstract class Stub extends Binder implements VideoPlayerControllerListener {
        /**
         * Each Proxy call writes this token first and each Stub case checks it with
         * enforceInterface. It is also the key that attachInterface and queryLocalInterface use.
         * If one side changes it alone, every call fails the check.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.album.video.player.service.VideoPlayerControllerListener";

        /**
         * Each method's code is FIRST_CALL_TRANSACTION plus the method's index, and both ends
         * choose a branch by this number alone. Sender and receiver must therefore assign the same
         * numbers, and swapping two values sends a call to the wrong method. For example,
         * FIRST_CALL_TRANSACTION is 1, so onPlaybackReady travels as code 1.
         */
        static final int TRANSACTION_onPlaybackReady = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onPlaybackStarted = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPlaybackPaused = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onPlaybackFinished = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onTrackChangeStarted = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onTrackChanged = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onPlaybackError = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onMetadataUpdated = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onRequestStreamMetadataCompleted = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onBuffering = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onLoadingVideo = IBinder.FIRST_CALL_TRANSACTION + 10;
        /**
         * onProgressUpdated has index 11, so it travels as code 12. A receiver that maps 12 to a
         * different method would take the progress int as that method's argument.
         */
        static final int TRANSACTION_onProgressUpdated = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onStopSeek = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onStartWinding = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_onStopWinding = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_onWinding = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_onInfo = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_onDurationChange = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_onPlayableRangeUpdated = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_onFlashCompleted = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_onVideoSizeChanged = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_onRequestVideoSize = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_onMediaPlaybackControlAction = IBinder.FIRST_CALL_TRANSACTION + 22;
        /**
         * onRelease has the last index, 23, so it travels as code 24. Appending a new method after
         * it leaves every earlier code unchanged, while inserting one in the middle shifts all
         * later codes.
         */
        static final int TRANSACTION_onRelease = IBinder.FIRST_CALL_TRANSACTION + 23;

        /**
         * Creates the stub and attaches it to the interface descriptor.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on the same binder
            // return the Stub. asInterface relies on that to skip parceling within the process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts a binder to the interface, creating a proxy when the binder lives in another process.
         *
         * @param obj the binder, may be null
         * @return the interface, or null for a null binder
         */
        public static VideoPlayerControllerListener asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy around nothing, so callers must check
            // the result for null.
            if (obj == null) {
                return null;
            }
            // Returns the object attached in the Stub constructor when the binder is local to this
            // process, and null for a binder from another process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Within the process the caller gets the implementation itself. Its methods then run
            // directly on the calling thread with no parceling, and the arguments reach it as the
            // same objects.
            if (iin instanceof VideoPlayerControllerListener) {
                return (VideoPlayerControllerListener) iin;
            }
            // Any other binder is wrapped, so that each method call becomes a transact on that
            // binder.
            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder. A client passes this binder to another process, where
         * asInterface turns it into a Proxy.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Only calls that arrive through transact reach this method, because in-process callers
         * hold the Stub directly. Each case unpacks the arguments and calls the implementation.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answers the framework's interface-name query with DESCRIPTOR, before any code from
            // the table is tried.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each case below mirrors one Proxy method field for field. Codes outside the table
            // fall to the default branch.
            switch (code) {
                case TRANSACTION_onPlaybackReady: {
                    // Reads the token the Proxy wrote first and throws SecurityException if it is
                    // not DESCRIPTOR. A parcel built for another interface is thus rejected before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a VideoMetadata body follows. A value of 0 gives
                    // null; any other value makes CREATOR read the body from the current position.
                    // This matches the Proxy, which writes 1 and then calls writeToParcel.
                    VideoMetadata metadata = (data.readInt() != 0 ? VideoMetadata.CREATOR.createFromParcel(data) : null);
                    // Booleans travel as ints, and any nonzero value reads as true. The Proxy's 1
                    // gives true and its 0 gives false.
                    boolean hasSubtitle = data.readInt() != 0;
                    boolean hasClosedCaption = data.readInt() != 0;
                    // audioSessionId and duration are read after the two flags, in the order they
                    // were written. Reading duration first would swap the two values without
                    // raising any error.
                    int audioSessionId = data.readInt();
                    int duration = data.readInt();
                    // The implementation is called only after all five arguments have been read,
                    // so it never sees a half-read parcel.
                    onPlaybackReady(metadata, hasSubtitle, hasClosedCaption, audioSessionId, duration);
                    // Marks the reply as successful. The Proxy's readException consumes this
                    // marker before it returns.
                    reply.writeNoException();
                    // Returning true tells Binder that this code was handled.
                    return true;
                }
                case TRANSACTION_onPlaybackStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    // An event without arguments carries only the token, but the token is still
                    // checked before the callback runs.
                    onPlaybackStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPlaybackPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackPaused();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPlaybackFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackFinished();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTrackChangeStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    onTrackChangeStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTrackChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same nullable layout as onPlaybackReady. A null metadata from the
                    // sender arrives as null, so onTrackChanged must accept null.
                    VideoMetadata metadata = (data.readInt() != 0 ? VideoMetadata.CREATOR.createFromParcel(data) : null);
                    onTrackChanged(metadata);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPlaybackError: {
                    data.enforceInterface(DESCRIPTOR);
                    // The error Bundle sits behind the same presence flag and is rebuilt with
                    // Bundle.CREATOR. A null Bundle from the sender arrives as null.
                    Bundle errorInfo = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    onPlaybackError(errorInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMetadataUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // A metadata update uses the same flag-then-body layout as track changes, with
                    // its own code, 8.
                    VideoMetadata metadata = (data.readInt() != 0 ? VideoMetadata.CREATOR.createFromParcel(data) : null);
                    onMetadataUpdated(metadata);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestStreamMetadataCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    // StreamMetadata is read with its own CREATOR. Reading it with VideoMetadata's
                    // CREATOR would misread the body that follows.
                    StreamMetadata metadata = (data.readInt() != 0 ? StreamMetadata.CREATOR.createFromParcel(data) : null);
                    onRequestStreamMetadataCompleted(metadata);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBuffering: {
                    data.enforceInterface(DESCRIPTOR);
                    onBuffering();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLoadingVideo: {
                    data.enforceInterface(DESCRIPTOR);
                    onLoadingVideo();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgressUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // Progress is one int, read as is. No range check is made here, so any value
                    // the sender passed reaches onProgressUpdated.
                    int progress = data.readInt();
                    onProgressUpdated(progress);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStopSeek: {
                    data.enforceInterface(DESCRIPTOR);
                    int seekTime = data.readInt();
                    onStopSeek(seekTime);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStartWinding: {
                    data.enforceInterface(DESCRIPTOR);
                    // The speed is read with readFloat, matching writeFloat in the Proxy. Reading
                    // it as an int would give the float's bit pattern rather than its value.
                    float speed = data.readFloat();
                    // The frame-by-frame flag follows the speed.
                    boolean isFrameByFrame = data.readInt() != 0;
                    onStartWinding(speed, isFrameByFrame);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStopWinding: {
                    data.enforceInterface(DESCRIPTOR);
                    onStopWinding();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onWinding: {
                    data.enforceInterface(DESCRIPTOR);
                    onWinding();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // what comes before extra. Both are passed on unchanged and are not
                    // interpreted here.
                    int what = data.readInt();
                    int extra = data.readInt();
                    onInfo(what, extra);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDurationChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // The new duration is passed on as sent, without comparison to any earlier
                    // value.
                    int duration = data.readInt();
                    onDurationChange(duration);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPlayableRangeUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // The percentage is not clamped here, so values outside 0 to 100 pass through
                    // as sent.
                    int playableRangePercentage = data.readInt();
                    onPlayableRangeUpdated(playableRangePercentage);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFlashCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    int flashStep = data.readInt();
                    // flashStep comes before the direction flag, and a nonzero flag means forward.
                    boolean isFlashForward = data.readInt() != 0;
                    onFlashCompleted(flashStep, isFlashForward);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVideoSizeChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // width is read before height, in the order the Proxy writes them.
                    int width = data.readInt();
                    int height = data.readInt();
                    onVideoSizeChanged(width, height);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestVideoSize: {
                    data.enforceInterface(DESCRIPTOR);
                    // The size answer uses the same width-then-height layout under its own code,
                    // 22, so the two size callbacks stay apart.
                    int width = data.readInt();
                    int height = data.readInt();
                    onRequestVideoSize(width, height);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMediaPlaybackControlAction: {
                    data.enforceInterface(DESCRIPTOR);
                    // controlId is passed through unchanged.
                    int controlId = data.readInt();
                    onMediaPlaybackControlAction(controlId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRelease: {
                    data.enforceInterface(DESCRIPTOR);
                    // Release carries no arguments, so the token check is its only validation.
                    onRelease();
                    reply.writeNoException();
                    return true;
                }
                // Other codes go to Binder.onTransact. It handles the framework's own codes and
                // returns false for codes it does not know.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation for a listener in another process. Each method serializes its
         * arguments and blocks in transact until the remote Stub has run the callback.
         */
        private static class Proxy implements VideoPlayerControllerListener {
            /**
             * The remote binder. Every call goes through it, and asBinder returns it unchanged, so
             * passing a Proxy on sends the original binder.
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
            public void onPlaybackReady(VideoMetadata metadata, boolean hasSubtitle, boolean hasClosedCaption, int audioSessionId, int duration) throws RemoteException {
                // The parcels come from the framework pool and must be returned with recycle. The
                // finally block does that even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written before any argument, because the Stub's
                    // enforceInterface reads it first.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null metadata is sent as a single 0. Otherwise a 1 goes first, followed by
                    // the object's own fields, which is the layout the Stub case for this code
                    // reads.
                    if (metadata != null) {
                        data.writeInt(1);
                        metadata.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The flags go as 1 or 0 ints, before audioSessionId and duration, in the
                    // order the Stub reads them.
                    data.writeInt(hasSubtitle ? 1 : 0);
                    data.writeInt(hasClosedCaption ? 1 : 0);
                    data.writeInt(audioSessionId);
                    data.writeInt(duration);
                    // Flags 0 make the call synchronous: it returns only after the remote
                    // onTransact has finished and filled the reply, so a slow listener delays the
                    // caller. If the listener's process has died, transact throws RemoteException.
                    mRemote.transact(TRANSACTION_onPlaybackReady, data, reply, 0);
                    // Rethrows here any exception the remote side recorded in the reply. After
                    // writeNoException it only consumes the success marker.
                    reply.readException();
                } finally {
                    // Each parcel is recycled exactly once, in this finally block, and is not
                    // touched afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlaybackStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // An argument-free event sends just the token, but it still waits for the
                    // reply like the other calls.
                    mRemote.transact(TRANSACTION_onPlaybackStarted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlaybackPaused() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onPlaybackPaused, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlaybackFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onPlaybackFinished, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTrackChangeStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onTrackChangeStarted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTrackChanged(VideoMetadata metadata) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null metadata on a track change is sent as the 0 flag alone, so the
                    // receiver gets null rather than an empty object.
                    if (metadata != null) {
                        data.writeInt(1);
                        metadata.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onTrackChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlaybackError(Bundle errorInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (errorInfo != null) {
                        data.writeInt(1);
                        // The Bundle writes itself with flags 0, and the Stub reads it back with
                        // Bundle.CREATOR.
                        errorInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onPlaybackError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMetadataUpdated(VideoMetadata metadata) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (metadata != null) {
                        data.writeInt(1);
                        metadata.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onMetadataUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRequestStreamMetadataCompleted(StreamMetadata metadata) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (metadata != null) {
                        data.writeInt(1);
                        // StreamMetadata writes its own layout, so the receiving case must read it
                        // with StreamMetadata.CREATOR.
                        metadata.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onRequestStreamMetadataCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBuffering() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onBuffering, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLoadingVideo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onLoadingVideo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgressUpdated(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // progress is written as a plain int, with no conversion.
                    data.writeInt(progress);
                    mRemote.transact(TRANSACTION_onProgressUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStopSeek(int seekTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The stop position is sent as the only argument after the token.
                    data.writeInt(seekTime);
                    mRemote.transact(TRANSACTION_onStopSeek, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStartWinding(float speed, boolean isFrameByFrame) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // speed is written with writeFloat, so the receiving case must use readFloat
                    // at the same position.
                    data.writeFloat(speed);
                    // isFrameByFrame follows the speed as 1 or 0.
                    data.writeInt(isFrameByFrame ? 1 : 0);
                    mRemote.transact(TRANSACTION_onStartWinding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStopWinding() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onStopWinding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onWinding() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onWinding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onInfo(int what, int extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // what is written before extra. Swapping these two writes would swap the
                    // values onInfo receives.
                    data.writeInt(what);
                    data.writeInt(extra);
                    mRemote.transact(TRANSACTION_onInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDurationChange(int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The duration is written as sent, with no unit conversion.
                    data.writeInt(duration);
                    mRemote.transact(TRANSACTION_onDurationChange, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlayableRangeUpdated(int playableRangePercentage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The percentage goes out unclamped. The receiver gets exactly this int.
                    data.writeInt(playableRangePercentage);
                    mRemote.transact(TRANSACTION_onPlayableRangeUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFlashCompleted(int flashStep, boolean isFlashForward) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // flashStep is written before the direction. The Stub reads a nonzero
                    // direction as forward, so true is sent as 1.
                    data.writeInt(flashStep);
                    data.writeInt(isFlashForward ? 1 : 0);
                    mRemote.transact(TRANSACTION_onFlashCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // width is written before height, matching the Stub's reads for code 21.
                    data.writeInt(width);
                    data.writeInt(height);
                    mRemote.transact(TRANSACTION_onVideoSizeChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRequestVideoSize(int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same two-int layout as a size change, sent under code 22. A mixed-up
                    // code would deliver the answer as a size change.
                    data.writeInt(width);
                    data.writeInt(height);
                    mRemote.transact(TRANSACTION_onRequestVideoSize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMediaPlaybackControlAction(int controlId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // controlId is sent unchanged, and its meaning is left to the listener.
                    data.writeInt(controlId);
                    mRemote.transact(TRANSACTION_onMediaPlaybackControlAction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRelease() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Like every other method, this is a blocking two-way call. It completes only
                    // after the remote listener's onRelease has returned.
                    mRemote.transact(TRANSACTION_onRelease, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}

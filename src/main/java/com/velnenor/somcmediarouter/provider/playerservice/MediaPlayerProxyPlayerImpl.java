/*
 * Wraps the media player proxy's IPlayerService binder as a PlayerServiceCompat.Player, forwarding
 * each call one to one and logging it when Log.LOG_ENABLE is set. init, getPlayerId, release,
 * open, play, pause, next, previous, the queue and position setters and getState pass any
 * RemoteException on to the caller. setPlayerId, the repeat and winding methods and the getters
 * for duration, positions, repeat mode and track URI swallow it instead. When their remote call
 * fails, those getters return -1, or null for the track URI. Volume is never forwarded.
 */
package com.velnenor.somcmediarouter.provider.playerservice;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.velnenor.somcmediarouter.provider.utils.Log;

/**
 * MediaPlayerProxy needs the implementation of PlayerService.
 */
class MediaPlayerProxyPlayerImpl implements PlayerServiceCompat.Player {
    /** Tag name for logger. */
    private static final String TAG = MediaPlayerProxyPlayerImpl.class.getSimpleName();
    /** Service connection to MediaPlayerProxy. */
    private final IPlayerService mService;

    /**
     * @param service media player proxy service binder.
     */
    MediaPlayerProxyPlayerImpl(IBinder service) {
        // The proxy is created once and shared by every method below, so this object stays tied to
        // this one binder for its whole life.
        mService = IPlayerService.Stub.asInterface(service);
    }

    @Override
    public void init() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "init()");
        }
        mService.init();
    }

    @Override
    public String getPlayerId() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getPlayerId()");
        }
        return mService.getPlayerId();
    }

    @Override
    public void setPlayerId(String id) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setPlayerId() ID=" + id);
        }
        // A failure is ignored, so the caller cannot tell whether the id reached the service.
        try {
            mService.setPlayerId(id);
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
    }

    @Override
    public void release() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "release()");
        }
        mService.release();
    }

    @Override
    public void open(Uri uri, int type, int index, boolean fromPa, Bundle extra)
            throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "open()");
        }
        // All five arguments pass through unchanged; their meaning is set by the remote service.
        mService.open(uri, type, index, fromPa, extra);
    }

    @Override
    public void play() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "play()");
        }
        mService.play();
    }

    @Override
    public void pause() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "pause()");
        }
        mService.pause();
    }

    @Override
    public void next() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "next()");
        }
        mService.next();
    }

    @Override
    public void previous() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "previous()");
        }
        mService.previous();
    }

    @Override
    public void playQueueUpdated(int state) throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "playQueueUpdated()");
        }
        mService.playQueueUpdated(state);
    }

    @Override
    public void setPlaybackPosition(int playbackPosition) throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setPlaybackPosition()");
        }
        mService.setPlaybackPosition(playbackPosition);
    }

    @Override
    public void setPlayQueuePosition(int position, boolean play) throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setPlayQueuePosition()");
        }
        // The play flag is passed through, and the service decides whether playback starts at the
        // new position.
        mService.setPlayQueuePosition(position, play);
    }

    @Override
    public int getState() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getState()");
        }
        return mService.getState();
    }

    @Override
    public int getDuration() {
        // -1 remains when the remote call throws, and the log line shows the value actually
        // returned.
        int duration = -1;
        try {
            duration = mService.getDuration();
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getDuration() duration=" + duration);
        }
        return duration;
    }

    @Override
    public int getPlaybackPosition() {
        // Follows the same pattern as getDuration: -1 marks a failed call.
        int position = -1;
        try {
            position = mService.getPlaybackPosition();
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getPlaybackPosition() position=" + position);
        }
        return position;
    }

    @Override
    public int getPlayQueuePosition() {
        // The queue index, or -1 when the call fails.
        int position = -1;
        try {
            position = mService.getPlayQueuePosition();
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getPlayQueuePosition() position=" + position);
        }
        return position;
    }

    @Override
    public int getRepeatMode() {
        // -1 reports a failed remote call.
        int mode = -1;
        try {
            mode = mService.getRepeatMode();
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getRepeatMode() mode=" + mode);
        }
        return mode;
    }

    @Override
    public Uri getTrackUri() {
        // Stays null if the remote call throws, so a null result can mean either a failure or that
        // the service returned no URI.
        Uri uri = null;
        try {
            uri = mService.getTrackUri();
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getTrackUri() Uri=" + uri);
        }
        return uri;
    }

    @Override
    public void setRepeatMode(int mode) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setRepeatMode() mode=" + mode);
        }
        try {
            mService.setRepeatMode(mode);
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
    }

    /**
     * A failed call is dropped; stopWinding below handles failure the same way.
     */
    @Override
    public void startWinding(boolean forward) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "startWinding() forward=" + forward);
        }
        try {
            mService.startWinding(forward);
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
    }

    @Override
    public void stopWinding() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "stopWinding()");
        }
        try {
            mService.stopWinding();
        } catch (RemoteException e) {
            /* FALLTHROUGH */
        }
    }

    /**
     * Accepts the value and discards it; nothing reaches the service.
     */
    @Override
    public void setVolume(int value) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setVolume is not support");
        }
        // Not supported.
    }

    /**
     * Returns -1 without any remote call, even though the signature allows a RemoteException.
     */
    @Override
    public int getVolume() throws RemoteException {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "getVolume is not support");
        }
        // Not supported.
        return -1;
    }
}

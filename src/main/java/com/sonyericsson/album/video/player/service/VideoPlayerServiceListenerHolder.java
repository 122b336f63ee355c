package com.sonyericsson.album.video.player.service;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The service listeners attached to the video player service. A listener counts once, compared
 * by its binder when it has one, so a client that attaches twice is kept once.
 */
class VideoPlayerServiceListenerHolder {

    private final List<VideoPlayerServiceListener> mListeners =
            new ArrayList<VideoPlayerServiceListener>();

    /**
     * Adds a listener unless it is held already.
     */
    synchronized void add(VideoPlayerServiceListener listener) {
        if (listener != null && indexOf(listener) < 0) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     */
    synchronized void remove(VideoPlayerServiceListener listener) {
        int index = indexOf(listener);
        if (index >= 0) {
            mListeners.remove(index);
        }
    }

    /**
     * @return true if no listener is held
     */
    synchronized boolean isEmpty() {
        return mListeners.isEmpty();
    }

    /**
     * Removes every listener.
     */
    synchronized void clear() {
        mListeners.clear();
    }

    /**
     * @return a copy of the held listeners; it contains the held instances
     */
    synchronized List<VideoPlayerServiceListener> getAll() {
        return new ArrayList<VideoPlayerServiceListener>(mListeners);
    }

    private int indexOf(VideoPlayerServiceListener listener) {
        if (listener == null) {
            return -1;
        }
        IBinder binder = listener.asBinder();
        for (int i = 0; i < mListeners.size(); i++) {
            VideoPlayerServiceListener held = mListeners.get(i);
            if (held == listener || (binder != null && binder == held.asBinder())) {
                return i;
            }
        }
        return -1;
    }
}

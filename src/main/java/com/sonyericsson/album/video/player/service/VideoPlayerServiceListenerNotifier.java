/*
 * Delivers VideoPlayerService callbacks to remote VideoPlayerServiceListener objects kept in a
 * VideoPlayerServiceListenerHolder. The per-listener notify methods deliver only to a listener
 * that is still held. They skip null arguments and swallow RemoteException, so a failed remote
 * call never reaches the caller. notifyOnChanged instead sends to every held listener except the
 * one that caused the change.
 */
package com.sonyericsson.album.video.player.service;

import android.os.Bundle;
import android.os.RemoteException;

public class VideoPlayerServiceListenerNotifier {

    private final VideoPlayerServiceListenerHolder mListenerHolder = new VideoPlayerServiceListenerHolder();

    VideoPlayerServiceListenerNotifier() {
        /* empty */
    }

    void addListener(VideoPlayerServiceListener listener) {
        mListenerHolder.add(listener);
    }

    void removeListener(VideoPlayerServiceListener listener) {
        mListenerHolder.remove(listener);
    }

    boolean isListenerEmpty() {
        return mListenerHolder.isEmpty();
    }

    void clearListeners() {
        mListenerHolder.clear();
    }

    void notifyOnCreated(VideoPlayerServiceListener listener, VideoPlayerController controller,
            VideoPlayerControllerListener controllerListener) {
        // A null listener or controller means nothing is sent.
        if (listener == null || controller == null) {
            return;
        }
        // A listener that was removed before creation finished gets no callback.
        if (isDetached(listener)) {
            return;
        }
        try {
            // The controller listener is registered before onCreated, so the client is already
            // listening when it learns of the controller. If that registration throws
            // RemoteException, onCreated is skipped.
            if (controllerListener != null) {
                controller.notifyOnCreated(controllerListener);
            }
            listener.onCreated(controller);
        } catch (RemoteException e) {
            /* empty */
        }
    }

    void notifyOnCreateError(VideoPlayerServiceListener listener, Bundle handleData) {
        if (listener == null) {
            return;
        }
        if (isDetached(listener)) {
            return;
        }
        try {
            listener.onCreateError(handleData);
        } catch (RemoteException e) {
            /* empty */
        }
    }

    void notifyOnAttached(VideoPlayerServiceListener listener, VideoPlayerController controller) {
        if (listener == null || controller == null) {
            return;
        }
        if (isDetached(listener)) {
            return;
        }
        try {
            listener.onAttached(controller);
        } catch (RemoteException e) {
            /* empty */
        }
    }

    void notifyOnAttachError(VideoPlayerServiceListener listener) {
        if (listener == null) {
            return;
        }
        if (isDetached(listener)) {
            return;
        }
        try {
            listener.onAttachError();
        } catch (RemoteException e) {
            /* empty */
        }
    }

    /**
     * Notifies the other listeners that the VideoPlayerController has been changed.
     *
     * @param newListener the listener which is not notified.
     * @param newController the new controller.
     */
    void notifyOnChanged(VideoPlayerServiceListener newListener,
            VideoPlayerController newController) {
        if (newListener == null || newController == null) {
            return;
        }
        for (VideoPlayerServiceListener listener : mListenerHolder.getAll()) {
            // Compared by identity, so only that exact instance is skipped. Each listener has its
            // own try, so one failing remote call does not stop the rest.
            if (listener != newListener) {
                try {
                    listener.onChanged(newController);
                } catch (RemoteException e) {
                    /* empty */
                }
            }
        }
    }

    /**
     * True once the listener is no longer in the holder, for example after removeListener or
     * clearListeners.
     */
    private boolean isDetached(VideoPlayerServiceListener listener) {
        return !mListenerHolder.getAll().contains(listener);
    }

}

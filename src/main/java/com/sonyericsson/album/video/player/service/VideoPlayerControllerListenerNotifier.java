package com.sonyericsson.album.video.player.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the events of one video player controller to its listeners. While disabled (before
 * the controller is created and after it is released) nothing is delivered. A listener that
 * throws RemoteException is dropped, since its client is gone.
 */
class VideoPlayerControllerListenerNotifier {

    private final List<VideoPlayerControllerListener> mListeners =
            new ArrayList<VideoPlayerControllerListener>();

    private boolean mEnabled;

    /**
     * Enables or disables the delivery of events.
     */
    synchronized void setEnable(boolean enable) {
        mEnabled = enable;
    }

    /**
     * Adds a listener unless it is held already.
     */
    synchronized void addListener(VideoPlayerControllerListener listener) {
        if (listener != null && indexOf(listener) < 0) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     */
    synchronized void removeListener(VideoPlayerControllerListener listener) {
        int index = indexOf(listener);
        if (index >= 0) {
            mListeners.remove(index);
        }
    }

    /**
     * @return true if no listener is held
     */
    synchronized boolean isListenerEmpty() {
        return mListeners.isEmpty();
    }

    private int indexOf(VideoPlayerControllerListener listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            VideoPlayerControllerListener held = mListeners.get(i);
            if (held == listener || (listener.asBinder() != null
                    && listener.asBinder() == held.asBinder())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells every listener that the controller was released, even while delivery is disabled,
     * and then drops the listeners.
     */
    void forceNotifiyOnRelease() {
        List<VideoPlayerControllerListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<VideoPlayerControllerListener>(mListeners);
            mListeners.clear();
        }
        for (VideoPlayerControllerListener listener : listeners) {
            try {
                listener.onRelease();
            } catch (RemoteException e) {
                Logger.w("onRelease failed", e);
            }
        }
    }

    /**
     * One event delivered to a listener.
     */
    private interface Event {
        void deliver(VideoPlayerControllerListener listener) throws RemoteException;
    }

    private void notifyAll(Event event) {
        List<VideoPlayerControllerListener> listeners;
        synchronized (this) {
            if (!mEnabled) {
                return;
            }
            listeners = new ArrayList<VideoPlayerControllerListener>(mListeners);
        }
        for (VideoPlayerControllerListener listener : listeners) {
            try {
                event.deliver(listener);
            } catch (RemoteException e) {
                Logger.w("Listener is gone, removed.", e);
                removeListener(listener);
            }
        }
    }

    /**
     * Playback is prepared and ready to start.
     */
    void notifyOnPlaybackReady(final VideoMetadata metadata, final boolean hasSubtitle, final boolean hasClosedCaption, final int audioSessionId, final int duration) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onPlaybackReady(metadata, hasSubtitle, hasClosedCaption, audioSessionId, duration);
            }
        });
    }

    /**
     * Playback started.
     */
    void notifyOnPlaybackStarted() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onPlaybackStarted();
            }
        });
    }

    /**
     * Playback paused.
     */
    void notifyOnPlaybackPaused() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onPlaybackPaused();
            }
        });
    }

    /**
     * Playback reached its end.
     */
    void notifyOnPlaybackFinished() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onPlaybackFinished();
            }
        });
    }

    /**
     * The player starts changing to another track.
     */
    void notifyOnTrackChangeStarted() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onTrackChangeStarted();
            }
        });
    }

    /**
     * The player changed to another track.
     */
    void notifyOnTrackChanged(final VideoMetadata metadata) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onTrackChanged(metadata);
            }
        });
    }

    /**
     * Playback failed; the bundle holds the error title and message.
     */
    void notifyOnPlaybackError(final Bundle errorInfo) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onPlaybackError(errorInfo);
            }
        });
    }

    /**
     * The metadata of the video changed.
     */
    void notifyOnMetadataUpdated(final VideoMetadata metadata) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onMetadataUpdated(metadata);
            }
        });
    }

    /**
     * The audio and subtitle streams asked for are known.
     */
    void notifyOnRequestStreamMetadataCompleted(final StreamMetadata metadata) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onRequestStreamMetadataCompleted(metadata);
            }
        });
    }

    /**
     * The player buffers.
     */
    void notifyOnBuffering() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onBuffering();
            }
        });
    }

    /**
     * The player is loading the video.
     */
    void notifyOnLoadingVideo() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onLoadingVideo();
            }
        });
    }

    /**
     * The playback position changed (milliseconds).
     */
    void notifyOnProgressUpdated(final int progress) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onProgressUpdated(progress);
            }
        });
    }

    /**
     * A seek stopped at the position (milliseconds).
     */
    void notifyOnStopSeek(final int seekTime) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onStopSeek(seekTime);
            }
        });
    }

    /**
     * Winding started at the speed.
     */
    void notifyOnStartWinding(final float speed, final boolean isFrameByFrame) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onStartWinding(speed, isFrameByFrame);
            }
        });
    }

    /**
     * Winding stopped.
     */
    void notifyOnStopWinding() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onStopWinding();
            }
        });
    }

    /**
     * Winding goes on.
     */
    void notifyOnWinding() {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onWinding();
            }
        });
    }

    /**
     * The player reported information.
     */
    void notifyOnInfo(final int what, final int extra) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onInfo(what, extra);
            }
        });
    }

    /**
     * The duration changed (milliseconds).
     */
    void notifyOnDurationChanged(final int duration) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onDurationChange(duration);
            }
        });
    }

    /**
     * The playable range changed (percent).
     */
    void notifyOnPlayableRangeUpdated(final int playableRangePercentage) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onPlayableRangeUpdated(playableRangePercentage);
            }
        });
    }

    /**
     * A flash (skip) forward or back completed.
     */
    void notifyOnFlashCompleted(final int flashStep, final boolean isFlashForward) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onFlashCompleted(flashStep, isFlashForward);
            }
        });
    }

    /**
     * The size of the video changed.
     */
    void notifyOnVideoSizeChanged(final int width, final int height) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onVideoSizeChanged(width, height);
            }
        });
    }

    /**
     * Answer to a request for the video size.
     */
    void notifyOnRequestVideoSize(final int width, final int height) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onRequestVideoSize(width, height);
            }
        });
    }

    /**
     * A media button or notification control was used.
     */
    void notifyOnMediaPlaybackControlAction(final int controlId) {
        notifyAll(new Event() {
            @Override
            public void deliver(VideoPlayerControllerListener listener) throws RemoteException {
                listener.onMediaPlaybackControlAction(controlId);
            }
        });
    }

}

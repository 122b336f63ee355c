/*
 * Runs a cast session's playback commands on a background thread of its own and reports what
 * happens to registered listeners. Each public command becomes a handler message queued to a
 * worker looper created in the constructor. The worker's handleMessage dispatches to the abstract
 * handle methods, so subclass code runs one call at a time on that single thread. Subclasses
 * report progress through the notify methods, which call every registered listener while holding a
 * lock. release stops the looper, and handleRelease then runs on the worker thread as its last
 * step.
 */
package com.sonyericsson.album.playon;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.media.MediaRouter;

import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;

public abstract class CastController implements PlayOnControllerInterface {

    /**
     * The tag prefix carries this instance's hash code in hex, so log lines from several
     * controllers alive at once can be told apart.
     */
    private final String SUBTAG = CastController.class.getSimpleName() + "["
            + Integer.toHexString(hashCode()) + "]: ";
    private final Context mContext;
    private HandlerThread mHandlerThread;
    private MyHandler mHandler;
    /**
     * Guards mListeners; every read and write of the list, including the notify loops, holds this
     * lock.
     */
    private Object mListenersLock = new Object();
    private ArrayList<Listener> mListeners = new ArrayList<PlayOnControllerInterface.Listener>();

    /**
     * Called on the worker thread with the route that was passed to setup.
     */
    protected abstract void handleSetup(MediaRouter.RouteInfo route);

    protected abstract void handleOpen(Bundle itemAsBundle, int playbackPosition, boolean autoStart);

    protected abstract void handleOpen(Uri item, String type, int playbackPosition,
            boolean autoStart);

    protected abstract void handlePause();

    protected abstract void handleSeekTo(int position);

    protected abstract void handleStart();

    /**
     * Runs on the worker thread after its looper has stopped; the default does nothing.
     */
    protected void handleRelease() {}

    protected final Context getContext() {
        return mContext;
    }

    public CastController(Context context) {
        mContext = context;
        // The thread is named after this instance's toString(). Its run() returns only once the
        // looper quits, so overriding it lets handleRelease run on the same thread as every other
        // handle method, after the last message.
        mHandlerThread = new HandlerThread(toString()) {

            @Override
            public void run() {
                super.run();
                handleRelease();
            }

        };
        mHandlerThread.start();
        // getLooper() blocks until the started thread has prepared its looper, so the handler is
        // bound before the constructor returns.
        mHandler = new MyHandler(mHandlerThread.getLooper());
    }

    @Override
    public void release() {
        // quit() drops any commands still queued and ends the loop; nulling the field makes a
        // second call do nothing.
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    protected void releaseInterruptibly() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            // Besides quitting, this interrupts the worker, so a handle method blocked in an
            // interruptible wait is woken instead of holding up handleRelease.
            mHandlerThread.interrupt();
            mHandlerThread = null;
        }
    }

    public final void setup(final MediaRouter.RouteInfo route) {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "setup");
        if (mHandler != null) {
            mHandler.post(MyHandler.MSG_SETUP, route);
        }
    }

    @Override
    public void openBundle(Bundle itemAsBundle, int playbackPosition, boolean autoStart) {
        if (mHandler != null) {
            mHandler.post(MyHandler.MSG_OPEN_BUNDLE,
                    new OpenParameters(itemAsBundle, playbackPosition, autoStart));
        }
    }

    @Override
    public final void open(Uri item, String type, int playbackPosition, boolean autoStart) {
        // Position and autostart flag travel together in an OpenParameters. A newer open replaces
        // an earlier open that has not been processed yet. A pending openBundle and a pending open
        // are both kept, because they use different message codes.
        if (mHandler != null) {
            mHandler.post(MyHandler.MSG_OPEN,
                    new OpenParameters(item, type, playbackPosition, autoStart));
        }
    }

    @Override
    public final void pause() {
        if (mHandler != null) {
            mHandler.post(MyHandler.MSG_PAUSE);
        }
    }

    @Override
    public final void start() {
        if (mHandler != null) {
            mHandler.post(MyHandler.MSG_START);
        }
    }

    @Override
    public final void seekTo(int milliseconds) {
        if (mHandler != null) {
            // milliseconds is autoboxed into the message object, and only the latest unprocessed
            // seek survives. For example, seekTo(1000) followed by seekTo(5000) before the worker
            // wakes yields a single handleSeekTo(5000).
            mHandler.post(MyHandler.MSG_SEEK_TO, milliseconds);
        }
    }

    @Override
    public final void show(ItemInterface item) {
    }

    @Override
    public final void registerListener(Listener listener) {
        synchronized (mListenersLock) {
            // The contains check keeps each listener in the list at most once, so a single event
            // never calls the same listener twice.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public final void unregisterListener(Listener listener) {
        synchronized (mListenersLock) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Callbacks run on the calling thread, usually the worker, while the lock is held. A callback
     * that registers or unregisters a listener takes effect from the next event. A callback that
     * blocks stalls every other listener and register call.
     */
    protected final void notifyStateChange(final int state) {
        synchronized (mListenersLock) {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onStateChange(state, null);
            }
        }
    }

    /**
     * Works like the one-argument form but passes stateInfo through. Like the other notify
     * methods, it loops over a copy, so a listener that changes the list from its callback cannot
     * disturb the loop in progress.
     */
    protected final void notifyStateChange(final int state, Bundle stateInfo) {
        synchronized (mListenersLock) {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onStateChange(state, stateInfo);
            }
        }
    }

    protected final void notifySeekComplete() {
        synchronized (mListenersLock) {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onSeekComplete();
            }
        }
    }

    protected final void notifyError(final int errorCode,
            final String title, final String message) {
        synchronized (mListenersLock) {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onError(errorCode, title, message);
            }
        }
    }

    protected final void notifyDurationChanged(final int duration) {
        synchronized (mListenersLock) {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onDurationChanged(duration);
            }
        }
    }

    protected final void notifyHandleOpened(final Uri uri) {
        synchronized (mListenersLock) {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onHandleOpened(uri);
            }
        }
    }

    /**
     * Carries one open request to the worker. The Bundle constructor leaves uri and type null, the
     * Uri constructor leaves bundle null, and handleMessage reads the fields that match the
     * message code.
     */
    private static class OpenParameters {
        Uri uri;
        String type;
        int playbackPosition;
        boolean autoStart;
        Bundle bundle;

        OpenParameters(Bundle bundle, int playbackPosition, boolean autoStart) {
            this.bundle = bundle;
            this.playbackPosition = playbackPosition;
            this.autoStart = autoStart;
        }

        OpenParameters(Uri uri, String type, int playbackPosition, boolean autoStart) {
            this.uri = uri;
            this.type = type;
            this.playbackPosition = playbackPosition;
            this.autoStart = autoStart;
        }
    }

    /**
     * Bound to the worker looper, so handleMessage, and with it every abstract handle method, runs
     * there.
     */
    private class MyHandler extends Handler {
        public static final int MSG_SETUP = 0;
        public static final int MSG_OPEN_BUNDLE = 1;
        public static final int MSG_OPEN = 2;
        public static final int MSG_START = 3;
        public static final int MSG_PAUSE = 4;
        public static final int MSG_SEEK_TO = 5;

        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Clears queued commands of all six kinds without stopping the looper.
         */
        public void removeAllMessages() {
            removeMessages(MSG_SETUP);
            removeMessages(MSG_OPEN_BUNDLE);
            removeMessages(MSG_OPEN);
            removeMessages(MSG_START);
            removeMessages(MSG_PAUSE);
            removeMessages(MSG_SEEK_TO);
        }

        /**
         * Pending messages with the same code are removed before sending, so at most one command
         * of each kind waits in the queue. The new message goes to the back, so pause, start,
         * pause posted in quick succession run as start then pause.
         */
        public void post(int what, Object obj) {
            removeMessages(what);
            obtainMessage(what, obj).sendToTarget();
        }

        public void post(int what) {
            removeMessages(what);
            obtainMessage(what).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the six are ignored.
            switch (msg.what) {
                case MSG_SETUP:
                    handleSetup((MediaRouter.RouteInfo) msg.obj);
                    break;
                case MSG_OPEN_BUNDLE:
                    OpenParameters bparams = (OpenParameters) msg.obj;
                    handleOpen(bparams.bundle, bparams.playbackPosition, bparams.autoStart);
                    break;
                case MSG_OPEN:
                    OpenParameters params = (OpenParameters) msg.obj;
                    handleOpen(params.uri, params.type, params.playbackPosition, params.autoStart);
                    break;
                case MSG_START:
                    handleStart();
                    break;
                case MSG_PAUSE:
                    handlePause();
                    break;
                case MSG_SEEK_TO:
                    // Unboxes the Integer that seekTo stored in the message.
                    handleSeekTo((Integer) msg.obj);
                    break;
            }
        }
    }

}

package com.sonyericsson.album.playon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.album.albumcommon.ServiceWrapper;
import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;

/**
 * The PlayOn controller. It provides methods which could be used by other activities in the
 * package to communicate with the CastControllerService.
 */
public class CastControllerWrapper implements ServiceWrapper, PlayOnControllerInterface {
    /**
     * The identity hash in the tag tells apart log lines from several wrapper instances alive at
     * once.
     */
    private final String SUBTAG = CastControllerWrapper.class.getSimpleName() + "["
            + Integer.toHexString(hashCode()) + "]: ";

    private final Context mContext;
    private ICastControllerService mService;
    private boolean mServiceBond;
    /**
     * True from connect() until onServiceConnected or a disconnect runs. Like the other connection
     * fields, it is guarded by the wrapper's own monitor.
     */
    private boolean mServiceConnecting;
    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected or DisconnectTask, so it
     * alone never proves mService is usable.
     */
    private boolean mServiceConnected;
    private ConnectionCallbacks mConnectionCallbacks;
    private OnConnectionFailedListener mConnectionFailedListener;

    /**
     * Guards mListeners and mBroadcastReceiverRegistered. It is separate from the wrapper monitor,
     * so listener traffic never waits on connection state changes.
     */
    private Object mListenersLock = new Object();
    private ArrayList<Listener> mListeners = new ArrayList<>();
    private boolean mBroadcastReceiverRegistered;

    /**
     * Instances are created only through Builder.
     */
    private CastControllerWrapper(Context context) {
        mContext = context;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Connection state is cleared under the wrapper lock. The failure listener is then
            // called outside it.
            synchronized (CastControllerWrapper.this) {
                mServiceConnected = false;
                mService = null;
            }
            if (mConnectionFailedListener != null) {
                mConnectionFailedListener.onConnectionFailed();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICastControllerService connectedService;
            synchronized (CastControllerWrapper.this) {
                mServiceConnecting = false;
                mServiceConnected = true;
                mService = ICastControllerService.Stub.asInterface(service);
                connectedService = mService;
            }
            // setup() runs once per connection, before onConnected. A RemoteException here is
            // dropped and onConnected is still reported.
            try {
                connectedService.setup();
            } catch (RemoteException e) {
            }
            if (mConnectionCallbacks != null) {
                mConnectionCallbacks.onConnected();
            }
        }

    };

    /**
     * Both the flag and the reference must hold. It is synchronized so the check sees the values
     * written by the connection callbacks and DisconnectTask.
     */
    private synchronized boolean isConnectionValid() {
        return mServiceConnected && mService != null;
    }

    /** {@inheritDoc} */
    @Override
    public void show(ItemInterface item) {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "show");
        // Every remote call throws IllegalStateException when not connected. A RemoteException
        // from the call itself is swallowed.
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        // Items that are not AlbumItem are ignored without error.
        if (!(item instanceof AlbumItem)) {
            return;
        }
        AlbumItem albumItem = (AlbumItem) item;
        try {
            // Always starts at position 0 with autostart on.
            mService.openBundle(albumItem.asBundle(), 0, true);
        } catch (RemoteException e) {
        }
    }

    /**
     * No-op in this implementation.
     */
    @Override
    public void playVideo(ItemInterface item) {}

    /**
     * Loads a video bundle
     *
     * @param bundle containing video data
     * @param absolutePosition milliseconds from start to start playback from.
     * @param isAutoStart True for autostart, false will pause after load is done
     */
    public void openBundle(Bundle bundle, int absolutePosition, boolean isAutoStart) {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            mService.openBundle(bundle, absolutePosition, isAutoStart);
        } catch (RemoteException e) {
        }
    }

    /**
     * Open video
     *
     * @param uri video to load
     * @param mimeType of video for uri
     * @param absolutePosition milliseconds from start to start playback from.
     * @param isAutoStart True for autostart, false will pause after load is done
     */
    public void open(Uri uri, String mimeType, int absolutePosition, boolean isAutoStart) {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            mService.open(uri, mimeType, absolutePosition, isAutoStart);
        } catch (RemoteException e) {
        }
    }

    /** {@inheritDoc} */
    @Override
    public void pause() {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            mService.pause();
        } catch (RemoteException e) {
        }
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            mService.start();
        } catch (RemoteException e) {
        }
    }

    /** {@inheritDoc} */
    @Override
    public void seekTo(int absolutePosition) {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            mService.seekTo(absolutePosition);
        } catch (RemoteException e) {
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getDuration() {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            return mService.getDuration();
        } catch (RemoteException e) {
        }
        // A failed remote call yields 0, which cannot be told apart from a zero duration.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            return mService.getCurrentPosition();
        } catch (RemoteException e) {
        }
        // A failed remote call yields 0, the same as a position at the start.
        return 0;
    }

    /**
     * No-op; releasing the connection is done through disconnect().
     */
    @Override
    public void release() {
    }

    public boolean isPlaying() {
        if (!isConnectionValid()) {
            throw new IllegalStateException();
        }
        try {
            return mService.isPlaying();
        } catch (RemoteException e) {
        }
        // A failed remote call reports not playing.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final void registerListener(Listener listener) {
        synchronized (mListenersLock) {
            // A listener added twice is kept once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }

            // The receiver is registered only with the first listener. The flag stops a second
            // registration.
            if (mListeners.size() > 0 && !mBroadcastReceiverRegistered) {
                mBroadcastReceiverRegistered = true;
                mContext.registerReceiver(mBroadcastReceiver, mBroadcastReceiver
                        .getIntentFilter());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void unregisterListener(Listener listener) {
        synchronized (mListenersLock) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }

            // The receiver is unregistered when the last listener leaves. An unknown listener
            // leaves the count unchanged.
            if (mListeners.size() <= 0 && mBroadcastReceiverRegistered) {
                mBroadcastReceiverRegistered = false;
                mContext.unregisterReceiver(mBroadcastReceiver);
            }
        }
    }

    /**
     * Notify all registered listeners of the state event. This method will be invoked when state
     * change event created is received from CastControl service.
     *
     * @param state the current state of the media player.
     * @param bundle extra info see {@link Listener#onStateChange(int, android.os.Bundle)}
     */
    protected final void notifyStateChange(int state, Bundle bundle) {
        // Listeners run while mListenersLock is held. Registering or unregistering from inside a
        // callback on the same thread re-enters the lock; the loop walks a copy of the list, so
        // such changes apply from the next event.
        synchronized (mListenersLock) {
            for (Listener currentListener : new ArrayList<>(mListeners)) {
                currentListener.onStateChange(state, bundle);
            }
        }
    }

    /**
     * Notify all registered listeners of an Seek Complete. This method will be invoked when a Seek
     * complete event created is received from the CastControl service.
     */
    protected final void notifySeekComplete() {
        synchronized (mListenersLock) {
            for (Listener currentListener : new ArrayList<>(mListeners)) {
                currentListener.onSeekComplete();
            }
        }
    }

    /**
     * Notify all registered listeners of a PlayOn Error. This method will be invoked when a error
     * event created is received from the CastControl service.
     *
     * @param code an error code.
     * @param source a name of application that is notifying the error.
     * @param uuid an unique ID that could be used for debugging.
     */
    protected final void notifyError(int code, String source, String uuid) {
        synchronized (mListenersLock) {
            for (Listener currentListener : new ArrayList<>(mListeners)) {
                currentListener.onError(code, source, uuid);
            }
        }
    }

    /**
     * Notify all registered listeners of a Duration Changed. This method will be invoked when the
     * duration event is received from the CastControl service.
     */
    protected final void notifyDurationChanged(int duration) {
        synchronized (mListenersLock) {
            for (Listener currentListener : new ArrayList<>(mListeners)) {
                currentListener.onDurationChanged(duration);
            }
        }
    }

    /**
     * Notify all registered listeners of a handle open. This method will be invoked when the
     * handle opened event is received from the CastControl service.
     */
    protected final void notifyHandleOpened(Uri imageResource) {
        synchronized (mListenersLock) {
            for (Listener currentListener : new ArrayList<>(mListeners)) {
                currentListener.onHandleOpened(imageResource);
            }
        }
    }

    /**
     * Forwards each service event to every registered listener. It is registered with the context
     * only while at least one listener exists.
     */
    private CastControllerService.PlayOnControllerListener mBroadcastReceiver =
            new CastControllerService.PlayOnControllerListener() {

                @Override
                public void onStateChange(int state, Bundle bundle) {
                    notifyStateChange(state, bundle);
                }

                @Override
                public void onSeekComplete() {
                    notifySeekComplete();
                }

                @Override
                public void onError(int code, String source, String uuid) {
                    notifyError(code, source, uuid);
                }

                @Override
                public void onDurationChanged(int duration) {
                    notifyDurationChanged(duration);
                }

                @Override
                public void onHandleOpened(Uri handle) {
                    notifyHandleOpened(handle);
                }
            };

    @Override
    public final synchronized void connect() {
        // Repeated calls do nothing until a disconnect clears mServiceBond.
        if (!mServiceBond) {
            Intent intent = new Intent(mContext, CastControllerService.class);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mServiceBond = true;
            mServiceConnecting = true;
        }
    }

    @Override
    public final void disconnect() {
        disconnect(0);
    }

    /**
     * Resets all state and unbinds only if bound, so a second run does not unbind twice. The
     * failure listener is notified on every run, even if no connection was ever made, and here it
     * is called while the wrapper lock is held.
     */
    private class DisconnectTask implements Runnable {
        @Override
        public void run() {
            synchronized (CastControllerWrapper.this) {
                mServiceConnected = false;
                mService = null;
                mServiceConnecting = false;
                if (mServiceBond) {
                    mContext.unbindService(mServiceConnection);
                    mServiceBond = false;
                }
                if (mConnectionFailedListener != null) {
                    mConnectionFailedListener.onConnectionFailed();
                }
            }
        }
    }

    /**
     * Disconnects from the service. The disconnection is delayed by
     * <code>delayMillis</code> milliseconds, or done at once if that is not positive.
     *
     * @param delayMillis the delay millisecond for disconnection.
     */
    public final void disconnect(long delayMillis) {
        if (delayMillis <= 0) {
            // A non-positive delay disconnects synchronously on the calling thread.
            new DisconnectTask().run();
        } else {
            // new Handler() uses the calling thread's Looper, so a positive delay needs a thread
            // with a Looper. Nothing cancels the posted task, so a connect() made during the delay
            // is undone when it runs.
            new Handler().postDelayed(new DisconnectTask(), delayMillis);
        }
    }

    @Override
    public final synchronized boolean isConnected() {
        return isConnectionValid();
    }

    /**
     * Stays true while a bind is pending. Only onServiceConnected or a disconnect clears it.
     */
    public final synchronized boolean isConnecting() {
        return mServiceConnecting;
    }

    /**
     * The builder class used to build the CastControllerWrapper instance. The first step is to create
     * the Builder object with a reference to the context; next is to call its add methods and add
     * all the required callbacks; then we can use {@link #build()} to build the wrapper.
     */
    public static class Builder {

        /**
         * build() returns this same instance every time, so add calls made after build() still
         * change the built wrapper.
         */
        private final CastControllerWrapper mController;

        public Builder(Context context) {
            mController = new CastControllerWrapper(context);
        }

        /**
         * Only one callbacks object is kept; a second call replaces the first.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mController.mConnectionCallbacks = callbacks;
            return this;
        }

        /**
         * Only one listener is kept; a second call replaces the first.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mController.mConnectionFailedListener = listener;
            return this;
        }

        public CastControllerWrapper build() {
            return mController;
        }
    }

}

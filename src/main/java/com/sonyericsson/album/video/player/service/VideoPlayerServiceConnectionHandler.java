/*
 * Tracks the binding to VideoPlayerService and tells registered listeners when the service becomes
 * usable or goes away. The base class drives isAvailable, onConnected and onDisconnected, and the
 * binder is kept here as IVideoPlayerService. A permission flag gates the connected notification.
 * Without permission the binder is stored but listeners are told nothing, and a permission change
 * while bound sends connected or disconnected. Disconnects are reported regardless of permission,
 * even to listeners that were never told of a connection.
 */
package com.sonyericsson.album.video.player.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.album.video.common.PlayerServiceConnectionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link com.sonyericsson.album.video.common.PlayerServiceConnectionHandler}
 * implementation for VideoPlayerService.
 *
 */
public class VideoPlayerServiceConnectionHandler extends PlayerServiceConnectionHandler {
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private IVideoPlayerService mVideoPlayerService;
    private ComponentName mComponentName;
    /**
     * Starts as true, so a connection made before any setPermissionStatus call is reported at
     * once.
     */
    private boolean mHasPermission = true;

    public VideoPlayerServiceConnectionHandler(Context context) {
        super(context);
    }

    /**
     * Add listener to handler.
     *
     * @param listener Listener
     */
    public void addListener(Listener listener) {
        // Uses equals, so adding the same listener twice registers it only once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove listener from handler.
     *
     * @param listener Listener
     */
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Get service.
     *
     * @return {@link IVideoPlayerService}
     */
    public IVideoPlayerService getService() {
        // Returns the bound service even while permission is denied. It is null before a
        // connection and after a disconnect.
        return mVideoPlayerService;
    }

    /**
     * Set permission status.
     *
     * @param hasPermission Permission status.
     *            <code>true<code>if permission is granted.
     *            <code>false<code>otherwise.
     */
    public void setPermissionStatus(boolean hasPermission) {
        // Only a change of value does anything, and it notifies only while bound. For example,
        // false while connected sends onServiceDisconnected with the last component name, and a
        // later true sends onServiceConnected with the same service.
        if (mHasPermission != hasPermission) {
            mHasPermission = hasPermission;
            // Change connection status if needed
            if (mVideoPlayerService != null) {
                if (mHasPermission) {
                    notifyConnected();
                } else {
                    notifyDisconnected();
                }
            }
        }
    }

    @Override
    protected boolean isAvailable(ComponentName name, IBinder service) {
        // The service is accepted only if the binder converts to IVideoPlayerService.
        return IVideoPlayerService.Stub.asInterface(service) != null;
    }

    @Override
    protected void onConnected(ComponentName name, IBinder service) {
        mVideoPlayerService = IVideoPlayerService.Stub.asInterface(service);
        mComponentName = name;
        if (mHasPermission) {
            notifyConnected();
        }
    }

    @Override
    protected void onDisconnected(ComponentName name) {
        mVideoPlayerService = null;
        mComponentName = name;
        notifyDisconnected();
    }

    @Override
    protected Intent getStartIntent() {
        return createIntent();
    }

    @Override
    protected Intent getBindIntent() {
        // Start and bind use the same explicit intent that targets VideoPlayerService.
        return createIntent();
    }

    private Intent createIntent() {
        return new Intent(getContext(), VideoPlayerService.class);
    }

    private void notifyConnected() {
        // Iterating over a copy lets a listener add or remove listeners inside its callback
        // without disturbing this loop.
        List<Listener> copy = new ArrayList<Listener>(mListeners);
        for (Listener listener : copy) {
            listener.onServiceConnected(mVideoPlayerService);
        }
    }

    private void notifyDisconnected() {
        List<Listener> copy = new ArrayList<Listener>(mListeners);
        for (Listener listener : copy) {
            listener.onServiceDisconnected(mComponentName);
        }
    }

    /**
     * {@link VideoPlayerServiceConnectionHandler}
     * connection status listener interface.
     *
     */
    public interface Listener {
        /**
         * Called when connected.
         *
         * @param service {@link IVideoPlayerService}
         */
        public void onServiceConnected(IVideoPlayerService service);

        /**
         * Called when disconnected.
         *
         * @param name {@link ComponentName}
         */
        public void onServiceDisconnected(ComponentName name);
    }
}

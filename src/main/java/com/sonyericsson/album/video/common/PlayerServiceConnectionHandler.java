package com.sonyericsson.album.video.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

/**
 * Helper class for video player service connection.
 */
public abstract class PlayerServiceConnectionHandler {
    /**
     * Connection state
     */
    private enum State {
        /**
         * Connection not tried yet.
         */
        NOT_TRIED,
        /**
         * Service is unavailable on the device.
         */
        SERVICE_UNAVAILABLE,
        /**
         * Service is now binding.
         */
        CONNECTING,
        /**
         * Service is connected.
         */
        CONNECTED
    }

    /**
     * The synchronized(this) blocks inside lock this ServiceConnection object. That is the same
     * monitor that connectImpl and disconnectImpl take with synchronized(mServiceConnection).
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boolean available;
            synchronized (this) {
                // A callback that arrives after disconnect() or a failed check finds the state is
                // not CONNECTING. It is dropped and its binding released.
                if (!State.CONNECTING.equals(mState)) {
                    mService = null;
                    mComponentName = null;
                    mContext.unbindService(this);
                    return;
                }
                // A rejected service is unbound and marked SERVICE_UNAVAILABLE. onConnected(null,
                // null) then reports the failure outside the lock.
                available = isAvailable(name, service);
                if (!available) {
                    disconnectImpl(State.SERVICE_UNAVAILABLE);
                } else {
                    mState = State.CONNECTED;
                }
            }
            if (!available) {
                onConnected(null, null);
                return;
            }

            // The fields are set and the subclass callback runs outside the lock.
            mService = service;
            mComponentName = name;
            onConnected(mComponentName, mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (this) {
                mService = null;
                mComponentName = null;
                // With BIND_AUTO_CREATE the binding survives an unexpected loss and the system may
                // reconnect. Going back to CONNECTING lets that next onServiceConnected be
                // accepted.
                if (State.CONNECTED.equals(mState)) {
                    mState = State.CONNECTING;
                }
            }

            onDisconnected(name);
        }
    };

    /**
     * The context this object associated with.
     */
    private final Context mContext;

    /**
     * Connected service's component name.
     */
    private ComponentName mComponentName;

    /**
     * Service's IBinder
     */
    private IBinder mService;

    /**
     * Current connection state.
     */
    private State mState = State.NOT_TRIED;

    /**
     * Constructor.
     *
     * @param context the Context
     */
    public PlayerServiceConnectionHandler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
        mContext = context;
    }

    /**
     * Try to bind the target service. If operation is failed or already
     * finished, {@link #onConnected(ComponentName, IBinder)} will be
     * called immediately.
     */
    public void connect() {
        // CONNECTING makes no call here; the pending onServiceConnected delivers the result.
        switch (mState) {
            case NOT_TRIED:
                connectImpl();
                break;
            case CONNECTED:
                onConnected(mComponentName, mService);
                break;
            case SERVICE_UNAVAILABLE:
                onConnected(null, null);
                break;
        }
    }

    /**
     * Disconnect from the service. This method should be call after the client
     * no more need the connection.
     */
    public void disconnect() {
        // Returning to NOT_TRIED lets a later connect() start and bind again.
        disconnectImpl(State.NOT_TRIED);
    }

    /**
     * Returns the context this object associated.
     *
     * @return the context this object associated.
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Returns the {@link Intent} target Intent to bind the service.
     *
     * @return the {@link Intent} target Intent to bind the service.
     */
    protected abstract Intent getBindIntent();

    /**
     * Returns the {@link Intent} target Intent to start the service.
     *
     * @return the {@link Intent} target Intent to start the service.
     */
    protected abstract Intent getStartIntent();

    /**
     * Checks connected service is a valid one or not.
     *
     * @param name The class name of the connected service.
     * @param service The service IBinder.
     * @return true if the service is available, otherwise false.
     */
    protected abstract boolean isAvailable(ComponentName name, IBinder service);

    /**
     * Called after establishing connection with the service.
     *
     * @param name the component name of the connected service.
     * @param service the connector IBinder.
     */
    protected abstract void onConnected(ComponentName name, IBinder service);

    /**
     * Called when disconnected from the service.
     *
     * @param name the component name of the connected service.
     */
    protected abstract void onDisconnected(ComponentName name);

    /**
     * Try to bind the target service immediately.
     */
    private void connectImpl() {

        // The service is started before binding so it keeps running after unbind. A null start
        // intent skips this step.
        Intent intent = getStartIntent();
        if (intent != null) {
            ComponentName componentName = null;
            // On API 26 and later, background play needs startForegroundService, and the service
            // must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    UserSetting.getInstance(mContext).isBackgroundPlay()) {
                componentName = mContext.startForegroundService(intent);
            } else {
                componentName = mContext.startService(intent);
            }
            // A null component means no service matched the intent, so failure is reported at once
            // without binding.
            if (componentName == null) {
                Logger.e("Service is not exist with this name : " + intent.getAction());
                mState = State.SERVICE_UNAVAILABLE;
                onConnected(null, null);
                return;
            }
        }

        intent = getBindIntent();
        // With no bind intent the state stays as it is and no callback fires.
        if (intent == null) {
            return;
        }

        boolean binding = false;
        // The state is set under the callbacks' monitor, so onServiceConnected sees CONNECTING.
        synchronized (mServiceConnection) {
            binding = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (binding) {
                mState = State.CONNECTING;
            } else {
                Logger.e("connection failed.");
                mState = State.SERVICE_UNAVAILABLE;
            }
        }
        if (!binding) {
            // The failure callback runs outside the lock.
            onConnected(null, null);
        }
    }

    /**
     * Disconnect from the service to avoid service leaks.
     */
    private void disconnectImpl(State nextState) {
        // unbindService is only called when a bind was made. An IllegalArgumentException from it
        // is logged, and the fields are reset either way.
        synchronized (mServiceConnection) {
            switch (mState) {
                case CONNECTED:
                case CONNECTING:
                    try {
                        mContext.unbindService(mServiceConnection);
                    } catch (IllegalArgumentException e) {
                        Logger.w("unbindService failed.", e);
                    }
                    break;
                default:
                    break;
            }
            mService = null;
            mComponentName = null;
            mState = nextState;
        }
    }
}

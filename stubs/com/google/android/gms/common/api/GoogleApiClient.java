// Stand-in for Google Play services (not served by any registry): a connection to Play services. Play
// services are missing here, so connect() reports SERVICE_MISSING to the failure listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to Play services.
 */
public class GoogleApiClient {

    /** Told when the connection is made or suspended. */
    public interface ConnectionCallbacks {
        /** @param connectionHint extra data, or null */
        void onConnected(android.os.Bundle connectionHint);

        /** @param cause why it was suspended */
        void onConnectionSuspended(int cause);
    }

    /** Told when the connection fails. */
    public interface OnConnectionFailedListener {
        /** @param result why it failed */
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private GoogleApiClient(Builder builder) {
        mCallbacks = new ArrayList<>(builder.mCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
    }

    /** Tries to connect; the failure listeners hear SERVICE_MISSING on the main thread. */
    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    /** Ends the connection. */
    public void disconnect() {
    }

    /** @return never connected, as Play services are missing */
    public boolean isConnected() {
        return false;
    }

    /** @return whether a connection is being made; never */
    public boolean isConnecting() {
        return false;
    }

    /** @param callbacks callbacks to add */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    /** @param callbacks callbacks to remove */
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    /** @param listener listener to add */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
    }

    /** @param listener listener to remove */
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }

    /**
     * Builds a client.
     */
    public static final class Builder {

        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        /** @param context a context */
        public Builder(Context context) {
        }

        /** @param api an API to use @return this builder */
        public Builder addApi(Api<?> api) {
            return this;
        }

        /** @param api an API to use @param options its options @param <O> options type @return this builder */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /** @param callbacks callbacks to add @return this builder */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** @param listener listener to add @return this builder */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /** @return the client */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

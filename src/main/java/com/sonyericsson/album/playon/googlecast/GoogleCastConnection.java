/*
 * Connects to a Google Cast device and starts or rejoins the receiver application, turning the
 * asynchronous GoogleApiClient and Cast callbacks into one blocking call. launchReceiver builds
 * the client, connects and waits on a latch. onConnected then launches the app, or rejoins it when
 * a session id is known, and the result callback or teardown releases the latch. After a
 * suspension, the next onConnected only reports a channel reconnect. The session id and the
 * started and connected flags are read and written under the object's lock, and listeners hear
 * about errors, channel reconnects and disconnection.
 */
package com.sonyericsson.album.playon.googlecast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * The class to manage connection to Google Cast device.
 */
public class GoogleCastConnection implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Google Cast application id.
     */
    public static final String APP_ID = "CAST_APP_ID_PLACEHOLDER";

    private final Context mContext;
    /**
     * Released by a successful launch or join, by a reconnect after suspension, or by teardown;
     * replaced on each new launch attempt.
     */
    private CountDownLatch mLatch;
    private GoogleApiClient mGoogleCastApiClient;
    /**
     * Set by onConnectionSuspended so that the next onConnected only reconnects channels instead
     * of launching again.
     */
    private boolean mWaitingForCastReconnect = false;
    private boolean mApplicationCastStarted = false;
    private boolean mGoogleApiConnected = false;
    /**
     * Receiver session id; non-null means onConnected rejoins instead of launching, and it is the
     * id stopApplication uses.
     */
    private String mSessionId = null;

    private OnAppConnectionListener mOnAppConnectionListener = null;
    private OnErrorListener mErrorListener = null;

    /**
     * Listener for receiving connection errors.
     */
    public interface OnErrorListener {
        /**
         * Called when an error is occurred on connection of Google Play Service.
         */
        void onError();
    }

    /**
     * Listener for receiving app connection event.
     */
    public interface OnAppConnectionListener {
        /**
         * Called when app was disconnected.
         */
        void onAppDisconnected();

        /**
         * Called when channel was re-connected.
         */
        void onReconnectChannel();
    }

    /**
     * Constructor.
     *
     * @param context Context to use.
     */
    public GoogleCastConnection(Context context) {
        mContext = context;
    }

    /**
     * Set a listener for Google Cast app connection.
     *
     * @param listener The listener for Google Cast app connection.
     */
    public synchronized void setOnAppConnectionListener(OnAppConnectionListener listener) {
        mOnAppConnectionListener = listener;
    }

    /**
     * Set a listener for connection errors.
     *
     * @param listener The listener for connection errors.
     */
    public synchronized void setErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    private synchronized void onReconnectChannel() {
        if (mOnAppConnectionListener != null) {
            mOnAppConnectionListener.onReconnectChannel();
        }
    }

    private synchronized void onAppDisconnected() {
        if (mOnAppConnectionListener != null) {
            mOnAppConnectionListener.onAppDisconnected();
        }
    }

    private synchronized void notifyOnError() {
        if (mErrorListener != null) {
            mErrorListener.onError();
        }
    }

    /**
     * Checks if the Google Cast application is running on the device.
     *
     * @return True if the application is running.
     */
    public synchronized boolean isApplicationRunning() {
        return mApplicationCastStarted;
    }

    private synchronized boolean isSessionConnected() {
        return mSessionId != null;
    }

    /**
     * Returns the connection client.
     *
     * @return The active connection client, or null when it's not active yet.
     */
    public GoogleApiClient getApiClient() {
        return mGoogleCastApiClient;
    }

    private synchronized void setApplicationCastStarted(boolean set) {
        mApplicationCastStarted = set;
    }

    private synchronized void setSessionId(String id) {
        mSessionId = id;
    }

    private synchronized String getSessionId() {
        return mSessionId;
    }

    private synchronized void setGoogleApiConnected(boolean connected) {
        mGoogleApiConnected = connected;
    }

    private synchronized boolean isGoogleApiConnected() {
        return mGoogleApiConnected;
    }

    /**
     * Launch the Google Cast application.
     *
     * @param castDevice The Cast device.
     * @param listener The Cast device listener.
     * @return True if the application is launched.
     */
    public boolean launchReceiver(CastDevice castDevice, Cast.Listener listener) {
        Logger.d(LogCat.PLAY_ON, "launchReceiver");
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(castDevice,
                listener)
                .setVerboseLoggingEnabled(true);
        // An app that is already running returns true at once, without building a new client.
        if (!isApplicationRunning()) {

            // A fresh latch is created for each attempt before connect, so the callbacks of this
            // attempt count down this latch.
            mLatch = new CountDownLatch(1);
            mGoogleCastApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleCastApiClient.connect();
            Logger.d(LogCat.PLAY_ON, "waiting for lock");
            try {
                // Blocks until a launch, join or teardown counts down. It must be called off the
                // thread that receives the client's callbacks, which is the main thread since no
                // handler is set; otherwise the latch is never released.
                mLatch.await();
            } catch (InterruptedException e) {
                // An interrupt just ends the wait; the return value then reflects whatever state
                // had been reached.
                Logger.d(LogCat.PLAY_ON, "failure in launchReceiver: " + e);
            }
            Logger.d(LogCat.PLAY_ON, "Done waiting for lock");
        }
        // False after a failed launch, because teardown clears the started flag before releasing
        // the latch.
        return isApplicationRunning();
    }

    /**
     * End the Google Cast service and destroy internal instances.
     */
    public void teardown() {
        Logger.d(LogCat.PLAY_ON, "teardown");
        if (mGoogleCastApiClient != null) {
            // Callbacks are removed first so that disconnecting does not call back into this
            // object.
            mGoogleCastApiClient.unregisterConnectionCallbacks(this);
            mGoogleCastApiClient.unregisterConnectionFailedListener(this);
            // The receiver app is stopped only while it is running and the client can still carry
            // the request; the session id is read here, before it is cleared below.
            if (isApplicationRunning() && (mGoogleCastApiClient.isConnected() ||
                    mGoogleCastApiClient.isConnecting()) && isGoogleApiConnected()) {
                Cast.CastApi.stopApplication(mGoogleCastApiClient, getSessionId());
            }
            if (mGoogleCastApiClient.isConnected()) {
                mGoogleCastApiClient.disconnect();
            }
            // Listeners are told about disconnection only when a client existed.
            onAppDisconnected();
            mGoogleCastApiClient = null;
        }
        setGoogleApiConnected(false);
        setApplicationCastStarted(false);
        setSessionId(null);
        // Releases a launchReceiver that is still waiting, which then returns false; counting down
        // a latch already at zero has no effect.
        if (mLatch != null) {
            mLatch.countDown();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.d(LogCat.PLAY_ON, "GoogleCastConnectionCallbacks: onConnected");
        setGoogleApiConnected(true);

        // After a suspension only the channel-reconnect notice is sent, unless the bundle says the
        // receiver app stopped, in which case teardown runs.
        if (mWaitingForCastReconnect) {
            mWaitingForCastReconnect = false;
            reconnectChannels(bundle);
            mLatch.countDown();
        } else {
            // A known session id is rejoined; otherwise a new launch starts.
            if (isSessionConnected()) {
                rejoinApplication();
            } else {
                launchApplication();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.d(LogCat.PLAY_ON, "GoogleCastConnectionCallbacks: onConnectionSuspended");
        setGoogleApiConnected(false);
        mWaitingForCastReconnect = true;
    }

    private void rejoinApplication() {

        Cast.CastApi.joinApplication(
                mGoogleCastApiClient, APP_ID, getSessionId())
                .setResultCallback(
                        new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(
                                    @NonNull Cast.ApplicationConnectionResult result) {
                                if (result.getStatus().isSuccess()) {
                                    Logger.d(LogCat.PLAY_ON,
                                            "GoogleCastConnectionCallbacks: " +
                                                    "joinApplication success");
                                    setApplicationCastStarted(true);
                                    setSessionId(result.getSessionId());
                                    // A null hint always leads to the channel-reconnect notice.
                                    reconnectChannels(null);
                                    mLatch.countDown();
                                } else {
                                    // A failed join clears the stale id and falls back to a fresh
                                    // launch, which releases the latch in its own callback.
                                    setSessionId(null);
                                    launchApplication();
                                }
                            }
                        });
    }

    private void launchApplication() {
        // Relaunch-if-running restarts the receiver app even when it is already running on the
        // device.
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setRelaunchIfRunning(true)
                .build();
        Cast.CastApi.launchApplication(mGoogleCastApiClient, APP_ID, launchOptions).setResultCallback(
                new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(@NonNull Cast.ApplicationConnectionResult result) {
                        if (result.getStatus().isSuccess()) {
                            setSessionId(result.getSessionId());
                            setApplicationCastStarted(true);
                            reconnectChannels(null);
                            mLatch.countDown();
                        } else {
                            // The error is reported before teardown, which then reports
                            // disconnection and releases the waiting caller with false.
                            notifyOnError();
                            teardown();
                        }
                    }
                });
    }

    private void reconnectChannels(Bundle hint) {
        // Cast.EXTRA_APP_NO_LONGER_RUNNING in the connection hint means the receiver app ended
        // during the suspension, so everything is torn down instead.
        if (hint != null && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            teardown();
        } else {
            onReconnectChannel();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d(LogCat.PLAY_ON, "onConnectionFailed: connectionResult("
                + connectionResult.getErrorCode() + "): " + connectionResult.getErrorMessage());
        // A failed connection is reported and torn down, which also releases a waiting
        // launchReceiver with false.
        setGoogleApiConnected(false);
        notifyOnError();
        teardown();
    }

}

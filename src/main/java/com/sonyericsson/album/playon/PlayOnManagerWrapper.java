/*
 * Gives each client a handle on the shared PlayOnManager and ties the lifetime of
 * PlayOnManagerService to a reference count. Most methods forward straight to the manager. connect
 * and disconnect count callers: the first connect binds the service, and the disconnect that
 * brings the count back to zero unbinds it. ServiceConnection callbacks update the connected flag
 * and call the optional listeners given to the Builder, which is the only way to create an
 * instance.
 */
package com.sonyericsson.album.playon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Menu;

import com.sonyericsson.album.albumcommon.ServiceWrapper;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class to control Cast connection.
 */
public class PlayOnManagerWrapper implements PlayOnManagerInterface, ServiceWrapper {

    private final String SUBTAG = PlayOnManagerWrapper.class.getSimpleName()
            + "[" + Integer.toHexString(hashCode()) + "]: ";

    /**
     * True between onServiceConnected and either onServiceDisconnected or the final disconnect;
     * isConnected reads it.
     */
    private boolean mServiceConnected;

    /**
     * Whether bindService has been called and not yet undone, so that bind and unbind each happen
     * once per cycle.
     */
    private boolean mServiceBond;

    /**
     * Number of connect calls not yet matched by a disconnect; only the 0-to-1 and 1-to-0
     * transitions do any work.
     */
    private AtomicInteger mConnectionRef = new AtomicInteger(0);

    private Context mContext;
    private final PlayOnManager mPlayOnManager;

    private ConnectionCallbacks mConnectionCallbacks;
    private OnConnectionFailedListener mConnectionFailedListener;

    /**
     * Undoes one connect under the wrapper's monitor, so it cannot interleave with connect.
     * Example: after two connect calls, the first DisconnectTask leaves the count at 1 and the
     * binding in place. The second brings the count to 0, clears the flag, unbinds, reports to the
     * failed listener and releases the manager's client side.
     */
    private class DisconnectTask implements Runnable {

        @Override
        public void run() {
            synchronized (PlayOnManagerWrapper.this) {
                if (mConnectionRef.decrementAndGet() == 0) {
                    Logger.d(LogCat.PLAY_ON, SUBTAG + "disconnecting...");
                    mServiceConnected = false;
                    if (mServiceBond) {
                        mContext.unbindService(mServiceConnection);
                        mServiceBond = false;
                    }
                    if (mConnectionFailedListener != null) {
                        mConnectionFailedListener.onConnectionFailed();
                    }
                    mPlayOnManager.onClientRelease();
                }
            }
        }
    }

    /**
     * Android delivers these callbacks on the main thread. The flag is written under the wrapper's
     * monitor, but the listeners are called outside it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (PlayOnManagerWrapper.this) {
                mServiceConnected = true;
            }
            if (mConnectionCallbacks != null) {
                mConnectionCallbacks.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (PlayOnManagerWrapper.this) {
                mServiceConnected = false;
            }
            if (mConnectionFailedListener != null) {
                mConnectionFailedListener.onConnectionFailed();
            }
        }
    };

    private PlayOnManagerWrapper(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailedListener = builder.mConnectionFailedListener;

        // All wrappers in one process share this single manager, so its state, listeners and
        // foreground activity are common to all of them.
        mPlayOnManager = PlayOnManager.getInstance(mContext);
    }

    @Override
    public boolean isAvailable() {
        return mPlayOnManager.isAvailable();
    }

    @Override
    public Type getType() {
        return mPlayOnManager.getType();
    }

    @Override
    public void addStateListener(PlayOnStateListener listener) {
        mPlayOnManager.addStateListener(listener);
    }

    @Override
    public void removeStateListener(PlayOnStateListener listener) {
        mPlayOnManager.removeStateListener(listener);
    }

    @Override
    public void show(ItemInterface currentItem) {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "show");
        mPlayOnManager.show(currentItem);
    }

    @Override
    public void playVideoOnDevice(Activity activity, ItemInterface currentItem, boolean confirm) {
        mPlayOnManager.playVideoOnDevice(activity, currentItem, confirm);
    }

    @Override
    public final synchronized void connect() {
        if (mConnectionRef.getAndIncrement() == 0) {
            Logger.d(LogCat.PLAY_ON, SUBTAG + "connecting...");
            /* Bind service */
            mPlayOnManager.onClientInitiate();
            if (!mServiceBond) {
                Intent intent = new Intent(mContext, PlayOnManagerService.class);
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                mServiceBond = true;
            }
        }
    }

    @Override
    public final void disconnect() {
        disconnect(0);
    }

    @Override
    public final void disconnect(long delayMillis) {
        if (delayMillis <= 0) {
            DisconnectTask task = new DisconnectTask();
            task.run();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new DisconnectTask(), delayMillis);
        }
    }

    @Override
    public void showCastCautionDialog(Activity activity, VideoContentType contentType,
            PlayOnCautionDialogListener listener, @StyleRes int style) {
        mPlayOnManager.showCastCautionDialog(activity, contentType, listener, style);
    }

    @Override
    public void showCastCautionDialog(Activity activity, VideoContentType contentType,
            PlayOnCautionDialogListener listener) {
        mPlayOnManager.showCastCautionDialog(activity, contentType, listener);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu) {
        mPlayOnManager.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        mPlayOnManager.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setForegroundActivity(@NonNull Activity activity) {
        mPlayOnManager.setForegroundActivity(activity);
    }

    @Override
    public void clearForegroundActivity(@NonNull Activity activity) {
        mPlayOnManager.clearForegroundActivity(activity);
    }

    @Override
    public void showErrorOnToast(boolean isForeGround) {
        mPlayOnManager.showErrorOnToast(isForeGround);
    }

    @Override
    public com.sonyericsson.album.albumcommon.Error getError() {
        return mPlayOnManager.getError();
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        return mPlayOnManager.getConnectionStatus();
    }

    @Override
    public SteppingCondition createPlayOnSlideShowCondition() {
        return mPlayOnManager.createPlayOnSlideShowCondition();
    }

    @Override
    public PlayOnControllerInterface getController() {
        return mPlayOnManager.getController();
    }

    @Override
    public void setRemoteControlClient(RemoteControlClient client) {
        mPlayOnManager.setRemoteControlClient(client);
    }

    @Override
    public void clearRemoteControlClient() {
        mPlayOnManager.clearRemoteControlClient();
    }

    @Override
    public void setMediaSessionCompat(MediaSessionCompat session) {
        mPlayOnManager.setMediaSessionCompat(session);
    }

    @Override
    public void clearMediaSession() {
        mPlayOnManager.clearMediaSession();
    }

    @Override
    public boolean isForegroundActivity(Activity activity) {
        return mPlayOnManager.isForegroundActivity(activity);
    }

    @Override
    public synchronized boolean isConnectedToDlnaOrCastDevice() {
        return mPlayOnManager.isConnectedToDlnaOrCastDevice();
    }

    @Override
    public boolean isConnectedToGoogleCastDevice() {
        return mPlayOnManager.isConnectedToGoogleCastDevice();
    }

    public synchronized boolean isConnectedToAnyPlayOnDevice() {
        return mPlayOnManager.isConnectedToAnyPlayOnDevice();
    }

    @Override
    public synchronized boolean isMediaInProgressOrShowing() {
        return mPlayOnManager.isMediaInProgressOrShowing();
    }

    /**
     * Reports only whether the service is bound and connected, not whether a Play On device is
     * connected.
     */
    @Override
    public final synchronized boolean isConnected() {
        return mServiceConnected;
    }

    @Override
    public boolean isDlnaOrCastDeviceSelected() {
        return mPlayOnManager.isDlnaOrCastDeviceSelected();
    }

    /**
     * Class for easy building up the client.
     */
    public static class Builder {

        private final Context mContext;

        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mConnectionFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Optional, to receive connection successful callback.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            // Replaces any earlier listener; only one is kept.
            mConnectionCallbacks = listener;
            return this;
        }

        /**
         * Optional, to receive connection failed callback.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Replaces any earlier listener; only one is kept.
            mConnectionFailedListener = listener;
            return this;
        }

        public PlayOnManagerWrapper build() {
            // The wrapper copies the context and listeners now, so later Builder calls do not
            // affect it.
            return new PlayOnManagerWrapper(this);
        }
    }
}

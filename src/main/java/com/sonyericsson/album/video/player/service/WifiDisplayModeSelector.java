/*
 * Switches a Wi-Fi Display playback controller service between two playback modes as the display
 * sink starts and stops. A receiver registered by init watches the sink state: on the started
 * state the selector binds to the controller service and requests mode 1, and on the stopping
 * state it requests mode 0 and unbinds. Each step blocks the calling thread on a one-shot latch
 * for up to one second, released by the connection callback or the mode-changed listener. destory
 * reverses this and unregisters the receiver, so init must come first.
 */
package com.sonyericsson.album.video.player.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.PlatformApi;
import com.velnenor.tvout.wifidisplay.playbackcontrol.IWfdPlaybackController;
import com.velnenor.tvout.wifidisplay.playbackcontrol.OnPlaybackModeChangedListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Optimize the playback mode (build-in TCP) while Miracast is connecting.
 */
class WifiDisplayModeSelector implements ServiceConnection {
    /**
     * Broadcast refer to Miracast state change
     */
    private static final String ACTION_WIFI_DISPLAY_SINK_STATE_CHANGED =
            "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED";

    /**
     * An integer containing the current state of the Miracast sink.
     */
    private static final String EXTRA_WIFI_DISPLAY_STATE =
            "com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE";

    /**
     * Sink state values read from the broadcast extra; only these two trigger any action.
     */
    private static final int STATE_DISPLAY_STARTED = 5;
    private static final int STATE_DISPLAY_STOPPING = 6;
    /**
     * Upper bound for each latch wait, so an unresponsive service delays the caller by at most one
     * second per step.
     */
    private static final int ONE_SEC_IN_MILLS = 1000;
    private static final int NOT_VALID_INT = -1;

    /**
     * Codes callers pass to setWifiDisplayPlaybackMode; they differ from the values sent to the
     * service, which are 1 for TCP and 0 for UDP.
     */
    static final int TYPE_TCP = 0;
    static final int TYPE_UDP = 1;

    /**
     * Set in onServiceConnected and cleared in unbindWfdService. Non-null means the service is
     * bound and the listener registered, which the mode setters and bindWfdService test.
     */
    private IWfdPlaybackController mWfdPlaybackController;
    private final Context mContext;
    private final Intent mPlaybackControllIntent;
    private final IntentFilter mWfdChangedFilter = new IntentFilter(
            ACTION_WIFI_DISPLAY_SINK_STATE_CHANGED);
    /**
     * One-shot latches: mServiceLatch is released when the service connects, mTcpLatch and
     * mUdpLatch when the service reports the matching mode.
     */
    private CountDownLatch mServiceLatch;
    private CountDownLatch mTcpLatch;
    private CountDownLatch mUdpLatch;

    /**
     * Callback from the controller service; it posts to the main looper before touching the
     * latches and releases the one waiting for the reported mode, 1 for TCP and 0 for UDP.
     */
    private final OnPlaybackModeChangedListener.Stub mModeChangedListener =
            new OnPlaybackModeChangedListener.Stub() {
        @Override
        public void onChanged(final int result, final int playbackMode) {
            if (mContext != null) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if (playbackMode == 1) {
                            if (mTcpLatch != null) {
                                mTcpLatch.countDown();
                            }
                        } else if (playbackMode == 0) {
                            if (mUdpLatch != null) {
                                mUdpLatch.countDown();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs on the thread that called init, through the Handler created there; states other than
     * started and stopping are ignored.
     */
    private final BroadcastReceiver mWifiDisplayReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(EXTRA_WIFI_DISPLAY_STATE, NOT_VALID_INT);
            if (state == STATE_DISPLAY_STARTED) {
                // Binding comes first because setTcpPlaybackMode does nothing while no controller
                // is connected.
                bindWfdService();
                setTcpPlaybackMode();
            } else if (state == STATE_DISPLAY_STOPPING) {
                // The mode is sent before unbinding because unbindWfdService clears the controller
                // that setUdpPlaybackMode needs.
                setUdpPlaybackMode();
                unbindWfdService();
            }
        }
    };

    /**
     * @return A {@link WifiDisplayModeSelector} instance or null if not available.
     */
    static WifiDisplayModeSelector getInstance(Context context) {

        WifiDisplayModeSelector instance;
        // Returns null when the listener interface class cannot be loaded, so callers must check
        // the result.
        if (PlatformApi.PLAYBACK_MODE_CHANGED_LISTENER.isAvailable()) {
            instance = new WifiDisplayModeSelector(context);
        } else {
            instance = null;
        }

        return instance;
    }

    private WifiDisplayModeSelector(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        mContext = context;
        // Explicit intent with its package set, used both to start and to bind the controller
        // service.
        mPlaybackControllIntent = new Intent(
                "com.velnenor.tvout.wifidisplay.playbackcontrol.IWfdPlaybackController");
        mPlaybackControllIntent.setPackage("com.velnenor.tvout.wifidisplay");
    }

    void init() {
        mContext.registerReceiver(mWifiDisplayReceiver, mWfdChangedFilter, null, new Handler());
    }

    /**
     * Restores mode 0 and releases the service before unregistering; without a prior init,
     * unregisterReceiver throws IllegalArgumentException.
     */
    void destory() {
        setUdpPlaybackMode();
        unbindWfdService();
        mContext.unregisterReceiver(mWifiDisplayReceiver);
    }

    /**
     * Set WFD playback mode.
     *
     * @param mode Playback mode, must be {@link #TYPE_TCP}
     *            or {@link #TYPE_UDP}
     */
    void setWifiDisplayPlaybackMode(int mode) {
        // Acts only when the last state broadcast reports a started sink, otherwise the request is
        // dropped. Example: TYPE_TCP while connected binds, waits up to one second, sends 1 and
        // waits up to one second more.
        if (isWfdConnected()) {
            if (mode == TYPE_TCP) {
                bindWfdService();
                setTcpPlaybackMode();
            } else if (mode == TYPE_UDP) {
                setUdpPlaybackMode();
                unbindWfdService();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The listener is registered before mServiceLatch is released, so the caller waiting in
        // bindWfdService resumes with a controller that already reports mode changes. A
        // RemoteException is only logged and the latch is still released.
        mWfdPlaybackController = IWfdPlaybackController.Stub.asInterface(service);
        try {
            if (mWfdPlaybackController != null) {
                mWfdPlaybackController.registerPlaybackListener(mModeChangedListener);
            }
        } catch (RemoteException e) {
            Logger.e("Failed by RemoteException: " + e.getMessage());
        }

        if (mServiceLatch != null) {
            mServiceLatch.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Ignore
    }

    /**
     * Releases any earlier TCP wait still pending, then sends mode 1 and blocks up to one second
     * for the listener to report it; without a connected controller nothing is sent.
     */
    private void setTcpPlaybackMode() {
        if (mTcpLatch != null) {
            mTcpLatch.countDown();
            mTcpLatch = null;
        }

        if (mWfdPlaybackController != null) {
            mTcpLatch = new CountDownLatch(1);
            try {
                mWfdPlaybackController.setPlaybackMode(1);
            } catch (RemoteException e) {
                Logger.e("Failed by RemoteException: " + e.getMessage());
            }

            try {
                mTcpLatch.await(ONE_SEC_IN_MILLS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.e("Failed by InterruptedException: " + e.getMessage());
            }
        }
    }

    /**
     * Same sequence as the TCP case, but for mode 0 and its own latch.
     */
    private void setUdpPlaybackMode() {
        if (mUdpLatch != null) {
            mUdpLatch.countDown();
            mUdpLatch = null;
        }

        if (mWfdPlaybackController != null) {
            mUdpLatch = new CountDownLatch(1);
            try {
                mWfdPlaybackController.setPlaybackMode(0);
            } catch (RemoteException e) {
                Logger.e("Failed by RemoteException: " + e.getMessage());
            }

            try {
                mUdpLatch.await(ONE_SEC_IN_MILLS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.e("Failed by InterruptedException: " + e.getMessage());
            }
        }
    }

    /**
     * Starts and binds only when no controller is held, then blocks up to one second for
     * onServiceConnected. On timeout the controller stays null and the next mode request is
     * skipped.
     */
    private void bindWfdService() {
        if (mWfdPlaybackController == null) {
            mServiceLatch = new CountDownLatch(1);
            mContext.startService(mPlaybackControllIntent);
            mContext.bindService(mPlaybackControllIntent, this, Context.BIND_AUTO_CREATE);
            try {
                mServiceLatch.await(ONE_SEC_IN_MILLS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.e("Failed by InterruptedException: " + e.getMessage());
            }
        }
    }

    private void unbindWfdService() {
        if (mWfdPlaybackController != null) {
            try {
                // The reference is cleared only after the listener is unregistered; unbinding and
                // stopping below happen either way.
                mWfdPlaybackController.unregisterPlaybackListener(mModeChangedListener);
                mWfdPlaybackController = null;
            } catch (RemoteException e) {
                Logger.e("Failed by RemoteException: " + e.getMessage());
            }
            mContext.unbindService(this);
            mContext.stopService(mPlaybackControllIntent);
        }
    }

    private boolean isWfdConnected() {
        int state = NOT_VALID_INT;
        // Registering a null receiver returns the last sticky broadcast for the action without
        // subscribing, so this reads the current sink state at once. No broadcast yet counts as
        // not connected.
        Intent intent = mContext.registerReceiver(null, mWfdChangedFilter);
        if (intent != null) {
            state = intent.getIntExtra(EXTRA_WIFI_DISPLAY_STATE, NOT_VALID_INT);
        }
        return (state == STATE_DISPLAY_STARTED);
    }
}

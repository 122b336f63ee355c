package com.sonyericsson.album.amazon.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.amazon.AmazonPrimePhotosConstants;
import com.sonyericsson.album.common.util.AppSignValidator;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * {@link #isAutoSaveActivated} gives the current status of the Amazon's Auto Save Photo/ Video and
 * {@link #deactivateAutoSave} switches it off.
 */
public class AmazonPrimePhotosSettingsAccessor implements ServiceConnection {

    /**
     * One bound shared by the connect timeout, the awaitForConnection wait and each reply poll.
     */
    private static final int REQUEST_TIME_OUT_MS = 3000;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mOnConnectionFailedCallback = new Runnable() {
        @Override
        public void run() {
            onConnectionFailed();
        }
    };

    private Messenger mService;
    private Runnable mConnectCallback;
    private CountDownLatch mCountDownLatch;
    private HandlerThread mHandlerThread;

    private boolean mIsBind;

    public AmazonPrimePhotosSettingsAccessor(Context context) {
        mContext = context;
    }

    /**
     * Needs mService and mHandlerThread set; callers guard this through isConnected(). A timeout,
     * remote failure, interruption or missing bundle all yield false.
     */
    private boolean getAutoSaveActivated() {
        try {
            Message msg = Message.obtain();
            // Request for the current auto save setting
            msg.what = 9732;
            final BlockingQueue<Boolean> replyQueue = new ArrayBlockingQueue<>(1);
            // Replies are delivered on mHandlerThread, so the calling thread can block in poll
            // without stopping the reply from arriving.
            msg.replyTo = new Messenger(new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Reply carrying the auto save setting
                    if (msg.what != 6354) {
                        super.handleMessage(msg);
                        return;
                    }

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        replyQueue.add(bundle.getBoolean("auto_save_settings"));
                    } else {
                        replyQueue.add(false);
                    }
                }
            });
            mService.send(msg);
            Boolean resultFromService = replyQueue.poll(REQUEST_TIME_OUT_MS, TimeUnit.MILLISECONDS);
            if (resultFromService != null) {
                return resultFromService;
            } else {
                return false;
            }
        } catch (RemoteException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs on the main thread when the service has not connected within REQUEST_TIME_OUT_MS. It
     * tears down the binding, then runs the pending callback exactly once.
     */
    private synchronized void onConnectionFailed() {
        mMainHandler.removeCallbacks(mOnConnectionFailedCallback);
        mService = null;

        disconnect();

        if (mConnectCallback != null) {
            mConnectCallback.run();
            mConnectCallback = null;
        }
    }

    private boolean setAutoSaveActivated(final boolean activated) {
        try {
            Message msg = Message.obtain();
            // Request to change the auto save setting
            msg.what = 2973;
            Bundle bundle = new Bundle();
            bundle.putBoolean("auto_save_settings", activated);
            msg.setData(bundle);
            final BlockingQueue<Boolean> replyQueue = new ArrayBlockingQueue<>(1);
            msg.replyTo = new Messenger(new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Reply carrying the auto save setting
                    if (msg.what != 6354) {
                        super.handleMessage(msg);
                        return;
                    }

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        replyQueue.add(bundle.getBoolean("auto_save_settings"));
                    } else {
                        replyQueue.add(false);
                    }
                }
            });
            mService.send(msg);
            Boolean resultFromService = replyQueue.poll(REQUEST_TIME_OUT_MS, TimeUnit.MILLISECONDS);
            // Counts as success only when the service reports back the value that was requested.
            if (resultFromService != null && resultFromService == activated) {
                return true;
            } else {
                return false;
            }
        } catch (RemoteException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Blocks the invoking thread, waiting for the connection to be established. May only be
     * called from a worker thread.
     *
     * @return true if the connection has is established, false otherwise
     */
    @WorkerThread
    public boolean awaitForConnection() {
        // The latch is read under the lock but awaited outside it, so onServiceConnected can take
        // the monitor and count it down. A null latch means no bind is in progress.
        CountDownLatch countDownLatch;
        synchronized (this) {
            countDownLatch = mCountDownLatch;
        }

        if (countDownLatch == null) {
            return false;
        }

        boolean success;
        try {
            success = countDownLatch.await(REQUEST_TIME_OUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // ignore this, see the contract
            success = false;
        }
        return success;
    }

    /**
     * Initiates connection to a service related to the Amazon Prime Photos context.
     * <br/><br/>
     * If a callback was provided, it is called right away when no connection is pending, or
     * otherwise when the service connects or {@link #REQUEST_TIME_OUT_MS} has expired from
     * calling this method.
     * <br/><br/>
     * In case of disconnection after having connected the provided callback will not be called.
     *
     * @param callback optional callback that will be called when the connection attempt ends
     * @return true if the service is bound, false otherwise
     */
    @AnyThread
    public synchronized boolean connect(@Nullable Runnable callback) {
        // Created lazily. disconnect() quits and clears it, so a later connect() starts a fresh
        // thread.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(getClass().getSimpleName());
            mHandlerThread.start();
        }

        // Binds only when not already bound and the installed package's signature matches.
        if (!mIsBind &&
                AppSignValidator.validate(mContext, "com.amazon.clouddrive.photos",
                        AmazonPrimePhotosConstants.SIGNATURES)) {
            Intent intent = new Intent("com.amazon.photos.service.SETTINGS");
            intent.setComponent(new ComponentName("com.amazon.clouddrive.photos",
                    "com.amazon.photos.services.external.PrimePhotosSettingsService"));
            try {
                // Flag 1 is Context.BIND_AUTO_CREATE.
                if (mContext.bindService(intent, this, 1)) {
                    mIsBind = true;
                    // The latch exists only after a successful bind, so awaitForConnection fails
                    // fast otherwise.
                    mCountDownLatch = new CountDownLatch(1);
                }
            } catch (SecurityException ignored) {
                mIsBind = false;
            }
        }

        if (callback != null) {
            // The callback is deferred only while a bind is pending. A failed bind or an existing
            // connection runs it immediately.
            if (mIsBind && mService == null) {
                mConnectCallback = callback;
                mMainHandler.postDelayed(mOnConnectionFailedCallback,
                        REQUEST_TIME_OUT_MS /* delayMillis */);
            } else {
                callback.run();
            }
        }

        return mIsBind;
    }

    /**
     * Disable the auto save option in the Prime Photo application,
     * if it is applicable.
     * @return true if the automatic save has been disabled as it should be
     */
    @AnyThread
    public synchronized boolean deactivateAutoSave() {
        // Short-circuits to true when not connected or already off. It writes only when auto save
        // is currently on.
        return !isConnected() || !getAutoSaveActivated() || setAutoSaveActivated(false);
    }

    /**
     * Tears down any connections open to the service.
     */
    @AnyThread
    public synchronized void disconnect() {
        // If bound but not yet connected, unbinding is left to onServiceConnected, which finds
        // mIsBind false and unbinds there.
        if (mIsBind) {
            if (mService != null) {
                mContext.unbindService(this);
                mService = null;
            }
            mIsBind = false;
        }
        mCountDownLatch = null;
        if (mHandlerThread != null) {
            // quitSafely lets messages already queued on the reply thread finish first.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }

    /**
     * @return true if the auto save of the photos to prime storage has been enabled
     */
    @AnyThread
    public synchronized boolean isAutoSaveActivated() {
        return isConnected() && getAutoSaveActivated();
    }

    /**
     * @return true if the connection to Prime Photos has been established, false otherwise
     */
    @AnyThread
    public synchronized boolean isConnected() {
        return mIsBind && mService != null;
    }

    @Override
    @MainThread
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // Connected in time, cancel the pending failure timeout
        mMainHandler.removeCallbacks(mOnConnectionFailedCallback);

        // disconnect() somehow raced ahead and we're no longer interested in a connection, unbind
        if (!mIsBind) {
            mContext.unbindService(this);
            return;
        }

        mService = new Messenger(service);

        // Allow waiting work to go ahead
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }

        // Callback connected, if any
        if (mConnectCallback != null) {
            mConnectCallback.run();
            mConnectCallback = null;
        }
    }

    @Override
    @MainThread
    public synchronized void onServiceDisconnected(ComponentName name) {
        mMainHandler.removeCallbacks(mOnConnectionFailedCallback);
        // The service went away, so the binding and reply thread are torn down. A later connect()
        // starts over.
        mService = null;

        disconnect();
    }
}

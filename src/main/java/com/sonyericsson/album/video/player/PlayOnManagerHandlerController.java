/*
 * Routes every PlayOn manager call through an Android Handler, so the manager is created,
 * connected and released as messages on the looper of the thread that built the controller. Init
 * and connect messages are sent at once while remote playback is active; otherwise they wait in a
 * two-slot queue until dispatchQueue posts them in order. Disconnect and destroy first drop
 * anything still queued. The state listener is registered during init and keeps the shared
 * mRemotePlayback flag current. It reports each connected/disconnected transition to
 * OnDeviceStateChangeListener and refreshes the options menu.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.playon.PlayOnDeviceState;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.playon.PlayOnMediaState;
import com.sonyericsson.album.playon.PlayOnOutputState;
import com.sonyericsson.album.playon.PlayOnStateListener;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.RemotePlaybackChecker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Controller class for {@link PlayOnManagerHandler}. It takes care of creating one,
 * queueing the init and connect messages until the queue is dispatched when not in
 * remote playback, and provides simplified interface to all those messages.
 */
public class PlayOnManagerHandlerController {

    /**
     * Two slots fit exactly one init and one connect; offer returns false and drops a message when
     * full, so calling init twice before dispatch would lose a later connect.
     */
    private static final int NUM_OF_QUEUE = 2;
    private final PlayOnManagerHandler mHandler;
    /**
     * Decides whether init and connect go straight to the handler or wait in the queue; set at
     * construction, then overwritten by doInit and by device state callbacks.
     */
    private boolean mRemotePlayback;
    /**
     * Created with fair ordering, and polled FIFO, so queued messages reach the handler in the
     * order init and connect were called.
     */
    private final BlockingQueue<Message> mMessageQueue = new ArrayBlockingQueue<>(NUM_OF_QUEUE, true);
    private final Activity mActivity;
    private final OnDeviceStateChangeListener mListener;
    private final PlayOnStateListener mPlayOnStateListener = new PlayOnStateListener() {
        @Override
        public void onMediaStateChange(PlayOnManagerInterface playOnManagerInterface, PlayOnMediaState state) {
        }

        @Override
        public void onDeviceStateChange(PlayOnManagerInterface playOnManagerInterface, PlayOnDeviceState state) {
            // The menu is refreshed on every device state callback, even when the connected flag
            // does not change.
            mActivity.invalidateOptionsMenu();
            boolean remotePlayback = isConnected(state);
            // Only transitions are reported, so repeated CONNECTED states do not notify the
            // listener again.
            if (mRemotePlayback != remotePlayback) {
                mRemotePlayback = remotePlayback;
                mListener.onDeviceStateChanged(mRemotePlayback);
            }
        }

        @Override
        public void onOutputStateChange(PlayOnManagerInterface playOnManagerInterface, PlayOnOutputState state) {
            mActivity.invalidateOptionsMenu();
        }

        // Only the three CONNECTED_* states count as connected; every other state, including null,
        // yields false.
        private boolean isConnected(PlayOnDeviceState state) {
            return state == PlayOnDeviceState.CONNECTED_DLNA
                    || state == PlayOnDeviceState.CONNECTED_DLNACAST
                    || state == PlayOnDeviceState.CONNECTED_GOOGLECAST;
        }


    };

    /**
     * Initialize the controller with {@link Activity} and a listener.
     * {@link Activity} and {@link OnDeviceStateChangeListener} cannot be null.
     *
     * @param activity the activity.
     * @param listener the listener.
     */
    public PlayOnManagerHandlerController(Activity activity, OnDeviceStateChangeListener listener) {
        if (activity == null || listener == null) {
            throw new IllegalArgumentException("Arguments should not be null");
        }
        mActivity = activity;
        mListener = listener;
        // The no-argument Handler constructor binds to the calling thread's Looper, so the
        // controller must be built on a looper thread, and every message is handled there.
        mHandler = new PlayOnManagerHandler();
        // This starting value decides whether the first init and connect calls are queued or sent
        // before any manager exists.
        mRemotePlayback = RemotePlaybackChecker.isRemotePlayback(activity);
    }

    /**
     * Dispatches all messages to the {@link PlayOnManagerHandler}.
     */
    public void dispatchQueue() {
        while (mMessageQueue.size() > 0) {
            // poll takes the head, so messages are sent oldest first and the queue ends empty.
            Message message = mMessageQueue.poll();
            mHandler.sendMessage(message);
        }
    }

    /**
     * Initialize the handler.
     */
    public void init() {
        Message message = mHandler.obtainMessage(PlayOnManagerHandler.MSG_INIT);
        if (mRemotePlayback) {
            mHandler.sendMessage(message);
        } else {
            // Held until dispatchQueue; the message was already obtained from the handler but is
            // not sent while it waits.
            mMessageQueue.offer(message);
        }
    }

    /**
     * Connects through PlayOn.
     */
    public void connect() {
        Message message = mHandler.obtainMessage(PlayOnManagerHandler.MSG_CONNECT);
        if (mRemotePlayback) {
            mHandler.sendMessage(message);
        } else {
            mMessageQueue.offer(message);
        }
    }

    /**
     * Sets the foreground activity for PlayOn.
     */
    public void setForegroundActivity() {
        // Never queued; if MSG_INIT is still waiting in the queue, the handler finds no manager
        // and this message does nothing.
        Message message = mHandler.obtainMessage(PlayOnManagerHandler.MSG_SET_ACTIVITY);
        mHandler.sendMessage(message);
    }

    /**
     * Clears the foreground activity for PlayOn.
     */
    public void clearForegroundActivity() {
        Message message = mHandler.obtainMessage(PlayOnManagerHandler.MSG_CLEAR_ACTIVITY);
        mHandler.sendMessage(message);
    }

    /**
     * Disconnects the current PlayOn connection.
     *
     * @param offset the offset passed on to the PlayOn manager.
     */
    public void disconnect(long offset) {
        // The long offset is boxed into msg.obj as a Long and unboxed again when the message is
        // handled.
        Message message = mHandler.obtainMessage(PlayOnManagerHandler.MSG_DISCONNECT, offset);
        // Dropping pending init/connect stops a later dispatchQueue from reconnecting after this
        // disconnect.
        mMessageQueue.clear();
        mHandler.sendMessage(message);
    }

    /**
     * Destroy the PlayOn manager handler.
     */
    public void destroy() {
        Message message = mHandler.obtainMessage(PlayOnManagerHandler.MSG_DESTROY);
        mMessageQueue.clear();
        mHandler.sendMessage(message);
    }

    /**
     * Handler for PlayOn manager messages.
     */
    private class PlayOnManagerHandler extends Handler {

        public static final int MSG_INIT = 0;
        public static final int MSG_SET_ACTIVITY = 1;
        public static final int MSG_CLEAR_ACTIVITY = 2;
        public static final int MSG_CONNECT = 3;
        public static final int MSG_DISCONNECT = 4;
        public static final int MSG_DESTROY = 5;
        /**
         * Null before doInit succeeds and after doDestroy; each do* method checks it and only logs
         * when it is missing.
         */
        private PlayOnManagerInterface mPlayOnManager;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    doInit();
                    break;
                case MSG_SET_ACTIVITY:
                    setForegroundActivity(mActivity);
                    break;
                case MSG_CLEAR_ACTIVITY:
                    clearForegroundActivity(mActivity);
                    break;
                case MSG_CONNECT:
                    doConnect();
                    break;
                case MSG_DISCONNECT:
                    doDisconnect((Long) msg.obj);
                    break;
                case MSG_DESTROY:
                    doDestroy();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

        private void doInit() {
            // The application object must implement PlayOnManagerFactoryInterface, otherwise this
            // cast throws ClassCastException.
            PlayOnManagerFactoryInterface factory = (PlayOnManagerFactoryInterface) mActivity.getApplication();
            mPlayOnManager = factory.getPlayOnManager();
            if (mPlayOnManager != null) {
                mPlayOnManager.addStateListener(mPlayOnStateListener);
                // Replaces the flag derived from RemotePlaybackChecker with the manager's own
                // connection state.
                mRemotePlayback = mPlayOnManager.isConnectedToDlnaOrCastDevice();
            } else {
                Logger.e("Cannot initialize PlayOnManager");
            }
        }

        private void setForegroundActivity(@NonNull Activity activity) {
            // A clear already waiting in the queue would undo this set, so the set is skipped.
            if (hasMessages(MSG_CLEAR_ACTIVITY)) {
                return;
            }
            if (mPlayOnManager != null) {
                mPlayOnManager.setForegroundActivity(activity);
            }
        }

        private void clearForegroundActivity(@NonNull Activity activity) {
            if (mPlayOnManager != null) {
                mPlayOnManager.clearForegroundActivity(activity);
            }
        }

        private void doConnect() {
            if (mPlayOnManager != null) {
                // Error toasts stay off while connected; doDisconnect turns them back on.
                mPlayOnManager.showErrorOnToast(false);
                mPlayOnManager.connect();
                // Goes through the same pending-clear check as a MSG_SET_ACTIVITY message.
                setForegroundActivity(mActivity);
                mActivity.invalidateOptionsMenu();
            } else {
                Logger.e("PlayOnManager not initialized");
            }
        }

        private void doDisconnect(long offset) {
            if (mPlayOnManager != null) {
                mPlayOnManager.disconnect(offset);
                mPlayOnManager.showErrorOnToast(true);
            } else {
                Logger.e("PlayOnManager not initialized");
            }
        }

        private void doDestroy() {
            if (mPlayOnManager != null) {
                // After removal no more state callbacks arrive; nulling the manager turns later
                // messages into logged no-ops.
                mPlayOnManager.removeStateListener(mPlayOnStateListener);
                mPlayOnManager = null;
            } else {
                Logger.e("PlayOnManager not initialized");
            }
        }
    }

    /**
     * Listener for device state changes.
     */
    public interface OnDeviceStateChangeListener {
        /**
         * Trigger when device state changes.
         *
         * @param connected {@code true} the device is connected, otherwise {@code false}.
         */
        void onDeviceStateChanged(boolean connected);
    }
}

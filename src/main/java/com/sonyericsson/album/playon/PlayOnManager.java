/*
 * Holds the process-wide Play On state shared by every client: device, media and output states,
 * the foreground activity, the last error and a list of state listeners. getInstance lazily
 * creates a single CastManager, which later pushes device changes through setDeviceState. Each
 * change is posted to a Handler that copies the listener list under its own lock and calls every
 * listener on the Handler's thread. Device state is also handed out as ConnectionStatus snapshots.
 * Slide-show conditions created here are kept in a list and updated on each device change.
 */
package com.sonyericsson.album.playon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.WindowUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Common manager class of the "Play On" feature.
 */
public abstract class PlayOnManager implements PlayOnManagerInterface {

    /**
     * Log prefix made of the class name and this instance's identity hash in hex, so log lines
     * from separate instances can be told apart.
     */
    private final String SUBTAG = PlayOnManager.class.getSimpleName()
            + "[" + Integer.toHexString(hashCode()) + "]: ";

    protected final Context mContext;
    protected Activity mForegroundActivity;
    protected com.sonyericsson.album.albumcommon.Error mError;

    /**
     * Volatile so that a manager published by getInstance on one thread is visible to reads on
     * other threads.
     */
    private static volatile PlayOnManager sPlayOnManager;
    private final Type mType;
    /**
     * Starts as NOT_AVAILABLE, is guarded by this object's monitor and is only assigned in
     * setDeviceState.
     */
    private PlayOnDeviceState mCurrentDeviceState = PlayOnDeviceState.NOT_AVAILABLE;
    protected PlayOnMediaState mCurrentMediaState = PlayOnMediaState.NOT_SELECTED;
    protected PlayOnOutputState mCurrentOutputState = PlayOnOutputState.NORMAL;
    /**
     * Guards mListeners alone; handleMessage takes only this lock and not the manager's monitor.
     */
    private Object mListenersLock = new Object();
    private ArrayList<PlayOnStateListener> mListeners = new ArrayList<>();
    /**
     * Every condition made by createPlayOnSlideShowCondition is kept here and receives each later
     * device state change.
     */
    private final List<PlayOnSlideShowCondition> mSlideShowConditions = new ArrayList<>();
    /**
     * Created with the default Handler constructor, so it delivers on the looper of the thread
     * that constructs the manager.
     */
    private ListenerHandler mListenerHandler = new ListenerHandler();

    protected PlayOnManager(Context appContext, Type type) {
        mContext = appContext;
        mType = type;
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * Creates a CastManager from the first caller's context and returns that same object to every
     * later caller; the context passed on later calls is ignored.
     */
    public static PlayOnManager getInstance(Context context) {
        if (sPlayOnManager == null) {
            sPlayOnManager = new CastManager(context);
        }
        return sPlayOnManager;
    }

    /**
     * Initiate service.
     * Should be called from related service class via PlayOnManagerService
     */
    void onServerInitiate() {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "onServerInitiate");
    }

    /**
     * Release service.
     * Should be called service's onDestory via PlayOnManagerService
     */
    void onServerRelease() {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "onServerRelease");
    }

    /**
     * Initiate client
     * Should be called when client is connected
     */
    void onClientInitiate() {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "onClientInitiate");
    }

    /**
     * Release client
     * Should be called when client is disconnected
     */
    void onClientRelease() {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "onClientRelease");
    }

    @Override
    public synchronized void setForegroundActivity(@NonNull Activity activity) {
        if (mForegroundActivity == activity) {
            return;
        }
        if (mForegroundActivity != null) {
            Logger.d(LogCat.PLAY_ON, "overriding foreground activity... "
                    + "please make sure reset (set null) is done before setting newly...");
        }
        Logger.d(LogCat.PLAY_ON, "setForegroundActivity: " + activity);
        if (mForegroundActivity != null) {
            WindowUtils.enableKeepScreenOn(mForegroundActivity, false);
        }
        mForegroundActivity = activity;
        WindowUtils.enableKeepScreenOn(mForegroundActivity, isDlnaOrCastDeviceSelected());
    }

    @Override
    public synchronized void clearForegroundActivity(@NonNull Activity activity) {
        if (mForegroundActivity != activity) {
            return;
        }
        mForegroundActivity = null;
    }

    @Override
    public synchronized boolean isConnectedToDlnaOrCastDevice() {
        return mCurrentDeviceState == PlayOnDeviceState.CONNECTED_DLNA
                || mCurrentDeviceState == PlayOnDeviceState.CONNECTED_DLNACAST
                || mCurrentDeviceState == PlayOnDeviceState.CONNECTED_GOOGLECAST;
    }

    @Override
    public synchronized boolean isConnectedToGoogleCastDevice() {
        return mCurrentDeviceState == PlayOnDeviceState.CONNECTED_GOOGLECAST;
    }

    public synchronized boolean isConnectedToAnyPlayOnDevice() {
        // Same check as isConnectedToDlnaOrCastDevice, but Miracast also counts.
        return mCurrentDeviceState == PlayOnDeviceState.CONNECTED_DLNA
                || mCurrentDeviceState == PlayOnDeviceState.CONNECTED_DLNACAST
                || mCurrentDeviceState == PlayOnDeviceState.CONNECTED_GOOGLECAST
                || mCurrentDeviceState == PlayOnDeviceState.CONNECTED_MIRACAST;
    }

    @Override
    public synchronized boolean isMediaInProgressOrShowing() {
        return mCurrentMediaState != PlayOnMediaState.NOT_SELECTED;
    }

    protected void setError(com.sonyericsson.album.albumcommon.Error error) {
        mError = error;
    }

    @Override
    public com.sonyericsson.album.albumcommon.Error getError() {
        return mError;
    }

    @Override
    public synchronized ConnectionStatus getConnectionStatus() {
        // Returns a snapshot: the object keeps the device state at the time of the call and does
        // not follow later changes.
        return new ConnectionStatusImp(mCurrentDeviceState);
    }

    private static class ConnectionStatusImp implements ConnectionStatus {
        private final PlayOnDeviceState mState;

        public ConnectionStatusImp(PlayOnDeviceState state) {
            mState = state;
        }

        @Override
        public boolean isConnectedToDlna() {
            return mState == PlayOnDeviceState.CONNECTED_DLNA;
        }

        @Override
        public boolean isConnectedToMiracast() {
            return mState == PlayOnDeviceState.CONNECTED_MIRACAST;
        }

        @Override
        public PlayOnDeviceState getDeviceState() {
            return mState;
        }
    }

    @Override
    public synchronized void addStateListener(PlayOnStateListener listener) {
        synchronized (mListenersLock) {
            if (findListenerIndex(listener) >= 0) {
                return;
            }
            mListeners.add(listener);
        }
        listener.onDeviceStateChange(this, mCurrentDeviceState);
        listener.onMediaStateChange(this, mCurrentMediaState);
        listener.onOutputStateChange(this, mCurrentOutputState);
    }

    @Override
    public void removeStateListener(PlayOnStateListener listener) {
        synchronized (mListenersLock) {
            // Index of the listener, or -1 when it is not registered, in which case nothing is
            // removed.
            int len = findListenerIndex(listener);
            if (len < 0) {
                return;
            }
            mListeners.remove(len);
        }
    }

    /**
     * Linear search by reference identity, not equals, returning the first match's index or -1.
     * Both callers hold mListenersLock while calling it.
     */
    private int findListenerIndex(PlayOnStateListener listener) {
        int listSize = mListeners.size();
        int lenListener = -1;
        for (int i = 0; i < listSize; i++) {
            if (mListeners.get(i) == listener) {
                lenListener = i;
                break;
            }
        }
        return lenListener;
    }

    @Override
    public synchronized SteppingCondition createPlayOnSlideShowCondition() {
        PlayOnSlideShowCondition condition =
                new PlayOnSlideShowCondition(mCurrentDeviceState, mCurrentMediaState);
        mSlideShowConditions.add(condition);
        return condition;
    }

    private class PlayOnSlideShowCondition implements SteppingCondition {

        private PlayOnDeviceState mDeviceState;
        private PlayOnMediaState mMediaState;

        public PlayOnSlideShowCondition(PlayOnDeviceState deviceState,
                PlayOnMediaState mediaState) {
            mDeviceState = deviceState;
            mMediaState = mediaState;
        }

        @Override
        public boolean isActive() {
            // Only a DLNA connection makes the condition active; every other device state, Google
            // Cast included, makes isFulfilled return true at once.
            return mDeviceState == PlayOnDeviceState.CONNECTED_DLNA;
        }

        @Override
        public boolean isFulfilled() {
            // Media state is re-read from the manager under its monitor on each check, while
            // device state is pushed in by setDeviceState.
            synchronized (PlayOnManager.this) {
                mMediaState = mCurrentMediaState;
            }
            // Example: with CONNECTED_DLNA and PREPARING the result is false, so the condition is
            // not met. Once the media state becomes SHOWING or ERROR it is true.
            return !isActive()
                    || (mMediaState == PlayOnMediaState.SHOWING
                    || mMediaState == PlayOnMediaState.ERROR);
        }

        private void updateDeviceState(PlayOnDeviceState newState) {
            mDeviceState = newState;
        }
    }

    protected synchronized void setDeviceState(PlayOnDeviceState newState) {
        // An equal state is dropped, so listeners hear only real changes; the null check covers a
        // state set to null by an earlier call.
        if (mCurrentDeviceState != null && mCurrentDeviceState.equals(newState)) {
            return;
        }
        mCurrentDeviceState = newState;
        Logger.d(LogCat.PLAY_ON, SUBTAG + "Setting device state : " + mCurrentDeviceState);

        // Listeners are notified later, on the Handler's thread. The conditions below are updated
        // right away while the monitor is still held.
        mListenerHandler.post(ListenerHandler.MSG_DEVICE_STATE_CHANGED, mCurrentDeviceState);
        for (PlayOnSlideShowCondition condition : mSlideShowConditions) {
            condition.updateDeviceState(mCurrentDeviceState);
        }
    }

    protected synchronized PlayOnDeviceState getDeviceState() {
        return mCurrentDeviceState;
    }


    private class ListenerHandler extends Handler {

        private static final int MSG_DEVICE_STATE_CHANGED = 1;
        private static final int MSG_MEDIA_STATE_CHANGED = 2;
        private static final int MSG_OUTPUT_STATE_CHANGED = 3;

        /**
         * Scratch copy of the listeners, filled and cleared on each handleMessage. Callbacks
         * therefore run without holding mListenersLock, and registering or removing listeners
         * during a callback does not disturb the loop.
         */
        private final ArrayList<PlayOnStateListener> mTempListeners = new ArrayList<>();

        public void post(int messageId, Object state) {
            // Takes a pooled Message carrying the id in what and the state in obj, and queues it
            // to this Handler.
            obtainMessage(messageId, state).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (mListenersLock) {
                mTempListeners.addAll(mListeners);
            }
            for (PlayOnStateListener listener : mTempListeners) {
                invoke(listener, msg.what, msg.obj);
            }
            mTempListeners.clear();
            super.handleMessage(msg);
        }

        /**
         * Casts the state to the type that matches the id; an unknown id is ignored.
         */
        private void invoke(PlayOnStateListener listener, int messageId, Object state) {
            switch (messageId) {
                case MSG_DEVICE_STATE_CHANGED:
                    listener.onDeviceStateChange(PlayOnManager.this, (PlayOnDeviceState)state);
                    break;

                case MSG_MEDIA_STATE_CHANGED:
                    listener.onMediaStateChange(PlayOnManager.this, (PlayOnMediaState)state);
                    break;

                case MSG_OUTPUT_STATE_CHANGED:
                    listener.onOutputStateChange(PlayOnManager.this, (PlayOnOutputState)state);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean isForegroundActivity(Activity activity) {
        return mForegroundActivity == activity;
    }

    @Override
    public void connect() {}

    @Override
    public void disconnect() {}

    @Override
    public void disconnect(long delayMillis) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void showCastCautionDialog(Activity activity, VideoContentType contentType,
            PlayOnCautionDialogListener listener) {}

    @Override
    public void showCastCautionDialog(Activity activity, VideoContentType contentType,
            PlayOnCautionDialogListener listener, @StyleRes int style) {}

    @Override
    public void showErrorOnToast(boolean isForeGround) {}
}

package com.sonyericsson.album.video.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.album.video.common.Logger;

/**
 * Finishes the player when the device shuts down. The finish goes through the player transition
 * manager; while fragment transactions are not allowed (after onSaveInstanceState or onStop) it
 * is kept pending and done as soon as they are allowed again.
 */
class ShutdownBroadcastReceiver extends BroadcastReceiver {

    private final PlayerActivity mActivity;
    private boolean mIsRegistered;
    private boolean mIsFragmentTransactionAllowed;
    private boolean mIsFinishPending;

    /**
     * Constructor.
     * @param activity The player activity to finish on shutdown
     */
    ShutdownBroadcastReceiver(PlayerActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            return;
        }
        Logger.d("Shutdown received, finishing the player");
        mIsFinishPending = true;
        finishIfAllowed();
    }

    /**
     * Registers for the shutdown broadcast. Repeated calls register only once.
     */
    void register() {
        if (mIsRegistered) {
            return;
        }
        mActivity.registerReceiver(this, new IntentFilter(Intent.ACTION_SHUTDOWN));
        mIsRegistered = true;
    }

    /**
     * Unregisters from the shutdown broadcast if registered.
     */
    void unregister() {
        if (!mIsRegistered) {
            return;
        }
        mActivity.unregisterReceiver(this);
        mIsRegistered = false;
    }

    /**
     * Tells whether fragment transactions may be done now. A finish received meanwhile is done
     * when they are allowed again.
     * @param allowed true between onResume and onSaveInstanceState/onStop
     */
    void setFragmentTransactionAllowed(boolean allowed) {
        mIsFragmentTransactionAllowed = allowed;
        finishIfAllowed();
    }

    private void finishIfAllowed() {
        if (!mIsFinishPending || !mIsFragmentTransactionAllowed) {
            return;
        }
        mIsFinishPending = false;
        PlayerTransitionManager manager = mActivity.getPlayerTransitionManager();
        if (manager != null) {
            manager.start(mActivity, new Intent("com.sonyericsson.album.video.action.FINISH_PLAYER"));
        } else {
            mActivity.finish();
        }
    }
}

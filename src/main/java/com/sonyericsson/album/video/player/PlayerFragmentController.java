/*
 * Coordinates the player fragment with the activity lifecycle, the play-on device controller and
 * storage broadcasts. initPlayback must run first: it sets the initialized flag that
 * updatePlaybackIntent checks, stores the intent and registers a storage receiver, and
 * finishPlayback undoes this. When the device state changes, the held intent's extras are adjusted
 * and PlayerTransitionManager restarts the player with it, either at once or on the next onResume
 * if paused. The player fragment is always looked up by tag, so onResume and onStart stop early
 * when it is absent.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.album.video.common.UserSetting;

/**
 * The controller that manage PlayerFragment
 */
public class PlayerFragmentController {

    private final FragmentManager mFragmentManager;
    private final Activity mActivity;
    private final PlayerTransitionManager mPlayerTransitionManager;
    private final IntentParameterHolder mIntentParameterHolder;
    private StorageBroadcastReceiver mStorageBroadcastReceiver;
    private final PlaybackTracker mPlaybackTracker;
    private final PlayOnManagerHandlerController mPlayOnManagerHandlerController;

    private boolean mIsInitialized;
    private boolean mIsAddRouteListener;
    private boolean mIsHQDLNAPush;
    private boolean mIsOnPause;
    private boolean mNeedReplacePlayerFragment;
    private boolean mAutoStart = true;
    private boolean mIsBackgroundScanStarted;

    private final PlayOnManagerHandlerController.OnDeviceStateChangeListener mListener
            = new PlayOnManagerHandlerController.OnDeviceStateChangeListener() {
                // Called through PlayOnManagerHandlerController, which receives this listener in
                // the constructor.
                @Override
                public void onDeviceStateChanged(boolean isPlayingOnDevice) {
                    PlayerFragment fragment = getPlayerFragment();
                    if (fragment != null) {
                        // Auto-start follows the background play setting. The value read back is
                        // cached in mAutoStart so startReplacePlayerFragment can write it into the
                        // intent, even on a later resume.
                        fragment.setAutoStartPlayback(
                                UserSetting.getInstance(mActivity).isBackgroundPlay());
                        mAutoStart = fragment.getAutoStartPlayback();
                    }

                    // Strips the capability_prefs extra from the held intent before the player is
                    // restarted.
                    removeCapability(true);

                    // Replace the player now, or on the next resume if paused.
                    if (mIsOnPause) {
                        mNeedReplacePlayerFragment = true;
                    } else {
                        startReplacePlayerFragment(true);
                        mNeedReplacePlayerFragment = false;
                    }

                }
            };


    private final StorageBroadcastReceiver.Listener mStorageListner =
            new StorageBroadcastReceiver.Listener() {

                @Override
                public void onFinish() {
                    // Sends a finish action through the transition manager instead of calling
                    // finish on the activity.
                    final Intent intent = new Intent(
                            "com.sonyericsson.album.video.action.FINISH_PLAYER");
                    mPlayerTransitionManager.start(mActivity, intent);
                }
            };

    /**
     * Constructor
     * @param activity The activity
     * @param fragmentManager the fragment manager
     * @param playerTransitionManager the player transition manager
     */
    public PlayerFragmentController(Activity activity, FragmentManager fragmentManager,
            PlayerTransitionManager playerTransitionManager) {
        // All three are required; any null one fails construction at once.
        if (activity == null || fragmentManager == null || playerTransitionManager == null) {
            throw new IllegalArgumentException("Params is null");
        }
        mFragmentManager = fragmentManager;
        mActivity = activity;
        mPlayerTransitionManager = playerTransitionManager;

        mIntentParameterHolder = new IntentParameterHolder(activity);
        mPlaybackTracker = new PlaybackTracker(activity);
        mPlayOnManagerHandlerController = new PlayOnManagerHandlerController(activity, mListener);
    }

    /**
     * Init playback
     * @param intent the intent
     */
    public void initPlayback(Intent intent) {
        // Repeated calls are no-ops until finishPlayback resets the flag.
        if (mIsInitialized) {
            return;
        }

        mIsInitialized = true;
        mPlayOnManagerHandlerController.init();
        registerBackgroundScanClientIfNeed();
        addMediaRouteListenerIfNeed();
        // Must come after the flag is set, since updatePlaybackIntent returns early while not
        // initialized.
        updatePlaybackIntent(intent);
        mPlaybackTracker.startPlaybackTrack();
    }

    void dispatchQueue() {
        mPlayOnManagerHandlerController.dispatchQueue();
    }

    /**
     * Finish playback
     */
    public void finishPlayback() {
        // Tears down the handler controller, the storage receiver and the held intent, then resets
        // the flag so initPlayback can run again.
        mPlayOnManagerHandlerController.destroy();
        removeMediaRouteListenerIfNeed();
        unregisterBackgroundScanClientIfNeed();

        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.unregister();
            mStorageBroadcastReceiver = null;
        }

        mIntentParameterHolder.clear();
        mIsInitialized = false;
        mPlaybackTracker.stopPlaybackTrack();
    }

    /**
     * Update the intent
     * @param intent the intent
     */
    public void updatePlaybackIntent(Intent intent) {
        if (!mIsInitialized) {
            return;
        }

        mIntentParameterHolder.setInitParameter(intent);
        // The old receiver is unregistered first so only one is live; the new one is built with
        // the intent as just stored by setInitParameter.
        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.unregister();
            mStorageBroadcastReceiver = null;
        }

        mStorageBroadcastReceiver = new StorageBroadcastReceiver(mActivity, mStorageListner,
                mIntentParameterHolder.getIntent(), this);
        mStorageBroadcastReceiver.register();
    }

    /**
     * Return the state if playback is initialized
     * @return true if initialized otherwise false
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Handle the onResume lifecycle
     */
    public void onResume() {
        mIsOnPause = false;
        if (mStorageBroadcastReceiver != null) {
            // Cleared here and set in onSaveInstanceState, so the receiver knows whether the
            // activity state has been saved.
            mStorageBroadcastReceiver.setSavedInstanceStateCalled(false);
        }

        if (getPlayerFragment() == null) {
            return;
        }

        // The HQ flag is captured in onStop. If it was on, the player is restarted with
        // key_check_remote_playback false, while a pending device change below restarts with true.
        if (mIsHQDLNAPush) {
            mIsHQDLNAPush = false;
            startReplacePlayerFragment(false);
        }

        if (mNeedReplacePlayerFragment) {
            startReplacePlayerFragment(true);
            mNeedReplacePlayerFragment = false;
        }

    }

    /**
     * Handle the onPause lifecycle
     */
    public void onPause() {
        mIsOnPause = true;
    }

    /**
     * Handle the onStart lifecycle
     */
    public void onStart() {
        if (getPlayerFragment() == null) {
            return;
        }

        addMediaRouteListenerIfNeed();
        registerBackgroundScanClientIfNeed();
        mPlayOnManagerHandlerController.connect();
        mPlayOnManagerHandlerController.setForegroundActivity();
    }

    /**
     * Handle the onStop lifecycle
     */
    public void onStop() {
        PlayerFragment playerFragment = getPlayerFragment();
        if (playerFragment != null) {
            // Remembered across the stop so onResume can restart the player.
            mIsHQDLNAPush = playerFragment.isHqButtonEnabled();
        }

        mPlayOnManagerHandlerController.clearForegroundActivity();
        // Finishing and launched from the album gives a 2000 ms disconnect delay; every other case
        // disconnects with 0 ms.
        long disconnectDelay = mActivity.isFinishing() && isLaunchedFromAlbum()
                ? 2000L : 0;
        mPlayOnManagerHandlerController.disconnect(disconnectDelay);

        removeMediaRouteListenerIfNeed();
        unregisterBackgroundScanClientIfNeed();
    }

    /**
     * Handle down key event
     * @param keyCode the key code
     * @param event the key event
     * @return true if handle the key down event otherwise false
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PlayerFragment fragment = getPlayerFragment();
        if (fragment == null) {
            return false;
        } else {
            return fragment.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handle up key event
     * @param keyCode the key code
     * @param event the key event
     * @return true if handle the key up key event otherwise false
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        PlayerFragment fragment = getPlayerFragment();
        if (fragment == null) {
            return false;
        } else {
            return fragment.onKeyUp(keyCode, event);
        }
    }

    /**
     * Handle the onSaveInstanceState lifecycle
     * @param outState the outState
     */
    public void onSaveInstanceState(Bundle outState) {
        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.setSavedInstanceStateCalled(true);
        }
    }

    /**
     * Return the intent
     * @return the intent
     */
    public Intent getIntent() {
        return mIntentParameterHolder.getIntent();
    }

    /**
     * Return the state if player fragment has focus
     * @return true if has focus otherwise false
     */
    public boolean hasFocus() {
        Fragment playerFragment = getPlayerFragment();
        if (playerFragment == null) {
            return false;
        }

        View playFragmentView = playerFragment.getView();
        if (playFragmentView == null) {
            return false;
        }

        return playFragmentView.hasFocus();
    }

    /**
     * Return the player fragment
     * @return the player fragment
     */
    public PlayerFragment getPlayerFragment() {
        // Returns null when no fragment carries the tag, which callers treat as no player.
        return (PlayerFragment) mFragmentManager.findFragmentByTag("PlayerFragment");
    }

    private void registerBackgroundScanClientIfNeed() {
        if (!mIsBackgroundScanStarted) {
            mIsBackgroundScanStarted = true;
        }
    }

    private void unregisterBackgroundScanClientIfNeed() {
        if (mIsBackgroundScanStarted) {
            mIsBackgroundScanStarted = false;
        }
    }

    private void addMediaRouteListenerIfNeed() {
        if (!mIsAddRouteListener) {
            mIsAddRouteListener = true;
        }
    }

    private void removeMediaRouteListenerIfNeed() {
        if (mIsAddRouteListener) {
            mIsAddRouteListener = false;
        }
    }

    private void removeCapability(boolean enableReplay) {
        // Passing false leaves the intent untouched; both callers here pass true.
        if (enableReplay && mIntentParameterHolder.getIntent() != null) {
            mIntentParameterHolder.removeExtra("capability_prefs");
        }
    }

    private void startReplacePlayerFragment(boolean checkRemotePlayback) {
        // Without a held intent nothing restarts and the call returns silently. Otherwise it sets
        // the remote-check and auto-start extras and removes attach_player before the transition
        // starts.
        if (mIntentParameterHolder.getIntent() != null) {
            mIntentParameterHolder.putExtra("key_check_remote_playback",
                    checkRemotePlayback);
            mIntentParameterHolder.putExtra("key_auto_start", mAutoStart);
            mIntentParameterHolder.removeExtra("attach_player");
            mPlayerTransitionManager.start(mActivity, mIntentParameterHolder.getIntent());
        }
    }

    private boolean isLaunchedFromAlbum() {
        Intent intent = getIntent();
        // A missing extra counts as false, so a 0 ms disconnect delay is used.
        return intent != null && intent.getBooleanExtra("launch_from_album", false);
    }
}

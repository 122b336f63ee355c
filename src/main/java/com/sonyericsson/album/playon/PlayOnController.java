/*
 * Drives showing a media URI on a connected play-on device through one remote player service
 * obtained from PlayerServiceManager. start either creates the player asynchronously and opens the
 * URI once it arrives, or reuses the existing player and opens the URI at once. A broadcast
 * receiver, registered while a player exists, filters player-state intents down to this
 * controller's player and reports errors or playback start to the listener. finish releases the
 * player, unregisters the receiver and resets the device handler. onPause and onResume must be
 * called from the activity lifecycle so the receiver is unregistered and re-registered around
 * pauses.
 */
package com.sonyericsson.album.playon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceManager;

/**
 * Play On Controller class to handle play on locations.
 */
public class PlayOnController {
    private static final String PLAYER_ID_PREFIX = "PlayOnPlayerForAlbum";
    /**
     * Chosen once in the constructor; it decides whether the player needs init and whether open
     * adds the DLNA device extra.
     */
    private final PlayOnAvailabilityManager.PlayOnApi mApi;
    private final PlayOnListener mListener;
    private final Context mContext;
    /**
     * Non-null only while registered, so the null checks in finish, onPause and onResume double as
     * the registration state.
     */
    private BroadcastReceiver mPlayerStateChangeReceiver;
    /**
     * Null until onPlayerCreated delivers a player, and again after finish or a disconnect; open
     * must only run while it is set.
     */
    private IPlayerService mPlayerService;
    private PlayOnDeviceHandler mPlayOnDeviceHandler;
    /**
     * True from the create request until onPlayerCreated, so repeated start calls do not request a
     * second player.
     */
    private boolean mIsCreating;
    /**
     * Set by start and open; cleared by finish and by an error or playing state broadcast.
     */
    private boolean mIsLoading;

    /**
     * Construct play on controller.
     * @param context A context.
     * @param listener Callback listener.
     * @param playOnDeviceHandler Handler for devices.
     */
    public PlayOnController(Context context, PlayOnListener listener,
            PlayOnDeviceHandler playOnDeviceHandler) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }
        mContext = context;
        mListener = listener;
        mPlayOnDeviceHandler = playOnDeviceHandler;
        mApi = PlayOnAvailabilityManager.whatApi(mContext);
    }

    /**
     * Getter for PlayOnDeviceHandler
     * @return The device handler.
     */
    public PlayOnDeviceHandler getPlayOnDeviceHandler() {
        return mPlayOnDeviceHandler;
    }

    /**
     * Whether Play On is loading.
     * @return True or false.
     */
    public boolean isLoading() {
        // A loading flag left set from an earlier session is not reported once the device handler
        // reports no connected device.
        return isConnectedToDevice() && mIsLoading;
    }

    /**
     * Whether is connected to device or not.
     * @return True or false.
     */
    public boolean isConnectedToDevice() {
        return mPlayOnDeviceHandler.deviceIsConnected();
    }

    /**
     * Start play on for an uri on the connected device.
     * @param uri Target uri for play on to use.
     * @param start Passed on to the player when the uri is opened.
     */
    public void start(Uri uri, boolean start) {
        // For a mirroring device, start does nothing at all, not even the onStart callback.
        if (!mPlayOnDeviceHandler.connectedDeviceUsesMirroring()) {
            mIsLoading = true;
            if (mListener != null) {
                mListener.onStart();
            }
            // While a player is still being created, this call only raises the loading flag; its
            // URI is not opened, and the pending creation opens the URI it was originally given.
            if (!mIsCreating) {
                if (mPlayerService == null) {
                    createPlayerAndOpen(uri, start);
                } else {
                    open(uri, start);
                }
            }
        }
    }

    /**
     * Finish the play on.
     * It will release the allocated resources.
     */
    public void finish() {
        mIsLoading = false;
        if (mListener != null) {
            mListener.onFinish();
        }
        // The remote player is released first, then handed back to the manager, then cleared so
        // the next start creates a fresh one. A RemoteException from release is only logged and
        // does not stop the hand-back.
        if (mPlayerService != null) {
            try {
                mPlayerService.release();
            } catch (RemoteException e) {
                Log.e("Album", "release failed");
            }
            PlayerServiceManager psm = PlayerServiceManager.getInstance();
            psm.releasePlayerService(mPlayerService);
            mPlayerService = null;
        }
        if (mPlayerStateChangeReceiver != null) {
            mContext.unregisterReceiver(mPlayerStateChangeReceiver);
            mPlayerStateChangeReceiver = null;
        }
        // Cleared so that a later start is free to request a new player.
        mIsCreating = false;
        mPlayOnDeviceHandler.reset();
    }

    /**
     * Marks creation as pending and asks the manager for a player of the connected device's output
     * type. The player id is the prefix plus the current time in milliseconds, for example
     * "PlayOnPlayerForAlbum" followed by the clock value.
     */
    private void createPlayerAndOpen(final Uri uri, final boolean start) {
        mIsCreating = true;
        PlayerServiceManager.PlayerServiceListener listener =
                new PlayerServiceManager.PlayerServiceListener() {
            @Override
            public void onPlayerCreated(int id, IPlayerService playerService) {
                mPlayerService = playerService;
                mIsCreating = false;
                // The receiver is registered only the first time; if one already exists, it is
                // kept.
                if (mPlayerStateChangeReceiver == null) {
                    mPlayerStateChangeReceiver = createPlayerStateChangeReceiver();
                    mContext.registerReceiver(mPlayerStateChangeReceiver,
                            new IntentFilter("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"),
                            null, null);
                }
                // Only the three Play Anywhere API variants need init; an init failure is logged
                // and the URI is still opened.
                if (mApi == PlayOnAvailabilityManager.PlayOnApi.PLAY_ANYWHERE_V1
                        || mApi == PlayOnAvailabilityManager.PlayOnApi.PLAY_ANYWHERE_V2
                || mApi == PlayOnAvailabilityManager.PlayOnApi.PLAY_ANYWHERE_V3) {
                    try {
                        mPlayerService.init();
                    } catch (RemoteException e) {
                        Log.e("Album",
                                "Failed to initialize IPlayerService", e);
                    }
                }
                open(uri, start);
            }

            @Override
            public void onPlayerDisconnected(int id, IPlayerService service) {
                // The receiver is left registered, but with the player cleared, hasSamePlayerId
                // rejects every broadcast until a new player is created.
                PlayerServiceManager psm = PlayerServiceManager.getInstance();
                psm.releasePlayerService(service);
                mPlayerService = null;
            }
        };
        PlayerServiceManager psm = PlayerServiceManager.getInstance();
        psm.createPlayerService(mContext, mPlayOnDeviceHandler.getConnectedDevice()
                .getOutputType(), PLAYER_ID_PREFIX + System.currentTimeMillis(), listener);
    }

    private void open(final Uri uri, boolean start) {
        mIsLoading = true;
        Bundle extras = null;
        // Only the DLNA API gets an extras bundle, carrying the connected device's id under the
        // DLNA device-UDN key; other APIs pass null.
        if (mApi == PlayOnAvailabilityManager.PlayOnApi.DLNA) {
            extras = new Bundle();
            extras.putString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", mPlayOnDeviceHandler
                    .getConnectedDevice().getDeviceId());
        }
        try {
            // A RemoteException here is only logged; the loading flag stays set and the listener
            // is not told.
            mPlayerService.open(uri, 0, 0, start, extras);
        } catch (RemoteException e) {
            Log.e("Album",
                    "Opening uri " + uri + " on PlayOnPlayer failed", e);
        }
    }

    private BroadcastReceiver createPlayerStateChangeReceiver() {
        return new PlayerStateChangeReceiver();
    }

    /**
     * True only when the intent carries a player id, a player currently exists, and its remote id
     * matches. A RemoteException while reading the id counts as no match.
     */
    private boolean hasSamePlayerId(Intent intent) {
        String playerId = intent
                .getStringExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID");
        if (playerId != null) {
            try {
                if (mPlayerService != null && playerId.equals(mPlayerService.getPlayerId())) {
                    return true;
                }
            } catch (RemoteException e) {
                Log.e("Album", "hasSamePlayerId failed");
            }
        }
        return false;
    }

    /**
     * Called on Activity#onPause.
     */
    public void onPause() {
        // Unregisters only when a player exists; the receiver is then rebuilt in onResume under
        // the same condition.
        if (mPlayerService != null && mPlayerStateChangeReceiver != null) {
            mContext.unregisterReceiver(mPlayerStateChangeReceiver);
            mPlayerStateChangeReceiver = null;
        }
    }

    /**
     * Called on Activity#onResume.
     */
    public void onResume() {
        // Registers a fresh receiver only if a player is alive and none is registered, so repeated
        // onResume calls never register twice.
        if (mPlayerService != null && mPlayerStateChangeReceiver == null) {
            mPlayerStateChangeReceiver = createPlayerStateChangeReceiver();
            mContext.registerReceiver(mPlayerStateChangeReceiver,
                    new IntentFilter("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"),
                    null, null);
        }
    }

    /**
     * BroadcastReceiver for player state intents.
     */
    private class PlayerStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"
                    .equals(intent.getAction())) {
                if (hasSamePlayerId(intent)) {
                    String state = intent
                            .getStringExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");
                    if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR".equals(state)) {
                        // A missing error code reads as -1. Only code 0 uses the app's own "not
                        // supported" strings; any other code takes the title and message from the
                        // intent, which may be null.
                        int code = intent.getIntExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE",
                                -1);
                        String title;
                        String message;
                        if (code == 0) {
                            title = mContext.getResources().getString(R.string.album_msg_not_supported_title_txt);
                            message = mContext.getResources().getString(R.string.album_msg_not_supported_message_txt);
                        } else {
                            title = intent.getStringExtra(
                                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
                            message = intent.getStringExtra(
                                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
                        }
                        if (mListener != null) {
                            mListener.onError(new ErrorInfo(code, title, message));
                        }
                        // Only the error and playing states end loading and return early; the
                        // released and opened states leave the flag unchanged.
                        mIsLoading = false;
                        return;
                    } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING"
                            .equals(state)) {
                        if (mListener != null) {
                            mListener.onShown();
                        }
                        mIsLoading = false;
                        return;
                    } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED"
                            .equals(state)) {
                        // No action for this state
                    } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED"
                            .equals(state)) {
                        // No action for this state
                    }

                }
            }
        }
    }

}

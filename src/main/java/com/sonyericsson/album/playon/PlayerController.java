/*
 * Shows a media Uri on an external device through a remote player service. start either asks
 * PlayerServiceManager to create a player and opens the Uri when the creation callback arrives, or
 * opens the Uri on the player it already holds. While a player is held, a broadcast receiver keeps
 * only player-state broadcasts that carry that player's id, and turns error, playing and idle
 * states into PlayerListener callbacks and a released state into release(). start, release and the
 * creation callback share mIsCreating and mPendingListener, so a player that arrives after release
 * is discarded. pause and resume only unregister and re-register that receiver.
 */
package com.sonyericsson.album.playon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Error;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceManager;

/**
 * Class that encapsulates a player and some logic that handle open a media uri
 * and show the media on an external connected device.
 */
public class PlayerController {

    /**
     * The current time in milliseconds is appended to this on each creation request, so each
     * player asked for gets its own id.
     */
    private static final String PLAYER_ID_PREFIX = "PlayOnPlayerForAlbum";

    private final PlayerListener mListener;

    private final PlayOnAvailabilityManager.PlayOnApi mApi;

    /**
     * Non-null only while registered; register and unregister both check it, so calling either of
     * them twice does nothing the second time.
     */
    private BroadcastReceiver mPlayerStateChangeReceiver;

    private IPlayerService mPlayerService;

    private final Context mContext;

    /**
     * True from the creation request until onPlayerCreated accepts a player or release() clears
     * it.
     */
    private boolean mIsCreating;

    /**
     * The listener of the creation request that is still wanted, compared by identity; release()
     * nulls it so a late callback can tell that it is stale.
     */
    private PlayerServiceManager.PlayerServiceListener mPendingListener;

    /**
     * Constructor
     * @param context The context
     * @param api The PlayOnAvailabilityManager.PlayOnApi to use
     * @param listener Listener to recieve callbacks.
     */
    public PlayerController(Context context, PlayOnAvailabilityManager.PlayOnApi api,
            PlayerListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }
        mContext = context;
        mListener = listener;
        mApi = api;
    }

    /**
     * Opens the supplied Uri on the supplied device
     * @param uri The uri to open
     * @param device The Device to show the Uri on
     */
    public void start(Uri uri, Device device) {
        // A start call made while a creation is pending is dropped, not queued, so its uri and
        // device are never opened.
        if (!mIsCreating) {
            if (mPlayerService == null) {
                createPlayerAndOpen(uri, device);
            } else {
                open(uri, device);
            }
        }
    }

    /**
     * Release method, used to release the current player
     */
    public void release() {
        if (mPlayerService != null) {
            try {
                // A remote failure here is only logged, so the player is still handed back to the
                // manager and the field cleared.
                mPlayerService.release();
            } catch (RemoteException e) {
                Logger.e("release failed");
            }
            PlayerServiceManager psm = PlayerServiceManager.getInstance();
            psm.releasePlayerService(mPlayerService);
            mPlayerService = null;
        }
        // These steps run even when no player is held, so release() during a pending creation
        // cancels it: the later callback no longer matches mPendingListener.
        unregisterPlayerStateReciever();
        mIsCreating = false;
        mPendingListener = null;
    }

    /**
     * pause method. Call to unbind the state receiver of the current player
     */
    public void pause() {
        if (mPlayerService != null) {
            // The player is kept, but state broadcasts sent while unregistered are not delivered
            // to this controller.
            unregisterPlayerStateReciever();
        }
    }

    /**
     * Resume method. Call this to bind the state receiver of the current player
     */
    public void resume() {
        if (mPlayerService != null) {
            registerPlayerStateReciever();
        }
    }

    private void unregisterPlayerStateReciever() {
        if (mPlayerStateChangeReceiver != null) {
            mContext.unregisterReceiver(mPlayerStateChangeReceiver);
            mPlayerStateChangeReceiver = null;
        }
    }

    private void registerPlayerStateReciever() {
        if (mPlayerStateChangeReceiver == null) {
            mPlayerStateChangeReceiver = new PlayerStateChangeReceiver();
            // With a null permission and a null scheduler, Android calls onReceive on the main
            // thread.
            mContext.registerReceiver(mPlayerStateChangeReceiver, new IntentFilter(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"),
                    null, null);
        }
    }

    private void createPlayerAndOpen(final Uri uri, final Device device) {
        mIsCreating = true;
        PlayerServiceManager.PlayerServiceListener listener =
                new PlayerServiceManager.PlayerServiceListener() {

            @Override
            public void onPlayerCreated(int requestId, IPlayerService playerService) {
                // The listener is stale after release(), or once a newer request has replaced it.
                // Its player is released and returned to the manager instead of kept.
                if (mPendingListener != this) {
                    try {
                        playerService.release();
                    } catch (RemoteException e) {
                        Logger.e("release failed");
                    }
                    PlayerServiceManager.getInstance().releasePlayerService(playerService);
                    return;
                }
                mPendingListener = null;
                mPlayerService = playerService;
                mIsCreating = false;
                // Registering before init and open lets the receiver see the states that open
                // causes.
                registerPlayerStateReciever();
                // Only the three PLAY_ANYWHERE values call init first. If init fails, the failure
                // is logged and open is still tried.
                switch (mApi) {
                    case PLAY_ANYWHERE_V1:
                    case PLAY_ANYWHERE_V2:
                    case PLAY_ANYWHERE_V3:
                        try {
                            mPlayerService.init();
                        } catch (RemoteException e) {
                            Logger.e("Failed to initialize IPlayerService", e);
                        }
                        break;
                    default:
                        break;
                }
                open(uri, device);
            }

            @Override
            public void onPlayerDisconnected(int requestId, IPlayerService playerService) {
                // The player is returned and the field cleared, but mIsCreating and the receiver
                // are left as they are. With no player held, hasSamePlayerId rejects every
                // broadcast, and the next start creates a new player.
                PlayerServiceManager psm = PlayerServiceManager.getInstance();
                psm.releasePlayerService(playerService);
                mPlayerService = null;
            }
        };

        // Stored before the request is sent, so the callback finds its own listener as the pending
        // one whenever it arrives.
        mPendingListener = listener;
        PlayerServiceManager psm = PlayerServiceManager.getInstance();
        psm.createPlayerService(mContext, device.getOutputType(),
                PLAYER_ID_PREFIX + System.currentTimeMillis(), listener);
    }

    private void open(final Uri uri, final Device device) {
        Bundle bundle = null;
        // Only the DLNA api sends a bundle, holding the device id under the UDN key; every other
        // api passes a null bundle.
        if (mApi == PlayOnAvailabilityManager.PlayOnApi.DLNA) {
            bundle = new Bundle();
            bundle.putString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", device.getDeviceId());
        }
        Logger.d(LogCat.PLAY_ON, "Opening item with playerservice, using uri " + uri
                + "  and bundle " + bundle);
        try {
            // A remote failure is only logged; the listener gets no onError for it.
            mPlayerService.open(uri, 0, 0, true, bundle);
        } catch (RemoteException e) {
            Logger.e("Opening uri " + uri + " on PlayOnPlayer failed", e);
        }
    }

    private boolean hasSamePlayerId(final Intent intent) {
        String id = intent.getStringExtra(
                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID");
        try {
            // False if the extra is missing, if no player is held or if the remote id lookup
            // fails, so broadcasts from other players are ignored.
            return id != null && (mPlayerService != null) && id.equals(mPlayerService.getPlayerId());
        } catch (RemoteException e) {
            Logger.e("hasSamePlayerId failed");
        }
        return false;
    }

    private class PlayerStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (hasSamePlayerId(intent)) {
                final String state = intent.getStringExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");
                Logger.d(LogCat.PLAY_ON, "PlayerController received new PLAYER STATE  : " + state);
                if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR".equals(state)) {
                    // A missing code gives -1, which takes the else branch and uses the title and
                    // message from the intent, either of which may be null.
                    int errCode = intent.getIntExtra(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", -1);
                    Logger.d(LogCat.PLAY_ON, "PlayerController received error code  : " + errCode
                            + "  (default is -1)");
                    String errTitle;
                    String errMess;
                    // Error code 0 means the content is not supported
                    if (errCode == 0) {
                        errTitle = mContext.getResources().getString(
                                R.string.album_msg_not_supported_title_txt);
                        errMess = mContext.getResources().getString(
                                R.string.album_msg_not_supported_message_txt);
                    } else {
                        errTitle = intent.getStringExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
                        errMess = intent.getStringExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
                    }
                     if (mListener != null) {
                         // The Error carries the broadcast code, for example 0 with the two
                         // localized not-supported strings.
                         mListener.onError(new Error(errCode, errTitle, errMess));
                     }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING"
                        .equals(state)) {
                    if (mListener != null) {
                        // PLAYING and IDLE both report onDisplayed; OPENED is ignored.
                        mListener.onDisplayed();
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED"
                        .equals(state)) {
                    // A full release() runs here, which also unregisters this receiver from inside
                    // its own onReceive.
                    release();
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED"
                        .equals(state)) {
                    //Do nothing
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE"
                        .equals(state)) {
                    if (mListener != null) {
                        mListener.onDisplayed();
                    }
                }
            }

        }
    }
}

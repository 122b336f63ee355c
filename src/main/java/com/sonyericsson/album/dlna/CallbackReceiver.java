/*
 * Listens for player-state broadcasts from a media proxy player service and turns them into
 * PlayOnListener calls for the one player it was given. init registers the receiver and records
 * the service; finish unregisters it. Both are guarded by mIsRegistered, so repeated calls do
 * nothing. A broadcast is acted on only if its player id equals the id the service reports. The
 * state extra then selects onError, onShown or onReleased, and any other state is ignored.
 */
package com.sonyericsson.album.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

/**
 * CallbackReceiver.
 */
public class CallbackReceiver {
    private Context mContext;
    private PlayOnListener mListener;
    /**
     * Keeps registration and unregistration paired, since Android throws IllegalArgumentException
     * when unregistering a receiver that is not registered.
     */
    private boolean mIsRegistered;
    /**
     * Set in init and left in place by finish; hasSamePlayerId reads it for every broadcast.
     */
    private IPlayerService mPlayerService;

    /**
     * CallbackReceiver constructor.
     *
     * @param context Context.
     * @param listener PlayOnListener.
     */
    CallbackReceiver(final Context context, final PlayOnListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        mContext = context;
        mListener = listener;
    }

    /**
     * init(Handler handler, IPlayerService service).
     * Register BroadcastReceiver.
     *
     * @param handler Handler.
     * @param service IPlayerService.
     */
    void init(final Handler handler, final IPlayerService service) {
        if (!mIsRegistered) {
            IntentFilter inf = new IntentFilter();
            inf.addAction("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
            // With a null handler, Android runs onReceive on the main thread.
            mContext.registerReceiver(mBroadcastReceiver, inf, null, handler);
            mIsRegistered = true;
            // Recorded only on the first registration, so a second init while still registered
            // keeps the earlier service.
            mPlayerService = service;
        }
    }

    /**
     * finish().
     * Unregister BroadcastReceiver.
     */
    void finish() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsRegistered = false;
        }
    }
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The player id check runs first, so a state broadcast from any other player is
            // dropped even when the action matches.
            if (hasSamePlayerId(intent)
                    && "com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE"
                    .equals(intent.getAction())) {
                String state = intent.getStringExtra(
                        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE");
                if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR"
                        .equals(state)) {
                    // A missing error code defaults to -1, which takes the else branch and uses
                    // the intent's own title and message; these are null if the extras are absent.
                    int errorCode = intent.getIntExtra(
                            "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE",
                            -1);
                    String title;
                    String message;
                    // Error code 0 uses the app's own not-supported strings instead of text from
                    // the broadcast.
                    if (errorCode == 0) {
                        title = mContext.getResources()
                                .getString(R.string.album_msg_not_supported_title_txt);
                        message = mContext.getResources()
                                .getString(R.string.album_msg_not_supported_message_txt);
                    } else {
                        title = intent.getStringExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE");
                        message = intent.getStringExtra(
                                "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE");
                    }
                    // The constructor accepts a null listener, so each callback is guarded.
                    if (mListener != null) {
                        mListener.onError(new ErrorInfo(errorCode, title, message));
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING"
                        .equals(state)) {
                    if (mListener != null) {
                        mListener.onShown();
                    }
                } else if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED"
                        .equals(state)) {
                    if (mListener != null) {
                        mListener.onReleased();
                    }
                }
            }
        }
    };

    /**
     * Returns true only when a service is set, the intent carries a player id, and that id equals
     * the service's current one. A RemoteException is logged and counts as a mismatch, so that
     * broadcast is ignored.
     */
    private boolean hasSamePlayerId(final Intent intent) {
        boolean result = false;
        if (mPlayerService != null) {
            String playerId = intent.getStringExtra(
                    "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID");
            if (playerId != null) {
                try {
                    if (playerId.equals(mPlayerService.getPlayerId())) {
                        result = true;
                    }
                } catch (RemoteException e) {
                    Log.e("Album", "hasSamePlayerId failed");
                }
            }
        }
        return result;
    }
}

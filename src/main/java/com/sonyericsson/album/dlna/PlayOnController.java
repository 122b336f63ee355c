package com.sonyericsson.album.dlna;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceManager;

/**
 * PlayOnController class.
 * This class controls playing at an output.
 */
public class PlayOnController {
    private static final Output sOutput = new Output();
    private static final String PLAYER_ID_PREFIX = "DlnaPlayerForAlbum";
    /** Key for UDN Extra (String). */
    public static final String VIDEO_EXTRA_RENDERER_UDN =
            "com.sonyericsson.video.intent.extra.RENDERER_UDN";
    private final Context mContext;
    private final CallbackReceiver mCallbackReceiver;
    private final PlayOnListener mListener;
    private IPlayerService mPlayerService;
    private boolean mIsCreating;
    private boolean mIsLoading;

    /**
     * PlayOnController constructor.
     *
     * @param context Context.
     * @param listener PlayOnListener.
     */
    public PlayOnController(final Context context, final PlayOnListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context mus not be null!");
        }
        mContext = context;
        mListener = listener;
        mCallbackReceiver = new CallbackReceiver(mContext, new PlayOnListener() {
            public void onStart() {
                /* Not support. */
            }

            public void onFinish() {
                /* Not support. */
            }

            public void onShown() {
                mIsLoading = false;
                if (mListener != null) {
                    mListener.onShown();
                }
            }

            public void onReleased() {
                mIsLoading = false;
                if (mListener != null) {
                    mListener.onReleased();
                }
            }

            public void onError(final ErrorInfo errInfo) {
                mIsLoading = false;
                if (mListener != null) {
                    mListener.onError(errInfo);
                }
            }
        });
    }

    /**
     * Get the data of the current output.
     *
     * @return Bundle.
     */
    public static Bundle getBundle() {
        return getOutput().getBundle();
    }

    /**
     * Get the shared output.
     *
     * @return Output.
     */
    public static Output getOutput() {
        return sOutput;
    }

    /**
     * Launch device selection activity.
     *
     * @param activity Activity.
     * @param fragment Fragment.
     * @param requestCode Request code.
     */
    public static void pickRenderer(final Activity activity, final Fragment fragment,
            final int requestCode) {
        DlnaUtils.pickRenderer(activity, fragment, getBundle(), requestCode);
    }

    /**
     * Set an output by DLNA device pick result.
     *
     * @param data Result data returned from DLNA device pick.
     * @return If the output setting is changed, return true.
     */
    public boolean setOutputByDlnaPickResult(final Intent data) {
        return getOutput().setByDlnaPickResult(data);
    }

    /**
     * Set an output by DeviceUdn.
     *
     * @param deviceUdn UDN (Unique Device Name)
     * @return If the output setting is changed, return true.
     */
    public boolean setOutputByDeviceUdn(final String deviceUdn) {
        return getOutput().setByDeviceUdn(deviceUdn);
    }

    /**
     * Check playing or not.
     *
     * @return true if output is a DLNA device, otherwise false.
     */
    public boolean isPlaying() {
        Output output = getOutput();
        return output.isDlna();
    }

    /**
     * Check if loading on a DLNA output is in progress.
     *
     * @return true while the DLNA output is loading.
     */
    public boolean isLoadnig() {
        Output output = getOutput();
        return output != null && output.isDlna() && mIsLoading;
    }

    /**
     * Start to play on output.
     *
     * @param uri the uri to play.
     * @param index the item index when uri is a group of uris.
     * @param playOnStart Specify if play should start on open().
     *         true Play will start as soon as possible.
     *         false Play will not start, you need to call start to start playing.
     */
    public void start(final Uri uri, final int index, final boolean playOnStart) {
        mIsLoading = true;
        if (mListener != null) {
            mListener.onStart();
        }
        if (!mIsCreating) {
            if (mPlayerService == null) {
                createDlnaPlayerAndOpen(uri, index, playOnStart);
            } else {
                open(uri, index, playOnStart);
            }
        }
    }

    /**
     * Stop playing on output.
     */
    public void finish() {
        mIsLoading = false;
        if (mListener != null) {
            mListener.onFinish();
        }
        if (mPlayerService != null) {
            try {
                mPlayerService.release();
            } catch (RemoteException e) {
                Log.e("Album", "release failed");
            }
            PlayerServiceManager playerServiceManager = PlayerServiceManager.getInstance();
            playerServiceManager.releasePlayerService(mPlayerService);
            mPlayerService = null;
        }
        mCallbackReceiver.finish();
        mIsCreating = false;
    }

    /**
     * Create player service and play a file on DLNA output.
     *
     * @param uri the uri to play.
     * @param index the item index when uri is a group of uris.
     * @param playOnStart Specify if play should start on open().
     *         true Play will start as soon as possible.
     *         false Play will not start, you need to call start to start playing.
     */
    private void createDlnaPlayerAndOpen(final Uri uri, final int index,
            final boolean playOnStart) {
        mIsCreating = true;
        PlayerServiceManager.PlayerServiceListener listener =
                new PlayerServiceManager.PlayerServiceListener() {
            public void onPlayerCreated(final int requestId, final IPlayerService playerService) {
                mPlayerService = playerService;
                mIsCreating = false;
                mCallbackReceiver.init(null, mPlayerService);
                open(uri, index, playOnStart);
            }

            public void onPlayerDisconnected(final int requestId,
                    final IPlayerService playerService) {
                PlayerServiceManager playerServiceManager = PlayerServiceManager.getInstance();
                playerServiceManager.releasePlayerService(playerService);
                mPlayerService = null;
            }
        };
        PlayerServiceManager playerServiceManager =
                PlayerServiceManager.getInstance();
        playerServiceManager.createPlayerService(mContext,
                1, PLAYER_ID_PREFIX
                + System.currentTimeMillis(), listener);
    }

    /**
     * Play a file on DLNA output.
     *
     * @param uri the uri to play.
     * @param index the item index when uri is a group of uris.
     * @param playOnStart Specify if play should start on open().
     *         true Play will start as soon as possible.
     *         false Play will not start, you need to call start to start playing.
     */
    private void open(final Uri uri, final int index, final boolean playOnStart) {
        mIsLoading = true;
        try {
            mPlayerService.open(uri, index, 0, playOnStart, getOutput().getBundle());
        } catch (RemoteException e) {
            Log.e("Album", "open failed");
        }
    }
}

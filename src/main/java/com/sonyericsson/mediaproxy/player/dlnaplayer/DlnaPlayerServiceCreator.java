package com.sonyericsson.mediaproxy.player.dlnaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DlnaPlayerServiceCreator responsible for creating and releasing DLNA player service.
 *
 * DlnaPlayerServiceCreator represents a binder to a DLNA player service and makes sure there is
 * only one player service available from the binder at a time.
 */
class DlnaPlayerServiceCreator {
    private static final boolean DOLOGGING = false;

    /** Timeout for connect to DLNA service */
    private static final int TIMEOUT = 30000; // 30 seconds
    /**
     * Only the token's presence in mPermissionQueue matters; holding it grants the right to create
     * a service.
     */
    private static final String PLAYER_PERMISSION = "PLAYER_PERMISSION";

    /**
     * Hands the service from onServiceConnected to the create() call waiting on it; with capacity
     * one, it holds only the most recently connected service.
     */
    private static BlockingQueue<IPlayerService> mPlayerServiceQueue =
            new ArrayBlockingQueue<IPlayerService>(1, true);
    // Only one player service may be created at time to avoid deadlocks
    private static BlockingQueue<String> mPermissionQueue =
            new ArrayBlockingQueue<String>(1, true);
    static {
        // Add permission to queue so the first caller to waitForPermission will get access
        mPermissionQueue.add(PLAYER_PERMISSION);
    }

    private static final String DLNA_SERVICE_PACKAGE_NAME = "com.sonyericsson.dlna";
    private static final String DLNA_SERVICE_CLASS_NAME =
            "com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl";
    private static final String DLNA_SERVICE_INTENT_ACTION =
            "com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE";
    /**
     * True only while bound; keeps unbindService from unbinding twice, which Android rejects with
     * IllegalArgumentException.
     */
    private static boolean mBinded;

    /**
     * Set only by a successful create(); told when the bound service disconnects.
     */
    private static DlnaPlayerServiceListener mListener;

    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            IPlayerService playerService = IPlayerService.Stub.asInterface(service);
            mPlayerServiceQueue.clear();
            mPlayerServiceQueue.offer(playerService);
        }

        public void onServiceDisconnected(ComponentName name) {
            if (mListener != null) {
                // The connection does not track which service dropped, so null is passed.
                mListener.onPlayerDisconnected(null);
            }
        }
    };

    private static boolean startService(Context context, Intent intent) {
        boolean result = true;
        // startService returns null when no matching service exists; create() then skips binding.
        ComponentName name = context.startService(intent);
        if (!(name != null)) {
            result = false;
            Log.e("MediaProxyPlayer", "Failed to start DLNA service!");
        }
        return result;
    }

    private static synchronized void bindService(Context context, Intent intent) {
        mBinded = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private static synchronized void unbindService(Context context) {
        if (mBinded) {
            context.unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    /**
     * Check if the permission is still available and block if not.
     *
     * Only one player service is allowed to exist at the same time to avoid
     * deadlock situations. This method will block until the permission to
     * create a player service has been given. This behavior will timeout if no
     * permissions have been given in the specified time.
     *
     * @param timeout The timeout in milliseconds.
     * @return True if permission was given or false on timeout.
     */
    private static boolean waitForPermission(int timeout) {
        boolean ret = true;
        try {
            String permission = mPermissionQueue.poll(timeout, TimeUnit.MILLISECONDS);
            // If poll timed out, we did not acquire permission
            if (permission == null) {
                ret = false;
            }
        } catch (InterruptedException e) {
            // An interrupted wait counts as no permission; the caller then holds no token.
            ret = false;
        }
        return ret;
    }

    /**
     * Release permission so that other service creators may get access.
     */
    private static void returnPermission() {
        // Only add permission if it does not already exists, that is the queue
        // is empty, otherwise release would be called twice which incorrectly
        // would allow multiple service creators to be active at the same time.
        if (mPermissionQueue.size() <= 0) {
            mPermissionQueue.add(PLAYER_PERMISSION);
        }
    }

    /**
     * Create a new player service.
     *
     * <p>Bind to an instance of PlayerService and wait for its creation. You
     * need to release the service using
     * {@link #release(Context, IPlayerService)} when you
     * are finished working with it. The service has a timeout of 30 seconds
     * but block until creation succeeded or failed.</p>
     *
     * @param context The context used when binding to the service.
     * @param playerServiceId The player service id.
     * @param listener The listener notified when the player is disconnected.
     * @return The new player or null if creation failed or timed out.
     */
    static IPlayerService create(Context context, String playerServiceId,
            DlnaPlayerServiceListener listener) {
        IPlayerService result = null;
        boolean serviceCreationError = false;

        // Wait for permission to start service.
        if (waitForPermission(TIMEOUT)) {
            Intent intent = new Intent(DLNA_SERVICE_INTENT_ACTION);
            intent.setComponent(new ComponentName(
                        DLNA_SERVICE_PACKAGE_NAME, DLNA_SERVICE_CLASS_NAME));
            if (startService(context, intent)) {
                mPlayerServiceQueue.clear();
                bindService(context, intent);
                try {
                    // onServiceConnected runs on the main thread, so calling create() there would
                    // wait the full 30 seconds and fail.
                    result = mPlayerServiceQueue.poll(TIMEOUT, TimeUnit.MILLISECONDS);
                    if (result == null) {
                        serviceCreationError = true;
                    } else {
                        try {
                            // Tags the service with the caller's id; a failed remote call counts
                            // as a creation failure.
                            result.setPlayerId(playerServiceId);
                        } catch (RemoteException e) {
                            serviceCreationError = true;
                        }
                    }
                } catch (InterruptedException e) {
                    serviceCreationError = true;
                }
                if (serviceCreationError) {
                    // Every failure after taking the token unbinds and gives the token back, so
                    // the next creator is not blocked for 30 seconds.
                    unbindService(context);
                    returnPermission();
                    result = null;
                } else {
                    // On success the token stays taken until release() is called.
                    mListener = listener;
                }
            } else {
                returnPermission();
            }
        } else {
            // No token was taken, so none is returned here.
            Log.e("MediaProxyPlayer", "create DLNA player timeout");
        }
        return result;
    }

    /**
     * Release a player service binder again.
     *
     * @param context The context.
     * @param playerService The player service.
     */
    static void release(Context context, IPlayerService playerService) {
        // Unbinds the current binding, if any, then frees the token for the next create().
        unbindService(context);
        returnPermission();
    }

}

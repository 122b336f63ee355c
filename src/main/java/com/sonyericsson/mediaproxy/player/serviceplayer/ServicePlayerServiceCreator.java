package com.sonyericsson.mediaproxy.player.serviceplayer;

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
 * Utility class holding a ServicePlayerService queue.
 *
 * Creation is serialized through a single permission, so a new player service
 * is only created once the previous one has been released.
 *
 */
class ServicePlayerServiceCreator {
    private static final boolean DOLOGGING = false;

    private static final int TIMEOUT = 30000;

    /**
     * Capacity one and fair; onServiceConnected puts the bound service here and create() takes it
     * out.
     */
    private static BlockingQueue<IPlayerService> mPlayerServiceQueue =
            new ArrayBlockingQueue<>(1, true);

    private static final String PLAYER_PERMISSION = "PLAYER_PERMISSION";

    /**
     * Holds a single permit, so only one created player service exists between create() and
     * release(); waiting threads get it in order.
     */
    private static BlockingQueue<String> mPermissionQueue =
            new ArrayBlockingQueue<>(1, true);

    private static ServicePlayerServiceListener mListener;

    static {
        mPermissionQueue.add(PLAYER_PERMISSION);
    }
    private static boolean mBinded;

    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IPlayerService playerService = IPlayerService.Stub.asInterface(service);

            // A service still waiting in the queue is replaced by the newly connected one.
            mPlayerServiceQueue.clear();
            mPlayerServiceQueue.add(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The listener is given null, not the disconnected service.
            if (mListener != null) {
                mListener.onPlayerDisconnected(null);
            }
        }
    };

    /**
     * Start the player service.
     *
     * @param context
     *            Current context.
     * @param intent
     *            The Intent to start.
     * @return true if service is successfully started, false otherwise.
     */
    private static boolean startService(Context context, Intent intent) {
        // startService returns null when no matching service is found.
        if (context.getApplicationContext().startService(intent) != null) {
            return true;
        }
        Log.e("MediaProxyPlayer", "Failed to start ServicePlayer service!");
        return false;
    }

    /**
     * Bind to the player service.
     *
     * @param context
     *            Current context.
     * @param intent
     *            The Intent identifying the service to bind to.
     */
    private static synchronized void bindService(Context context, Intent intent) {
        // Records whether binding succeeded, so unbindService() is only called on a bound
        // connection; unbinding one that is not bound throws.
        mBinded = context.getApplicationContext().bindService(intent,
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind from the player service (if it is bound).
     *
     * @param context
     *            Current context.
     */
    private static synchronized void unbindService(Context context) {
        if (mBinded) {
            context.getApplicationContext().unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    /**
     * Waits for an available permission. If no permission is available within
     * the timeout period or if the thread is interrupted, false is returned.
     *
     * @param timeout
     *            timeout in milliseconds
     * @return true if a permission is available, false otherwise
     */
    private static boolean waitForPermission(int timeout) {
        String permit;
        try {
            permit = mPermissionQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        return permit != null;
    }

    /**
     * Return a permission to allow other waiting threads to acquire the permit
     * and continue. Nothing is added if a permission is already available.
     */
    private static void returnPermission() {
        // Keeps returning a permit from failing when one is already queued, so an extra release()
        // does not throw.
        if (mPermissionQueue.size() > 0) {
            return;
        }
        mPermissionQueue.add(PLAYER_PERMISSION);
    }

    /**
     * Create the player service.
     *
     * @param context
     *            Current context.
     * @param playerId
     *            The player id of the service.
     * @param listener
     *            The listener notified when the service is disconnected.
     * @param intent
     *            The Intent to start.
     * @return A service instance of IPlayerService.
     */
    static IPlayerService create(Context context, String playerId,
            ServicePlayerServiceListener listener, Intent intent) {

        // Stays true unless init() and setPlayerId() both complete.
        boolean fail = true;

        // Waits up to 30 seconds for the previous player service to be released.
        if (!waitForPermission(TIMEOUT)) {
            Log.e("MediaProxyPlayer", "create Service player timeout");
            return null;
        }

        if (!startService(context, intent)) {
            returnPermission();
            return null;
        }

        mPlayerServiceQueue.clear();
        bindService(context, intent);

        IPlayerService playerService = null;
        try {
            // Waits up to 30 seconds for onServiceConnected to deliver the service.
            playerService = mPlayerServiceQueue.poll(
                    TIMEOUT, TimeUnit.MILLISECONDS);
            if (playerService != null) {
                playerService.init();
                playerService.setPlayerId(playerId);
                fail = false;
            }
        } catch (RemoteException | InterruptedException
                | RuntimeException e) {
            fail = true;
        }

        // On any failure the connection is dropped and the permit handed back, so the next
        // create() is not blocked.
        if (fail) {
            unbindService(context);
            returnPermission();
            return null;
        }

        // On success the permit is kept until release(); the listener is static, so the latest
        // successful create() replaces it.
        mListener = listener;
        return playerService;
    }

    /**
     * Release the player service.
     *
     * @param context
     *            Current context.
     * @param service
     *            An instance of IPlayerService obtained from #create.
     */
    static void release(Context context, IPlayerService service) {
        // The service argument is not used; unbinding and returning the permit let the next
        // create() go ahead.
        unbindService(context);
        returnPermission();
    }
}

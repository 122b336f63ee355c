package com.sonyericsson.mediaproxy.playerservice.manager.playanywhere;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceCreator;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceManager;

/**
 * PlayerServiceCreator for PlayAnywhere sources.
 */
public class PlayAnywherePlayerServiceCreator extends PlayerServiceCreator {

    private final static String PA_PLAYER_SERVICE_INTENT_ACTION =
        "com.velnenor.playanywhere.intent.action.PLAYANYWHERE_PLAYER_SERVICE";
    private static final String PA_PLAYER_SERVICE_PACKAGE_NAME = "com.velnenor.playanywhere";
    private static final String PA_PLAYER_SERVICE_CLASS_NAME =
        "com.velnenor.playanywhere.player.PlayAnywherePlayerService";
    private static final boolean DOLOGGING = false;
    private boolean mBinded;
    private IPlayerService mPlayerService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder server) {
            mPlayerService = IPlayerService.Stub.asInterface(server);
            try {
                // The id must reach the remote player before the listener sees the service, so
                // every command it sends is tagged with this creator's id.
                mPlayerService.setPlayerId(mPlayerServiceId);
            } catch (RemoteException e) {
                Log.e("MediaProxyPlayerService", "Failed to setup PlayAnywhere Player!");
                // On failure getPlayerService() returns null, as for a failed creation. The
                // listener is not notified: its callers dereference the service they get.
                mPlayerService = null;
                return;
            }

            PlayerServiceManager.PlayerServiceListener listener = getListener();
            if (listener != null) {
                listener.onPlayerCreated(getRequestId(), mPlayerService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {

            PlayerServiceManager.PlayerServiceListener listener = getListener();
            if (listener != null) {
                // The service reference is kept, not cleared. The binding stays active and the
                // system may reconnect, which calls onServiceConnected again with a new binder.
                listener.onPlayerDisconnected(getRequestId(), mPlayerService);
            }
        }
    };

    /**
     * Creates a new playerservice for communicating with the player.
     *
     * @param context Context to use when working with system services.
     * @param creatorId Unique id for this player service to be used when identifying player service.
     * @param requestId Unique id for this request for player service.
     * @param listener Listener to receive callbacks.
     */
    public PlayAnywherePlayerServiceCreator(Context context, int creatorId, String requestId,
            PlayerServiceManager.PlayerServiceListener listener) {
        super(context, creatorId, requestId, listener);
    }

    /**
     * Creates a PlayAnywhere PlayerService.
     */
    @Override
    public void create() {
        Intent intent = new Intent(PA_PLAYER_SERVICE_INTENT_ACTION);
        intent.setComponent(new ComponentName(PA_PLAYER_SERVICE_PACKAGE_NAME,
                PA_PLAYER_SERVICE_CLASS_NAME));
        // Starting the service keeps it alive independently of the binding, so disconnect() does
        // not stop it. A null result means it could not be started; binding is still attempted.
        if (getContext().startService(intent) == null) {
            Log.e("MediaProxyPlayerService", "Failed to start PlayAnywhere service!");
        }
        // mBinded gates unbindService in disconnect(), because unbinding a connection that never
        // bound throws.
        mBinded = getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Disconnects a PlayAnywhere PlayerService.
     */
    @Override
    public void disconnect() {
        if (mBinded) {
            getContext().unbindService(mServiceConnection);
            // The listener is cleared after unbinding so no callback reaches it afterwards;
            // create() would need a new listener set to report again.
            setListener(null);
            mPlayerService = null;
            mBinded = false;
        }

    }

    /**
     * Returns the created player service if successful.
     *
     * @return The player service or null if not finished or failed.
     */
    @Override
    public IPlayerService getPlayerService() {
        return mPlayerService;
    }
}

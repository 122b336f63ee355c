/*
 * Starts and binds one fixed DLNA push service component, then hands its binder, as an
 * IPlayerService, to the manager's listener. create() issues the start and the bind, and the
 * binding answers later on mServiceConnection. That callback checks the binder's interface
 * descriptor, tags the service with mPlayerServiceId and reports it through onPlayerCreated.
 * getPlayerService() returns null until that callback has accepted a binder. disconnect() unbinds
 * only if create() bound successfully, and it drops both the listener and the service.
 */
package com.sonyericsson.mediaproxy.playerservice.manager.dlna;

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
 * Creator for DLNA player service.
 * Ensures the DLNA service is started and creates
 * the player service to use for sending remote player commands.
 */
public class DlnaPlayerServiceCreator extends PlayerServiceCreator {

    private static final String DLNA_SERVICE_INTENT_ACTION =
        "com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE";
    private static final String DLNA_SERVICE_PACKAGE_NAME = "com.sonyericsson.dlna";
    private static final String DLNA_SERVICE_CLASS_NAME =
        "com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl";

    private static final boolean DOLOGGING = false;

    /**
     * Holds the result of bindService; it stays false if the bind was refused, so disconnect()
     * never unbinds a connection that was not bound.
     */
    private boolean mBinded;
    private IPlayerService mPlayerService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mPlayerService = IPlayerService.Stub.asInterface(service);
            // Only continue if the binder implements the expected interface.
            try {
                String descriptor = mPlayerService.asBinder().getInterfaceDescriptor();
                // On a descriptor mismatch the listener is never told, and getPlayerService()
                // keeps returning null as if creation had not finished.
                if (!IPlayerService.class.getName().equals(descriptor)) {
                    mPlayerService = null;
                    return;
                }
                mPlayerService.setPlayerId(mPlayerServiceId);
            } catch (RemoteException e) {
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
                // mPlayerService is not cleared here, so the listener gets the last connected
                // service and getPlayerService() still returns it.
                listener.onPlayerDisconnected(getRequestId(), mPlayerService);
            }
        };
    };

    public DlnaPlayerServiceCreator(Context context, int creatorId, String requestId,
            PlayerServiceManager.PlayerServiceListener listener) {
        super(context, creatorId, requestId, listener);
    }

    /**
     * Tries to start the player service.
     */
    @Override
    public void create() {
        Intent intent = new Intent(DLNA_SERVICE_INTENT_ACTION);
        intent.setComponent(new ComponentName(DLNA_SERVICE_PACKAGE_NAME,
                DLNA_SERVICE_CLASS_NAME));
        // A null result means the component could not be started; the bind below is still tried.
        if (getContext().startService(intent) == null) {
            Log.e("MediaProxyPlayerService", "Failed to start DLNA service!");
        }
        // BIND_AUTO_CREATE lets the bind create the service even if the start above failed.
        mBinded = getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tries to disconnect this player service.
     */
    @Override
    public void disconnect() {
        if (mBinded) {
            getContext().unbindService(mServiceConnection);
            // With the listener cleared, any later callback on this connection notifies nobody.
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

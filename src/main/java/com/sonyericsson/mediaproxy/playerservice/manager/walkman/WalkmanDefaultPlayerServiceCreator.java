package com.sonyericsson.mediaproxy.playerservice.manager.walkman;

import android.content.Context;

import com.draratro.walkman.media.proxy.creator.WmMediaServiceCreator;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceCreator;
import com.sonyericsson.mediaproxy.playerservice.manager.PlayerServiceManager;

/**
 * PlayerServiceCreator for the default walkman app.
 */
public class WalkmanDefaultPlayerServiceCreator extends PlayerServiceCreator {


    private static final boolean DOLOGGING = false;

    private WmMediaServiceCreator mCreator;
    private IPlayerService mPlayerService;

    private final WmMediaServiceCreator.Listener mServiceCreatorListener =
        new WmMediaServiceCreator.Listener() {

        @Override
        public void onServiceConnected(final WmMediaServiceCreator creator) {
            mCreator = creator;
            // The service object is built locally by the creator with this instance's id; no
            // binder is involved at this level.
            mPlayerService = mCreator.createServiceImpl(mPlayerServiceId);
            PlayerServiceManager.PlayerServiceListener listener = getListener();
            if (listener != null) {
                listener.onPlayerCreated(getRequestId(), mPlayerService);
            }
        }

        @Override
        public void onServiceDisconnected() {
            if (mCreator != null) {
                // The creator is told first, then the listener gets the last service. Both fields
                // are cleared only afterwards, so the listener still receives the non-null
                // reference.
                mCreator.notifyServerDied();
            }
            PlayerServiceManager.PlayerServiceListener listener = getListener();
            if (listener != null) {
                listener.onPlayerDisconnected(getRequestId(), mPlayerService);
            }
            mCreator = null;
            mPlayerService = null;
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
    public WalkmanDefaultPlayerServiceCreator(Context context, int creatorId,
            String requestId, PlayerServiceManager.PlayerServiceListener listener) {
        super(context, creatorId, requestId, listener);
    }

    @Override
    public void create() {
        // Only starts the connection. The service arrives later through mServiceCreatorListener.
        WmMediaServiceCreator.create(getContext(), mServiceCreatorListener);
    }

    @Override
    public void disconnect() {
        // Gated on mPlayerService rather than a bind flag, so it does nothing before connection or
        // after onServiceDisconnected. mCreator is set in the same callback, so it is non-null
        // here.
        if (mPlayerService != null) {
            mCreator.disconnect();
            setListener(null);
            mPlayerService = null;
        }
    }

    @Override
    public IPlayerService getPlayerService() {
        return mPlayerService;
    }
}

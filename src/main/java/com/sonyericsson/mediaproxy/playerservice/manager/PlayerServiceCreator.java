package com.sonyericsson.mediaproxy.playerservice.manager;

import android.content.Context;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

/**
 * The base class of PlayerService creator.
 * The disconnect() process is necessary to info the service to finish the
 * player service creation process.
 */
public abstract class PlayerServiceCreator {
    private final Context mContext;
    private final int mRequestId;
    /**
     * Protected so subclasses can read it directly. It may be null when no owner or cascade is
     * wanted.
     */
    protected final String mPlayerServiceId;
    /**
     * Not final because setListener can replace it after construction.
     */
    private PlayerServiceManager.PlayerServiceListener mListener;

    /**
     * Creates a player service creator instance.
     * @param context the application context. Must not be <code>null</code>.
     * @param requestId the request ID given from PlayerServiceManager.
     * @param playerServiceId possible playerServiceId to enable owner and cascades.
     *        If no such is wanted, use <code>null</code>.
     * @param listener Listener for callbacks
     * @throws IllegalArgumentException if parameter is <code>null</code>.
     */
    public PlayerServiceCreator(Context context, int requestId, String playerServiceId,
            PlayerServiceManager.PlayerServiceListener listener) {
        // Both checks run before any field is assigned, so a rejected argument leaves no partly
        // built creator.
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Listener not allowed to be null");
        }

        mContext = context;
        mRequestId = requestId;
        mPlayerServiceId = playerServiceId;
        mListener = listener;
    }

    /**
     * @return The request id that has been provided by the PlayerServiceManager.
     */
    public int getRequestId() {
        // PlayerServiceManager.find(int) matches this value to locate the creator to release.
        return mRequestId;
    }

    /**
     * Set listener
     * @param listener listener
     */
    public void setListener(PlayerServiceManager.PlayerServiceListener listener) {
        // Unlike the constructor, this setter does no null check. Subclasses reading getListener()
        // cannot assume a non-null result after this call.
        mListener = listener;
    }

    /**
     * Get listener
     * @return listener
     */
    protected PlayerServiceManager.PlayerServiceListener getListener() {
        return mListener;
    }

    /**
     * Returns the Context that the PlayerServiceCreator should use when
     * creating the PlayerService.
     * @return The Context.
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Initiates the PlayerService (creation) process.
     * If failed to create PlayerService a null shall be returned
     * to the Listener.
     */
    public abstract void create();

    /**
     * Disconnect the connection after finishing the player service creation process.
     */
    public abstract void disconnect();

    /**
     * Returns the Player service, which has been created from
     * the create() method. Use the method to check whether the
     * service creation process is available so that to prevent
     * disconnecting a NULL object in disconnect() method.
     *
     * It could return NULL if calling before create function is finished
     * or creation failed.
     *
     * @return Returns the Player Service
     */
    public abstract IPlayerService getPlayerService();

}

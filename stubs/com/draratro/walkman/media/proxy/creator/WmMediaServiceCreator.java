// Stand-in for the phone's Walkman media service client (com.draratro.walkman.media, not served by
// any registry). The Walkman music player service does not exist on this device, so a connection
// is never made: create() reports nothing and no player service is handed out.
package com.draratro.walkman.media.proxy.creator;

import android.content.Context;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

/**
 * Connects to the Walkman media service and creates player services on it.
 */
public class WmMediaServiceCreator {

    /**
     * Told when the Walkman media service connects or goes away.
     */
    public interface Listener {

        /**
         * @param creator The connected creator
         */
        void onServiceConnected(WmMediaServiceCreator creator);

        /**
         * Called when the service went away.
         */
        void onServiceDisconnected();
    }

    private WmMediaServiceCreator() {
    }

    /**
     * Starts connecting to the Walkman media service. Without the service the listener is never
     * called.
     * @param context A context
     * @param listener The listener to tell about the connection
     */
    public static void create(Context context, Listener listener) {
        // The Walkman media service is not installed: there is nothing to connect to.
    }

    /**
     * Creates a player service on the connected media service.
     * @param playerServiceId The id of the player service
     * @return The player service, or null without a connection
     */
    public IPlayerService createServiceImpl(String playerServiceId) {
        return null;
    }

    /**
     * Tells the creator that the media service died.
     */
    public void notifyServerDied() {
    }

    /**
     * Disconnects from the media service.
     */
    public void disconnect() {
    }
}

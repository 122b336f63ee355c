// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the service never connects, so no listener is ever told and no player is handed out.
package com.draratro.walkman.media;

import android.content.Context;

/**
 * Connection to the Walkman media service.
 */
public class MediaService {

    /**
     * Told when the media service connects or goes away.
     */
    public interface IMediaServiceListener {

        /**
         * @param service The connected service
         */
        void onConnected(MediaService service);

        /**
         * Called when the service went away.
         */
        void onDisconnected();
    }

    private MediaService() {
    }

    /**
     * Starts connecting to the media service. The service is not installed on this device, so the
     * listener is never called.
     * @param context A context
     * @param listener The listener to tell about the connection
     */
    public static void connect(Context context, IMediaServiceListener listener) {
        // The Walkman media service is not installed: there is nothing to connect to.
    }

    /**
     * Connects a player; the player listener is told through onConnected.
     * @param name The name of the player
     * @param listener The listener of the player
     */
    public void connectPlayer(String name, IPlayerListener listener) {
        // No service instance exists on this device, so no player is connected.
    }

    /**
     * Disconnects from the media service.
     */
    public void disconnect() {
        // Nothing is connected.
    }
}

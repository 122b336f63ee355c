package com.sonyericsson.album.video.player;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceConnectionHandler;

/**
 * Layer to access the {@link VideoPlayerServiceConnectionHandler} of the player activity.
 */
public interface PlayerServiceHandleable {

    /**
     * Gets the handler of the connection to the video player service.
     * @return The {@link VideoPlayerServiceConnectionHandler}
     */
    VideoPlayerServiceConnectionHandler getServiceConnectionHandler();

    /**
     * Accessor.
     */
    class Accessor {

        /**
         * Gets the connection handler of an object that implements {@link PlayerServiceHandleable}.
         * @param objectInstance The object, usually the activity
         * @return The handler, or null for a null object or one that does not implement this
         *         interface
         */
        public static VideoPlayerServiceConnectionHandler get(Object objectInstance) {
            if (objectInstance == null) {
                return null;
            }
            try {
                return ((PlayerServiceHandleable) objectInstance).getServiceConnectionHandler();
            } catch (ClassCastException e) {
                Logger.e("Activity does not implement PlayerServiceHandleable");
            }
            return null;
        }
    }
}

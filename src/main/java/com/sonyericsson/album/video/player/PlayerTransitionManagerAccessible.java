package com.sonyericsson.album.video.player;

import com.sonyericsson.album.video.common.Logger;

/**
 * Layer to access the {@link PlayerTransitionManager} of the player activity.
 */
public interface PlayerTransitionManagerAccessible {

    /**
     * Gets the {@link PlayerTransitionManager}.
     * @return The {@link PlayerTransitionManager}
     */
    PlayerTransitionManager getPlayerTransitionManager();

    /**
     * Accessor.
     */
    class Accessor {

        /**
         * Gets the transition manager of an object that implements
         * {@link PlayerTransitionManagerAccessible}.
         * @param objectInstance The object, usually the activity
         * @return The manager, or null for a null object or one that does not implement this
         *         interface
         */
        public static PlayerTransitionManager get(Object objectInstance) {
            if (objectInstance == null) {
                return null;
            }
            try {
                return ((PlayerTransitionManagerAccessible) objectInstance)
                        .getPlayerTransitionManager();
            } catch (ClassCastException e) {
                Logger.e("Activity does not implement PlayerTransitionManagerAccessible");
            }
            return null;
        }
    }
}

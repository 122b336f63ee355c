/*
 * Lets code fetch a PermissionManager from any object, normally an activity, that exposes one
 * through this interface.
 */
package com.sonyericsson.album.video.security;

import com.sonyericsson.album.video.common.Logger;

/**
 * Layer to access PermissionManager.
 */
public interface PermissionManagerAccessable {

    /**
     * Return PermissionManager.
     * @return PermissionManager
     */
    PermissionManager getPermissionManager();

    /**
     * Accessor.
     */
    class Accessor {

        /**
         * Returns null both for a null object and for one that does not implement this interface;
         * the second case is also logged.
         */
        public static PermissionManager get(Object objectInstance) {

            if (objectInstance == null) {
                return null;
            }

            try {
                return ((PermissionManagerAccessable) objectInstance).getPermissionManager();
            } catch (ClassCastException e) {
                Logger.e("Activity does not implement PermissionManager");
            }

            return null;
        }
    }
}

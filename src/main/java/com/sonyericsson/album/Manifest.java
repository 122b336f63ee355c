package com.sonyericsson.album;

/**
 * Permission names declared by the application.
 */
public final class Manifest {

    /**
     * Class containing access rights to resources.
     */
    public static final class permission {

        /**
         * Permission for internal broadcast messages.
         */
        public static final String INTERNAL_BROADCAST_MESSAGE =
                "com.sonyericsson.album.permission.INTERNAL_BROADCAST_MESSAGE";
    }

}

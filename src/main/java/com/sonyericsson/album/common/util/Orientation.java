package com.sonyericsson.album.common.util;

/**
 * Defines constants for orientation usage in Album.
 */
public interface Orientation {
    /**
     * Constant value for unknown rotation.
     */
    int ROTATE_AUTO = -1;

    /**
     * Constant value for no rotation.
     */
    int ROTATE_0 = 0;

    /**
     * Constant value for rotating 90 degrees.
     */
    int ROTATE_90 = 90;

    /**
     * Constant value for rotating 180 degrees.
     */
    int ROTATE_180 = 180;

    /**
     * Constant value for rotating 270 degrees.
     */
    int ROTATE_270 = 270;

}

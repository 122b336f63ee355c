package com.sonyericsson.album.util;

/**
 * Camera values used in various places.
 */
public class CameraUtil {
    /**
     * View 'over' the camera.
     */
    public static final int CAMERA_NEAR = 1;
    /**
     * View 'put away' from the camera.
     */
    public static final int CAMERA_FAR = 100;
    /**
     * Move bounding box/text box to the left.
     */
    public static final int CAMERA_LEFT = -1;
    /**
     * Move bounding box/texbox down.
     */
    public static final int CAMERA_BOTTOM = 1;
    /**
     * Move bounding box/texbox up.
     */
    public static final int CAMERA_TOP = -1;

    /**
     * Move bounding box/textbox to the right.
     */
    public static final int CAMERA_RIGHT = 1;
}

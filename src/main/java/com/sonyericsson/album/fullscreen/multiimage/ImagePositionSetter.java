package com.sonyericsson.album.fullscreen.multiimage;

import com.sonyericsson.scenic.Transform;

/**
 * To set dimension and depth for an image, then to apply that on the given Transform.
 */
public interface ImagePositionSetter {

    /**
     * Set image position.
     * @param trans the Transform to apply the position on.
     * @param scale the scale to set.
     * @param transX the trans in width in ogl coordinates.
     * @param transY the trans in height in ogl coordinates.
     * @param zPos the depth to place the image on.
     */
    void setImagePosition(Transform trans, float scale, float transX, float transY, float zPos);
}

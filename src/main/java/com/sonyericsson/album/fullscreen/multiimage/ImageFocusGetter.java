package com.sonyericsson.album.fullscreen.multiimage;

/**
 * An interface to use when focus is moved between images.
 * The position index returned corresponds to the position index that
 * a nodeloader (image/video) will produce when calling the getPosition()-method.
 */
public interface ImageFocusGetter {

    /**
     * Used when there is no next position to move the focus to.
     */
    final int INVALID_POSITION = -1;

    /**
     * The right side.
     * @return the position to shift focus to.
     */
    int getNextFocusRightPosition();

    /**
     * The left side.
     * @return the position to shift focus to.
     */
    int getNextFocusLeftPosition();

    /**
     * The "top" side.
     * @return the position to shift focus to.
     */
    int getNextFocusUpPosition();

    /**
     * The "bottom" side.
     * @return the position to shift focus to.
     */
    int getNextFocusDownPosition();

}

package com.sonyericsson.album.fullscreen.multiimage;

import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;

/**
 * Used to decouple the BorderDrawableController from the concrete view.
 */
public interface BorderDrawableSetter {

    /**
     * The depth the drawable will be placed on.
     */
    public static final float DEFAULT_Z_POSITION = 0.00004f;


    /**
     * set the border drawable.
     * @param uiDrawable the border ui drawable.
     * @param width the width of the view.
     * @param height the height of the view.
     */
    void setBorderUiDrawable(UiLayerDrawable uiDrawable, float width, float height);
}

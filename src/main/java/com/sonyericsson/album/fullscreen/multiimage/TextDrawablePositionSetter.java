package com.sonyericsson.album.fullscreen.multiimage;

import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;

/**
 * Used to decouple the positioning of a text drawable from the concrete view.
 */
public interface TextDrawablePositionSetter {

    /**
     * The depth the text drawable will be placed on if using the interface.
     */
    public static final float DEFAULT_Z_POSITION = 0.00005f;

    /**
     * set the position of the text drawable.
     * @param uiDrawable the text ui drawable.
     * @param width the width of the target surface of the ui drawable.
     * @param height the height of the target surface of the ui drawable.
     */
    void setTextUiDrawablePosition(UiLayerDrawable uiDrawable, float width, float height);
}

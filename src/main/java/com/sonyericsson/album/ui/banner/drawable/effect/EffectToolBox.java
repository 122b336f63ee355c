package com.sonyericsson.album.ui.banner.drawable.effect;

import android.graphics.RectF;

import com.sonyericsson.album.ui.banner.drawable.geometry.UiGeometry;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;

/**
 * The toolbox gives the effect responsible for a drawable the resources needed to manipulate a drawable.
 */
public interface EffectToolBox {

    /**
     * Layer orientation.
     */
    public static enum ScreenOrientation {
        /**
         * Portrait, if device is currently in portrait-mode.
         */
        PORTRAIT,
        /**
         * Landscape, if device is currently in landscape-mode.
         */
        LANDSCAPE
    }

    /**
     * Gets the material that holds the texture, atlas and uv data.
     * @return The material that holds the texture, atlas and uv data.
     */
    public UiMaterial getMaterial();

    /**
     * The current layer orientation (portrait/landscape).
     * @return The current layer orientation (portrait/landscape).
     */
    public ScreenOrientation getScreenOrientation();

    /**
     * Gets the visual rectangle of this drawable.
     * @return The visual rectangle of this drawable.
     */
    public RectF getVisualRect();

    /**
     * Gets the rectangle of this drawable (with no delta added).
     * @return The rectangle of this drawable (with no delta added).
     */
    public RectF getAssignedRect();

    /**
     * Gets the geometry that holds the vertex array and transformation information for this drawable.
     * @return The geometry that holds the vertex array and transformation information for this drawable.
     */
    public UiGeometry getUiGeometry();

    /**
     * Gets this effect's util.
     * @return This effect's util.
     */
    public EffectUtil getEffectUtil();

    /**
     * Gets the effect with a certain name if present.
     * @param name The name of the searched effect.
     * @return The named effect.
     */
    public Effect getEffect(String name);

    /**
     * Returns scroll position.
     * @return The current scroll position.
     */
    public float getScrollPosition();

}

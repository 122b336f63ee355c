package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Ray;

/**
 * Interface for icon overlays.
 */
public interface IconOverlay extends AccessibilityEventHandler {

    /**
     * Sets the dimension of this overlay icon.
     * @param width for the overlay icon.
     * @param height for the overlay icon.
     * @param zTranslation for the overlay icon.
     */
    void setDimension(float width, float height, float zTranslation);

    /**
     * Tells if the overlay icon are visible.
     * @return true if the overlay icon are visible.
     */
    boolean isVisible();

    /**
     * Sets the visibility of this overlay icon.
     * @param isVisible the visibility of this overlay.
     */
    void setVisible(boolean isVisible);

    /**
     * Tells if this overlay icon are pressed by the given Ray.
     * @param ray to test if hit the icon.
     * @return true if this overlay icon are pressed.
     */
    boolean isIconPressed(Ray ray);

    /**
     * Update overlay color between gray and loading-ish white color.
     * The white amount goes from 0: gray to 1: white.
     * @param progress from 0 to 1.
     */
    void updateColorAmount(float progress);

    /**
     * Called on touch down event when a finger hits the screen.
     * @param ray from touch event.
     */
    void onDown(Ray ray);

    /**
     * Called on touch up event when a finger is released from screen.
     */
    void onUp();

    /**
     * Called on touch scroll start event.
     */
    void onScrollStarted();

    /**
     * Remove the global references.
     */
    void destroy();

    /**
     * Returns root node for this overlay.
     * @return root scene node.
     */
    SceneNode getRoot();

    /**
     * Returns text which is associated with and should be played when
     * icon focused by accessibility.
     * @return TalkBack item.
     */
    String getTalkBackIconItem();
}

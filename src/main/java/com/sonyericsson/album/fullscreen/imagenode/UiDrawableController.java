package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;

/**
 * The interface for UiDrawableController.
 */
public abstract class UiDrawableController implements UiDrawable.LoadListener {

    /**
     * The listener for the UiDrawableController.
     */
    public static interface UiDrawableListener {

        /**
         * Called when the texture for the {@link UiDrawableController} is ready.
         *
         * @param controller The UiDrawableController that finished loading texture.
         */
        void onLoaded(UiDrawableController controller);
    }

    /**
     * Initializes the {@link UiDrawableController}.
     *
     * @param parentNode The parent for the {@link SceneNode} where the banner will be attached.
     * @param listener The listener to be notified when the texture content is available.
     */
    public abstract void init(SceneNode parentNode, UiDrawableListener listener);

    /**
     * Loads the texture(s) for the {@link UiDrawableController}.
     */
    public abstract void load();

    /**
     * Sets the position and size for the image.
     *
     * @param left The left edge of the image quad.
     * @param bottom The bottom edge of the image quad.
     * @param depth The depth value of the quad.
     * @param right The right edge of the image quad.
     * @param top The top edge of the image quad.
     * @param depth2 The depth value of the quad.
     */
    public abstract void resize(float left, float bottom, float depth, float right, float top, float depth2);

    /**
     * Calculates and updates dimension for the UiDrawable's Quad.
     *
     * @param worldWidth The width in world coordinates of the scene node in target mode.
     * @param padding The position of the banner.
     */
    public abstract void updateDimension(float worldWidth, Vector3 padding);

    /**
     * Sets whether the drawable is focused or not.
     *
     * @param focused <code>true</code> if the drawable is focused, else <code>false</code>.
     */
    public abstract void setFocus(boolean focused);

    /**
     * Destroys all the resources related to this controller.
     */
    public abstract void destroy();
}

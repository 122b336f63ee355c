package com.sonyericsson.album.ui.animation;

import com.sonyericsson.album.scenic.component.scroll.AnimationPath;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.math.Ray;

/**
 * A base implementation for providing animation effects to particular BaseItems.
 *
 * @param <T> the type of BaseItem
 */
public abstract class ItemInteractionAnimation<T extends UiItem> extends AnimationPath {
    private final ItemAnimationHelper mHelper;

    /**
     * Constructor.
     *
     * @param animationName A name for identifying the animation
     * @param helper A helper for removing the animation once it has finished
     */
    public ItemInteractionAnimation(String animationName, ItemAnimationHelper helper) {
        super(animationName, 1.0f);
        mHelper = helper;
    }

    /**
     * Per-frame work is left to subclasses; nothing runs on the path step.
     */
    @Override
    public void updatePath(float delta) {
        // Nothing to do here..
    }

    @Override
    public void stopAnimation(){
        // Subclasses that override stopAnimation must call this, or the path is never removed from
        // the animation list.
        super.stopAnimation();
        mHelper.removeAnimationPath(this);
    }

    /**
     * Set highlighted state for the pressed item.
     *
     * @param isHighlighted true is item should be highlighted otherwise false
     * @param item the highlighted item.
     */
    public abstract void setHighlighted(boolean isHighlighted, T item);

    /**
     * This is the focus method. The method is called when a view is focused.
     *
     * @param isFocused true if the item is in focus otherwise false
     * @param item the item that is focused
     * @param inAction true if in action
     */
    public abstract void setFocused(boolean isFocused, T item, boolean inAction);

    /**
     * Set selected.
     * This method is called when a view is selected.
     *
     * @param isSelected true if the item is selected else flase.
     * @param item the selected item
     */
    public abstract void setSelected(boolean isSelected, T item);

    /**
     * Reset.
     */
    public void reset() {
        // Not implemented here
    }

    /**
     * Test if a ray from animation does intersect the mesh.
     *
     * @param mesh the mesh that we intersect.
     * @param camera the camera used for screen intersection.
     * @param centerX the center x pos
     * @param centerY the center y pos
     * @param worldTransform the world transform to the mesh
     * @param hitPos output parameter for receiving the position of possible collitions.
     *
     * @return true if ray intersects mesh otherwise false
     */
    protected boolean intersectionTest(final Mesh mesh, Camera camera, float centerX, float centerY,
            Transform worldTransform, float[] hitPos) {
        Ray ray = new Ray();
        // Turns the screen position into a ray through the camera.
        camera.calculateHitRayScreen(centerX, centerY, ray);
        // -1 is treated as no hit. hitPos is only meaningful when this returns true.
        if (mesh.hitTest(ray, worldTransform.getMatrix(), null, hitPos) != -1) {
            return true;
        }
        return false;
    }
}

/*
 * Drives a ripple shader effect on grid items from their highlighted state, using the image-touch
 * shader from the shared shader resources. setHighlighted feeds controlRipple, which reacts only
 * when the pressed state flips. A press whose screen position hits the item's mesh starts or
 * restarts the ripple at the hit point. A release makes the base class finish the ripple quickly
 * and remove the animation after a delay. The stored item is where the base class attaches and
 * later restores the effect container.
 */
package com.sonyericsson.album.ui.animation.ripple;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.geometry.Mesh;

/**
 * Handles ripple animation on grid items.
 */
public class GridItemRippleAnimation extends BaseRippleAnimation<GridItem> {

    /**
     * Last pressed state; a call with the same state is ignored.
     */
    private boolean mPressed;

    /**
     * Item from the last state change, returned by getEffectItem.
     */
    private GridItem mItem;

    /**
     * Constructor.
     *
     * @param helper helper to manage items.
     * @param stuff default stuff.
     */
    public GridItemRippleAnimation(ItemAnimationHelper helper, DefaultStuff stuff) {
        // A null previous container means the finished ripple leaves the item with no effect
        // container.
        super(helper, null, stuff.getShaderResources().get(ShaderResources.ShaderId.IMAGE_TOUCH));
    }

    @Override
    protected UiItem getEffectItem() {
        return mItem;
    }

    @Override
    public void setHighlighted(boolean isHighlighted, GridItem item) {
        controlRipple(isHighlighted, item);
    }

    /**
     * Will change the running animation to running quick do completion, then quit and remove the animation.
     */
    public void fastFinishAnimation() {
        // Guard so a stop is scheduled only while a ripple is active.
        if (isAnimationRunning()) {
            fastForwardAnimationToCompletionAndQuit();
        }
    }

    private void controlRipple(boolean onPress, GridItem item) {
        // For example, true then true again runs the press branch once.
        if (mPressed != onPress) {
            mPressed = onPress;
            mItem = item;
            if (onPress) {
                Mesh hitMesh = item.getHitMesh();
                Camera camera = item.getRoot().findCamera();
                if (hitMesh != null && camera != null) {
                    // Receives the hit position from the ray test, used as the ripple's start
                    // point.
                    float[] hitPos = new float[2];
                    if (intersectionTest(hitMesh, camera, item.getDownX(), item.getDownY(), item.getWorldTransform(),
                            hitPos)) {
                        // A running ripple is restarted at the new point, and any pending delayed
                        // stop is cancelled.
                        if (isAnimationRunning()) {
                            restartRippleToMax(hitPos);
                        } else {
                            startRippleToMax(hitPos);
                        }
                    }
                }
            } else {
                // Finishes the ripple within 0.7 and stops the animation 700 ms later, if a ripple
                // effect exists.
                fastForwardAnimationToCompletionAndQuit();
            }
        }
    }

    @Override
    public void setFocused(boolean isFocused, GridItem item, boolean inAction) {
        // Not used
    }

    @Override
    public void setSelected(boolean isSelected, GridItem item) {
        // Not used
    }
}

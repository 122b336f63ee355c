/*
 * Turns press and release of a banner item into a ripple shader effect. setHighlighted hands each
 * state to controlRipple, which acts only when the pressed state changes. On press it casts a ray
 * from the item's recorded down position through the scene camera onto the item's hit mesh. On a
 * hit it starts the ripple at that point, or restarts it there if one is running. On release the
 * base class speeds the ripple to its end and stops the animation after a delay.
 */
package com.sonyericsson.album.ui.animation.ripple;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;
import com.sonyericsson.album.ui.banner.BannerUiItem;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Handles ripple animation on banner items.
 */
public class BannerItemRippleAnimation extends BaseRippleAnimation<BannerUiItem> {

    /**
     * Item from the last state change; getEffectItem returns it, so the base class attaches the
     * effect container to it and later restores it.
     */
    private BannerUiItem mItem;
    /**
     * Last pressed state seen, so repeated calls with the same state do nothing.
     */
    private boolean mPressed;

    /**
     * Constructor.
     *
     * @param helper helper to manage items.
     * @param stuff default stuff.
     * @param rippleShader the shader to use when rendering the ripple.
     */
    public BannerItemRippleAnimation(ItemAnimationHelper helper, DefaultStuff stuff,
            ShaderProgram rippleShader) {
        // With no previous container, restoreDefault sets the item's effect container back to null
        // when the ripple ends.
        super(helper, null, rippleShader);
    }

    @Override
    protected UiItem getEffectItem() {
        return mItem;
    }

    @Override
    public void setHighlighted(boolean isHighlighted, BannerUiItem item) {
        controlRipple(isHighlighted, item);
    }

    private void controlRipple(boolean onPress, BannerUiItem item) {
        // Only a change acts: two presses in a row start at most one ripple.
        if (mPressed != onPress) {
            mPressed = onPress;
            mItem = item;
            if (onPress) {
                Mesh hitMesh = item.getHitMesh();
                Camera camera = item.getRoot().findCamera();
                if (hitMesh != null && camera != null) {
                    // The hit test writes the hit x and y here; they become the ripple center as a
                    // Vector3 with z 0.
                    float[] hitPos = new float[2];
                    if (intersectionTest(hitMesh, camera, item.getDownX(), item.getDownY(),
                            item.getWorldTransform(), hitPos)) {
                        // A running ripple is moved to the new point and any pending delayed stop
                        // is cancelled.
                        if (isAnimationRunning()) {
                            restartRippleToMax(hitPos);
                        } else {
                            startRippleToMax(hitPos);
                        }
                    }
                }
            } else {
                // Release finishes the ripple within 0.7 and schedules stopAnimation after 700 ms;
                // if no ripple effect exists yet, nothing is scheduled.
                fastForwardAnimationToCompletionAndQuit();
            }
        }
    }

    /**
     * Will change the running animation to running quick do completion, then quit and remove the animation.
     */
    public void fastFinishAnimation() {
        // Without this check, a call when no ripple is running could still schedule a stop.
        if (isAnimationRunning()) {
            fastForwardAnimationToCompletionAndQuit();
        }
    }

    @Override
    public void setFocused(boolean isFocused, BannerUiItem item, boolean inAction) {
        // Not used
    }

    @Override
    public void setSelected(boolean isSelected, BannerUiItem item) {
        // Not used
    }
}

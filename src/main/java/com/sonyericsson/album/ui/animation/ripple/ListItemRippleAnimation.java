/*
 * Drives a ripple on a list row's preview image rather than on the row itself. Unlike the grid and
 * banner versions, every highlight call is acted on, with no check for a state change. The ray
 * uses the list item's down position but the preview's mesh, camera and world transform. A press
 * that hits starts or restarts the ripple at the hit point. Any other call finishes it quickly and
 * stops it after a delay. The container passed in is merged into the ripple's container and
 * restored when the ripple ends.
 */
package com.sonyericsson.album.ui.animation.ripple;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectContainer;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.geometry.Mesh;

/**
 * List ripple animation.
 */
public class ListItemRippleAnimation extends BaseRippleAnimation<ListUiItem> {

    /**
     * Preview of the last list item handled; the effect container is attached to it.
     */
    private GridItem mItem;

    /**
     * Constructor.
     *
     * @param helper helper to manage items.
     * @param stuff default stuff.
     * @param container already existing container to add effects to.
     */
    public ListItemRippleAnimation(ItemAnimationHelper helper, DefaultStuff stuff,
            ShaderEffectContainer container) {
        // The row's existing container joins the new ripple container, so its effects keep
        // rendering during the ripple and come back afterwards.
        super(helper, container, stuff.getShaderResources().get(ShaderResources.ShaderId.LIST_ITEM_TOUCH));
    }

    @Override
    protected UiItem getEffectItem() {
        return mItem;
    }

    @Override
    public void setHighlighted(boolean isHighlighted, ListUiItem item) {
        controlRipple(isHighlighted, item);
    }

    private void controlRipple(boolean onPress, ListUiItem item) {
        float[] hitPos = new float[2];
        GridItem preview = item.getPreviewItem();
        // With no preview, or no hit mesh or camera, the call does nothing, not even finishing a
        // running ripple.
        if (preview != null) {
            mItem = preview;
            Mesh hitMesh = preview.getHitMesh();
            Camera camera = preview.getRoot().findCamera();
            if (hitMesh != null && camera != null) {
                boolean hit = intersectionTest(hitMesh, camera, item.getDownX(), item.getDownY(),
                        preview.getWorldTransform(), hitPos);
                // A release, or a press that misses the preview, falls to the else branch.
                if (onPress && hit) {
                    if (isAnimationRunning()) {
                        restartRippleToMax(hitPos);
                    } else {
                        startRippleToMax(hitPos);
                    }
                } else {
                    // Speeds the ripple to finish within 0.7 and stops it 700 ms later, if a
                    // ripple effect exists.
                    fastForwardAnimationToCompletionAndQuit();
                }
            }
        }
    }

    @Override
    public void setFocused(boolean isFocused, ListUiItem item, boolean inAction) {
        // Not used
    }

    @Override
    public void setSelected(boolean isSelected, ListUiItem item) {
        // Not used
    }
}

/*
 * Scales a grid item down while it is selected or highlighted and lets it spring back when
 * released. Both setters go through modifySpring, which moves the inherited spring's attachment
 * point and marks the animation dirty so the base class steps the spring each frame.
 * updateTransform then turns the spring tip into a uniform x/y scale. Focus changes are ignored.
 */
package com.sonyericsson.album.ui.animation.spring;

import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;

public class GridSpringAnimation extends SpringInteractionAnimation<GridItem> {

    public static final float DEFAULT_PRESSED_SCALE_DOWN_FACTOR = 0.09f;
    private static final float SPRING_K = 100.0f;
    private static final float SPRING_FRICTION = 10.0f;
    private static final float DOWN_VELOCITY = 2.0f;

    public GridSpringAnimation(ItemAnimationHelper itemAnimationHelper) {
        super(itemAnimationHelper, SPRING_K, SPRING_FRICTION);
    }

    @Override
    public void setFocused(boolean focused, GridItem uiItem, boolean forced) {
        //GridItem does not support displaying focus and forced is not used.
    }

    @Override
    public void setSelected(boolean selected, GridItem uiItem) {
        modifySpring(selected, uiItem);
    }

    @Override
    public void setHighlighted(boolean highlighted, GridItem uiItem) {
        modifySpring(highlighted, uiItem);
    }

    @Override
    protected void updateTransform() {
        // A tip of 0.09 gives a scale of 0.91 in x and y; z is left at 1.
        float scaleFactor = 1.0f - mSpring.getSpringTip();
        pathTransform.setIdentity();
        pathTransform.scale(scaleFactor, scaleFactor, 1.0f);
    }

    private void modifySpring(boolean pressed, GridItem uiItem) {
        // Repeated calls with an unchanged state return early, so a held press neither restarts
        // the spring nor adds velocity again.
        if (mPressed != pressed) {
            mPressed = pressed;
            // Dirty flagged to call #update(SceneNode, float, float) method
            setDirty(true);
            if (pressed) {
                // Road-sign items shrink by half as much: a tip of 0.045 gives a scale of 0.955.
                float scaleDownFactor = uiItem.isRoadSign() ? DEFAULT_PRESSED_SCALE_DOWN_FACTOR
                        / 2 : DEFAULT_PRESSED_SCALE_DOWN_FACTOR;
                mSpring.setAttachmentPoint(scaleDownFactor);
                // Only the press path sets a velocity; on release the spring returns on its own
                // force.
                mSpring.updateVelocity(DOWN_VELOCITY);
            } else {
                mSpring.setAttachmentPoint(0.0f);
            }
        }
    }
}

/*
 * Scales a list row down while it is selected or highlighted and lets it spring back when
 * released, using the inherited spring. Both setters route to modifySpring, which moves the
 * spring's attachment point and flags the animation dirty so the base update steps it.
 * updateTransform maps the spring tip to a uniform x/y scale. Focus is ignored. The road-sign
 * check goes through the row's preview item.
 */
package com.sonyericsson.album.ui.animation.spring;

import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;

/**
 * {@link ListUiItem} specific {@link SpringInteractionAnimation} implementation. Sets scale
 * animation to the element's transform.
 */
public class ListSpringAnimation extends SpringInteractionAnimation<ListUiItem> {
    public static final float DEFAULT_PRESSED_SCALE_DOWN_FACTOR = 0.08F;
    private static final float SPRING_K = 100.0F;
    private static final float SPRING_FRICTION = 10.0F;
    private static final float DOWN_VELOCITY = 2.0F;

    public ListSpringAnimation(final ItemAnimationHelper itemAnimationHelper) {
        super(itemAnimationHelper, SPRING_K, SPRING_FRICTION);
    }

    @Override
    public void setFocused(boolean focused, ListUiItem uiItem, boolean forced) {
        //ListItem does not support displaying focus and forced is not used.
    }

    @Override
    public void setSelected(final boolean selected, final ListUiItem uiItem) {
        modifySpring(selected, uiItem);
    }

    @Override
    public void setHighlighted(final boolean highlighted, final ListUiItem uiItem) {
        modifySpring(highlighted, uiItem);
    }

    @Override
    protected void updateTransform() {
        // A tip of 0.08 gives a scale of 0.92; z stays at 1.
        final float scaleFactor = 1.0f - mSpring.getSpringTip();
        pathTransform.setIdentity();
        pathTransform.scale(scaleFactor, scaleFactor, 1.0f);
    }

    private void modifySpring(final boolean pressed, final ListUiItem uiItem) {
        // This guard stops duplicate state reports from re-kicking the spring.
        if (mPressed != pressed) {
            mPressed = pressed;
            // Dirty flagged to call #update(SceneNode, float, float) method
            setDirty(true);
            if (pressed) {
                // A null preview item falls back to the full factor. A road-sign preview uses
                // 0.04, which gives a scale of 0.96.
                float scaleDownFactor = uiItem.getPreviewItem() != null
                        && uiItem.getPreviewItem().isRoadSign()
                        ? DEFAULT_PRESSED_SCALE_DOWN_FACTOR / 2
                        : DEFAULT_PRESSED_SCALE_DOWN_FACTOR;
                mSpring.setAttachmentPoint(scaleDownFactor);
                mSpring.updateVelocity(DOWN_VELOCITY);
            } else {
                // Only the target returns to zero; the current stretch is kept, so the row eases
                // back from wherever it was.
                mSpring.setAttachmentPoint(0.0F);
            }
        }
    }
}

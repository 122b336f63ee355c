package com.sonyericsson.album.ui.animation.spring;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.physics.Spring;

/**
 * Abstract base class to prepare the spring for animation. Uses {@link Spring} during the
 * animation before/accordingly sending the scale of the animation to {@link #updateTransform()}.
 * @param <T> UiItem parameter
 */
public abstract class SpringInteractionAnimation<T extends UiItem> extends
        ItemInteractionAnimation<T> {
    /**
     * The tip rests at 0. Subclasses subtract it from 1 to get the scale.
     */
    protected final Spring mSpring;
    protected boolean mPressed;

    public SpringInteractionAnimation(final ItemAnimationHelper itemAnimationHelper,
            final float springK, final float springF) {
        super("PressedAnimation", itemAnimationHelper);
        mSpring = new Spring(springK, springF);
        // Looping keeps update() running every frame until stopAnimation(), since the spring has
        // no fixed duration.
        setLoop(true);
        // Starts unpressed with the spring at rest.
        reset();
    }

    @Override
    public void reset() {
        mPressed = false;
        mSpring.setAttachmentPoint(0.0f);
        mSpring.setStretch(0.0f);
    }

    @Override
    public void removed() {
        super.removed();
        // Reset after removal so a reused instance does not resume mid-spring.
        reset();
    }

    @Override
    protected void update(final SceneNode sceneNode, final float elapsedTime, final float dt) {
        mSpring.step(dt);

        updateTransform();
        // While pressed and settled, the animation keeps looping but stops marking itself dirty.
        setDirty(mSpring.isActive());

        // Stop once released and the spring has come to rest.
        if (!mPressed && !mSpring.isActive()) {
            stopAnimation();
        }
    }

    /**
     * Called when the {@link Spring} scale is calculated.
     */
    protected abstract void updateTransform();
}

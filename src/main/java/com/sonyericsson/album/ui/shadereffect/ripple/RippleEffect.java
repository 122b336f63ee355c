/*
 * Runs one touch ripple on a UiItem. enable() puts the stored shader on the item's effect material
 * and builds a RippleAnimation from the stored touch center, and updateRipple() then advances it
 * by each frame delta until it finishes. Call setShaderProgram before enable, since enable applies
 * whatever shader is held at that moment. restart and setPauseBeforeRestore only reach the
 * animation once enable has created it, but finishUp calls it directly, so it needs enable first.
 */
package com.sonyericsson.album.ui.shadereffect.ripple;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.shadereffect.ContainerEffect;
import com.sonyericsson.album.ui.shadereffect.ShaderEffect;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectId;
import com.sonyericsson.album.ui.shadereffect.ripple.animation.RippleAnimation;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Use this effect to create the ripple an item has when touched.
 *
 * @see UiItem
 */
public class RippleEffect extends ContainerEffect<UiItem> {
    private RippleAnimation mRippleAnimation;
    private ShaderProgram mProvidedShader;
    private boolean mIsEnabled;
    private Vector3 mTouchCenter;

    /**
     * Constructor.
     *
     * @param touchCenter The center of the touch point.
     */
    public RippleEffect(final Vector3 touchCenter) {
        mTouchCenter = touchCenter;
    }

    /**
     * Copy constructor.
     *
     * @param rippleEffect source.
     */
    public RippleEffect(final RippleEffect rippleEffect) {
        // Only the touch center reference is shared with the source; the shader, animation and
        // enabled flag start empty.
        mTouchCenter = rippleEffect.mTouchCenter;
    }

    @Override
    public void refresh(final ShaderEffect shaderEffect) {
        // Only a TOUCH effect is taken, and only its touch center; the cast relies on that id
        // belonging to RippleEffect.
        if (shaderEffect.getId().equals(getId())) {
            RippleEffect effect = (RippleEffect)shaderEffect;
            mTouchCenter = effect.mTouchCenter;
        }
    }

    @Override
    public ShaderEffectId getId() {
        return ShaderEffectId.TOUCH;
    }

    @Override
    protected void enable(final UiItem uiItem) {
        if (!mIsEnabled) {
            Material effectMaterial = uiItem.getEffectMaterial();
            if (effectMaterial != null) {
                effectMaterial.setShader(mProvidedShader);
            }
            // Each enable after a disable builds a new animation, replacing the one left behind.
            mRippleAnimation = new RippleAnimation(uiItem, mTouchCenter);
            mIsEnabled = true;
        }
    }

    @Override
    protected void disable() {
        if (mIsEnabled) {
            mIsEnabled = false;
            // The animation is kept, not cleared, so updateRipple, restart and finishUp can still
            // reach it after disable.
            mRippleAnimation.skipToEnd();
        }
    }

    @Override
    public void setShaderProgram(final ShaderProgram shader) {
        mProvidedShader = shader;
    }

    @Override
    public ShaderProgram getShaderProgram() {
        return mProvidedShader;
    }

    @Override
    public void updateRipple(final float delta) {
        if (mRippleAnimation != null && !mRippleAnimation.isFinished()) {
            mRippleAnimation.update(delta);
        }
    }

    @Override
    public void updateParallax(final float xAngle) {
        //Do nothing. RippleEffect has no parallax
    }

    public void finishUp(final float timeLeft) {
        mRippleAnimation.finishUp(timeLeft);
    }

    public void restart(final Vector3 touchCenter) {
        // Stored even when no animation exists yet, so the next enable starts the ripple from this
        // point.
        mTouchCenter = touchCenter;
        if (mRippleAnimation != null) {
            mRippleAnimation.restart(touchCenter);
        }
    }

    public void setPauseBeforeRestore(final boolean isPauseAtMaximum) {
        if (mRippleAnimation != null) {
            mRippleAnimation.setIsPauseAtMaximum(isPauseAtMaximum);
        }
    }
}

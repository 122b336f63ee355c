package com.sonyericsson.album.ui.animation.ripple;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.animation.DelayRunner;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectContainer;
import com.sonyericsson.album.ui.shadereffect.ripple.RippleEffect;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Base implementation for the ripple animation.
 *
 * @param <T> the type of BaseItem
 */
public abstract class BaseRippleAnimation<T extends UiItem> extends ItemInteractionAnimation<T> {

    private static final String RIPPLE_PRESSED_ANIMATION_NAME = "RipplePressedAnimation";
    /**
     * Milliseconds for the Handler delay. It matches the 0.7 passed to finishUp below.
     */
    private static final int FINISH_DURATION = 700;

    private ShaderEffectContainer mEffectContainer;
    private DelayRunner mDelayRunner;
    private boolean mIsRunning;
    private final ShaderEffectContainer mPreviousContainer;
    private RippleEffect mRippleEffect;
    private ShaderProgram mRippleShader;

    /**
     * Constructor.
     *
     * @param helper helper to manage items.
     * @param previousContainer already existing container to add effects to.
     * @param rippleShader the shader to use  when rendering the ripple.
     */
    public BaseRippleAnimation(ItemAnimationHelper helper, ShaderEffectContainer previousContainer,
            ShaderProgram rippleShader) {
        super(RIPPLE_PRESSED_ANIMATION_NAME, helper);
        mPreviousContainer = previousContainer;
        mRippleShader = rippleShader;
    }

    @Override
    public void stopAnimation() {
        // The item gets its previous container back before the helper removes this path.
        restoreDefault();
        super.stopAnimation();
    }

    @Override
    protected void update(SceneNode node, float currentTime, float deltaTime) {
        // After restoreDefault clears the container, ticks do nothing until a new start.
        if (mEffectContainer != null) {
            mEffectContainer.updateRipple(deltaTime);
        }
    }

    /**
     * Start the ripple to max.
     *
     * @param pos the pos to start at.
     */
    protected void startRippleToMax(float[] pos) {
        // Built once per run; while a container exists, a new start keeps the existing effect and
        // position.
        if (mEffectContainer == null) {
            mEffectContainer = new ShaderEffectContainer(mRippleShader);
            if (mPreviousContainer != null) {
                // Chaining the previous container keeps its effects rendering together with the
                // ripple.
                mEffectContainer.add(mPreviousContainer);
            }
            mRippleEffect = new RippleEffect(new Vector3(pos[0], pos[1], 0));
            mEffectContainer.add(mRippleEffect);
            // getEffectItem must be non-null here; subclasses set the item before starting.
            getEffectItem().setEffectContainer(mEffectContainer);
        }
        mIsRunning = true;
    }

    /**
     * Restart a running ripple.
     *
     * @param pos the position to start from.
     */
    protected void restartRippleToMax(float[] pos) {
        // Cancels a pending stop, so a new press during the finish phase is not torn down.
        if (mDelayRunner != null) {
            mDelayRunner.cancel();
        }
        if (mIsRunning) {
            mRippleEffect.restart(new Vector3(pos[0], pos[1], 0));
        } else {
            startRippleToMax(pos);
        }
    }

    /**
     * Will change the running animation to running quick do completion, then quit and remove the animation.
     */
    protected void fastForwardAnimationToCompletionAndQuit() {
        float totalTime = fastForwardAnimationToCompletion();
        // 0 means there is no effect to finish, so no stop is scheduled.
        if (totalTime > 0) {
            if (mDelayRunner != null) {
                mDelayRunner.cancel();
            }
            mDelayRunner = new DelayRunner(FINISH_DURATION);
            mDelayRunner.add(new Runnable() {
                @Override
                public void run() {
                    stopAnimation();
                }
            }).startCountDown();
        }
    }

    /**
     * Will change the active animations to rapidly run do completion.
     *
     * @return the time it will take to finish the animation
     */
    protected float fastForwardAnimationToCompletion() {
        // restoreDefault does not clear mRippleEffect, so after the first run this never returns
        // 0.
        if (mRippleEffect == null) {
            return 0;
        }
        mRippleEffect.setPauseBeforeRestore(false);
        mRippleEffect.finishUp(0.7f);
        return 0.7f;
    }

    /**
     * Will restore the effect item to its previous container.
     */
    protected void restoreDefault() {
        // Prevents a pending stop from running again after this restore.
        if (mDelayRunner != null) {
            mDelayRunner.cancel();
        }
        if (getEffectItem() != null) {
            getEffectItem().setEffectContainer(mPreviousContainer);
        }
        // Dropping the container makes the next start build a new container and effect.
        mEffectContainer = null;
        mIsRunning = false;
    }

    /**
     * Will return true if an animation is currently active.
     *
     * @return true if an animation is active
     */
    protected boolean isAnimationRunning() {
        return mIsRunning;
    }

    /**
     * Get effect item.
     *
     * @return the item to attach the ripple to.
     */
    protected abstract UiItem getEffectItem();
}

package com.sonyericsson.album.ui.shadereffect.ripple.animation;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.animation.ControllableAnimation;
import com.sonyericsson.album.ui.animation.uniform.Vec4UniformAnim;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;

/**
 * Animates a touch ellipse spreading out that add a grey tone to the pictures when touched.
 */
public class RippleAnimation extends ControllableAnimation {

    /**
     * The grey fade-in (0.2 s) and the ellipse (1.5 s) start together. The fade-out starts only
     * when both are done, at 1.5 s, and ends at 2.5 s, inside the 2.7 s TIME.
     */
    private static final float TO_GREY_TIME = 0.2f;
    private static final float TO_NO_GREY_TIME = 1.0f;
    private static final float TIME = 2.7f;
    private static final float CIRCLE_TIME = 1.5f;
    private static final Vector4 sGreyTone = new Vector4(0.2f, 0.2f, 0.2f, 0f);
    private static final Vector4 sNoTone = new Vector4(0.0f, 0.0f, 0.0f, 0.0f);
    private Vec4UniformAnim mGreyAnimation;
    private EllipseAnimation mEllipseAnimation;
    private Vec4UniformAnim mNoGreyAnimation;
    private boolean mIsPauseAtMaximum;

    /**
     * Creates a new instance of the RippleAnimation class.<br>
     * The whole animation will last 2.7 seconds.<br>
     *
     * @param uiItem The target item that is affected by the animation.
     * @param touchCenter The center of the first touch point.
     */
    public RippleAnimation(final UiItem uiItem, final Vector3 touchCenter) {
        super(TIME);
        mGreyAnimation = new GreyToneAnimation(uiItem, TO_GREY_TIME, sNoTone, sGreyTone);
        mNoGreyAnimation = new GreyToneAnimation(uiItem, TO_NO_GREY_TIME, sGreyTone, sNoTone);
        mEllipseAnimation = new EllipseAnimation(CIRCLE_TIME, uiItem, touchCenter);
        // Clears the uniforms so the item shows no grey or ellipse left over from before until the
        // first update.
        resetUniforms();
        // By default the ripple holds at full size until told to continue.
        mIsPauseAtMaximum = true;
    }

    /**
     * Resets all shader uniforms. This should be called before the animation is started so that the
     * old values are discarded.
     */
    public void resetUniforms() {
        // mNoGreyAnimation is not reset separately because it writes the same grey uniform.
        mGreyAnimation.resetUniform();
        mEllipseAnimation.resetUniforms();
    }

    /**
     * Restarts the animation, and updates the ellipse center location.
     *
     * @param touchCenter The new center position of the ellipse.
     */
    public void restart(final Vector3 touchCenter) {
        // Every child is restarted, because a finished child would otherwise be skipped in
        // onUpdate.
        super.restart();
        mGreyAnimation.restart();
        mNoGreyAnimation.restart();
        mEllipseAnimation.restart(touchCenter);
    }

    /**
     * Control if the animation should stop when the ellipse is full size, or continue the animation
     * to remove the grey tone. Resume the animation when calling this method with false, will also
     * resume the animation even if the animation is at max and pauses the animation, to begin
     * fading out.
     *
     * @param isPauseAtMaximum If true, pauses at maximum size. If false, continue the animation and
     * resumes if the animation is paused.
     * @See {@link #finishUp(float)}
     */
    public void setIsPauseAtMaximum(final boolean isPauseAtMaximum) {
        mIsPauseAtMaximum = isPauseAtMaximum;
        if (!mIsPauseAtMaximum) {
            // Turning pausing off also resumes at once. Turning it on takes effect the next time
            // the maximum is reached.
            resume();
        }
    }

    @Override
    protected void onFirstUpdate() {
        resetUniforms();
    }

    @Override
    protected void onLastUpdate() {
        // Clears the grey tone and hides the ellipse once the whole animation ends.
        resetUniforms();
    }

    @Override
    protected void onUpdate(final float controllableTotalTimeProgress,
            final float controllableProgress, final float timeSinceLastUpdate,
            final float animationTotalTimeProgress) {
        if (!mGreyAnimation.isFinished()) {
            mGreyAnimation.update(timeSinceLastUpdate);
        }

        if (!mEllipseAnimation.isFinished()) {
            mEllipseAnimation.update(timeSinceLastUpdate);
        }

        // At full size, either hold there or advance the fade-out, depending on the flag.
        if (isRippleAtMaximum()) {
            if (mIsPauseAtMaximum) {
                pause();
            } else {
                mNoGreyAnimation.update(timeSinceLastUpdate);
            }
         }
    }

    private boolean isRippleAtMaximum() {
        return mEllipseAnimation.isFinished() && mGreyAnimation.isFinished();
    }
}

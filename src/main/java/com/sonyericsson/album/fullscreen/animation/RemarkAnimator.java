package com.sonyericsson.album.fullscreen.animation;

import android.os.Handler;

import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.RemarkNode;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * In this class we use our own animation paths {@link RemarkAnimationPath}
 * and {@link FadeAnimationPath}, both based on {@link AnimationPathBase}. <P>
 *
 * The {@link RemarkNode} consists of 2 materials; dot and effect,
 * and both materials animate with different conditions. <P>
 *
 * Therefore the animation paths work directly on the {@link Material}s of the
 * dot and effect nodes of the {@link RemarkNode}.
 */
public class RemarkAnimator {
    /**
     * Centre of the effect in the shader's u_RemarkCenter; initAnimation() writes it to both
     * components.
     */
    private static final float EFFECT_CENTER = 0.5f;
    private static final float DEFAULT_ALPHA = 0.5f;
    private static final long FADE_OUT_DELAY = 2000;
    private static final long FADE_IN_DELAY = 0;
    private final MaterialController mMaterialController;
    private final RemarkNode mRemarkNode;
    private final GeometryNode mDotNode;
    private final GeometryNode mEffectNode;
    private final Material mDotMaterial;
    private final Material mEffectMaterial;

    /**
     * Shader uniform ids are registered once per class load, and every instance shares them.
     */
    private static final int u_Radius = ShaderMapping.addCustomMapping("u_Radius");
    private static final int u_RemarkCenter = ShaderMapping.addCustomMapping("u_RemarkCenter");

    private final AnimationPathController mAnimationPathController =
            new AnimationPathController(false);

    private final Handler mFadeAnimationDelayedHandler = new Handler();
    private FadeAnimationPath mFadeAnimationPath;
    private RemarkAnimationPath mRemarkAnimationPath;

    /**
     * The constructor.
     * Set up variables and animation.
     *
     * @param materialController The material controller to use.
     * @param remarkNode the remark node
     */
    public RemarkAnimator(final MaterialController materialController, final RemarkNode remarkNode) {
        mMaterialController = materialController;
        mRemarkNode = remarkNode;
        // The controller stays attached to the node until destroy() removes it.
        mRemarkNode.addController(mAnimationPathController);
        mDotNode = mRemarkNode.getDotNode();
        mEffectNode = mRemarkNode.getEffectNode();

        mDotMaterial = mDotNode.getMaterial();
        mEffectMaterial = mEffectNode.getMaterial();

        initAnimation();
    }

    /**
     * Sets up the 2 material's alpha of the animator associated with the {@link RemarkNode}.
     */
    public void initAnimation() {
        // Two separate alpha channels: the remark loop drives alpha (starts at 0), and the fade
        // path drives second alpha (starts at 1).
        mMaterialController.setAlpha(mDotMaterial, 0);
        mMaterialController.setSecondAlpha(mDotMaterial, 1);
        mMaterialController.setAlpha(mEffectMaterial, 0);
        mMaterialController.setSecondAlpha(mEffectMaterial, 1);
        mRemarkNode.setTextTransparency(0);
        final CustomUniform customUniform = mEffectNode.getCustomUniform(u_RemarkCenter);
        customUniform.setVector2(EFFECT_CENTER, EFFECT_CENTER);
    }

    /**
     * Starts {@link RemarkAnimationPath}.
     */
    public void startRemarkAnimation() {
        // Stopping first keeps at most one remark path attached to the controller.
        stopRemarkAnimation();
        mRemarkAnimationPath = new RemarkAnimationPath();
        mAnimationPathController.addAnimationPath(mRemarkAnimationPath);
        // Looping is enabled before the path starts, so the 2000 ms cycle repeats until
        // stopRemarkAnimation().
        mRemarkAnimationPath.setLoop(true);
        mRemarkAnimationPath.startAnimation();
    }

    /**
     * Stops {@link RemarkAnimationPath}.
     */
    public void stopRemarkAnimation() {
        if (mRemarkAnimationPath != null) {
            mRemarkAnimationPath.stopAnimation();
            mAnimationPathController.removeAnimationPath(mRemarkAnimationPath);
            mRemarkAnimationPath = null;
        }
    }

    /**
     * Starts {@link FadeAnimationPath}.
     * @param fadeIn If true, start fade in; if false, fade out.
     */
    public void startFadeAnimation(final boolean fadeIn) {
        float alpha;
        // The start value lets a reversal continue from the visible alpha. updatePath maps
        // progress p to p for a fade in and to 1 - p for a fade out. Example: a fade in stopped at
        // 0.3 becomes a fade out starting at 0.7, which shows 0.3 again.
        if (mFadeAnimationPath != null) {
            alpha = mFadeAnimationPath.getAlpha();
            if (!fadeIn) {
                alpha = 1f - alpha;
            }
        } else {
            alpha = 0f;
        }

        // The alpha must be read before this call, because stopping clears mFadeAnimationPath.
        stopFadeAnimation();
        mFadeAnimationPath = new FadeAnimationPath(fadeIn);
        mAnimationPathController.addAnimationPath(mFadeAnimationPath);

        mFadeAnimationPath.startAnimation(mFadeAnimationPath.getNormalDuration(), alpha, 1f);
    }

    /**
     * Schedules to run the {@link FadeAnimationPath} to fade in or out.
     * @param fadeIn If true, start fade in; if false, fade out.
     */
    public void scheduleFadeAnimation(final boolean fadeIn) {
        // A fade out waits 2000 ms. A fade in still goes through the handler with a zero delay, so
        // it never runs synchronously.
        final long delay = fadeIn ? FADE_IN_DELAY : FADE_OUT_DELAY;
        // Repeated calls are not merged; each posts its own runnable, and they run in turn.
        mFadeAnimationDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startFadeAnimation(fadeIn);
            }
        }, delay);
    }

    /**
     * Remove schedule for {@link FadeAnimationPath}.
     */
    public void unscheduleFadeAnimation() {
        // A null token removes every pending runnable on this handler. The handler is private, so
        // only scheduled fades are affected.
        mFadeAnimationDelayedHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops {@link FadeAnimationPath}.
     */
    public void stopFadeAnimation() {
        if (mFadeAnimationPath != null) {
            mFadeAnimationPath.stopAnimation();
            mAnimationPathController.removeAnimationPath(mFadeAnimationPath);
            mFadeAnimationPath = null;
        }
    }

    /**
     * Get the current alpha of the fade animator.
     * @return The current alpha or 0 if fade animator is not running.
     */
    public float getFadeAnimationAlpha() {
        if (mFadeAnimationPath != null) {
            return mFadeAnimationPath.getAlpha();
        }
        return 0;
    }

    /**
     * Stops and removes {@link FadeAnimationPath} and {@link RemarkAnimationPath},
     * and also removes the controller associated with {@link RemarkNode}.
     */
    public void destroy() {
        // Unscheduling stops a pending runnable from adding a new fade path after the controller
        // has been removed from the node.
        stopRemarkAnimation();
        stopFadeAnimation();
        unscheduleFadeAnimation();
        mRemarkNode.removeController(mAnimationPathController);
    }

    /**
     * Fade in or fade out animation.
     */
    private class FadeAnimationPath extends AnimationPathBase {
        private static final float DURATION_MILLIS = 500;
        private final boolean mFadeIn;
        private float mAlpha;

        /**
         * The constructor.
         * Set up variables.
         *
         * @param fadeIn If true, start fade in; if false, fade out.
         */
        public FadeAnimationPath(final boolean fadeIn) {
            super(FadeAnimationPath.class.getSimpleName(), DURATION_MILLIS);
            mFadeIn = fadeIn;
            // The value before the first update: 0 for a fade in, 1 for a fade out.
            mAlpha = mFadeIn ? 0f : 1f;
        }

        @Override
        public void updatePath(final SceneNode node, final float progress) {
            // Updates for any node other than mRemarkNode are ignored.
            if (mRemarkNode == node) {
                mAlpha = mFadeIn ? progress : 1f - progress;
                mRemarkNode.setTextTransparency(mAlpha);
                mMaterialController.setSecondAlpha(mDotMaterial, mAlpha);
                mMaterialController.setSecondAlpha(mEffectMaterial, mAlpha);
            }
        }

        /**
         * Get the current alpha of the fade animator.
         * @return The current alpha.
         */
        public float getAlpha() {
            return mAlpha;
        }
    }

    /**
     * Animation for the dot and effect nodes of the {@link RemarkNode}.
     */
    private class RemarkAnimationPath extends AnimationPathBase {
        public static final float DURATION_MILLIS = 2000;
        private static final float DOT_FADE_IN_STATE_START = 0.2f;
        private static final float DOT_FADE_IN_STATE_END = 0.6f;
        private static final float DOT_FADE_OUT_STATE_START = 0.6f;
        private static final float DOT_FADE_OUT_STATE_END = 1.0f;
        private static final float EFFECT_FADE_OUT_AND_SCALE_UP_STATE_START = 0.6f;
        private static final float EFFECT_FADE_OUT_AND_SCALE_UP_STATE_END = 0.9f;

        private static final float EFFECT_SCALE_UP_RATIO = 0.5f;

        /**
         * The constructor.
         * Set up variables.
         */
        public RemarkAnimationPath() {
            super(RemarkAnimationPath.class.getSimpleName(), DURATION_MILLIS);
        }

        @Override
        public void updatePath(final SceneNode node, final float progress) {
            // getFadeAnimationAlpha() is 0 when no fade path exists or when it is fully faded out.
            // In that case the loop leaves the dot and effect alphas as they are.
            if (getFadeAnimationAlpha() == 0) {
                return;
            }

            if (mRemarkNode == node) {
                updateDotAnimationPath(progress);
                updateEffectAnimationPath(progress);
            }
        }

        /**
         * Dot alpha over one loop: 0 before 0.2, rising to DEFAULT_ALPHA by 0.6, then falling back
         * toward 0 by 1.0. Progress at or above 1.0 falls to the else branch and sets
         * DEFAULT_ALPHA.
         */
        private void updateDotAnimationPath(final float progress) {
            if (progress < DOT_FADE_IN_STATE_START) {
                mMaterialController.setAlpha(mDotMaterial, 0);
            } else if (DOT_FADE_IN_STATE_START <= progress
                    && progress < DOT_FADE_IN_STATE_END) {
                final float convertedProgress = MathUtil.convertValueInRange(progress,
                        DOT_FADE_IN_STATE_START, DOT_FADE_IN_STATE_END);
                mMaterialController.setAlpha(mDotMaterial, convertedProgress * DEFAULT_ALPHA);
            } else if (DOT_FADE_OUT_STATE_START <= progress
                    && progress < DOT_FADE_OUT_STATE_END) {
                final float convertedProgress = MathUtil.convertValueInRange(progress,
                        DOT_FADE_OUT_STATE_START, DOT_FADE_OUT_STATE_END);
                mMaterialController
                        .setAlpha(mDotMaterial, DEFAULT_ALPHA - convertedProgress * DEFAULT_ALPHA);
            } else {
                mMaterialController.setAlpha(mDotMaterial, DEFAULT_ALPHA);
            }
        }

        /**
         * The effect shows only while progress is in [0.6, 0.9); outside that range its radius and
         * alpha are 0.
         */
        private void updateEffectAnimationPath(final float progress) {
            if (EFFECT_FADE_OUT_AND_SCALE_UP_STATE_START <= progress
                    && progress < EFFECT_FADE_OUT_AND_SCALE_UP_STATE_END) {
                final float convertedProgress = MathUtil.convertValueInRange(progress,
                        EFFECT_FADE_OUT_AND_SCALE_UP_STATE_START,
                        EFFECT_FADE_OUT_AND_SCALE_UP_STATE_END);
                final CustomUniform effectNodeCustomUniform =
                        mEffectMaterial.getCustomUniform(u_Radius);
                effectNodeCustomUniform.setFloat(convertedProgress * EFFECT_SCALE_UP_RATIO);
                // Alpha reaches 0 at the end of the window only because EFFECT_SCALE_UP_RATIO
                // equals DEFAULT_ALPHA (0.5 - 1 * 0.5). Changing either constant alone leaves a
                // non-zero alpha before the reset to 0.
                mMaterialController.setAlpha(mEffectMaterial,
                        DEFAULT_ALPHA - convertedProgress * EFFECT_SCALE_UP_RATIO);
            } else {
                mEffectMaterial.getCustomUniform(u_Radius).setFloat(0f);
                mMaterialController.setAlpha(mEffectMaterial, 0f);
            }

        }
    }
}

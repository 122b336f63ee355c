/*
 * Cross-fades banner drawables: the next drawable fades in and, when a previous one exists, the
 * previous fades out at the same time. start chooses a single setup (no previous) or a dual setup,
 * then positions the next drawable and starts its effects. A drawable is either a DrawableWrapper
 * holding IMAGE and TEXT parts or a single UiLayerDrawable of one type; the helpers resolve each
 * part and act only on parts that are also EffectToolBox or UiLayerDrawable. The effects the
 * transition waits on are added as dependents of a TransitionTracker, which reports onFinished
 * once its count drops to zero. When no effect could be tracked, onFinished is reported at once.
 * stop reports onNextReleasable and detaches the tracker's listener.
 */
package com.sonyericsson.album.ui.banner.transition;

import com.sonyericsson.album.ui.banner.drawable.DrawableWrapper;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable.Type;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.ui.banner.drawable.effect.Effect;
import com.sonyericsson.album.ui.banner.drawable.effect.EffectToolBox;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeInEffect;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeOutEffect;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeScrollEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Fade based {@link ScrollDependentTransition} for banners.
 */
public class BannerTransition implements ScrollDependentTransition {

    /**
     * Used when the previous drawable has no part that can fade out, so the next one appears
     * immediately.
     */
    private static final int ZERO_TRANSITION_TIME = 0;
    /**
     * Fade-in duration when there is no previous drawable.
     */
    private static final int SINGLE_TRANSITION_TIME = 100;
    /**
     * Shared duration of the simultaneous fade-out and fade-in.
     */
    private static final int DUAL_TRANSITION_TIME = 1000;

    /**
     * Null selects the single transition; otherwise it is faded out.
     */
    private final UiDrawable mPrevious;
    private final UiDrawable mNext;

    /**
     * Counts the fade effects that must end before onFinished is reported.
     */
    private final TransitionTracker mTracker;
    private final TransitionListener mListener;

    /**
     * Creates a new {@link BannerTransition} instance for the provided {@link UiDrawable}s,
     * which will perform either a single or dual {@link UiDrawable} transition.
     *
     * @param previous The {@link UiDrawable} to fade out.
     * @param next The {@link UiDrawable} to fade in.
     * @param listener To be triggered when the transition is finished or when the previous
     * {@link UiDrawable} can be released.
     */
    public BannerTransition(UiDrawable previous, UiDrawable next, TransitionListener listener) {
        mPrevious = previous;
        mNext = next;
        mListener = listener;
        // Forwards the tracker's finish to the transition's listener; after stop the tracker no
        // longer calls it.
        mTracker = new TransitionTracker(new TransitionTrackerListener() {
            @Override
            public void onFinished() {
                mListener.onFinished();
            }
        });
    }

    @Override
    public void start(float offset) {
        // With no previous drawable, only the next one fades in.
        if (mPrevious == null) {
            setupSingleTransition();
        } else {
            setupDualTransition();
        }

        // Places the next drawable at the given offset on its second axis before its effects
        // start.
        mNext.move(0, offset, 0);
        mNext.startEffects();
    }

    @Override
    public void stop() {
        // Reported even when the fades have not completed, before tracking is cut off.
        mListener.onNextReleasable();
        mTracker.stop();
    }

    @Override
    public boolean isOngoing() {
        // Ongoing for as long as the tracker is not finished.
        return !mTracker.isFinished();
    }

    private void setupSingleTransition() {
        // Only the fade-in effects are returned, so the scroll effects created alongside them are
        // not tracked.
        List<Effect> effects = setupBannerDrawableFade(mNext, SINGLE_TRANSITION_TIME);
        if (!effects.isEmpty()) {
            for (Effect effect : effects) {
                effect.addDependent(mTracker);
            }
        }

        // With no IMAGE or TEXT part able to fade, nothing would ever count down, so the
        // transition finishes right away.
        if (mTracker.getCount() == 0) {
            mListener.onFinished();
        }
    }

    private void setupDualTransition() {
        // no fade in for previous since it will fade out...
        disableFadeInEffect(mPrevious, Type.IMAGE);
        disableFadeInEffect(mPrevious, Type.TEXT);

        // start fade out for previous
        List<Effect> outEffects = fadeOutBannerDrawable(mPrevious, DUAL_TRANSITION_TIME);
        if (!outEffects.isEmpty()) {
            for (Effect effect : outEffects) {
                // Only the previous drawable's fade-outs gate completion in the dual case.
                effect.addDependent(mTracker);
                effect.onLoad(); // force the effect to load
            }

            // next fades in as previous fades out
            setupBannerDrawableFade(mNext, DUAL_TRANSITION_TIME);
        } else {
            // instant transition
            setupBannerDrawableFade(mNext, ZERO_TRANSITION_TIME);
        }
        // Shifts the previous drawable by a tiny amount along z so the two drawables are separated
        // in depth.
        mPrevious.getTransform().translate(0, 0, -0.0001f);

        if (mTracker.getCount() == 0) {
            mListener.onFinished();
        }
    }

    private void disableFadeInEffect(UiDrawable uiDrawable, Type type) {
        // Resolves the IMAGE or TEXT part; a missing part leaves nothing to disable.
        uiDrawable = getDrawable(uiDrawable, type);
        if (uiDrawable == null) {
            return; // Drawable does not exist, nothing to do
        }

        Effect effect = getEffect(uiDrawable, FadeInEffect.NAME);
        if (effect != null) {
            effect.disable();
        }
    }

    /**
     * Collects at most two fade-outs, one per part type that exists and can take effects.
     */
    private static List<Effect> fadeOutBannerDrawable(UiDrawable uiDrawable, int transitionTime) {
        List<Effect> effects = new ArrayList<Effect>();
        Effect fadeOut = fadeOut(uiDrawable, transitionTime, Type.IMAGE);
        if (fadeOut != null) {
            effects.add(fadeOut);
        }
        fadeOut = fadeOut(uiDrawable, transitionTime, Type.TEXT);
        if (fadeOut != null) {
            effects.add(fadeOut);
        }
        return effects;
    }

    private static Effect fadeOut(UiDrawable uiDrawable, int transitionTime, Type type) {
        uiDrawable = getDrawable(uiDrawable, type);
        if (uiDrawable == null) {
            return null; // Drawable does not exist, nothing to do
        }

        // remove fade scroll effect
        removeEffect(uiDrawable, FadeScrollEffect.NAME);

        EffectToolBox toolBox = getToolBox(uiDrawable);
        // A part that is not an EffectToolBox gets no fade-out and is not counted.
        if (toolBox == null) {
            return null;
        }

        // add fade out
        FadeOutEffect effect = new FadeOutEffect(toolBox, transitionTime);
        addEffect(uiDrawable, effect);

        return effect;
    }

    private static void removeEffect(UiDrawable drawable, String name) {
        Effect effect = getEffect(drawable, name);
        if (effect != null && drawable instanceof UiLayerDrawable) {
            ((UiLayerDrawable)drawable).removeEffect(effect);
        }
    }

    /**
     * Mirrors fadeOutBannerDrawable for fade-ins, returning at most one effect per part type.
     */
    private static List<Effect> setupBannerDrawableFade(UiDrawable uiDrawable, int transitionTime) {
        List<Effect> effects = new ArrayList<Effect>();
        Effect fadeIn = setupFade(uiDrawable, transitionTime, Type.IMAGE);
        if (fadeIn != null) {
            effects.add(fadeIn);
        }
        fadeIn = setupFade(uiDrawable, transitionTime, Type.TEXT);
        if (fadeIn != null) {
            effects.add(fadeIn);
        }
        return effects;
    }

    private static Effect setupFade(UiDrawable uiDrawable, int transitionTime, Type type) {
        uiDrawable = getDrawable(uiDrawable, type);
        if (uiDrawable == null) {
            return null;
        }

        EffectToolBox toolBox = getToolBox(uiDrawable);
        if (toolBox == null) {
            return null;
        }

        FadeInEffect effect = new FadeInEffect(toolBox, transitionTime);
        addEffect(uiDrawable, effect);

        // Each faded-in part also receives its own scroll-dependent fade.
        FadeScrollEffect scrollEffect = new FadeScrollEffect(toolBox);
        addEffect(uiDrawable, scrollEffect);

        // Links the scroll effect to the fade-in the same way the tracker is linked to the effects
        // it follows.
        effect.addDependent(scrollEffect);
        return effect;
    }

    private static Effect getEffect(UiDrawable drawable, String name) {
        // Drawables that are not an EffectToolBox report no effects.
        if (drawable instanceof EffectToolBox) {
            return ((EffectToolBox)drawable).getEffect(name);
        }
        return null;
    }

    private static UiDrawable getDrawable(UiDrawable drawable, Type type) {
        // A wrapper returns its part of that type, which may be null. A layer drawable returns
        // itself only when its type matches: a TEXT layer asked for IMAGE yields null. Any other
        // drawable yields null.
        if (drawable instanceof DrawableWrapper) {
            return ((DrawableWrapper)drawable).getDrawable(type);
        } else if (drawable instanceof UiLayerDrawable) {
            if (((UiLayerDrawable)drawable).getType() == type) {
                return drawable;
            }
        }
        return null;
    }

    private static EffectToolBox getToolBox(UiDrawable uiDrawable) {
        // Returns the drawable itself when it also implements EffectToolBox, and null otherwise.
        if (uiDrawable != null && uiDrawable instanceof EffectToolBox) {
            return (EffectToolBox)uiDrawable;
        }
        return null;
    }

    private static void addEffect(UiDrawable uiDrawable, Effect effect) {
        // Only layer drawables accept effects; for any other drawable the call has no effect.
        if (uiDrawable instanceof UiLayerDrawable) {
            ((UiLayerDrawable)uiDrawable).addEffect(effect);
        }
    }

}

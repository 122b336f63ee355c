package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * This class is able to control expand button and scroll/visible animation of the target view. Set
 * {@linkplain #setEnable(boolean)} false to disable on click action of the expand button and hide
 * expand button.
 */
public class ExpandController {
    private static final int FADE_IN_ANIMATION_START_OFFSET = 0;
    /**
     * Fade-in runs 0 to 60 ms and fade-out 60 to 120 ms, both inside the 200 ms scroll.
     */
    private static final int FADE_OUT_ANIMATION_START_OFFSET = 60;
    private static final long FADE_ANIMATION_DURATION_MSEC = 60;
    private static final long SCROLL_ANIMATION_DURATION_MSEC = 200;

    /**
     * The callback method is called when expand view become change.
     */
    public interface OnExpandListener {
        /**
         * Called when the view is expanded/collapsed.
         *
         * @param expand If true view is expanded else collapsed.
         * @param byUser If true the change was requested by clicking the expand button.
         */
        void onExpand(boolean expand, boolean byUser);
    }

    /**
     * Change expand view method.
     */
    public enum ExpandType {
        /**
         * Scroll animation.
         */
        SCROLL,

        /**
         * Visibility.
         */
        VISIBILITY
    }

    private final ImageView mExpandButton;
    private final View mExpandButtonSelector;
    private final View mExpandTarget;
    private final View mScrollTarget;
    private final View.OnLayoutChangeListener mLayoutChangeListener;
    private final OnExpandListener mOnExpandListener;
    private final Context mContext;
    private final ExpandType mExpandType;
    private final int mExpandedResouceIconId;
    private final int mExpandedContentDescriptionId;
    private final int mClosedResouceIconId;
    private final int mClosedContentDescriptionId;
    private final AccessibilityManager mAccessibilityManager;

    /**
     * Stays null until the expand target has a non-zero height.
     */
    private ScrollAnimation mScrollAnimation;
    private boolean mIsExpanded;
    private boolean mIsEnable;
    private Animation mFadeinAnimation;
    private Animation mFadeoutAnimation;
    private final ScrollAnimation.OnAnimationListener mAnimationListener =
            new ScrollAnimation.OnAnimationListener() {

        @Override
        public void onAnimationEnd(boolean expand) {
            setExpandButtonIcon(expand);
        }

        @Override
        public void onAnimationStart(boolean onscreen) {
            // do nothing.
        }
    };

    /**
     * Create an instance with specified parameters. Parameters are not allowed to be null, if null
     * {@linkplain IllegalArgumentException} will be thrown.
     *
     * @param context Context used to get AccessibilityManager
     * @param expandType Change to expand animation type SCROLL or VISIBILITY.
     * @param expandButton A view to change expand or collapsed on click action.
     * @param expandTarget A view to expand or collapsed.
     * @param scrollTarget a view to animate if enable is true.(For example scroll animation, will
     *            show at header position and hide at offscreen).
     * @param expandButtonSelector A view to show selector effect.
     * @param expandedResouceIconId Expand icon id will be used if expand.
     * @param expandedContentDescriptionId Expand content description id.
     * @param closedResouceIconId Collapsed icon id will be used if collapsed.
     * @param closedContentDescriptionId Collapsed content description id.
     * @param listener Expand change listener.
     * @param isInitialExpand The initial expand state.
     */
    public ExpandController(Context context,
            ExpandType expandType,
            final ImageView expandButton,
            View expandTarget,
            View scrollTarget,
            View expandButtonSelector,
            int expandedResouceIconId,
            int expandedContentDescriptionId,
            int closedResouceIconId,
            int closedContentDescriptionId,
            OnExpandListener listener,
            boolean isInitialExpand) {
        // Only these four are checked; scrollTarget and expandButtonSelector are dereferenced
        // below without a check.
        if (context == null || expandButton == null
                || expandTarget == null || expandType == null) {
            throw new IllegalArgumentException("parameter should not be null");
        }
        mContext = context;
        mExpandType = expandType;
        mExpandButton = expandButton;
        mExpandButtonSelector = expandButtonSelector;
        mExpandTarget = expandTarget;
        mScrollTarget = scrollTarget;
        // Y 0 is the expanded position. setIsExpanded moves the target down when it starts
        // collapsed.
        mScrollTarget.setY(0);
        mOnExpandListener = listener;
        mExpandedResouceIconId = expandedResouceIconId;
        mExpandedContentDescriptionId = expandedContentDescriptionId;
        mClosedResouceIconId = closedResouceIconId;
        mClosedContentDescriptionId = closedContentDescriptionId;
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);

        // Clicks go to the selector view, not the button image, and are ignored while disabled.
        mExpandButtonSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsEnable) {
                    return;
                }
                if (mIsExpanded) {
                    expand(false, true);
                } else {
                    expand(true, true);
                }
            }
        });

        // Must run before createScrollAnimation, which reads mIsExpanded. It also forces enabled
        // state and notifies the listener with byUser false.
        setIsExpanded(isInitialExpand);

        if (mExpandType.equals(ExpandType.SCROLL)) {
            // Returns without creating anything if layout has not happened yet; the layout
            // listener retries.
            createScrollAnimation();

            mLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top,
                        int right, int bottom, int oldLeft,
                        int oldTop, int oldRight, int oldBottom) {
                    // Reacts only to height changes. The first real height creates the animations
                    // and moves to the current state; later ones only update the scroll length.
                    if ((oldBottom - oldTop) != (bottom - top)) {
                        if (mScrollAnimation == null) {
                            createScrollAnimation();
                            startScrollAnimation(mIsExpanded);
                        } else {
                            mScrollAnimation.setMaxScrollLength(mExpandTarget.getHeight());
                        }
                    }
                }

            };
            mExpandTarget.addOnLayoutChangeListener(mLayoutChangeListener);
        } else {
            mLayoutChangeListener = null;
        }
    }

    /**
     * Remove listeners.
     */
    public void destroy() {
        // Detaches both listeners this controller added; the controller should not be used
        // afterwards.
        if (mLayoutChangeListener != null) {
            mExpandTarget.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mExpandButtonSelector.setOnClickListener(null);
    }

    /**
     * Set false if you want to disallow expand or scroll animation.
     *
     * @param enable If enable is true expand or scroll animation will be visible and the expand
     *            action ie. the on click on expand button and will be acceptable, otherwise not
     *            visible expand button and move to collapsed position.
     */
    public void setEnable(boolean enable) {
        if (enable == mIsEnable) {
            return;
        }

        if (enable) {
            setExpandButtonVisibility(true);
        } else {
            setExpandButtonVisibility(false);
            // Disabling also collapses, reported as not by the user.
            expand(false, false);
        }
        mIsEnable = enable;
    }

    /**
     * Expand or collapse expand view.
     *
     * @param expand Set true to expand, otherwise collapse.
     */
    public void expand(boolean expand) {
        expand(expand, false);
    }

    private void setExpandButtonIcon(boolean expand) {
        if (expand) {
            // An icon id of 0 or less clears both image and description. A description id of -1
            // keeps the current description.
            if (mExpandedResouceIconId > 0) {
                mExpandButton.setImageResource(mExpandedResouceIconId);
                if (mExpandedContentDescriptionId != -1) {
                    mExpandButton.setContentDescription(
                            mContext.getString(mExpandedContentDescriptionId));
                }
            } else {
                mExpandButton.setImageDrawable(null);
                mExpandButton.setContentDescription("");
            }
        } else {
            if (mClosedResouceIconId > 0) {
                mExpandButton.setImageResource(mClosedResouceIconId);
                if (mClosedContentDescriptionId != -1) {
                    mExpandButton.setContentDescription(
                            mContext.getString(mClosedContentDescriptionId));
                }
            } else {
                mExpandButton.setImageDrawable(null);
                mExpandButton.setContentDescription("");
            }
        }
    }

    private void setExpandViewVisibility(boolean expand) {
        if (expand) {
            mExpandTarget.setVisibility(View.VISIBLE);
            setExpandButtonIcon(true);
        } else {
            // SCROLL uses INVISIBLE so the target keeps its height for the scroll length;
            // VISIBILITY uses GONE.
            mExpandTarget.setVisibility(isExpandTypeScroll() ? View.INVISIBLE : View.GONE);
            setExpandButtonIcon(false);
        }
    }

    private void createScrollAnimation() {
        if (!isExpandTypeScroll()) {
            return;
        }
        // A zero height means layout has not completed, so the scroll distance is unknown.
        if (mExpandTarget.getHeight() == 0) {
            // Expand target view height is zero.
            // Layout did not complete so create scroll animation and fade animation after
            // complete of layout.
            return;
        }
        createFadeAnimation();

        mScrollAnimation = new ScrollAnimation(mScrollTarget,
                mExpandTarget.getHeight(), mIsExpanded, mAnimationListener);
        mScrollAnimation.setDuration(SCROLL_ANIMATION_DURATION_MSEC);
        mScrollAnimation.setInterpolator(new DecelerateInterpolator());
        setExpandViewVisibility(mIsExpanded);
    }

    private void startScrollAnimation(boolean isExpand) {
        // Does nothing until the animations exist. expand() still records the new state, and the
        // layout listener applies it later.
        if (mScrollAnimation == null || mFadeinAnimation == null
                || mFadeoutAnimation == null) {
            return;
        }

        if (isExpand) {
            // The target must be visible before fading in. Fade-out hides it in the fade listener
            // when it ends.
            mExpandTarget.setVisibility(View.VISIBLE);
            mExpandTarget.startAnimation(mFadeinAnimation);
        } else {
            mExpandTarget.startAnimation(mFadeoutAnimation);
        }
        mScrollAnimation.startAnimation(isExpand);
    }

    private boolean isExpandTypeScroll() {
        return mExpandType.equals(ExpandType.SCROLL);
    }

    private void expand(boolean expand, boolean animate) {
        // With touch exploration on, the view is always kept expanded and the button stays hidden.
        if (mAccessibilityManager.isTouchExplorationEnabled()) {
            expand = true;
        }

        // No change means no animation and no listener call.
        if (expand == mIsExpanded) {
            return;
        }

        if (isExpandTypeScroll()) {
            startScrollAnimation(expand);
        } else {
            setExpandViewVisibility(expand);
        }

        if (mOnExpandListener != null) {
            // The second argument is true only for expand button clicks.
            mOnExpandListener.onExpand(expand, animate);
        }
        mIsExpanded = expand;
    }

    private void createFadeAnimation() {
        // Created once and reused for every expand or collapse.
        if (mFadeinAnimation != null && mFadeoutAnimation != null) {
            return;
        }

        mFadeinAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeinAnimation.setStartOffset(FADE_IN_ANIMATION_START_OFFSET);
        mFadeinAnimation.setDuration(FADE_ANIMATION_DURATION_MSEC);
        mFadeoutAnimation = new AlphaAnimation(1.f, 0.f);
        mFadeoutAnimation.setStartOffset(FADE_OUT_ANIMATION_START_OFFSET);
        mFadeoutAnimation.setDuration(FADE_ANIMATION_DURATION_MSEC);

        Animation.AnimationListener fadeAnimationlistener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // No use.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // No use.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end of fade-out changes visibility; fade-in leaves the target visible.
                if (animation.equals(mFadeoutAnimation)) {
                    mExpandTarget.setVisibility(View.INVISIBLE);
                }
            }
        };
        mFadeinAnimation.setAnimationListener(fadeAnimationlistener);
        mFadeoutAnimation.setAnimationListener(fadeAnimationlistener);
    }

    /**
     * Applies a state without animation and always re-enables the controller.
     */
    private void setIsExpanded(boolean isExpand) {
        if (mAccessibilityManager.isTouchExplorationEnabled()) {
            isExpand = true;
        }
        setExpandButtonVisibility(true);
        mIsEnable = true;
        setExpandViewVisibility(isExpand);

        if (isExpandTypeScroll()) {
            if (!isExpand) {
                // Collapsed means the scroll target sits one target height down. It stays at 0 if
                // the height is still 0.
                mScrollTarget.setY(mExpandTarget.getHeight());
            }
        }

        if (mOnExpandListener != null) {
            mOnExpandListener.onExpand(isExpand, false);
        }
        mIsExpanded = isExpand;
    }

    private void setExpandButtonVisibility(boolean isShow) {
        // Touch exploration always hides the button and its selector.
        if (mAccessibilityManager.isTouchExplorationEnabled()) {
            isShow = false;
        }

        if (isShow) {
            mExpandButton.setVisibility(View.VISIBLE);
            mExpandButtonSelector.setVisibility(View.VISIBLE);
        } else {
            mExpandButton.setVisibility(View.GONE);
            mExpandButtonSelector.setVisibility(View.GONE);
        }
    }
}

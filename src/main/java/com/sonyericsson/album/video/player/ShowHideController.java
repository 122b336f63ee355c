/*
 * Schedules and performs the showing and hiding of the video player overlay: the controller view,
 * an optional extra view that follows it, a separately toggled reverse view, the action bar and
 * the system status and navigation bars. Most request methods only post messages to
 * ShowHideHandler. The handler first drops pending messages that conflict, then
 * ShowHideHandlerTask runs the private show and hide steps on the handler's thread.
 * initPlayerModeDisplay and hideActionBarWithoutAnimation act directly instead. Each private hide
 * method returns early while mEnableHide is false, which enableHide forces whenever touch
 * exploration is on, and the end of every fade-out asks the listener to clear the background.
 */
package com.sonyericsson.album.video.player;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.widget.SystemUiVisibilitySetter;

import java.lang.ref.WeakReference;

/**
 * Define the common UI behaviour.
 */
public final class ShowHideController {

    /**
     * Message codes for ShowHideHandler; ShowHideHandlerTask.handleMessage maps each to its steps,
     * and clear removes all seven.
     */
    private static final int MSG_HIDE = 0;

    private static final int MSG_HIDE_CONTROLLER = 1;

    private static final int MSG_HIDE_NAVIGATION_MENU = 2;

    private static final int MSG_HIDE_EXTRA_REVERSE = 3;

    private static final int MSG_SHOW = 4;

    private static final int MSG_SHOW_EXTRA_REVERSE = 5;

    private static final int MSG_SHOW_NAVIGATION_MENU = 6;

    /**
     * Duration in milliseconds of both fade animations and of the alpha animator in
     * startAlphaAnimation.
     */
    private static final long ANIMATION_TIME = 175;

    /**
     * Controller overlay found under the root view; setRootView replaces it, and isShowing reads
     * its visibility as the state of the whole overlay.
     */
    private PlayerControllerView mControllerView;

    private final ActionBarController mActionBarController;

    private final Activity mActivity;

    private final Animation mFadeInAnimation;

    private final Animation mFadeOutAnimation;

    private final AccessibilityManager mAccessibilityManager;

    private final ShowHideHandler mShowHideHandler;

    private final OnShowHideListener mOnShowHideListener;

    private final ShowHideHandlerTask mShowHideHandlerTask = new ShowHideHandlerTask();

    private View mRootView;

    /**
     * Optional view shown and hidden together with the controller view; null means none.
     */
    private View mExtraTargetView;

    /**
     * Optional view toggled only by the extra-reverse requests, independently of the controller;
     * while null those requests change nothing.
     */
    private View mExtraReverseToggleTargetView;

    /**
     * When false, the four private hide methods (controller, action bar, navigation bars, reverse
     * view) return without change; show steps ignore it, and initPlayerModeDisplay hides the
     * system bars regardless.
     */
    private boolean mEnableHide;

    /**
     * onShow and onRequestBackGroundSettings come from showControllerView,
     * onRequestBackGroundSettings also from showExtraReverseView, onHide from hideControllerView,
     * and onRequestBackGroundClear at the end of any fade-out and from initPlayerModeDisplay while
     * playing.
     */
    interface OnShowHideListener {
        void onShow();

        void onHide();

        void onHideAnimationEnd();

        void onRequestBackGroundSettings();

        void onRequestBackGroundClear();
    }

    /**
     * Holds its task only weakly, so queued and delayed messages do not keep the task and its
     * enclosing controller reachable; if the task is gone the message is dropped. It runs on the
     * Looper of the thread that creates it.
     */
    private static class ShowHideHandler extends Handler {

        private final WeakReference<ShowHideHandlerTask> mTask;

        private ShowHideHandler(final ShowHideHandlerTask task) {
            if (task == null) {
                throw new IllegalArgumentException("Task should not be null.");
            }
            mTask = new WeakReference<ShowHideHandlerTask>(task);
        }

        @Override
        public void handleMessage(final Message message) {
            ShowHideHandlerTask task = mTask.get();
            if (task != null) {
                task.handleMessage(message);
            }
            super.handleMessage(message);
        }

        /**
         * Removes every pending show and hide message, including the reverse-view ones.
         */
        private void clear() {
            removeMessages(MSG_HIDE);
            removeMessages(MSG_HIDE_CONTROLLER);
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            removeMessages(MSG_HIDE_EXTRA_REVERSE);
            removeMessages(MSG_SHOW_EXTRA_REVERSE);
            removeMessages(MSG_SHOW_NAVIGATION_MENU);
            removeMessages(MSG_SHOW);
        }

        /**
         * Removing pending hides first means only the latest delay counts: hide(3000) followed by
         * hide(500) hides once, after 500 ms. A pending MSG_SHOW is not removed.
         */
        private void hide(final int delayMillis) {
            removeMessages(MSG_HIDE);
            removeMessages(MSG_HIDE_CONTROLLER);
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            sendEmptyMessageDelayed(MSG_HIDE, delayMillis);
        }

        /**
         * Posts the controller and action-bar hide and the navigation hide as two messages with
         * the same delay, so hideNavigation can later reschedule the navigation part alone.
         */
        private void hidePlayController(final int delayMillis) {
            removeMessages(MSG_HIDE);
            removeMessages(MSG_HIDE_CONTROLLER);
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            sendEmptyMessageDelayed(MSG_HIDE_CONTROLLER, delayMillis);
            sendEmptyMessageDelayed(MSG_HIDE_NAVIGATION_MENU, delayMillis);
        }

        private void hideNavigation(final int delayMillis) {
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            sendEmptyMessageDelayed(MSG_HIDE_NAVIGATION_MENU, delayMillis);
        }

        private void hideExtraReverseTargetView(final int delayMillis) {
            removeMessages(MSG_HIDE_EXTRA_REVERSE);
            sendEmptyMessageDelayed(MSG_HIDE_EXTRA_REVERSE, delayMillis);
        }

        /**
         * Cancels pending hides so a delayed hide posted earlier cannot undo this show; the
         * reverse-view messages are left alone.
         */
        private void show() {
            removeMessages(MSG_HIDE);
            removeMessages(MSG_HIDE_CONTROLLER);
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            sendEmptyMessage(MSG_SHOW);
        }

        /**
         * Shows at once and schedules a full hide 3000 ms later; any later show or hide request
         * removes that scheduled hide.
         */
        private void showAndDelayedHide() {
            removeMessages(MSG_HIDE);
            removeMessages(MSG_HIDE_CONTROLLER);
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            sendEmptyMessage(MSG_SHOW);
            sendEmptyMessageDelayed(MSG_HIDE, 3000L);
        }

        private void showExtraReverseTargetView() {
            removeMessages(MSG_HIDE_EXTRA_REVERSE);
            sendEmptyMessage(MSG_SHOW_EXTRA_REVERSE);
        }

        private void showNavigation() {
            removeMessages(MSG_HIDE_NAVIGATION_MENU);
            sendEmptyMessage(MSG_SHOW_NAVIGATION_MENU);
        }
    }

    private class ShowHideHandlerTask {

        /**
         * MSG_HIDE and MSG_SHOW act on the controller, the action bar (animated) and the system
         * bars; MSG_HIDE_CONTROLLER skips the bars, the remaining codes act on one part each, and
         * unknown codes are ignored.
         */
        private void handleMessage(final Message message) {
            switch (message.what) {
                case MSG_HIDE:
                    hideControllerView();
                    hideActionBar(true);
                    hideNavigationMenu();
                    break;
                case MSG_HIDE_CONTROLLER:
                    hideControllerView();
                    hideActionBar(true);
                    break;
                case MSG_HIDE_NAVIGATION_MENU:
                    hideNavigationMenu();
                    break;
                case MSG_HIDE_EXTRA_REVERSE:
                    hideExtraReverseView();
                    break;
                case MSG_SHOW:
                    showControllerView();
                    showActionBar(true);
                    showNavigationMenu();
                    break;
                case MSG_SHOW_EXTRA_REVERSE:
                    showExtraReverseView();
                    break;
                case MSG_SHOW_NAVIGATION_MENU:
                    showNavigationMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Constructor
     * 
     * @param activity The activity.
     * @param actionBarController The ActionBar controller.
     * @param rootView The root view.
     * @param onShowHideListener listener that handles Show Hide event.
     */
    ShowHideController(final Activity activity, final ActionBarController actionBarController,
            final View rootView, OnShowHideListener onShowHideListener) {
        if (activity == null || actionBarController == null || rootView == null) {
            throw new IllegalArgumentException("parameters are not allowed to be null");
        }

        mActivity = activity;
        mActionBarController = actionBarController;
        mOnShowHideListener = onShowHideListener;

        // Must be set before enableHide below, which reads the touch exploration state from it.
        mAccessibilityManager = (AccessibilityManager)activity
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        mShowHideHandler = new ShowHideHandler(mShowHideHandlerTask);
        // The same two Animation objects are started on every view that fades in or out.
        mFadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.overlay_fade_in);
        mFadeInAnimation.setDuration(ANIMATION_TIME);

        mFadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.overlay_fade_out);
        mFadeOutAnimation.setDuration(ANIMATION_TIME);
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // no-op
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no-op
            }

            // Fires at the end of every fade-out, the reverse view's included, to ask for the
            // background to be cleared.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mOnShowHideListener != null) {
                    mOnShowHideListener.onRequestBackGroundClear();
                }
            }
        });

        enableHide(true);
        setRootView(rootView);
    }

    /**
     * Binds a root view and its controller; a repeated call with the same root does nothing. On a
     * new root, the old root gets its system bars shown again and the old controller's animation
     * is cleared and it is set GONE before the new controller is looked up.
     */
    private void setRootView(final View rootView) {
        if (rootView == null) {
            throw new IllegalArgumentException("root view is not allowed to be null");
        }
        if (mRootView != rootView) {
            if (mRootView != null) {
                setStatusBarAndNavibarVisibility(mActivity, mRootView, true, true);
            }
            mRootView = rootView;

            if (mControllerView != null) {
                mControllerView.clearAnimation();
                mControllerView.setVisibility(View.GONE);
            }
            // The found view must be a PlayerControllerView or the cast throws.
            mControllerView = (PlayerControllerView)rootView.findViewById(R.id.controller_view);
            if (mControllerView == null) {
                throw new IllegalArgumentException("controller view is not found");
            }
        }
    }

    /**
     * Sets extra target view.
     * 
     * @param targetView the target view.
     */
    void setExtraTargetView(final View targetView) {
        mExtraTargetView = targetView;
    }

    /**
     * Sets extra reverse toggle target view.
     * 
     * @param targetView the reverse toggle target view.
     */
    void setExtraReverseToggleTargetView(final View targetView) {
        mExtraReverseToggleTargetView = targetView;
    }

    /**
     * Cancel show/hide request.
     */
    void cancelShowHideRequest() {
        // Drops all pending show and hide messages, such as the 3000 ms hide posted by
        // showAndDelayedHide; what is already on screen stays as it is.
        mShowHideHandler.clear();
    }

    /**
     * Request to hide all the UI elements.
     * 
     * @param delayMillis The delay in milliseconds before hiding.
     */
    void hide(final int delayMillis) {
        mShowHideHandler.hide(delayMillis);
    }

    /**
     * Request to hide play controller and action bar.
     * 
     * @param delayMillis The delay in milliseconds before hiding.
     */
    void hidePlayController(final int delayMillis) {
        mShowHideHandler.hidePlayController(delayMillis);
    }

    /**
     * Request to hide navigation.
     * 
     * @param delayMillis The delay in milliseconds before hiding.
     */
    void hideNavigation(final int delayMillis) {
        mShowHideHandler.hideNavigation(delayMillis);
    }

    /**
     * Request to hide reverse play button.
     * 
     * @param delayMillis The delay in milliseconds before hiding.
     */
    void hideExtraReverseTargetView(final int delayMillis) {
        mShowHideHandler.hideExtraReverseTargetView(delayMillis);
    }

    /**
     * Request to show all the UI elements.
     */
    void show() {
        mShowHideHandler.show();
    }

    /**
     * Request to show all the UI elements with delayed hide.
     */
    void showAndDelayedHide() {
        // Only playback that is playing, not seeking and not winding gets the 3000 ms auto-hide;
        // paused, seeking or winding playback shows the overlay and leaves it up. With no
        // controller view it also auto-hides.
        if (mControllerView == null) {
            mShowHideHandler.showAndDelayedHide();
        } else if (mControllerView.isPlaying() && !mControllerView.isSeeking()) {
            if (mControllerView.isWinding()) {
                mShowHideHandler.show();
            } else {
                mShowHideHandler.showAndDelayedHide();
            }
        } else {
            mShowHideHandler.show();
        }
    }

    /**
     * Request to show extra reverse target view.
     */
    void showExtraReverseTargetView() {
        mShowHideHandler.showExtraReverseTargetView();
    }

    /**
     * Request to show navigation.
     */
    void showNavigation() {
        mShowHideHandler.showNavigation();
    }

    /**
     * Checks whether the all UI elements are showing.
     * 
     * @return true if showing.
     */
    boolean isShowing() {
        // INVISIBLE, as set by hideControllerView, counts as not showing, so the whole overlay is
        // judged by this one view.
        return mControllerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Checks whether the reverse target view is showing.
     *
     * @return true if it is showing.
     */
    boolean isShowExtraReverseView() {
        return mExtraReverseToggleTargetView != null
                && mExtraReverseToggleTargetView.getVisibility() == View.VISIBLE;
    }

    /**
     * Checks whether the hide function is enable or disable.
     * 
     * @return true if is enable.
     */
    boolean isHideEnabled() {
        return mEnableHide;
    }

    /**
     * Sets whether hide function is possible or not.
     * 
     * @param enable true to allow hiding the UI. Ignored while touch exploration is enabled.
     */
    void enableHide(final boolean enable) {
        // The touch exploration state is read only at call time: enableHide(true) stores false
        // while it is on, and a later change of that state has no effect until the next call.
        mEnableHide = mAccessibilityManager.isTouchExplorationEnabled() ? false : enable;
    }

    /**
     * Initializes the player mode screen. This application is going to work as a immersive
     * application. That means no status bar / no navigation bar.
     * </p>
     */
    void initPlayerModeDisplay() {
        // Paints both bars black, then hides the status and navigation bars with
        // requiresUserInteraction false.
        changeStatusBarColor(Color.BLACK);
        setStatusBarAndNavibarVisibility(mActivity, mRootView, false, false);
        // Only an initialized controller decides the overlay: while playing it asks for the
        // background to be cleared, and when paused or with hiding disabled it shows controls,
        // action bar without animation and system bars right away instead of through the handler.
        if (mControllerView != null && mControllerView.isInitialized()) {
            boolean isPlaying = mControllerView.isPlaying();
            if (isPlaying && mOnShowHideListener != null) {
                mOnShowHideListener.onRequestBackGroundClear();
            }
            if (!isPlaying || !isHideEnabled()) {
                showControllerView();
                showActionBar(false);
                showNavigationMenu();
            }
        }
        // With touch exploration on, a show is also posted through the handler, even when the
        // branch above did not run.
        if (mAccessibilityManager.isTouchExplorationEnabled()) {
            show();
        }
    }

    /**
     * Runs only on a change from not showing, so repeated show messages neither restart the
     * fade-in nor call the listener again; input is enabled before the fade and the play button
     * takes focus last.
     */
    private void showControllerView() {
        if (!isShowing()) {
            mControllerView.setVisibility(View.VISIBLE);
            mControllerView.enableUserInput();
            mControllerView.startAnimation(mFadeInAnimation);
            if (mExtraTargetView != null) {
                mExtraTargetView.setVisibility(View.VISIBLE);
                mExtraTargetView.startAnimation(mFadeInAnimation);
            }
            if (mOnShowHideListener != null) {
                mOnShowHideListener.onShow();
                mOnShowHideListener.onRequestBackGroundSettings();
            }
            mControllerView.playButtonRequestFocus();
        }
    }

    /**
     * Does nothing while hiding is disabled or the overlay is already hidden, so onHide fires once
     * per change from visible to hidden.
     */
    private void hideControllerView() {
        if (!isHideEnabled()) {
            return;
        }
        if (isShowing()) {
            // A ViewGroup still draws a child whose animation is set, so the fade-out stays
            // visible although the view is INVISIBLE first.
            mControllerView.setVisibility(View.INVISIBLE);
            mControllerView.startAnimation(mFadeOutAnimation);
            if (mExtraTargetView != null) {
                mExtraTargetView.setVisibility(View.INVISIBLE);
                mExtraTargetView.startAnimation(mFadeOutAnimation);
            }
            if (mOnShowHideListener != null) {
                mOnShowHideListener.onHide();
            }
        }
    }

    /**
     * Fades the reverse view in on every call, even when it is already visible, after requesting
     * background settings; with no reverse view set it does nothing.
     */
    private void showExtraReverseView() {
        if (mExtraReverseToggleTargetView != null) {
            if (mOnShowHideListener != null) {
                mOnShowHideListener.onRequestBackGroundSettings();
            }
            mExtraReverseToggleTargetView.setVisibility(View.VISIBLE);
            mExtraReverseToggleTargetView.startAnimation(mFadeInAnimation);
        }
    }

    /**
     * Its fade-out uses the shared animation whose end calls onRequestBackGroundClear.
     */
    private void hideExtraReverseView() {
        if (!isHideEnabled()) {
            return;
        }
        if (mExtraReverseToggleTargetView != null) {
            mExtraReverseToggleTargetView.setVisibility(View.INVISIBLE);
            mExtraReverseToggleTargetView.startAnimation(mFadeOutAnimation);
        }
    }

    /**
     * Shows both system bars; unlike hiding, this is not blocked by mEnableHide.
     */
    private void showNavigationMenu() {
        setStatusBarAndNavibarVisibility(mActivity, mRootView, true, false);
    }

    private void hideNavigationMenu() {
        if (!isHideEnabled()) {
            return;
        }
        setStatusBarAndNavibarVisibility(mActivity, mRootView, false, false);
    }

    /**
     * Calls show only while the action bar is hidden, so repeated show messages do not replay its
     * animation.
     */
    private void showActionBar(final boolean animation) {
        if (!mActionBarController.isShowing()) {
            mActionBarController.show(animation);
        }
    }

    /**
     * Hide the action bar without animation.
     * 
     * @see {@link ActionBarController#hide}
     */
    void hideActionBarWithoutAnimation() {
        // Runs on the caller's thread and is still blocked by mEnableHide, like the animated hide.
        hideActionBar(false);
    }

    private void hideActionBar(final boolean animation) {
        if (!isHideEnabled()) {
            return;
        }
        if (mActionBarController.isShowing()) {
            mActionBarController.hide(animation);
        }
    }

    /**
     * Start alpha animation for background.
     * 
     * @param background The background drawable.
     * @param animator The alpha animator.
     */
    private void startAlphaAnimation(final Drawable background, final ValueAnimator animator) {
        // Each animated value is cast to Integer, so the animator must produce int values, for
        // example from ValueAnimator.ofInt.
        animator.setDuration(ANIMATION_TIME);
        animator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                background.setAlpha((Integer)animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setStatusBarAndNavibarVisibility(final Activity activity, final View rootView,
            final boolean visibility, final boolean requiresUserInteraction) {
        // Leaves the bars untouched when DeviceProperty.hasHWMenuKey is true for this activity;
        // otherwise the status and navigation bars get the same visibility and interaction flag.
        if (DeviceProperty.hasHWMenuKey(activity)) {
            return;
        }
        SystemUiVisibilitySetter.setStatusBarVisibility(activity, rootView, visibility,
                requiresUserInteraction);
        SystemUiVisibilitySetter.setNavibarVisibility(activity, rootView, visibility,
                requiresUserInteraction);
    }

    private void changeStatusBarColor(int color) {
        if (mActivity == null) {
            return;
        }
        // Changes colour only when DeviceProperty.isLollipopOrLater is true, giving the status and
        // navigation bars the same colour.
        if (DeviceProperty.isLollipopOrLater()) {
            SystemUiVisibilitySetter.setStatusBarAndNavigationBarColor(mActivity, color, color);
        }
    }
}

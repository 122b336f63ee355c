package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;

import com.sonyericsson.album.video.common.ActionBarWrapper;

/**
 * Interface to manipulate ActionBar.
 */
public class ActionBarController {
    /**
     * Null when ActionBarWrapper.get returns null. Every method below then does nothing, and
     * isShowing reports false.
     */
    private final ActionBarWrapper mActionBarWrapper;

    /**
     * Constructor.
     *
     * @param activity The activity
     * @param visibilityListener Listener to receive menu visibility change events
     */
    public ActionBarController(Activity activity,
            ActionBar.OnMenuVisibilityListener visibilityListener) {
        // Only a null activity is rejected; an activity whose wrapper cannot be obtained is
        // tolerated.
        if (activity == null) {
            throw new IllegalArgumentException("param is null");
        }
        mActionBarWrapper = ActionBarWrapper.get(activity);
        if (mActionBarWrapper != null) {
            // Alpha 0 starts the bar with a fully transparent background.
            mActionBarWrapper.setBackgroundColorAlpha(0.0F);
            // Pass the same listener to destroy, or it stays registered on the wrapper.
            mActionBarWrapper.addOnMenuVisibilityListener(visibilityListener);
        }
    }

    /**
     * Destroy.
     *
     * @param visibilityListener Listener to receive menu visibility change events
     */
    public void destroy(ActionBar.OnMenuVisibilityListener visibilityListener) {
        if (mActionBarWrapper == null) {
            return;
        }

        // Teardown disables up navigation, detaches the listener and leaves the bar shown without
        // animation.
        mActionBarWrapper.setDisplayHomeAsUpEnabled(false);
        mActionBarWrapper.removeOnMenuVisibilityListener(visibilityListener);
        mActionBarWrapper.show(false);
    }

    /**
     * Return if action-bar is showing or not.
     *
     * @return If action-bar is showing or not.
     */
    public boolean isShowing() {
        if (mActionBarWrapper == null) {
            return false;
        }

        return mActionBarWrapper.isShowing();
    }

    /**
     * Show action-bar.
     *
     * @param needAnimation Show with animation if true.
     */
    public void show(boolean needAnimation) {
        if (mActionBarWrapper == null) {
            return;
        }

        mActionBarWrapper.show(needAnimation);
    }

    /**
     * Hide action-bar.
     *
     * @param needAnimation Hide with animation if true.
     */
    public void hide(boolean needAnimation) {
        if (mActionBarWrapper == null) {
            return;
        }

        mActionBarWrapper.hide(needAnimation);
    }

    /**
     * Set background image.
     *
     * @param activity Context
     * @param backgroundId ID of image to set
     */
    public void setBackground(Activity activity, int backgroundId) {
        // Negative ids are ignored silently. Zero passes this check and is handed to getDrawable.
        if (activity == null || backgroundId < 0) {
            return;
        }

        Resources resources = activity.getResources();
        Drawable drawable = resources.getDrawable(backgroundId);

        setBackGroundImpl(drawable);
    }

    /**
     * Clear background image.
     */
    public void clearBackground() {
        // A null drawable is what clears the background.
        setBackGroundImpl(null);
    }

    /**
     * Updates the horizontal padding of the action-bar for the navigation bar.
     */
    public void updateHorizontalPaddingForNavibar() {
        if (mActionBarWrapper == null) {
            return;
        }

        mActionBarWrapper.updateHorizontalPaddingForNavibar();
    }

    private void setBackGroundImpl(Drawable drawable) {
        if (mActionBarWrapper == null) {
            return;
        }

        mActionBarWrapper.setBackgroundDrawable(drawable);
    }

}

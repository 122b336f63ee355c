/*
 * Switches the toolbar between its normal look and a selection look, and shows a selected-item
 * counter. The constructor inflates the counter layout once and prepares a fade animation on its
 * glow copy. updateVisibility compares the new selection mode with the stored previous one, so the
 * system UI color, title style and counter view change only on transitions. It attaches the
 * counter on entering MULTIPLE and detaches it on leaving. setSelectedItemCount writes the same
 * title into the text and its glow, and replays the fade only when the text changes.
 */
package com.sonyericsson.album;

import android.animation.ObjectAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Controls the visibility settings for the ToolbarVisibility.
 */
public class ToolbarVisibilityManager {

    /**
     * Fade length in milliseconds, as passed to the animator's setDuration.
     */
    private static final int SELECT_COUNT_GLOW_ANIMATION_DURATION = 400;

    private final BaseActivity mActivity;
    private final Toolbar mToolbar;
    private final View mSelectionModeView;
    private final TextView mSelectionModeTitleText;
    private final TextView mSelectionModeTitleGlow;
    private final ObjectAnimator mTextGlowAnimation;

    /**
     * Starts as NONE, so the first switch to any selecting mode counts as entering selection.
     */
    private SelectionMode mSelectionMode = SelectionMode.NONE;

    /**
     * Constructor.
     *
     * @param activity The activity.
     * @param toolbar The toolbar.
     */
    public ToolbarVisibilityManager(final BaseActivity activity, final Toolbar toolbar) {
        mActivity = activity;
        mToolbar = toolbar;
        // Inflated with no parent so the same view can be added to and removed from the toolbar
        // again and again.
        mSelectionModeView = mActivity.getLayoutInflater().inflate(R.layout.selection_mode_title,
                null);
        mSelectionModeTitleText = (TextView)mSelectionModeView.findViewById(
                R.id.selection_mode_title_text);
        mSelectionModeTitleGlow = (TextView)mSelectionModeView.findViewById(
                R.id.selection_mode_title_shadow);
        // Fading the glow copy's alpha from 1 to 0 gives a short highlight each time the count
        // text changes.
        mTextGlowAnimation = ObjectAnimator.ofFloat(mSelectionModeTitleGlow, "alpha", 1f, 0f);
        mTextGlowAnimation.setDuration(SELECT_COUNT_GLOW_ANIMATION_DURATION);
    }

    /**
     * Updates the visibility.
     *
     * @param selectionMode The selection mode used for determine the visibility.
     */
    public void updateVisibility(final SelectionMode selectionMode) {
        // The previous mode is kept before it is overwritten, because every branch below acts on
        // the transition.
        final SelectionMode previousMode = mSelectionMode;
        mSelectionMode = selectionMode;

        switch (mSelectionMode) {
            case MULTIPLE:
                if (previousMode == SelectionMode.NONE) {
                    mActivity.setSystemUiColorMode(ColorMode.ACCENT_COLOR);
                    mToolbar.setTitleTextAppearance(mActivity,
                            R.style.Album_ActionBar_TitleText_Light);
                }
                // Prevents adding the counter twice; Android throws if a view that already has a
                // parent is added again.
                if (previousMode != SelectionMode.MULTIPLE) {
                        mToolbar.addView(mSelectionModeView);
                }
                break;
            case SINGLE:
            case SINGLE_CHOICE:
                if (previousMode == SelectionMode.NONE) {
                    mActivity.setSystemUiColorMode(ColorMode.ACCENT_COLOR);
                    mToolbar.setTitleTextAppearance(mActivity,
                            R.style.Album_ActionBar_TitleText_Light);
                } else if (previousMode == SelectionMode.MULTIPLE) {
                    // Going from MULTIPLE to single selection keeps the accent color and light
                    // title but drops the counter.
                    mToolbar.removeView(mSelectionModeView);
                }
                break;
            case NONE:
                if (previousMode != SelectionMode.NONE) {
                    // Only a real exit from selection restores colors; NONE to NONE changes
                    // nothing.
                    mActivity.setSystemUiColorMode(ColorMode.PREVIOUS_MODE);
                    mToolbar.setTitleTextAppearance(mActivity, R.style.Album_ActionBar_TitleText);
                    if (previousMode == SelectionMode.MULTIPLE) {
                        mToolbar.removeView(mSelectionModeView);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the selected item's count.
     *
     * @param count The count to set.
     * @param multiSelectSupported <code>true</code> if multi select selection mode is supported.
     */
    public void setSelectedItemCount(final int count, final boolean multiSelectSupported) {
        String title;
        // Example: count 0 without multi-select shows the select-mode prompt string, while count 0
        // with multi-select shows "0".
        if (count == 0 && !multiSelectSupported) {
            title = mActivity.getString(R.string.album_action_bar_header_title_select_mode_txt);
        } else {
            title = Integer.toString(count);
        }

        // Skipping unchanged text keeps repeated calls with the same count from replaying the
        // glow.
        if (!TextUtils.equals(mSelectionModeTitleText.getText(), title)) {
            mSelectionModeTitleText.setText(title);
            mSelectionModeTitleGlow.setText(title);
            mTextGlowAnimation.start();
        }
    }
}

package com.sonyericsson.album.fullscreen.imagenode.controller;

import android.support.annotation.CallSuper;

import com.sonyericsson.album.fullscreen.imagenode.controller.icon.AccessibilityEventHandler;

/**
 * The manager to show highlight frame, and notify talkback framework for one overlay icon.
 */
public class ControllerFocusManager {

    private final DefaultHighlightEnabledChecker mHighlightEnabledChecker;
    private final AccessibilityEventHandler mAccessibilityEventHandler;
    private boolean mHoverEntered;
    private boolean mHasAccessibilityFocus;
    private boolean mHasFocus;
    private boolean mIsAlreadyTalked;

    /**
     * Constructor with a custom highlight checker.
     *
     * @param accessibilityEventHandler {@link ControllerFocusManager#mAccessibilityEventHandler}.
     * @param highlightEnabledChecker Helper class to determine if the highlight frame visible.
     *            Should never be <code>null</code>.
     */
    public ControllerFocusManager(final AccessibilityEventHandler accessibilityEventHandler,
            final DefaultHighlightEnabledChecker highlightEnabledChecker) {
        mAccessibilityEventHandler = accessibilityEventHandler;
        mHighlightEnabledChecker = highlightEnabledChecker;
    }

    /**
     * Constructor using the default highlight checker.
     *
     * @param accessibilityEventHandler {@link ControllerFocusManager#mAccessibilityEventHandler}.
     */
    public ControllerFocusManager(final AccessibilityEventHandler accessibilityEventHandler) {
        mAccessibilityEventHandler = accessibilityEventHandler;
        mHighlightEnabledChecker = new DefaultHighlightEnabledChecker();
    }

    /**
     * Handle event when hover enter node. If it receives hover move when the {@link #mHoverEntered}
     * has already been <code>true</code> and the talkback text hasn't been played yet, it is
     * played once.
     *
     * @param isHoverEnter <code>true</code> if the hover enter its text area.
     */
    public void handleHoverEnter(final boolean isHoverEnter) {
        // A change in hover state updates the frame and speaks. A repeated enter speaks at most
        // once until handleHoverExit clears the flag.
        if (isHoverEnter != mHoverEntered) {
            mHoverEntered = isHoverEnter;
            updateHighlight();
            playTalkBackItem();
        } else if (mHoverEntered && !mIsAlreadyTalked) {
            playTalkBackItem();
            // The flag is set only on this repeated-enter path. The first change to true does not
            // set it, so the next repeated enter still speaks once.
            mIsAlreadyTalked = true;
        }
    }

    /**
     * Handle event when hover exit node.
     */
    public void handleHoverExit() {
        // Re-arms the single speech allowed for repeated hover enters.
        mIsAlreadyTalked = false;
    }

    /**
     * Handle event when the focused node is changed.
     */
    public void handleFocusedNodeChanged() {
        // Accessibility focus is kept. With hover cleared, though, it cannot enable the highlight
        // on its own, so the frame turns off.
        mHoverEntered = false;
        mHasFocus = false;
        updateHighlight();
    }

    /**
     * Handle event when the TalkBack focus changes.
     */
    public void setFocused(final boolean hasFocus) {
        // Unlike setAccessibilityFocused, this is not deduplicated. Every call pushes the frame
        // state and may speak again.
        mHasFocus = hasFocus;
        updateHighlight();
        playTalkBackItem();
    }

    /**
     * Handle event set accessibility focus. Repeated calls with the same value are ignored.
     *
     * @param hasFocus <code>true</code> if it holds TalkBack accessibility focus.
     */
    public void setAccessibilityFocused(final boolean hasFocus) {
        if (hasFocus != mHasAccessibilityFocus) {
            mHasAccessibilityFocus = hasFocus;
            updateHighlight();
            playTalkBackItem();
        }
    }

    /**
     * @return <code>true</code> if the highlight frame is visible.
     */
    public boolean isHighlightEnabled() {
        return mHighlightEnabledChecker.isHighlightEnabled(mHasFocus,
                mHasAccessibilityFocus,
                mHoverEntered);
    }

    /**
     * Update highlight frame visibility.
     */
    public void updateHighlight() {
        boolean isHighlightEnabled = isHighlightEnabled();
        // Pushed on every call, even when visibility is unchanged.
        mAccessibilityEventHandler.setFrameVisibility(isHighlightEnabled);
    }

    /**
     * Helper to notify talkback to speak.
     */
    public void playTalkBackItem() {
        // Speaks only while highlighted, so losing focus hides the frame without speaking.
        if (isHighlightEnabled()) {
            mAccessibilityEventHandler.playTalkBackItem();
        }
    }

    /**
     * Default {@link ControllerFocusManager#isHighlightEnabled()} implementation.
     */
    static class DefaultHighlightEnabledChecker {
        /**
         * Determine if the highlight frame visible.
         *
         * @param hasFocus <code>true</code> if the item has focus.
         * @param hasAccessibilityFocus <code>true</code> if the item has accessibility focus.
         * @param hoverEntered <code>true</code> if the hover enter the item.
         * @return <code>true</code> if the highlight frame is visible.
         */
        @CallSuper
        public boolean isHighlightEnabled(final boolean hasFocus,
                final boolean hasAccessibilityFocus, final boolean hoverEntered) {
            // Focus alone is enough. Accessibility focus also needs hover. Example: (false, true,
            // false) gives false; (false, true, true) gives true.
            return hasFocus || (hasAccessibilityFocus && hoverEntered);
        }
    }
}

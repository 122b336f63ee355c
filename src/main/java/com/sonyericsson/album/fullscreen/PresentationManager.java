/*
 * Keeps a stack of presentations, each paired with an optional tag, and sends every fullscreen
 * call (lifecycle, keys, item queries) to the one on top. Pushing or popping passes control from
 * the old top to the new top through a switch strategy. The strategy tells both presentations
 * about the switch, giving them the item the old one showed, then resumes or pauses the new top.
 * Afterwards the gesture recognizer's listener is pointed at the new top. The bottom entry counts
 * as the fullscreen presentation, and pop never removes it.
 */
package com.sonyericsson.album.fullscreen;

import android.support.annotation.MainThread;
import android.util.Pair;
import android.view.View;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.TextureRef;

import java.util.EnumSet;
import java.util.Set;
import java.util.Stack;

/**
 * Class to handle if presentations are shown ontop of the FullscreenManager,
 * multi-imageview or similar.
 */
@MainThread
class PresentationManager {
    /**
     * The bottom entry is the first presentation pushed, and the top receives all delegated calls.
     * The second value of each pair is its tag, which may be null.
     */
    private final Stack<Pair<Presentation, String>> mPresentations = new Stack<>();

    void push(Presentation presentation, String tag, GestureRecognizer recognizer) {
        // On the first push there is no previous presentation, so the strategy gets null.
        // HandOverRunningStateStrategy then sees isRunning as false and pauses the new
        // presentation.
        if (mPresentations.isEmpty()) {
            mPresentations.push(Pair.create(presentation, tag));
            switchPresentation(null, presentation, recognizer, new HandOverRunningStateStrategy());
        } else {
            // Read before pushing, because after the push peek returns the new presentation
            // instead.
            Presentation currentPresentation = getCurrentPresentation();
            mPresentations.push(Pair.create(presentation, tag));
            switchPresentation(currentPresentation, presentation, recognizer, new HandOverRunningStateStrategy());
        }
    }

    void pop(GestureRecognizer recognizer) {
        pop(recognizer, new HandOverRunningStateStrategy());
    }

    private void pop(GestureRecognizer recognizer, PresentationSwitchStrategy strategy) {
        // Leaves the bottom presentation in place, so a stack with one or no entries is left
        // unchanged. The loop in detach relies on this to stop at one entry.
        if (mPresentations.size() <= 1) {
            return;
        }
        Presentation previous = mPresentations.pop().first;
        // previous is the entry just removed; the new top is the one that was beneath it.
        switchPresentation(previous, getCurrentPresentation(), recognizer, strategy);
    }

    Presentation findPresentationByTag(String tag) {
        if (tag == null) {
            return null;
        }

        Presentation result = null;
        // A Stack iterates from bottom to top, and result is overwritten on each match. With
        // duplicate tags the topmost match wins, and null is returned when nothing matches.
        for (Pair<Presentation, String> pair : mPresentations) {
            if (tag.equals(pair.second)) {
                result = pair.first;
            }
        }
        return result;
    }

    private void switchPresentation(Presentation previous, Presentation current, GestureRecognizer recognizer,
            PresentationSwitchStrategy strategy) {
        // The strategy's notifications finish before the recognizer starts delivering gestures to
        // current.
        strategy.switchPresentation(previous, current);
        recognizer.setListener(current);
    }

    void resume(boolean switchSurface, Set<FullscreenFlags> flags) {
        getCurrentPresentation().resume(switchSurface, flags);
    }

    void pause() {
        getCurrentPresentation().pause();
    }

    void detach(GestureRecognizer recognizer) {
        // Expects at least one presentation on the stack. Each overlay is popped with
        // ForcePauseStateStrategy, so every presentation uncovered on the way down is paused, even
        // if the popped one was running.
        while (!isFullscreenPresentationShown()) {
            pop(recognizer, new ForcePauseStateStrategy());
        }
        getCurrentPresentation().detach();
    }

    void destroy() {
        // Destroys covered presentations as well as the top, from bottom to top, then empties the
        // stack. After this, refresh is the only delegating call that does not peek an empty
        // stack.
        for (Pair<Presentation, String> presentation : mPresentations) {
            presentation.first.destroy();
        }
        mPresentations.clear();
    }

    void onSurfaceChanged(boolean isLandscape) {
        getCurrentPresentation().onSurfaceChanged(isLandscape);
    }

    void onLayoutChanged(LayoutSettings settings) {
        getCurrentPresentation().onLayoutChanged(settings);
    }

    AlbumItem getCurrentItem() {
        return getCurrentPresentation().getCurrentItem();
    }

    AlbumItem getPreviousItem() {
        return getCurrentPresentation().getPreviousItem();
    }

    AlbumItem getNextItem() {
        return getCurrentPresentation().getNextItem();
    }

    TextureRef getCurrentItemTexture() {
        return getCurrentPresentation().getCurrentItemTexture();
    }

    void startSlideshow(SteppingCondition advanceCondition, View view) {
        getCurrentPresentation().startSlideshow(advanceCondition, view);
    }

    void startMultiImageViewMode() {
        getCurrentPresentation().startMultiImageViewMode();
    }

    void refresh() {
        // Without this guard, peek would throw EmptyStackException when nothing has been pushed.
        if (mPresentations.isEmpty()) {
            return;
        }
        getCurrentPresentation().refresh();
    }

    boolean onBack() {
        return getCurrentPresentation().onBack();
    }

    void startSelectedImageViewMode(ItemAdapter adapter, int index) {
        getCurrentPresentation().startSelectedImageViewMode(adapter, index);
    }

    PresentationListener.PresentationActionType getCurrentPresentationActionType() {
        return getCurrentPresentation().getCurrentPresentationActionType();
    }

    MediaTypeController getCurrentMediaTypeController() {
        return getCurrentPresentation().getCurrentMediaTypeController();
    }

    boolean onKeyLeft() {
        return getCurrentPresentation().onKeyLeft();
    }

    boolean onKeyRight() {
        return getCurrentPresentation().onKeyRight();
    }

    boolean onKeyUp() {
        return getCurrentPresentation().onKeyUp();
    }

    boolean onKeyDown() {
        return getCurrentPresentation().onKeyDown();
    }

    boolean onKeyEnter() {
        return getCurrentPresentation().onKeyEnter();
    }

    boolean onKeyMenu() {
        return getCurrentPresentation().onKeyMenu();
    }

    boolean onKeyBack() {
        return getCurrentPresentation().onKeyBack();
    }

    void setAccessibilityFocused(boolean focus) {
        getCurrentPresentation().setAccessibilityFocused(focus);
    }

    void setFocused(boolean focused) {
        getCurrentPresentation().setFocused(focused);
    }

    public void moveTo(int position) {
        getCurrentPresentation().moveTo(position);
    }

    public boolean isFullscreenPresentationShown() {
        // True only for exactly one entry, so it is false both for an empty stack and when any
        // overlay is shown.
        return mPresentations.size() == 1;
    }

    public void updateDimension() {
        getCurrentPresentation().updateDimension();
    }

    private Presentation getCurrentPresentation() {
        // Stack.peek throws EmptyStackException on an empty stack, which is why delegating methods
        // need a prior push.
        return mPresentations.peek().first;
    }

    ItemAdapter getFullscreenItemAdapter() {
        return getCurrentPresentation().getFullscreenItemAdapter();
    }

    /**
     * Get the metadata for the current image.
     * @return the metadata of the currently viewed image.
     */
    public Object getCurrentMetadata() {
        return getCurrentPresentation().getCurrentItemMetadata();
    }

    private interface PresentationSwitchStrategy {
        void switchPresentation(Presentation previous, Presentation current);
    }

    /**
     * Sends the same switch notifications as the hand-over strategy, but always leaves the new
     * presentation paused.
     */
    private static class ForcePauseStateStrategy implements PresentationSwitchStrategy {

        @Override
        public void switchPresentation(Presentation previous, Presentation current) {
            AlbumItem lastItem = null;
            if (previous != null) {
                // The previous presentation's current item goes to both callbacks so the new one
                // can continue from it.
                lastItem = previous.getCurrentItem();
                previous.onPresentationSwitch(false, lastItem);
            }
            current.onPresentationSwitch(true, lastItem);
            current.pause();
        }

    }

    /**
     * Carries the running state across the switch. If the previous presentation was running, the
     * new one resumes with switchSurface false and only the TRANSITION_ANIMATION flag. Otherwise,
     * or when there is no previous presentation, the new one is paused.
     */
    private static class HandOverRunningStateStrategy implements PresentationSwitchStrategy {

        @Override
        public void switchPresentation(Presentation previous, Presentation current) {
            boolean isRunning = false;
            AlbumItem lastItem = null;
            if (previous != null) {
                isRunning = previous.isRunning();
                lastItem = previous.getCurrentItem();
                previous.onPresentationSwitch(false, lastItem);
            }
            current.onPresentationSwitch(true, lastItem);
            if (isRunning) {
                current.resume(false, EnumSet.of(FullscreenFlags.TRANSITION_ANIMATION));
            } else {
                current.pause();
            }
        }

    }

}

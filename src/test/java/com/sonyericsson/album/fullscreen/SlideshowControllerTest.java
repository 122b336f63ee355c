/*
 * Drives SlideshowController on Robolectric's main looper, advancing time with idle, and counts
 * how often it asks the callback for the next item. The tests check that the first step comes
 * exactly one delay after start and that a false return from onNext ends the slideshow. They also
 * check that an unfulfilled condition holds the step back until a later poll, and that stopping
 * cancels the pending step and clears the view's keep-screen-on flag.
 */
package com.sonyericsson.album.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/**
 * The fullscreen slideshow: when it steps to the next item, when it waits for the shown item to
 * be ready, and how it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowControllerTest {

    /** Counts onNext calls and stops after a given number of items. */
    private static final class CountingCallback implements SlideshowController.Callback {
        private final int mItems;
        private int mCalls;

        CountingCallback(int items) {
            mItems = items;
        }

        @Override
        public boolean onNext() {
            mCalls++;
            // Returns true for calls 1 to mItems-1 and false on call mItems; with 3 items, the
            // third call ends the show.
            return mCalls < mItems;
        }
    }

    /** A condition that must be polled and is fulfilled only when the test says so. */
    private static final class ReadyCondition implements SlideshowController.SlideShowCondition {
        /**
         * Set directly by the test; the controller only learns of it on its next call to
         * isFulfilled.
         */
        private boolean mReady;

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public boolean isFulfilled() {
            return mReady;
        }
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void stepsEveryDelayKeepsScreenOnAndEndsWhenNoMoreItems() {
        View view = new View(ApplicationProvider.getApplicationContext());
        CountingCallback callback = new CountingCallback(3);
        SlideshowController controller = new SlideshowController(callback,
                new SlideshowController.DefualtSlideShowCondition());

        controller.startSlideshow(3000, view);
        assertTrue(controller.isRunning());
        assertTrue(view.getKeepScreenOn());

        // With a 3000 ms delay nothing happens at 2999 ms, and the first step lands at exactly
        // 3000 ms.
        idle(2999);
        assertEquals("no item before the delay", 0, callback.mCalls);
        idle(1);
        assertEquals(1, callback.mCalls);
        // 6000 ms more covers the steps at 6000 and 9000 ms; the third onNext returns false, so
        // the controller stops and later idling brings no fourth call.
        idle(6000);
        assertEquals("the third item is the last one", 3, callback.mCalls);
        assertFalse(controller.isRunning());
        idle(10000);
        assertEquals(3, callback.mCalls);
    }

    @Test
    public void waitsForConditionThenTheFullDelay() {
        ReadyCondition condition = new ReadyCondition();
        CountingCallback callback = new CountingCallback(10);
        SlideshowController controller = new SlideshowController(callback, condition);

        // The view may be null here; the controller runs without one.
        controller.startSlideshow(3000, null);
        idle(5000);
        assertEquals("item not ready: no step", 0, callback.mCalls);

        condition.mReady = true;
        // Found ready at the next poll (at most 500 ms), then the whole delay passes.
        idle(500 + 2999);
        assertEquals(0, callback.mCalls);
        idle(1);
        assertEquals(1, callback.mCalls);
    }

    @Test
    public void stopCancelsPendingStepAndClearsKeepScreenOn() {
        View view = new View(ApplicationProvider.getApplicationContext());
        CountingCallback callback = new CountingCallback(10);
        SlideshowController controller = new SlideshowController(callback,
                new SlideshowController.DefualtSlideShowCondition());

        controller.startSlideshow(1000, view);
        // Stopped before any time passes, so the step scheduled for 1000 ms must never run.
        controller.stopSlideshow(view);
        idle(5000);

        assertEquals(0, callback.mCalls);
        assertFalse(controller.isRunning());
        assertFalse(view.getKeepScreenOn());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesMissingCallback() {
        new SlideshowController(null, new SlideshowController.DefualtSlideShowCondition());
    }
}

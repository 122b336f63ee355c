/*
 * Checks the scroller the grid uses in constant-frame mode, where each computeScrollOffset call
 * advances one fixed frame. One test drives a fling to its end and checks that it moves forward,
 * slows down and stops. Another checks that a fling stops at its limit and that forceFinished
 * holds the position. A third checks that a fast scroll over a set duration lands on its target.
 * Every test starts from a fresh scroller built by newGridScroller.
 */
package com.sonyericsson.album.scenic.component.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The grid's scroll motion as ScrollContainerUiBase drives it: one constant frame per rendered
 * frame, a fling that slows down and stops at the content's end, and a fast scroll that lands
 * exactly on its target.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollerTest {

    private Scroller newGridScroller() {
        Context context = RuntimeEnvironment.getApplication();
        Scroller scroller = new Scroller(context);
        // With constant frames, each computeScrollOffset call moves one fixed step instead of by
        // elapsed time, so the frame counts asserted below hold however slowly the test runs.
        scroller.setConstantFrameMode(true);
        // Uses the platform's scroll friction so the fling slows down the way the system default
        // does.
        scroller.setFriction(ViewConfiguration.getScrollFriction());
        return scroller;
    }

    @Test
    public void flingSlowsDownFrameByFrameAndStops() {
        Scroller scroller = newGridScroller();
        scroller.fling(0, 100, 0, 3000, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        assertFalse(scroller.isFinished());

        java.util.List<Integer> positions = new java.util.ArrayList<Integer>();
        positions.add(100);
        // The 1000-frame cap stops a scroller that never finishes from hanging the test; the
        // isFinished assertion then fails instead.
        while (scroller.computeScrollOffset() && positions.size() < 1000) {
            assertTrue("moves forward", scroller.getCurrY() >= positions.get(positions.size() - 1));
            positions.add(scroller.getCurrY());
        }
        int frames = positions.size() - 1;
        int half = positions.get(frames / 2);
        // Slowing down means the first half of the frames covers more distance than the second:
        // with 10 frames, positions[5] - 100 must exceed positions[10] - positions[5].
        assertTrue("slows down", half - 100 > positions.get(frames) - half);
        assertTrue(scroller.isFinished());
        assertEquals(scroller.getFinalY(), scroller.getCurrY());
        // The frame count follows the duration, not the wall clock.
        assertTrue(frames > 1);
        // (duration + F - 1) / F is the duration divided by the frame time and rounded up; a
        // duration of 2.5 frame times allows at most 3 frames.
        assertTrue(frames <= (scroller.getDuration() + Scroller.FRAME_TIME_MILLIS - 1)
                / Scroller.FRAME_TIME_MILLIS);
        assertFalse("finished scroller reports no more motion", scroller.computeScrollOffset());
    }

    @Test
    public void flingStopsAtTheLimitAndForceFinishHoldsPosition() {
        Scroller scroller = newGridScroller();
        // A downward-scrolling fling from 0 with a minimum of -200 has its final position clamped
        // to -200, and no frame may pass it.
        scroller.fling(0, 0, 0, -5000, 0, 0, -200, 0);
        assertEquals(-200, scroller.getFinalY());
        while (scroller.computeScrollOffset()) {
            assertTrue(scroller.getCurrY() >= -200);
        }
        assertEquals(-200, scroller.getCurrY());

        // The same scroller is reused: a new fling restarts it after the clamped one finished.
        scroller.fling(0, 0, 0, 5000, 0, 0, 0, 10000);
        scroller.computeScrollOffset();
        int held = scroller.getCurrY();
        // Stopping after one frame must leave the current position where that frame put it, not
        // jump to the final position.
        scroller.forceFinished(true);
        assertFalse(scroller.computeScrollOffset());
        assertEquals(held, scroller.getCurrY());
    }

    @Test
    public void fastScrollLandsOnItsTarget() {
        Scroller scroller = newGridScroller();
        scroller.startScroll(0, 40, 0, 500, 64);
        int frames = 0;
        while (scroller.computeScrollOffset()) {
            frames++;
            assertTrue(scroller.getCurrY() >= 40 && scroller.getCurrY() <= 540);
        }
        // A 64 ms scroll takes four calls that return true; the final call, which returns false,
        // is not counted.
        assertEquals(4, frames);
        assertEquals(540, scroller.getCurrY());
    }
}

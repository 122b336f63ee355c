/*
 * Feeds synthetic MotionEvents into GestureRecognizer and checks which callbacks a recording
 * listener receives: a scroll that starts one touch slop from the down point, flings kept or
 * dropped by speed, taps confirmed or merged into a double tap, and nothing at all while paused.
 * Every event that send builds carries the shared mDownTime set by drag or tap, so all events of
 * one gesture share that down time. Tap confirmation is only seen after idling Robolectric's main
 * looper past the double-tap timeout.
 */
package com.sonyericsson.album.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The fullscreen viewer's touch handling: how finger moves on the shown photo become scrolls,
 * flings and taps for the presentation, and what is dropped while gestures are paused.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRecognizerTest {

    /** Records what the recognizer reports. */
    private static final class Recorder implements GestureRecognizerListener {
        final List<String> mCalls = new ArrayList<>();
        final List<float[]> mScrolls = new ArrayList<>();
        final List<float[]> mFlings = new ArrayList<>();

        @Override
        public void onDown(float x, float y) {
            mCalls.add("down");
        }

        @Override
        public void onUp() {
            mCalls.add("up");
        }

        @Override
        public boolean onSingleTapConfirmed(float x, float y) {
            mCalls.add("tapConfirmed");
            return true;
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            mCalls.add("doubleTap");
            return true;
        }

        @Override
        public boolean onScroll(float distanceX, float distanceY, float originDistanceX,
                float originDistanceY) {
            // Stored as [distanceX, distanceY, originDistanceX, originDistanceY] so tests can
            // index the four values.
            mScrolls.add(new float[] {distanceX, distanceY, originDistanceX, originDistanceY});
            return true;
        }

        @Override
        public boolean onFling(float velocityX, float velocityY) {
            mFlings.add(new float[] {velocityX, velocityY});
            return true;
        }

        @Override
        public boolean onScale(float x, float y, float scale) {
            return true;
        }

        @Override
        public boolean onScaleBegin(float x, float y) {
            return true;
        }

        @Override
        public void onScaleEnd() {
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            mCalls.add("tapUp");
            return true;
        }

        @Override
        public void onLongPress(float x, float y) {
            mCalls.add("longPress");
        }

        @Override
        public void onHoverEnter(float x, float y) {
        }

        @Override
        public void onHoverExit() {
        }
    }

    private Context mContext;
    private GestureRecognizer mRecognizer;
    private Recorder mRecorder;
    /**
     * Down time of the current gesture, copied into every event send builds; drag and tap reset
     * it.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
        mRecognizer = new GestureRecognizer(mContext);
        mRecorder = new Recorder();
        mRecognizer.setListener(mRecorder);
    }

    private void send(int action, long time, float x, float y) {
        // Single-pointer event with meta state 0; it is recycled right after dispatch, so the
        // recognizer must not keep a reference to it.
        MotionEvent ev = MotionEvent.obtain(mDownTime, time, action, x, y, 0);
        mRecognizer.onTouchEvent(ev);
        ev.recycle();
    }

    /** A straight drag from (x0, y0) to (x1, y1) in the given steps, one every 10 ms. */
    private void drag(float x0, float y0, float x1, float y1, int steps, boolean lift) {
        mDownTime = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, mDownTime, x0, y0);
        for (int i = 1; i <= steps; i++) {
            // f runs from 1/steps to 1, so the last move lands exactly on (x1, y1); with 6 steps
            // each move covers a sixth of the path, 10 ms apart.
            float f = (float) i / steps;
            send(MotionEvent.ACTION_MOVE, mDownTime + 10L * i, x0 + (x1 - x0) * f,
                    y0 + (y1 - y0) * f);
        }
        if (lift) {
            // The up event carries the time of the last move, so no pause separates them before
            // the fling speed is measured.
            send(MotionEvent.ACTION_UP, mDownTime + 10L * steps, x1, y1);
        }
    }

    private void tap(float x, float y, long at) {
        mDownTime = at;
        send(MotionEvent.ACTION_DOWN, at, x, y);
        // Up follows down after 20 ms at the same point, short and still enough to be reported as
        // a tap.
        send(MotionEvent.ACTION_UP, at + 20, x, y);
    }

    @Test
    public void dragStartsScrollOneTouchSlopFromTheDownPoint() {
        // The slop comes from ViewConfiguration, so the expected origin below follows whatever
        // value the test environment reports.
        int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        // One move of length 50 along (0.6, 0.8).
        drag(100f, 100f, 130f, 140f, 1, false);

        assertEquals(1, mRecorder.mScrolls.size());
        float[] scroll = mRecorder.mScrolls.get(0);
        // The origin is the down point moved slop along the move direction. (30, 40) has length
        // 50, so the unit vector is (0.6, 0.8), and a slop of 8, for example, gives an origin of
        // (104.8, 106.4).
        float originX = 100f + 0.6f * slop;
        float originY = 100f + 0.8f * slop;
        // The content does not jump by the slop: the first distance is measured from the origin.
        assertEquals(originX - 130f, scroll[0], 1e-3f);
        assertEquals(originY - 140f, scroll[1], 1e-3f);
        assertEquals(130f - originX, scroll[2], 1e-3f);
        assertEquals(140f - originY, scroll[3], 1e-3f);
        assertTrue(mRecognizer.isDown());
        assertEquals("down", mRecorder.mCalls.get(0));
    }

    @Test
    public void onlyFastFlingsReachTheViewer() {
        // 600 px in 60 ms is about 10000 px/s: passed on, in the direction of the finger.
        drag(700f, 400f, 100f, 400f, 6, true);
        assertEquals(1, mRecorder.mFlings.size());
        // Negative because the finger moved toward smaller x; only the sign and a lower bound on
        // the speed are checked, not an exact velocity.
        assertTrue(mRecorder.mFlings.get(0)[0] < -450f);
        assertFalse(mRecognizer.isDown());
        assertEquals("up", mRecorder.mCalls.get(mRecorder.mCalls.size() - 1));

        // 60 px in one second is far below the 450 px/s ghost fling filter: dropped.
        mRecorder.mFlings.clear();
        mDownTime = SystemClock.uptimeMillis() + 1000;
        send(MotionEvent.ACTION_DOWN, mDownTime, 100f, 400f);
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 6 px, 100 ms apart: 60 px over 1000 ms, or 60 px/s.
            send(MotionEvent.ACTION_MOVE, mDownTime + 100L * i, 100f + 6f * i, 400f);
        }
        send(MotionEvent.ACTION_UP, mDownTime + 1000, 160f, 400f);
        assertTrue(mRecorder.mFlings.isEmpty());
    }

    @Test
    public void tapsAreConfirmedOrJoinedToADoubleTap() {
        long t = SystemClock.uptimeMillis();
        tap(200f, 300f, t);
        // Idling past the double-tap timeout lets the recognizer conclude that no second tap
        // follows and confirm the single tap.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(mRecorder.mCalls.contains("tapUp"));
        assertTrue(mRecorder.mCalls.contains("tapConfirmed"));
        assertFalse(mRecorder.mCalls.contains("doubleTap"));

        mRecorder.mCalls.clear();
        long t2 = SystemClock.uptimeMillis();
        tap(200f, 300f, t2);
        // The second tap comes 100 ms after the first and about 2 px away, inside the double-tap
        // window, so the pair becomes one double tap and no single tap is confirmed.
        tap(202f, 301f, t2 + 100);
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(mRecorder.mCalls.contains("doubleTap"));
        assertFalse(mRecorder.mCalls.contains("tapConfirmed"));
    }

    @Test
    public void pausedRecognizerDropsGesturesUntilResumed() {
        // While paused, even the down event is dropped, so the recorder sees no callback of any
        // kind.
        mRecognizer.pause();
        drag(700f, 400f, 100f, 400f, 6, true);
        assertTrue(mRecorder.mCalls.isEmpty());
        assertTrue(mRecorder.mScrolls.isEmpty());
        assertTrue(mRecorder.mFlings.isEmpty());

        mRecognizer.resume();
        // Same 50 px drag as the first test, this time lifted; after resume it is reported again,
        // starting from its down event.
        drag(100f, 100f, 130f, 140f, 1, true);
        assertEquals("down", mRecorder.mCalls.get(0));
        assertEquals(1, mRecorder.mScrolls.size());
    }
}

/*
 * Turns raw touch events into a floating viewport rectangle in content pixel coordinates, which a
 * caller maps onto a fixed-size frame. onTouchEvent sends each masked action to a handler that
 * moves a small state machine between scroll, pinch zoom, fling and animated zoom, and it also
 * feeds every event to a GestureDetector for tap, long-press and double-tap callbacks. init must
 * run first, because the frame and content sizes it stores are used to scale every finger
 * movement. Flings and animated zooms advance only when getViewport is called, which steps the
 * current motion once and returns an integer copy of the viewport.
 */
package com.sonyericsson.album.fullscreen.touch;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class ZoomPan {
    private enum State {
        STATE_IDLE, STATE_SCROLL, STATE_ZOOM, STATE_FLING, STATE_FLING_ZOOM, STATE_ANIMATED_ZOOM
    };

    private static class Configuration {
        /**
         * Zoom level here means frame width divided by viewport width, so 1.0 shows content pixels
         * at 1:1 and 1.5 lets the viewport settle no narrower than frameWidth / 1.5, e.g. 720 for
         * a 1080-pixel frame.
         */
        public static final float sTapZoomInLevel = 1.0f;
        public static final float sMaxZoomInLevel = 1.5f;
    };

    public interface ZoomPanEventListener {
        public void onZoom();
        public void onLongPress(boolean inCenter);
        public void onSingleTap(boolean inCenter);
    }

    public interface ZoomPanScrollListener {
        public void startIntercept(MotionEvent event);
    }

    /**
     * Visible region of the content, in content pixels; it may extend past the content edges while
     * dragging or when zoomed out.
     */
    private RectF mViewport = new RectF();
    /**
     * Destination that the animated zoom in getViewport eases mViewport towards.
     */
    private RectF mTargetViewport = new RectF();
    /**
     * Snapshot of mViewport taken when a pinch or double tap starts; the one-argument
     * scaleViewport always scales from it, not from the live viewport.
     */
    private RectF mOriginalViewport = new RectF();
    /**
     * Viewport that fits the whole content in the frame, computed by calculateBoundingViewport; it
     * is the zoom-out limit.
     */
    private RectF mZoomedOutViewport = new RectF();
    /**
     * Reused return value of getViewport, so each call overwrites the Rect handed out by the
     * previous call.
     */
    private Rect mTempViewport = new Rect();
    private PointF mPivot = new PointF();

    private State mState = State.STATE_IDLE;
    /**
     * One flinger per axis for drag flings, plus one that drives the finger distance for a zoom
     * fling; getViewport polls them with computeScroll and getCurrentValue.
     */
    private Flinger mFlingerX = new Flinger(true);
    private Flinger mFlingerY = new Flinger(true);
    private Flinger mDistFlinger = new Flinger(true);
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    private int mScaledTouchSlop;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mContentWidth;
    private int mContentHeight;

    // Touch tracking
    private float mStartMotionX, mLastMotionX, mStartMotionY, mLastMotionY;
    /**
     * Finger distances in frame pixels; the pinch scale is mOriginalDistance / mDist, so it starts
     * at 1 and falls below 1 as the fingers spread.
     */
    private float mOriginalDistance, mDist, mLastDist;
    /**
     * Whether a horizontal drag may start in each direction; a drag towards a side with no room
     * sends the gesture to idle.
     */
    private boolean mCanScrollRight, mCanScrollLeft;
    private boolean mMovedEnough;
    private boolean mHasZoomed = false;
    /**
     * Set when the viewport is at least as tall as the content, which disables vertical dragging
     * and vertical flings.
     */
    private boolean mPreventY;
    private boolean mZoomActivated = true;
    private long mStartDownTime;
    /**
     * Event time of the last ACTION_POINTER_UP, compared in handle_ACTION_UP to tell a pinch
     * release from a fling.
     */
    private long mSecondaryUp;
    /**
     * Time of the last recognised tap, used to keep a second quick tap from being recorded again
     * within the double-tap timeout.
     */
    private long mTapTime = 0;
    private int mPrimaryIndex, mSecondaryIndex;

    // Zoom interface
    private ZoomPanEventListener mZoomPanEventListener;
    /**
     * Compared with raw event coordinates, so it is in frame pixels, not content pixels.
     */
    private RectF mTapInCenterRect = new RectF();
    private boolean mTapInCenter;

    private GestureDetector mGestureDetector;

    public ZoomPan(Context context) {
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Three cases, all keeping the frame's aspect ratio. Content smaller than the frame gets a
     * frame-sized viewport centred on it, e.g. content 800x600 in frame 1080x1920 gives left -140,
     * top -660, right 940, bottom 1260. Content relatively taller than the frame gets the full
     * content height and a wider centred width, e.g. content 2000x4000 in frame 1000x1000 gives
     * width 4000 and left -1000. Otherwise the viewport takes the full width and is centred
     * vertically.
     */
    private void calculateBoundingViewport(int frameWidth, int frameHeight, int contentWidth,
            int contentHeight) {
        float contentAspect = ((float) contentHeight / contentWidth);
        float frameAspect = ((float) frameHeight / frameWidth);

        if (contentWidth <= frameWidth && contentHeight <= frameHeight) {
            int left = (contentWidth - frameWidth) / 2;
            int right = (contentWidth + frameWidth) / 2;
            int top = (contentHeight - frameHeight) / 2;
            int bottom = (contentHeight + frameHeight) / 2;
            mZoomedOutViewport.set(left, top, right, bottom);
        } else if (contentAspect > frameAspect) {
            int height = contentHeight;
            int width = (int) (contentHeight / frameAspect);
            int left = (contentWidth - width) / 2;
            int top = 0;
            int right = left + width;
            int bottom = height;

            mZoomedOutViewport.set(left, top, right, bottom);
        } else {
            int width = contentWidth;
            int height = (int) (contentWidth * frameAspect);
            int left = 0;
            int top = (contentHeight - height) / 2;
            int right = width;
            int bottom = top + height;

            mZoomedOutViewport.set(left, top, right, bottom);
        }
    }

    /**
     * Resets the viewport to fully zoomed out. A null tapZoomInRect leaves an empty rectangle,
     * whose zero width makes handle_ACTION_DOWN never report a tap in the centre.
     */
    public void init(int frameWidth, int frameHeight, int contentWidth, int contentHeight,
            RectF tapZoomInRect, boolean zoomActivated) {
        mFrameHeight = frameHeight;
        mFrameWidth = frameWidth;
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;
        mZoomActivated = zoomActivated;

        calculateBoundingViewport(mFrameWidth, mFrameHeight, mContentWidth, mContentHeight);
        mViewport.set(mZoomedOutViewport);

        if (tapZoomInRect != null) {
            mTapInCenterRect.set(tapZoomInRect);
        } else {
            mTapInCenterRect.setEmpty();
        }
    }

    /**
     * Snaps back to the zoomed-out viewport without changing the state, so a running fling or
     * animation keeps driving mViewport on the next getViewport call.
     */
    void resetViewport() {
        mViewport.set(mZoomedOutViewport);
    }

    /**
     * Maps a frame point into content through the snapshot viewport, e.g. left 100 and width 2000
     * on a 1000-pixel frame put x = 500 at pivot x 1100.
     */
    private void calculatePivot(float xFrame, float yFrame) {
        mPivot.x = mOriginalViewport.left + mOriginalViewport.width() * xFrame / mFrameWidth;
        mPivot.y = mOriginalViewport.top + mOriginalViewport.height() * yFrame / mFrameHeight;
    }

    /**
     * Scales the snapshot about mPivot into mViewport, so the pivot stays fixed on screen; scale
     * 0.5 halves the width (zoom in) and 2 doubles it.
     */
    private void scaleViewport(float scale) {
        float left, top, bottom, right;

        left = mOriginalViewport.left - mPivot.x;
        top = mOriginalViewport.top - mPivot.y;
        right = mOriginalViewport.right - mPivot.x;
        bottom = mOriginalViewport.bottom - mPivot.y;

        left *= scale;
        top *= scale;
        right *= scale;
        bottom *= scale;

        mViewport.left = mPivot.x + left;
        mViewport.right = mPivot.x + right;
        mViewport.top = mPivot.y + top;
        mViewport.bottom = mPivot.y + bottom;
    }

    /**
     * Same scaling, but in place on the given rectangle starting from its own edges, leaving
     * mViewport and the snapshot untouched.
     */
    private void scaleViewport(float scale, RectF viewport) {
        float left, top, bottom, right;

        left = viewport.left - mPivot.x;
        top = viewport.top - mPivot.y;
        right = viewport.right - mPivot.x;
        bottom = viewport.bottom - mPivot.y;

        left *= scale;
        top *= scale;
        right *= scale;
        bottom *= scale;

        viewport.left = mPivot.x + left;
        viewport.right = mPivot.x + right;
        viewport.top = mPivot.y + top;
        viewport.bottom = mPivot.y + bottom;
    }

    public Rect getViewport() {
        float x, y;

        // Animate towards the target viewport
        if (mState == State.STATE_ANIMATED_ZOOM) {
            // Each call closes 30% of the remaining gap on every edge, e.g. a gap of 100 becomes
            // 70, then 49, so the animation eases out and its length depends on how often this is
            // called.
            mViewport.left += (mTargetViewport.left - mViewport.left) * 0.3f;
            mViewport.top += (mTargetViewport.top - mViewport.top) * 0.3f;
            mViewport.right += (mTargetViewport.right - mViewport.right) * 0.3f;
            mViewport.bottom += (mTargetViewport.bottom - mViewport.bottom) * 0.3f;

            // Once every edge is within half a pixel the animation ends, the target is copied
            // exactly to remove any leftover error, and the vertical and horizontal flags are
            // recomputed for the new size.
            if (Math.abs(mTargetViewport.left - mViewport.left) <= 0.5f
                    && Math.abs(mTargetViewport.top - mViewport.top) <= 0.5f
                    && Math.abs(mTargetViewport.right - mViewport.right) <= 0.5f
                    && Math.abs(mTargetViewport.bottom - mViewport.bottom) <= 0.5f) {
                gotoState(State.STATE_IDLE);
                mViewport.set(mTargetViewport);
                if (mViewport.height() >= mContentHeight) {
                    mPreventY = true;
                } else {
                    mPreventY = false;
                }

                mCanScrollRight = mViewport.right >= (mContentWidth - 1)
                        || mViewport.width() >= mContentWidth ? true : false;
                mCanScrollLeft = mViewport.left <= 1 || mViewport.width() >= mContentWidth ? true
                        : false;
            }
        }

        if (mState == State.STATE_FLING) {
            int flags = 0;
            x = mViewport.left;
            y = mViewport.top;

            // Bit 1 of flags records that at least one axis is still moving; an axis that has
            // finished keeps its current edge.
            if (mFlingerX.computeScroll()) {
                flags |= 1;
                x = mFlingerX.getCurrentValue();
            }

            if (mFlingerY.computeScroll()) {
                flags |= 1;
                y = mFlingerY.getCurrentValue();
            }

            if (flags != 0) {
                mViewport.offsetTo((int) x, (int) y);
            } else {
                // Both flingers have stopped, so adjustViewport can start an animated zoom that
                // pulls an overshooting viewport back inside the bounds.
                gotoState(State.STATE_IDLE);
                adjustViewport();
            }
        }

        if (mState == State.STATE_FLING_ZOOM) {
            if (mDistFlinger.computeScroll()) {
                mDist = mDistFlinger.getCurrentValue();
                scaleViewport(mOriginalDistance / mDist);
            } else {
                gotoState(State.STATE_IDLE);
                adjustViewport();
            }
        }

        // Edges are truncated towards zero, so the returned rectangle can be up to one pixel
        // smaller than the float viewport on each side.
        mTempViewport.left = (int) mViewport.left;
        mTempViewport.right = (int) mViewport.right;
        mTempViewport.top = (int) mViewport.top;
        mTempViewport.bottom = (int) mViewport.bottom;

        return mTempViewport;
    }

    private float getDistance(MotionEvent event) {
        // Euclidean distance between the tracked primary and secondary pointers, using the stored
        // indices rather than the action index of the event.
        return (float) Math.sqrt(((event.getX(mPrimaryIndex) - event.getX(mSecondaryIndex)) * (
                event.getX(mPrimaryIndex) - event.getX(mSecondaryIndex))) + ((event.getY(
                mPrimaryIndex) - event.getY(mSecondaryIndex)) * (event.getY(mPrimaryIndex) - event
                .getY(mSecondaryIndex))));
    }

    /**
     * Every event also reaches the gesture detector, whatever the handler returned; unlisted
     * actions report handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                eventHandled = handle_CANCEL(event);
                break;
            case MotionEvent.ACTION_DOWN:
                eventHandled = handle_ACTION_DOWN(event);
                break;
            case MotionEvent.ACTION_MOVE:
                eventHandled = handle_ACTION_MOVE(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                eventHandled = handle_ACTION_POINTER_DOWN(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                eventHandled = handle_ACTION_POINTER_UP(event);
                break;
            case MotionEvent.ACTION_UP:
                eventHandled = handle_ACTION_UP(event);
                break;
            default:
                break;
        }
        mGestureDetector.onTouchEvent(event);

        return eventHandled;
    }

    private boolean handle_ACTION_DOWN(MotionEvent event) {
        boolean eventHandled = false;

        // More than two pointers are refused without touching any state.
        if (event.getPointerCount() > 2) {
            return eventHandled;
        }

        int primary = event.getActionIndex();
        float x = event.getX(), y = event.getY();
        mPrimaryIndex = primary;

        // Start scroll
        mStartMotionX = x;
        mStartMotionY = y;
        mLastMotionX = x;
        mLastMotionY = y;

        // Vertical dragging is blocked while the whole content height already fits in the
        // viewport.
        if (mViewport.height() >= mContentHeight) {
            mPreventY = true;
        } else {
            mPreventY = false;
        }

        if (mTapInCenterRect.width() > 0 && mTapInCenterRect.contains(x, y)) {
            mTapInCenter = true;
        } else {
            mTapInCenter = false;
        }

        mMovedEnough = false;
        mStartDownTime = System.currentTimeMillis();
        // Each direction is open only if the viewport is narrower than the content and not already
        // within one pixel of that edge.
        mCanScrollRight = mViewport.right < (mContentWidth - 1)
                && mViewport.width() < mContentWidth ? true : false;
        mCanScrollLeft = mViewport.left > 1 && mViewport.width() < mContentWidth ? true : false;
        mHasZoomed = false;

        gotoState(State.STATE_SCROLL);

        eventHandled = true;
        return eventHandled;
    }

    private boolean handle_ACTION_POINTER_DOWN(MotionEvent event) {
        boolean eventHandled = true;

        // With zoom disabled the second finger is consumed but ignored, so the gesture stays a
        // one-finger scroll.
        if (!mZoomActivated) {
            return eventHandled;
        }

        if (event.getPointerCount() > 2) {
            eventHandled = false;
            return eventHandled;
        }

        int secondary = event.getActionIndex();

        // Start zoom
        mHasZoomed = true;
        mSecondaryIndex = secondary;

        mOriginalViewport.set(mViewport);

        // The pivot sits under the midpoint between the two fingers, so that spot stays fixed
        // while pinching.
        calculatePivot((event.getX(mPrimaryIndex) + event.getX(mSecondaryIndex)) / 2,
                (event.getY(mPrimaryIndex) + event.getY(mSecondaryIndex)) / 2);

        // All three distances start equal, giving a scale of exactly 1 on the first move.
        mLastDist = mDist = mOriginalDistance = getDistance(event);

        // Marks the gesture as moved so that the final ACTION_UP can never be taken for a tap.
        mMovedEnough = true;

        gotoState(State.STATE_ZOOM);

        return eventHandled;
    }

    private boolean handle_ACTION_MOVE(MotionEvent event) {
        boolean eventHandled = false;
        // getX and getY read pointer index 0, not mPrimaryIndex.
        float x = event.getX();
        float y = event.getY();

        if (mState == State.STATE_SCROLL) {
            if (!mMovedEnough) {
                // Vertical movement past the touch slop starts the drag unless vertical dragging
                // is blocked; horizontal movement starts it only when there is room in the drag
                // direction.
                if (!mPreventY && Math.abs(y - mStartMotionY) >= mScaledTouchSlop) {
                    mMovedEnough = true;
                    mPreventY = false;
                } else if (Math.abs(x - mStartMotionX) >= mScaledTouchSlop) {
                    if (!mCanScrollRight && (x < mStartMotionX)) {
                        // A horizontal drag towards a side with no room sends the gesture to idle
                        // and returns false; later moves then do nothing, because the state is no
                        // longer scroll.
                        gotoState(State.STATE_IDLE);
                        return eventHandled;
                    }

                    if (!mCanScrollLeft && (x > mStartMotionX)) {
                        gotoState(State.STATE_IDLE);
                        return eventHandled;
                    }

                    // Once the drag has started both directions are opened, so the finger can move
                    // freely until it lifts.
                    mMovedEnough = true;
                    mCanScrollLeft = true;
                    mCanScrollRight = true;
                }
            }

            if (mMovedEnough) {
                mVelocityTracker.addMovement(event);
                float differenceX;
                float differenceY;
                differenceX = x - mLastMotionX;
                differenceY = y - mLastMotionY;

                // Halving the step once the viewport is past a content edge gives a rubber-band
                // resistance.
                if (mViewport.left < 0 || mViewport.right > mContentWidth) {
                    differenceX /= 2;
                }

                if (mViewport.top < 0 || mViewport.bottom > mContentHeight) {
                    differenceY /= 2;
                }

                // Converts frame pixels to content pixels, e.g. a 10-pixel finger move with a
                // 2000-wide viewport on a 1000-wide frame moves 20 content pixels; the y step uses
                // the same width ratio, since the viewport keeps the frame's aspect ratio.
                differenceX *= (mCanScrollLeft || mCanScrollRight) ? mViewport.width() /
                        mFrameWidth : 0;
                differenceY *= !mPreventY ? mViewport.width() / mFrameWidth : 0;

                mLastMotionX = x;
                mLastMotionY = y;

                // The offset is negated so the content follows the finger, and truncated to whole
                // pixels.
                mViewport.offset((int) -differenceX, (int) -differenceY);
            }
        } else if (mState == State.STATE_ZOOM) {
            float dist;
            float distDiff;

            dist = getDistance(event);
            distDiff = dist - mLastDist;
            mLastDist = dist;

            // Damp the zoom beyond the max zoom-in level or the zoomed-out bounds
            if (mViewport.width() * Configuration.sMaxZoomInLevel <= mFrameWidth
                    || mViewport.width() >= mZoomedOutViewport.width()) {
                distDiff /= 4;
            }
            // Guards the division in the scale when both fingers start at the same point.
            if (mDist != 0.0) {
                mDist += distDiff;
                scaleViewport(mOriginalDistance / mDist);
            }
        } else if (mState == State.STATE_ANIMATED_ZOOM) {
            mLastMotionX = x;
            mLastMotionY = y;
        }

        eventHandled = true;
        return eventHandled;
    }

    private boolean handle_ACTION_POINTER_UP(MotionEvent event) {
        int secondary = event.getActionIndex();
        mSecondaryUp = event.getEventTime();

        // Treat scroll
        if (secondary == mPrimaryIndex) {
            mPrimaryIndex = mSecondaryIndex;
        }

        mLastMotionX = event.getX(mPrimaryIndex);
        mLastMotionY = event.getY(mPrimaryIndex);

        // gotoState below overrides any animated zoom that adjustViewport started, leaving the
        // remaining finger in scroll mode.
        adjustViewport();

        gotoState(State.STATE_SCROLL);

        return true;
    }

    private boolean handle_ACTION_UP(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // A tap means no pinch, no slop-exceeding move and a release within the tap timeout; it is
        // converted into content coordinates to check that it landed on the content.
        if (!mHasZoomed && !mMovedEnough
                && System.currentTimeMillis() < mStartDownTime + ViewConfiguration.getTapTimeout()) {
            // Record the tap time when tapping inside the content
            float px = mViewport.left + mViewport.width() * x / mFrameWidth;
            float py = mViewport.top + mViewport.height() * y / mFrameHeight;

            if (px < 0 || px > mContentWidth || py < 0 || py > mContentHeight) {
                gotoState(State.STATE_IDLE);
            } else if (System.currentTimeMillis() - mTapTime > ViewConfiguration
                    .getDoubleTapTimeout()) {
                mTapTime = System.currentTimeMillis();
                gotoState(State.STATE_IDLE);
            }
        } else if (mHasZoomed && ((event.getEventTime() - mSecondaryUp) < 50)) {
            adjustViewport();
        } else if (mVelocityTracker != null) {
            // Process velocity and start scrolling
            mVelocityTracker.computeCurrentVelocity(1000);
            // Assigns a static field, so every Flinger instance uses this constant from now on.
            Flinger.SCROLL_CONSTANT = 5.3f;

            float yVelocity = 0;

            if (!mPreventY) {
                yVelocity = -mVelocityTracker.getYVelocity() * mViewport
                        .height() / mFrameHeight;
            }
            float xVelocity = -mVelocityTracker.getXVelocity() * mViewport
                    .width() / mFrameWidth;

            if (mCanScrollLeft || mCanScrollRight) {
                // With the viewport wider than the content both bounds equal the centred position,
                // e.g. content 1000 and viewport 1200 give -100, so the fling can only settle
                // centred.
                if (mViewport.width() > mContentWidth) {
                    mFlingerX.startFling(mViewport.left, xVelocity,
                            (mContentWidth - mViewport.width()) / 2,
                            (mContentWidth - mViewport.width()) / 2);
                } else {
                    mFlingerX.startFling(mViewport.left,
                            -mVelocityTracker.getXVelocity() * mViewport.width() / mFrameWidth, 0,
                            mContentWidth - mViewport.width());
                }
            }

            if (!mPreventY) {
                if (mViewport.height() > mContentHeight) {
                    mFlingerY.startFling(mViewport.top, yVelocity,
                            (mContentHeight - mViewport.height()) / 2,
                            (mContentHeight - mViewport.height()) / 2);
                } else {
                    mFlingerY.startFling(mViewport.top, yVelocity, 0, mContentHeight - mViewport
                            .height());
                }
            }

            gotoState(State.STATE_FLING);
            // Clears the samples so that the next gesture measures velocity from scratch.
            mVelocityTracker.clear();
        }

        return true;
    }

    private boolean handle_CANCEL(MotionEvent event) {
        // Stop whatever is going on
        gotoState(State.STATE_IDLE);

        return true;
    }

    // Switches state, notifying the listener when a zoom state is entered
    private void gotoState(State newState) {
        // The listener is told again on each entry into a zoom state, including repeats, and
        // before mState changes.
        if (mZoomActivated && (newState == State.STATE_ANIMATED_ZOOM || newState
                == (State.STATE_ZOOM))) {
            this.notifyZoom();
        }
        mState = newState;
    }

    /**
     * Sets mTargetViewport to where the viewport should settle and starts the animated zoom
     * towards it whenever the viewport must move.
     */
    private void adjustViewport() {
        // Cases are tried in order: too wide goes back to fully zoomed out, too narrow widens to
        // the max zoom-in level, and otherwise the viewport is only moved to stay inside the
        // content or centred on it.
        mTargetViewport.set(mViewport);

        // Zoom out?
        if (mViewport.width() > mZoomedOutViewport.width()) {
            // Zoom out
            mTargetViewport.set(mZoomedOutViewport);
            gotoState(State.STATE_ANIMATED_ZOOM);
        } else if (mViewport.width() * Configuration.sMaxZoomInLevel < mFrameWidth) {
            // Zoom out to max level
            scaleViewport(mFrameWidth / (mTargetViewport.width() * Configuration.sMaxZoomInLevel),
                    mTargetViewport);
            gotoState(State.STATE_ANIMATED_ZOOM);
        } else {
            if (mViewport.width() > mContentWidth) {
                // Content narrower than the viewport is centred horizontally rather than pinned to
                // an edge.
                float left = mContentWidth / 2.f - mViewport.width() / 2.f;
                mTargetViewport.offsetTo((int) left, mTargetViewport.top);
            } else {
                if (mViewport.left < 0) {
                    mTargetViewport.offsetTo(0, mTargetViewport.top);
                }
                if (mViewport.right > mContentWidth) {
                    mTargetViewport.offsetTo(mContentWidth -
                            mViewport.width(), mTargetViewport.top);
                }
            }
            if (mViewport.height() > mContentHeight) {
                float top = mContentHeight / 2.f - mViewport.height() / 2.f;
                mTargetViewport.offsetTo(mTargetViewport.left, (int) top);
            } else {
                if (mViewport.top < 0) {
                    mTargetViewport.offsetTo(mTargetViewport.left, 0);
                }
                if (mViewport.bottom > mContentHeight) {
                    mTargetViewport.offsetTo(mTargetViewport.left,
                            mContentHeight - mViewport.height());
                }
            }
            // The animation starts only if the viewport actually has to move, so a viewport
            // already in bounds stays in its current state.
            if (!mTargetViewport.equals(mViewport)) {
                gotoState(State.STATE_ANIMATED_ZOOM);
            }
        }
    }

    public boolean isIdle() {
        return (mState == State.STATE_IDLE);
    }

    public void setZoomPanEventListener(ZoomPanEventListener listener) {
        mZoomPanEventListener = listener;
    }

    private void notifyZoom() {
        if (mZoomPanEventListener != null) {
            mZoomPanEventListener.onZoom();
        }
    }

    /**
     * Passes whether the down event landed in the tap-in-centre rectangle.
     */
    private void notifySingleTap(boolean whiteBackground) {
        if (mZoomPanEventListener != null) {
            mZoomPanEventListener.onSingleTap(whiteBackground);
        }
    }

    private void notifyLongPress(boolean whiteBackground) {
        if (mZoomPanEventListener != null) {
            mZoomPanEventListener.onLongPress(whiteBackground);
        }
    }

    /**
     * Receives callbacks from the GestureDetector that onTouchEvent feeds; each one records the
     * tap time used by handle_ACTION_UP.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            ZoomPan.this.mTapTime = System.currentTimeMillis();
            ZoomPan.this.notifySingleTap(mTapInCenter);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            ZoomPan.this.mTapTime = System.currentTimeMillis();
            ZoomPan.this.notifyLongPress(mTapInCenter);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            // Should we zoom and if so in what direction?
            float px = mViewport.left + mViewport.width() * x / mFrameWidth;
            float py = mViewport.top + mViewport.height() * y / mFrameHeight;
            if (mZoomActivated) {
                if (px < 0 || px > mContentWidth || py < 0 || py > mContentHeight) {
                    gotoState(State.STATE_IDLE);
                } else {
                    mTapTime = System.currentTimeMillis();

                    mOriginalViewport.set(mViewport);

                    // Zooms out if the current width is closer to the 1:1 width (the frame width)
                    // than to the zoomed-out width, otherwise zooms in about the tap point. E.g.
                    // zoomed-out width 4000 and frame 1000: at width 4000 the scale is 1000 / 4000
                    // = 0.25, giving width 1000; at width 1000 a second double tap zooms back out.
                    if (Math.abs(mViewport.width() - mZoomedOutViewport.width()) > Math.abs(
                            mViewport.width() - mFrameWidth)) {
                        mTargetViewport.set(mZoomedOutViewport);
                    } else {
                        calculatePivot(x, y);

                        mTargetViewport.set(mViewport);
                        scaleViewport(mFrameWidth  / (Configuration.sTapZoomInLevel * mOriginalViewport.width()),
                                mTargetViewport);
                    }

                    gotoState(State.STATE_ANIMATED_ZOOM);
                }
            }
            // Reports the double tap as handled even when zoom is disabled or the tap missed the
            // content.
            return true;
        }

    }
}

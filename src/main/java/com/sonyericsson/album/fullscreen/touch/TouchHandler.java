/*
 * Turns Android touch events into pans, pinch zooms, two-finger rotations, flings and double-tap
 * zoom animations applied to the worker viewport of a ViewportsHandler, and reports them to two
 * optional listeners. onTouchEvent hands each event to the GestureDetector first, then to the
 * rotate and scale detectors when allowed, then to a per-action handler that moves a small State
 * machine through gotoState, which raises start, end and abort callbacks as the state crosses
 * group boundaries. The host must call init once frame and content sizes are known, then call
 * updateViewport every frame: it steps the fling scroller or the running viewport animation and
 * copies the worker viewport into the caller's viewport. destroy releases the velocity tracker and
 * drops the helpers.
 */
package com.sonyericsson.album.fullscreen.touch;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.prirevik.viewport.Viewport;
import com.prirevik.viewport.ViewportAnimator;
import com.prirevik.viewport.ViewportEventListener;
import com.prirevik.viewport.animation.AnimationCurve;
import com.sonyericsson.album.fullscreen.viewport.ViewportsHandler;
import com.sonyericsson.scenic.view.RotateGestureDetector;

import java.util.LinkedList;

/**
 * Handles touch interactions and passes the information
 * to its own ViewportHandler. The touch states are defined in the {@link State} class
 * and information is delegated to the registered listeners. The settings can be adjusted
 * by calling the Configuration class.
 */
public final class TouchHandler {

    /**
     * Current gesture phase. gotoState sorts states into zoom, rotate and scroll groups, and
     * ANIMATION and FREEFORM belong to all three, so moving into or out of those two fires
     * callbacks for several groups at once.
     */
    private enum State {
        IDLE,
        SCROLL,
        DOWN_EVENT_RECEIVED,
        SETUP_MULTITOUCH,
        FREEFORM,
        ZOOM,
        ROTATE,
        FLING,
        ANIMATION
    }

    /**
     * Tap and long-press callbacks pass whether the touch point, in screen coordinates, lies
     * inside mTapInCenterRect; onScaleStart is raised each time the state enters a zoom state.
     */
    public interface TouchHandlerEventListener {
        void onSingleTapUp(boolean insideImage);

        void onSingleTapConfirmed(boolean insideImage);

        void onLongPress(boolean insideImage);

        void onScaleStart();
    }

    /*
     * Variables
     */
    private ViewportsHandler mViewportsHandler;
    /**
     * Drives flings in screen-pixel units; updateViewport converts each step to world units.
     */
    private OverScroller mScroller;
    private GestureDetector mGestureDetector;
    private RotateGestureDetector mRotateDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Created lazily on the first move event, fed only during an active pan or FREEFORM gesture,
     * cleared after each fling and recycled in destroy.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Screen-space midpoint of the primary and secondary pointers, refreshed by calculateCenter on
     * each FREEFORM move.
     */
    private PointF mCenter = new PointF();
    /**
     * World-space point that should stay under the fingers; set on touch down, on pointer changes,
     * at scale begin and on double tap, and used as the focus for scaling and rotation.
     */
    private PointF mPivot = new PointF();
    /**
     * Screen-space area that decides the insideImage flag; an empty rect has zero width, so every
     * tap then reports false.
     */
    private RectF mTapInCenterRect = new RectF();

    /**
     * Pointer position at the previous applied move; each pan step translates by the difference
     * from it.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Position where the current pan started, compared against the touch slop.
     */
    private float mStartMotionX;
    private float mStartMotionY;
    private int mContentWidth;
    private int mContentHeight;
    /**
     * Set by updateRestrictions; horizontal panning needs both to be true, and both are forced
     * true once a horizontal drag passes the slop in an allowed direction.
     */
    private boolean mCanScrollLeft;
    private boolean mCanScrollRight;
    /**
     * True when the viewport is at least as tall as the content, which blocks vertical panning.
     */
    private boolean mPreventY;
    /**
     * Running span of the pinch, grown by each applied span change; zero disables scaling for the
     * gesture.
     */
    private double mDist;
    /**
     * Total scale ratio already applied in the current pinch, so each onScale can hand scaleTo
     * only the incremental factor.
     */
    private double mCurrentScale = 1;
    /**
     * Set once the pan has passed the touch slop, or directly when a second finger lands.
     */
    private boolean mMovedEnough;
    /**
     * Degrees accumulated in the current rotate gesture; reset in onRotateEnd.
     */
    private float mRotationSum;
    private double mLastAngle;
    private double mOriginalAngle;
    private double mOriginalDistance;
    /**
     * While false, rotation is held back until mRotationSum reaches UNLOCK_ROTATE_THRESHOLD.
     */
    private boolean mRotationUnlocked;
    private boolean mRotateSnapLockEnabled = true;
    /**
     * Pointer ids for the two fingers that define the FREEFORM midpoint, taken from mTouchList.
     */
    private int mPrimaryPointerID;
    private int mSecondaryPointerID;
    /**
     * Set by onLongPress so the ACTION_UP that ends the press skips the fling and adjust logic.
     */
    private boolean mUpOnLongPress;

    /**
     * Minimum change of pinch span, in pixels, before scaling starts.
     */
    private float PINCH_ZOOM_THRESHOLD = 20f;
    /**
     * Minimum accumulated rotation, in degrees, before rotation is applied.
     */
    private float UNLOCK_ROTATE_THRESHOLD = 20f;
    private static final float ROTATION_MULTIPLIER = 1.0f;

    /**
     * Ids of pointers currently down, in the order they arrived; the first is primary and, with
     * two or more, the last is secondary.
     */
    private LinkedList<Integer> mTouchList = new LinkedList<>();
    private State mState = State.IDLE;
    private Configuration mConfiguration;
    /**
     * Platform touch slop in pixels, the distance a pan must travel before it starts.
     */
    private int mScaledTouchSlop;
    private int mFrameHeight;
    private int mFrameWidth;
    private static final int TAP_ZOOM_DURATION = 300;
    private static final int ADJUST_VIEWPORT_DURATION = 250;
    private ViewportEventListener mViewportEventListener;
    private TouchHandlerEventListener mTouchHandlerEventListener;

    /**
     * Runs the double-tap zoom and the adjust step that pulls the viewport back into range after a
     * release or fling, both using the ease-out curve below.
     */
    private ViewportAnimator mAnimationTapToZoom = new ViewportAnimator(new EaseOutAnimation(),
            TAP_ZOOM_DURATION);
    private ViewportAnimator mAnimationAdjust = new ViewportAnimator(new EaseOutAnimation(),
            ADJUST_VIEWPORT_DURATION);

    /**
     * A cubic ease-out interpolation applied to the 1D delta.
     */
    private static class EaseOutAnimation implements AnimationCurve {

        /**
         * With d = 1 - inverseDelta, returns 1 - d cubed: 0 gives 0, 1 gives 1, and 0.5 gives 1 -
         * 0.125 = 0.875, so most of the motion happens early.
         */
        @Override
        public float getDelta(float inverseDelta) {
            final float delta = 1 - inverseDelta;
            return 1 - delta * delta * delta;
        }
    }

    /**
     * Constructs an instance of the class.
     * @param context
     */
    public TouchHandler(Context context) {
        // The detector listeners are inner classes that read and write this instance's fields, so
        // detector callbacks and the action handlers share state.
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
        mRotateDetector = new RotateGestureDetector(context, new RotateGestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mConfiguration = new Configuration();
        mRotationSum = 0;
        mRotationUnlocked = false;
        mViewportsHandler = new ViewportsHandler();
        mViewportsHandler.setMaxScaleLevel(mConfiguration.getMaxZoomInLevel());
    }

    /**
     * When this is called the TouchHandler should be discarded
     * to avoid any memory leaks.
     */
    public void destroy() {
        // Fields are only nulled; updateViewport and setViewportMargins check mViewportsHandler
        // for null and return early afterwards.
        mGestureDetector = null;
        mRotateDetector = null;
        mScaleDetector = null;
        mViewportsHandler = null;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

    }

    /**
     * Define a listener for the touch events.
     * @param listener
     */
    public void setTouchHandlerEventListener(TouchHandlerEventListener listener) {
        mTouchHandlerEventListener = listener;
    }

    /**
     * Define a listener for the Viewport events.
     * @param listener
     */
    public void setViewportEventListener(ViewportEventListener listener) {
        mViewportEventListener = listener;
    }

    /**
     * Retrieves a Configuration object for managing the settings for
     * the touch handler.
     * @return the Configuration class
     */
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Initializes the parameters of the touch handler
     * after the frame size and content size is known.
     * @param frameWidth
     * @param frameHeight
     * @param contentWidth
     * @param contentHeight
     * @param doubleTapZoomRect
     * @param baseAngle of the image
     */
    public void init(int frameWidth, int frameHeight,
            int contentWidth, int contentHeight, RectF doubleTapZoomRect, float baseAngle) {

        // State is set directly rather than through gotoState, so no end or abort callbacks fire
        // for a gesture in progress.
        mState = State.IDLE;

        // The first nonzero frame size goes through setFrameSize; any later change of size goes
        // through reinit, and an unchanged size does nothing.
        if (frameWidth != 0 && frameHeight != 0
                && mFrameWidth == 0 && mFrameHeight == 0) {
            mViewportsHandler.setFrameSize(frameWidth, frameHeight);
            mFrameHeight = frameHeight;
            mFrameWidth = frameWidth;

        } else  if (frameWidth != mFrameWidth
                    || frameHeight != mFrameHeight) {
            mFrameHeight = frameHeight;
            mFrameWidth = frameWidth;
            mViewportsHandler.reinit(frameWidth, frameHeight);
        }

        // Content settings, the max zoom level, the base angle and the tap rect are applied only
        // when both content dimensions are nonzero; otherwise the previous values stay.
        if (contentWidth != 0 && contentHeight != 0) {
            mViewportsHandler.setContentSize(contentWidth, contentHeight);
            mContentWidth = contentWidth;
            mContentHeight = contentHeight;

            // initialize runs first and the max zoom level and base angle are applied after it.
            mViewportsHandler.initialize();
            mViewportsHandler.setMaxScaleLevel(mConfiguration.getMaxZoomInLevel());
            mViewportsHandler.setBaseAngle(baseAngle);

            if (doubleTapZoomRect != null) {
                mTapInCenterRect.set(doubleTapZoomRect);
            } else {
                mTapInCenterRect.setEmpty();
            }
        }

    }

    /**
     * Enables and disables edge bounce when hitting the edges
     * of the non-scaled view.
     * @param useEdgeBounce
     */
    public void useEdgeBounce(boolean useEdgeBounce) {
        mConfiguration.setUseEdgeBounce(useEdgeBounce);
    }

    /**
     * Enables and disables the setting that once the content
     * has been rotated that slight adjustments won't be made to the rotation.
     * 
     * @param enabled
     */
    public void setRotateSnapLockEnabled(boolean enabled) {
        // Enabling relocks rotation and disabling unlocks it at once; onRotateEnd restores this
        // same relation after every rotate gesture.
        mRotateSnapLockEnabled = enabled;
        mRotationUnlocked = !enabled;

    }

    /**
     * Enables and disables the support for single finger scrolling.
     * @param allowed State of single finger scrolling.
     */
    public void allowPan(boolean allowed) {
        mConfiguration.setPanAllowed(allowed);
    }

    /**
     * Enables and disables the support for rotating.
     * @param allowed State of rotating.
     */
    public void allowRotate(boolean allowed) {
        mConfiguration.setRotateAllowed(allowed);
    }

    /**
     * Enables and disables the support for scaling.
     * @param allowed State of scaling.
     */
    public void allowScale(boolean allowed) {
        mConfiguration.setScaleAllowed(allowed);
    }

    /**
     * Maps a screen point to world coordinates through the current worker viewport, so the result
     * depends on its present scale, angle and position.
     */
    private PointF calculatePivot(float x, float y) {
        return mViewportsHandler.getWorkerViewport().translateScreenCoordinatesToWorld(x, y);
    }

    /**
     * Update the viewport for drawing
     * @param viewport the display region that should be updated
     */
    public void updateViewport(Viewport viewport) {

        // Returns without touching the caller's viewport when the handler was destroyed or has no
        // worker viewport.
        if (mViewportsHandler == null
                || mViewportsHandler.getWorkerViewport() == null) {
            return;
        }

        // ViewportsHandler.update returns true while the animation runs; once it ends, the move to
        // IDLE fires onAnimationEnd along with pan, scale and rotate end.
        if (mState == State.ANIMATION) {
            boolean finished = !mViewportsHandler.update();
            if (finished) {
                gotoState(State.IDLE);
            } else {
                notifyOnPan((int) viewport.centerX(), (int) viewport.centerY());
                notifyOnRotate(viewport.getAngle());
                notifyOnScale(viewport.getScale());
            }

        } else if (mState == State.FLING) {
            // The scroller position is read before computeScrollOffset advances it, so diffX and
            // diffY are the pixels moved since the previous frame.
            int currX = mScroller.getCurrX();
            int currY = mScroller.getCurrY();
            int diffX = 0, diffY = 0;
            // Fling finished -> force adjust viewport
            if (mScroller.computeScrollOffset()) {
                diffX = mScroller.getCurrX() - currX;
                diffY = mScroller.getCurrY() - currY;
                // Pixels become world units by the ratio of viewport width to frame width, used
                // for both axes: a 2000-unit-wide viewport on a 1000 px frame gives 2, so a 10 px
                // step moves 20 units.
                float scaledWorldWidth = mViewportsHandler.getWorkerViewport().width()
                        / (float) mFrameWidth;
                PointF translation = mViewportsHandler.getWorkerViewport()
                        .translateViewportVector(diffX * scaledWorldWidth,
                                diffY * scaledWorldWidth);
                mViewportsHandler.translate(translation.x, translation.y, false);
            } else {
                // When the scroller is done, ANIMATION is entered if adjustViewport returns true,
                // so the following frames run the adjust animation; otherwise the state goes to
                // IDLE.
                if (mViewportsHandler.adjustViewport(mAnimationAdjust)) {
                    gotoState(State.ANIMATION);
                } else {
                    gotoState(State.IDLE);
                }
            }
        }
        // Runs in every state, so the caller's viewport always receives the worker viewport's
        // current values.
        mViewportsHandler.getWorkerViewport().cloneTo(viewport);
    }

    /**
     * Returns the handler's worker viewport itself, whereas updateViewport clones it into the
     * caller's object.
     */
    public Viewport getWorkerViewport() {
        return mViewportsHandler.getWorkerViewport();
    }

    /**
     * Leaves mCenter unchanged when either tracked pointer is missing from the event.
     */
    private void calculateCenter(MotionEvent e) {
        int primaryPointerIndex = e.findPointerIndex(mPrimaryPointerID);
        int secondaryPointerIndex = e.findPointerIndex(mSecondaryPointerID);
        if (primaryPointerIndex >= 0 && secondaryPointerIndex >= 0) {
            mCenter.x = (e.getX(primaryPointerIndex) + e.getX(secondaryPointerIndex)) / 2.0f;
            mCenter.y = (e.getY(primaryPointerIndex) + e.getY(secondaryPointerIndex)) / 2.0f;
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so the result lies strictly between -360 and 360;
     * for example 10 and 30 give 20, and 10 and 380 give 10.
     */
    private double getAngleDifference(double angle, double angle2) {
        return (angle2 - angle) % 360.0f;
    }

    /**
     * Handles the touch events from the View. This should be called from the onTouchEvent
     *  method of the View and delivered here.
     * @param event
     * @return true if the event was handled
     */
    public boolean onTouchEvent(MotionEvent event) {

        // When the GestureDetector reports the event as consumed, for example by a handled double
        // tap, the rotate and scale detectors and the action handlers do not see it.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        } else if (mViewportsHandler == null
                || mViewportsHandler.getWorkerViewport() == null) {
            return false;
        }

        // The detectors run before the action switch, so their callbacks act on the state left by
        // earlier events, and a handler below can overwrite values such as mPivot that a detector
        // callback just set.
        if (mConfiguration.isRotateAllowed()) {
            mRotateDetector.onTouchEvent(event);
        }
        if (mConfiguration.isScaleAllowed()) {
            mScaleDetector.onTouchEvent(event);
        }

        boolean result = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                result = handleActionUp(event);
                break;

            case MotionEvent.ACTION_DOWN:
                result =  handleActionDown(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                result =  handleActionPointerUp(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // handle action pointer down
                result = handleActionPointerDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                result = handleActionMove(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                result = handleCancel(event);
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Starts every gesture: the pointer list is rebuilt with just this pointer, the world pivot
     * and start points are captured, and SCROLL is entered; a touch during an animation makes
     * gotoState fire onAnimationAborted.
     */
    private boolean handleActionDown(MotionEvent event) {
        boolean result = true;
        int firstPointerIndex = event.getActionIndex();
        float x = event.getX();
        float y = event.getY();
        mTouchList.clear();
        mPrimaryPointerID = event.getPointerId(firstPointerIndex);
        mTouchList.add(mPrimaryPointerID);
        mStartMotionX = x;
        mStartMotionY = y;
        mLastMotionX = x;
        mLastMotionY = y;
        mPivot = calculatePivot(x, y);
        mMovedEnough = false;
        mViewportsHandler.setCenterLock(true);
        updateRestrictions();
        gotoState(State.SCROLL);
        return result;
    }

    /**
     * Every extra pointer is appended and turns the center lock off, but only the pointer that
     * brings the count to exactly two becomes secondary and switches to FREEFORM; a third finger
     * is only recorded.
     */
    private boolean handleActionPointerDown(MotionEvent event) {
        boolean result = true;
        int secondPointerIndex = event.getActionIndex();
        int id = event.getPointerId(secondPointerIndex);
        mViewportsHandler.setCenterLock(false);
        mTouchList.add(id);
        if (mTouchList.size() == 2) {
            mSecondaryPointerID = id;
            //Update pivot point
            int primaryPointerIndex = event.findPointerIndex(mPrimaryPointerID);
            int secondaryPointerIndex = event.findPointerIndex(mSecondaryPointerID);
            if (primaryPointerIndex >= 0 && secondaryPointerIndex >= 0) {
                float px = (event.getX(primaryPointerIndex)
                        + event.getX(secondaryPointerIndex)) / 2;
                float py = (event.getY(primaryPointerIndex)
                        + event.getY(secondaryPointerIndex)) / 2;
                // The pivot becomes the world point under the midpoint of the two fingers, which
                // FREEFORM moves keep under that midpoint.
                mPivot = calculatePivot(px, py);
            }
            // Setting this here means a later return to one finger resumes panning straight away,
            // without a new slop check.
            mMovedEnough = true;
            gotoState(State.FREEFORM);
        }
        return result;
    }

    private boolean handleActionMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only moves applied in a pan or FREEFORM are added, so the fling velocity ignores
        // movement made before the slop was passed.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        if (mState == State.SCROLL) {
            if (!mMovedEnough) {
                // The vertical slop is tested first and only when vertical panning is allowed; a
                // horizontal crossing is accepted only toward a side that can still scroll.
                if (!mPreventY && Math.abs(y - mStartMotionY) >= mScaledTouchSlop) {
                    mMovedEnough = true;
                    mPreventY = false;
                } else if (Math.abs(x - mStartMotionX) >= mScaledTouchSlop) {

                    //Prevent "pull-action" if the content fits the screen
                    if (!mCanScrollLeft && x > mStartMotionX) {
                        gotoState(State.IDLE);
                        return false;
                    } else if (!mCanScrollRight && x < mStartMotionX) {
                        gotoState(State.IDLE);
                        return false;
                    } else {
                        mMovedEnough = true;
                        mCanScrollLeft = true;
                        mCanScrollRight = true;
                    }
                }
            }

            if (mMovedEnough) {
                mVelocityTracker.addMovement(event);
                Viewport viewport = mViewportsHandler.getWorkerViewport();
                // The vector is last minus current, so dragging the finger right moves the
                // viewport toward smaller x; since mLastMotion still holds the touch-down point,
                // the first applied step covers the whole distance since the finger landed.
                PointF translation = viewport.translateViewportVector(
                        (mLastMotionX - x),
                        (mLastMotionY - y));

                float transX = 0;
                float transY = 0;
                if (mCanScrollLeft && mCanScrollRight) {
                    // Both axes use the width ratio: a 10 px drag on a 1000 px frame showing 500
                    // world units moves 5 units.
                    transX = translation.x * viewport.width() / mFrameWidth;
                }
                if (!mPreventY) {
                    transY = translation.y * viewport.width() / mFrameWidth;
                }
                // Edge bounce
                if (viewport.getTopLeft().x < 0
                        || viewport.getBottomRight().x > mContentWidth) {
                    transX /= 2;
                }
                if (viewport.getTopLeft().y < 0
                        || viewport.getBottomRight().y > mContentHeight) {
                    transY /= 2;
                }

                mLastMotionX = x;
                mLastMotionY = y;
                mViewportsHandler.translate(transX, transY, true);
                notifyOnPan((int) viewport.centerX(), (int) viewport.centerY());
                return true;
            }
        }

        // Translates by the gap between the world pivot and the world point now under the finger
        // midpoint, which drags the content along with the two fingers.
        if (mState == State.FREEFORM) {
            mVelocityTracker.addMovement(event);
            mLastMotionX = x;
            mLastMotionY = y;

            //get translation from center
            calculateCenter(event);
            PointF middle = calculatePivot(mCenter.x, mCenter.y);
            float transX = mPivot.x - middle.x;
            float transY = mPivot.y - middle.y;

            //Scale and do translation
            Viewport viewport = mViewportsHandler.getWorkerViewport();
            RectF bounds = viewport.getBoundingBoxF();
            float atop = bounds.top;
            float aleft = bounds.left;
            mViewportsHandler.translate(transX, transY, true);

            // Update pivot if transition bumps into the edge.
            // We need to correct transX,transY based on the result.
            bounds = viewport.getBoundingBoxF();
            // If the translation was clamped at an edge, the pivot takes up the shortfall: a
            // requested 10 that moved the box only 4 shifts mPivot.x by 4 - 10 = -6.
            mPivot.y += (bounds.top - atop) - transY;
            mPivot.x += (bounds.left - aleft) - transX;
            notifyOnPan((int) mViewportsHandler.getWorkerViewport().centerX(),
                    (int) mViewportsHandler.getWorkerViewport().centerY());

        }
        // During an animation nothing moves, but the last position is kept current so a later pan
        // does not jump.
        if (mState == State.ANIMATION) {
            // Update mMotionX variables to prevent havoc when animation ends.
            mLastMotionX = x;
            mLastMotionY = y;
        }
        return true;
    }

    /**
     * ACTION_POINTER_UP still includes the lifted pointer, so its id is removed from the list
     * first and the remaining ids are then looked up by index.
     */
    private boolean handleActionPointerUp(MotionEvent event) {
        boolean result = true;
        int index = event.getActionIndex();
        int id = event.getPointerId(index);

        removeTouchID(id);

        // With one finger left it becomes primary and panning restarts from its current position
        // with fresh restrictions; from FREEFORM this fires scale and rotate end while the pan
        // continues.
        if (mTouchList.size() == 1) {

            //Updated primary pointer index.
            //Restart pan by grabbing current position to start position.
            mPrimaryPointerID = mTouchList.getFirst();
            index = event.findPointerIndex(mPrimaryPointerID);
            if (index >= 0) {
                mLastMotionX = event.getX(index);
                mLastMotionY = event.getY(index);
            }
            mStartMotionX = mLastMotionX;
            mStartMotionY = mLastMotionY;
            updateRestrictions();
            gotoState(State.SCROLL);
        } else if (mTouchList.size() >= 2) {
            //Update primary and secondary
            mPrimaryPointerID = mTouchList.getFirst();
            mSecondaryPointerID = mTouchList.getLast();

            //Update pivot point
            int primaryPointerIndex = event.findPointerIndex(mPrimaryPointerID);
            int secondaryPointerIndex = event.findPointerIndex(mSecondaryPointerID);
            if (primaryPointerIndex >= 0 && secondaryPointerIndex >= 0) {
                float px = (event.getX(primaryPointerIndex) +
                        event.getX(secondaryPointerIndex)) / 2;
                float py = (event.getY(primaryPointerIndex) +
                        event.getY(secondaryPointerIndex)) / 2;
                mPivot = calculatePivot(px, py);
            }
            gotoState(State.FREEFORM);
        }
        return result;
    }

    /**
     * ACTION_UP does not clear mTouchList; handleActionDown rebuilds it on the next touch.
     */
    private boolean handleActionUp(MotionEvent event) {
        boolean result = true;

        // A release during an animation, or one that ends a long press, leaves the state as it is
        // and only clears the long-press flag.
        if (mState == State.ANIMATION || mUpOnLongPress) {
            mUpOnLongPress = false;
        } else {

            boolean dynamicScaleLimitReached = mViewportsHandler.isZoomedToFar();
            // Past the dynamic zoom limit or nearly fully zoomed out, the release starts the
            // adjust animation instead of a fling.
            if (dynamicScaleLimitReached || mViewportsHandler.isAlmostFullyZoomedOut()) {
                mViewportsHandler.adjustViewport(mAnimationAdjust);
                gotoState(State.ANIMATION);
            } else if (mVelocityTracker != null) {
                // Velocity in pixels per second
                mVelocityTracker.computeCurrentVelocity(1000);
                Viewport wViewport = mViewportsHandler.getWorkerViewport();
                float cheight = wViewport.height();
                float cwidth = wViewport.width();
                float scaledWorldWidth = cwidth / (float) mFrameWidth;
                PointF topLeft = wViewport.getTopLeft();
                // Fling positions are in screen pixels: with content 3000 wide, viewport 1500 wide
                // on a 1000 px frame (ratio 1.5) and topLeft.x 300, startX is 200 and maxX is 200
                // + 1200 / 1.5 = 1000.
                int startX = (int) (topLeft.x / scaledWorldWidth);
                int startZeroX = startX > 0 ? startX : 0;
                int minX = 0;

                int maxX = (int) (startZeroX +
                        (mContentWidth - cwidth - topLeft.x) / scaledWorldWidth);

                int velocityX = (int) mVelocityTracker.getXVelocity();

                // A viewport wider than the content gets no horizontal fling: start, max and
                // velocity are all zero.
                if (wViewport.width() > mContentWidth) {
                    startX = 0;
                    maxX = 0;
                    velocityX = 0;
                } else if (startX > maxX) {
                    if (velocityX <= 0) {
                        velocityX = 0;
                        maxX = startX;
                    } else {
                        maxX = Integer.MAX_VALUE;
                    }
                } else if (startX < minX) {
                    if (velocityX >= 0) {
                        velocityX = 0;
                        minX = startX;
                    } else {
                        minX = Integer.MIN_VALUE;
                    }
                }

                // The vertical range is built the same way and also uses the width ratio to turn
                // world units into pixels.
                int startY = (int) (topLeft.y / scaledWorldWidth);
                int startZeroY = startY > 0 ? startY : 0;
                int minY = 0;
                int maxY = (int) (startZeroY +
                        (mContentHeight - cheight - topLeft.y) / scaledWorldWidth);
                int velocityY = (int) mVelocityTracker.getYVelocity();
                if (wViewport.height() > mContentHeight) {
                    startY = 0;
                    maxY = 0;
                    velocityY = 0;
                } else if (startY > maxY) {
                    if (velocityY <= 0) {
                        velocityY = 0;
                        maxY = startY;
                    } else {
                        maxY = Integer.MAX_VALUE;
                    }
                } else if (startY < minY) {
                    if (velocityY >= 0) {
                        velocityY = 0;
                        minY = startY;
                    } else {
                        minY = Integer.MIN_VALUE;
                    }
                }

                // Flinging
                mScroller.fling(startX, startY, -velocityX, -velocityY, minX, maxX, minY, maxY);
                // Called once right after fling so the scroller has a current position before
                // updateViewport reads it.
                mScroller.computeScrollOffset();
                gotoState(State.FLING);
                // Clearing prevents this gesture's samples from feeding the next fling.
                mVelocityTracker.clear();
            }
        }
        return result;
    }

    /**
     * Goes through gotoState, so a cancelled gesture still gets its end or abort callbacks.
     */
    private boolean handleCancel(MotionEvent event) {
        boolean result = true;
        gotoState(State.IDLE);
        return result;
    }

    /**
     * The one-unit tolerance counts a viewport within one unit of an edge as already there:
     * content 2000 wide with a 1000-wide viewport at left 0 gives canScrollLeft false and
     * canScrollRight true, since 1000 < 1999.
     */
    private void updateRestrictions() {
        Viewport viewport = mViewportsHandler.getWorkerViewport();
        mPreventY = viewport.height() >= mContentHeight;
        mCanScrollRight = viewport.getBottomRight().x < mContentWidth - 1
                && viewport.width() < mContentWidth;
        mCanScrollLeft = viewport.getTopLeft().x > 1
                && viewport.width() < mContentWidth;
    }

    /**
     * tid is unboxed for the comparison, so ids are matched by value.
     */
    private void removeTouchID(int id) {
        for (int i = 0; i < mTouchList.size(); i++) {
            Integer tid = mTouchList.get(i);
            if (tid == id) {
                mTouchList.remove(i);
            }
        }
    }

    /**
     * mState is assigned last, so every callback fired here runs while the old state is still
     * current; IDLE to ANIMATION, for example, fires animation start plus scale, rotate and pan
     * start, while SCROLL to FREEFORM fires only scale and rotate start.
     */
    private void gotoState(State toState) {
    	Viewport workerViewport =  mViewportsHandler.getWorkerViewport();
        if (mState != State.ANIMATION && toState == State.ANIMATION) {
            notifyOnAnimationStart();
        } else if (mState == State.ANIMATION && toState != State.ANIMATION) {
            if (toState == State.IDLE) {
                notifyOnAnimationEnd();
            } else {
                notifyOnAnimationAborted();
            }
        }
        if (!isZoomState(mState) && isZoomState(toState)) {
            notifyOnScaleStart(workerViewport.getScale());
        } else if (isZoomState(mState) && !isZoomState(toState)) {
            notifyOnScaleEnd(workerViewport.getScale());
        }
        if (!isRotateState(mState) && isRotateState(toState)) {
            // Rotate start and end here report mOriginalAngle and mRotationSum as left by the
            // rotate listener.
            notifyOnRotateStart((float) mOriginalAngle);
        } else if (isRotateState(mState) && !isRotateState(toState)) {
            notifyOnRotateEnd(mRotationSum);
        }
        if (!isScrollState(mState) && isScrollState(toState)) {
            notifyOnPanStart((int) workerViewport.centerX(), (int) workerViewport.centerY());
        } else if (isScrollState(mState) && !isScrollState(toState)) {
            notifyOnPanEnd((int) workerViewport.centerX(), (int) workerViewport.centerY());
        }
        mState = toState;
    }

    /**
     * @return true if the touch state is in idle mode.
     */
    public boolean isIdle() {
        return mState == State.IDLE;
    }

    private static boolean isZoomState(State state) {
        return (state == State.ANIMATION || state == State.ZOOM || state == State.FREEFORM);
    }

    private static boolean isRotateState(State state) {
        return (state == State.ANIMATION || state == State.ROTATE || state == State.FREEFORM);
    }

    private static boolean isScrollState(State state) {
        return (state == State.ANIMATION || state == State.SCROLL || state == State.FREEFORM);
    }

    /**
     * Offset the bound reference viewport size with the given values.
     * This should be used to adjust the bounds region due to usage of another views.
     * @param leftMargin
     * @param topMargin
     * @param rightMargin
     * @param bottomMargin
     */
    public void setViewportMargins(int leftMargin, int topMargin,
            int rightMargin, int bottomMargin) {
        // Ignored after destroy, when the handler is null.
        if (mViewportsHandler != null) {
            mViewportsHandler.setRestrictionViewportMargins(
                    leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }

    /**
     * The only notification that also reaches the touch listener, raised through gotoState when a
     * zoom state is entered.
     */
    private void notifyOnScaleStart(float focalScale) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onScaleStart(focalScale);
        }
        if (mTouchHandlerEventListener != null) {
            mTouchHandlerEventListener.onScaleStart();
        }
    }

    private void notifyOnScale(float focalScale) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onScale(focalScale);
        }
    }

    private void notifyOnScaleEnd(float focalScale) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onScaleEnd(focalScale);
        }

    }
    /**
     * Each pan notifier forwards world center coordinates truncated to int, and only when a
     * viewport listener is set.
     */
    private void notifyOnPanStart(int cx, int cy) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onPanStart(cx, cy);
        }

    }
    private void notifyOnPan(int cx, int cy) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onPan(cx, cy);
        }

    }
    private void notifyOnPanEnd(int cx, int cy) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onPanEnd(cx, cy);
        }

    }

    private void notifyOnRotateStart(float angle) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onRotateStart(angle);
        }

    }

    private void notifyOnRotate(float angle) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onRotate(angle);
        }
    }

    private void notifyOnRotateEnd(float angle) {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onRotateEnd(angle);
        }

    }

    private void notifyOnAnimationStart() {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onAnimationStart();
        }

    }

    private void notifyOnAnimationEnd() {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onAnimationEnd();
        }
    }

    private void notifyOnAnimationAborted() {
    	if (mViewportEventListener != null) {
    		mViewportEventListener.onAnimationAborted();
        }

    }

    /**
     * The tap notifiers forward only when a touch listener is set; nothing is queued otherwise.
     */
    private void notifySingleTapUp(boolean insideSurface) {
        if (mTouchHandlerEventListener != null) {
            mTouchHandlerEventListener.onSingleTapUp(insideSurface);
        }
    }

    private void notifySingleTapConfirmed(boolean insideSurface) {
        if (mTouchHandlerEventListener != null) {
            mTouchHandlerEventListener.onSingleTapConfirmed(insideSurface);
        }
    }

    private void notifyLongPress(boolean insideSurface) {
        if (mTouchHandlerEventListener != null) {
            mTouchHandlerEventListener.onLongPress(insideSurface);
        }
    }

    /**
     * The applied scale is the start span divided by the running span, so spreading fingers makes
     * it fall below 1: a start span of 200 grown to 250 gives 0.8, and with 0.9 already applied
     * scaleTo receives 0.8 / 0.9, about 0.889.
     */
    private class ScaleGestureListener
    implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Latches true once the span has moved past PINCH_ZOOM_THRESHOLD and stays true until the
         * next onScaleBegin.
         */
        private boolean mStartedToScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Every early exit returns true, which makes ScaleGestureDetector treat the event as
            // handled and move its previous span forward, so a skipped span change is not applied
            // later.
            if (!mConfiguration.isScaleAllowed()) {
                return true;
            }
            if (!(mState == State.ZOOM || mState == State.FREEFORM)) {
                return true;
            }
            // Until the span differs from its start by more than 20 px nothing happens, and once
            // it does only the latest event's change is added, not the whole 20.
            if (!(mStartedToScale ||
                    Math.abs(mOriginalDistance - detector.getCurrentSpan()) > PINCH_ZOOM_THRESHOLD)) {
                return true;
            }
            mStartedToScale = true;
            float spanDelta = detector.getCurrentSpan() - detector.getPreviousSpan();
            // Past the zoom limit, or with the viewport at least as wide as the base viewport,
            // span changes are quartered: an 8 px change counts as 2.
            if (mViewportsHandler.isZoomedToFar() ||
                    mViewportsHandler.getWorkerViewport().width()
                    >= mViewportsHandler.getBaseViewport().width()) {
                spanDelta /= 4;
            }

            // Skipped while mDist is zero, which happens when the begin span was zero; the ratio
            // below would otherwise be infinite.
            if (mDist != 0) {
                mDist += spanDelta;
                float focusY = mPivot.y;
                // A pivot outside the content falls back to the content center on that axis.
                if (mPivot.y < 0 || mPivot.y > mContentHeight) {
                    focusY = mContentHeight / 2.0f;
                }
                float focusX = mPivot.x;
                if (mPivot.x < 0 || mPivot.x > mContentWidth) {
                    focusX = mContentWidth / 2.0f;
                }

                float scale = (float) (mOriginalDistance / mDist);
                mViewportsHandler.scaleTo((float) (scale / mCurrentScale), focusX, focusY);
                mCurrentScale = scale;

                notifyOnScale(mViewportsHandler.getWorkerViewport().getScale());
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resets per-pinch values and takes the pivot from the detector's focus point.
            mCurrentScale = 1;
            mStartedToScale = false;
            mDist = detector.getCurrentSpan();
            mOriginalDistance = detector.getCurrentSpan();
            mPivot = calculatePivot(detector.getFocusX(),
                    detector.getFocusY());

            return true;
        }

        /**
         * No cleanup is needed here because onScaleBegin resets all per-pinch values.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

    }

    /**
     * Tap results compare screen coordinates against mTapInCenterRect, whose zero width always
     * yields false.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mTapInCenterRect.width() > 0
                    && mTapInCenterRect.contains(e.getX(), e.getY())) {
                notifySingleTapUp(true);
            } else {
                notifySingleTapUp(false);
            }
            return true;
        }

        /*
         * onSingleTapConfirmed is called when OnDoubleTapListener is added
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mTapInCenterRect.width() > 0
                    && mTapInCenterRect.contains(e.getX(), e.getY())) {
                notifySingleTapConfirmed(true);
            } else {
                notifySingleTapConfirmed(false);
            }
            // Sets IDLE directly instead of through gotoState, so no pan-end callback fires for
            // the SCROLL state left by the tap's touch down.
            mState = State.IDLE;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Flags the coming ACTION_UP so it skips the fling and adjust logic.
            mUpOnLongPress = true;
            if (mTapInCenterRect.width() > 0
                    && mTapInCenterRect.contains(e.getX(), e.getY())) {
                notifyLongPress(true);
            } else {
                notifyLongPress(false);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true still consumes the event, so onTouchEvent returns early and no other
            // handler sees it.
            if (!mConfiguration.isScaleAllowed()) {
                return true;
            }

            final float x = e.getX();
            final float y = e.getY();
            PointF pointInWorld = mViewportsHandler.getWorkerViewport()
                    .translateScreenCoordinatesToWorld(x, y);
            // A double tap outside the content returns to IDLE without zooming.
            if (pointInWorld.x < 0 || pointInWorld.x > mContentWidth
                    || pointInWorld.y < 0 || pointInWorld.y > mContentHeight) {
                gotoState(State.IDLE);
            } else {
                // Each branch toggles: a scaled viewport returns to fit-to-screen, otherwise it
                // zooms around the tapped world point.
                if (mViewportsHandler.isContentSmallerThenFrame()) {
                    //Image is smaller than the screen. Toggle between fixed zoom level and fit to screen
                    if (!mViewportsHandler.isViewportScaled()) {
                        mPivot = calculatePivot(x, y);
                        float newScale = mConfiguration.getFixedZoomInLevel();
                        mViewportsHandler.scaleTo(newScale, mPivot.x, mPivot.y,
                                false, mAnimationTapToZoom);
                    } else {
                        mViewportsHandler.scaleToFitToScreen(false, mAnimationTapToZoom);
                    }
                } else {
                    //There is zooming
                    if (mViewportsHandler.isViewportScaled()) {
                        mViewportsHandler.scaleToFitToScreen(false, mAnimationTapToZoom);
                    } else {

                        // Arithmetic: a 1000 px frame, base viewport 4000 wide and a tap level of
                        // 2 give 1000 / (2 * 4000) = 0.125.
                        float newScale = mFrameWidth
                                / (mConfiguration.getTapZoomInLevel()
                                        * mViewportsHandler.getBaseViewport().width());
                        mPivot = calculatePivot(x, y);
                        mViewportsHandler.scaleTo(newScale, mPivot.x, mPivot.y,
                                false, mAnimationTapToZoom);
                    }
                }
                // Every zoom path ends in ANIMATION so updateViewport steps the tap-zoom animator.
                gotoState(State.ANIMATION);
            }
            return true;
        }
    }

    private class RotateGestureListener
    implements RotateGestureDetector.OnRotateGestureListener {

        @Override
        public void onRotate(RotateGestureDetector detector) {
            double currentAngle = detector.getRotateDegrees();
            // The angle difference is taken against the previous event, and each step is also
            // summed so onRotateEnd can report the gesture total.
            double diff = getAngleDifference(mLastAngle, currentAngle);
            mLastAngle = currentAngle;
            diff *= ROTATION_MULTIPLIER;

            // Once unlocked, each angle change is applied as it arrives.
            if (mRotationUnlocked) {
                mRotationSum += diff;
                mViewportsHandler.rotate((float) diff, mPivot.x, mPivot.y);
                notifyOnRotate(mViewportsHandler.getWorkerViewport().getAngle());
            } else {
                // While locked, small turns are collected rather than applied: steps of 8, 7 and 6
                // degrees reach 21, which passes the threshold of 20 and rotates by all 21 at
                // once.
                mRotationSum += diff;
                /*
                 * Only rotate after the threshold has been exceeded.
                 * Rotate the whole diff that has been received
                 * previously and unlock the threshold.
                 */
                if (Math.abs(mRotationSum) >= UNLOCK_ROTATE_THRESHOLD) {
                    mRotationUnlocked = true;
                    mViewportsHandler.rotate(mRotationSum, mPivot.x, mPivot.y);
                    notifyOnRotate(mViewportsHandler.getWorkerViewport().getAngle());
                }
            }
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            // Both angles start at the detector's current value, so the first onRotate diff is
            // measured from the gesture start.
            mLastAngle = detector.getRotateDegrees();
            mOriginalAngle = detector.getRotateDegrees();
            // The angle is truncated to whole degrees before it is reported.
            notifyOnRotateStart((int) mOriginalAngle);
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
            // Reports the gesture total truncated to int, then resets the sum and relocks rotation
            // when snap lock is enabled.
            notifyOnRotateEnd((int) mRotationSum);
            mRotationSum = 0;
            mRotationUnlocked = !mRotateSnapLockEnabled;
        }
    }
}

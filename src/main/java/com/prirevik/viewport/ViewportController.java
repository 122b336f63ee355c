package com.prirevik.viewport;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.prirevik.viewport.animation.AnimationCurve;
import com.prirevik.viewport.animation.EaseInEaseOutAnimation;
import com.prirevik.viewport.animation.ExponentialAnimation;
import com.prirevik.viewport.animation.LinearAnimation;

/**
 * Gesture helpers read the pointer IDs stored here. The pointer helpers expect both IDs to be
 * present in the event they are given.
 */
class ViewportController {

	private int mContentWidth, mContentHeight;

	private int mFrameWidth, mFrameHeight;

	private Viewport mTargetViewport;

	private Viewport mZoomedOutViewport, mZoomedOutMarginsViewport;
	private Viewport mRestrictingViewport;

	// animation variables
	private Viewport mAnimationOriginalViewport;
	private Viewport mAnimationTargetViewport;
	private double mAnimationStartTime, mAnimationDuration;
	private AnimationCurve mAnimationCurve;
	
	private int mPrimaryPointerID;
	private int mSecondaryPointerID;

	// animation curves available
	public final AnimationCurve ANIMATION_CURVE_EASE_IN_EASE_OUT = new EaseInEaseOutAnimation(
			3f);
	public final AnimationCurve ANIMATION_CURVE_LINEAR = new LinearAnimation();
	public final AnimationCurve ANIMATION_CURVE_EXPONENTIAL = new ExponentialAnimation(
			2f);

	/** Should return the base viewport for your content. This is the viewport
	 * that is non-zoomed and has been centered in the viewport.
	 * This method can be called independently to find out how one should
	 * initially view the content. It doesn't alter the state of the controller.
	 *
	 * @return <strong>Copy</strong> of the base viewport for this content */
	public Viewport getBaseViewport(){
		// A new Viewport is built from the current frame and content sizes on every call. No
		// controller field is read back from it or changed.
		Viewport viewport = new Viewport(mFrameWidth, mFrameHeight, mContentWidth, mContentHeight);
		// Adjust this viewport to fit the criteria
		viewport.alignCorners();
		viewport.alignToViewportCenterX();
		viewport.alignToViewportCenterY();
		return viewport;
	}

	/**
	 * Starts an animation towards the given viewport using the ease-in-ease-out
	 * curve.
	 *
	 * @param endViewport
	 *            the viewport to animate towards
	 */
	public void startAnimation(Viewport endViewport, int timeInMs){
		// Uses the controller's own ease-in-ease-out curve instance, created with factor 3.
		startAnimation(endViewport, timeInMs, ANIMATION_CURVE_EASE_IN_EASE_OUT);
	}

	/**
	 * Starts an animation towards the given viewport. Currently does nothing.
	 *
	 * @param endViewport
	 *            the viewport to animate towards
	 * @param animationCurve
	 *            defines the optic of the animation
	 */
	public void startAnimation(Viewport endViewport, int timeInMs, AnimationCurve animationCurve){
	}

	/**
	 * Aborts the current animation. Does nothing if no animation is executing.
	 */
	public synchronized void abortAnimation(){
		// Clears both animation endpoints. Calling this again with nothing running leaves the same
		// null state.
		mAnimationTargetViewport = null;
		mAnimationOriginalViewport = null;
	}

	/**
	 * Helper method to get the distance between two pointers on a multi-touch
	 * gesture
	 *
	 * @param event
	 *            the event to use
	 * @return distance between two fingers
	 */
	private double getDistance(MotionEvent event){
		// findPointerIndex returns -1 for an ID that is not in this event, so both pointers must
		// still be down.
		int firstIndex = event.findPointerIndex(mPrimaryPointerID);
		int secondIndex = event.findPointerIndex(mSecondaryPointerID);

		// Euclidean distance between the pointers, e.g. (0,0) and (3,4) give 5.
		return Math.sqrt(((event.getX(firstIndex) - event.getX(secondIndex)) * (event.getX(firstIndex) - event.getX(secondIndex))) + ((event.getY(firstIndex) - event.getY(secondIndex)) * (event.getY(firstIndex) - event.getY(secondIndex))));
	}

	/**
	 * Helper method to get the center between two pointers on a multi-touch
	 * gesture
	 *
	 * @param event
	 *            the event to use
	 * @param center
	 *            the point to use for the result
	 */
	private void getCenter(MotionEvent event, PointF center){
		int firstIndex = event.findPointerIndex(mPrimaryPointerID);
		int secondIndex = event.findPointerIndex(mSecondaryPointerID);

		// Midpoint of the two pointers, e.g. (0,0) and (4,6) give (2,3).
		center.x = (event.getX(firstIndex) + event.getX(secondIndex)) / 2f;
		center.y = (event.getY(firstIndex) + event.getY(secondIndex)) / 2f;
	}

	/**
	 * Helper method to get the angle of the line from the primary to the
	 * secondary pointer on a multi-touch gesture.
	 *
	 * @param event
	 *            the event to use
	 * @return the angle in degrees, negated when the secondary pointer has a
	 *         smaller y coordinate than the primary pointer.
	 */
	private double getAngle(MotionEvent event){
		int firstIndex = event.findPointerIndex(mPrimaryPointerID);
		int secondIndex = event.findPointerIndex(mSecondaryPointerID);

		double x1 = event.getX(firstIndex), x2 = event.getX(secondIndex);
		double y1 = event.getY(firstIndex), y2 = event.getY(secondIndex);

		double hyp = getDistance(event);
		double xLength = x2 - x1;
		double yLength = y2 - y1;
		// Coincident pointers give hyp 0. Taking the cosine as 1 then yields angle 0 instead of
		// dividing by zero.
		double cosb = (hyp == 0) ? 1 : (xLength) / hyp;

		// If rounding error lets the ratio of x to hypotenuse be greater than 1
		// or less than -1 zap it back to a valid value
		if(cosb > 1){
			cosb = 1;
		} else if(cosb < -1){
			cosb = -1;
		}

		// acos yields 0 to PI, so this is 0 to 180 degrees before the sign flip. Secondary to the
		// right of primary gives 0, directly below gives 90, directly above gives -90.
		double angle = 180.0 * Math.acos(cosb) / Math.PI;

		// A negative y difference negates the angle.
		if(yLength < 0){
			angle = -angle;
		}

		return angle;
	}



}

/*
 * Animates a viewport from a snapshot of its start state toward a target viewport over a fixed
 * number of milliseconds. startAnimation records the two centers, a width ratio and the angles.
 * Each update, called by the caller once per frame, resets the caller's viewport to the snapshot
 * and applies eased scale, rotation and translation; once time runs out, it copies the target
 * exactly.
 */
package com.prirevik.viewport;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

import com.prirevik.viewport.animation.AnimationCurve;

public class ViewportAnimator {

	private TimeInterpolator mInterpolator;
	private AnimationCurve mAnimationCurve;

	private Viewport mTargetViewport = null;
	private Viewport mOriginalViewport = null;

	private double mAnimationDuration;
	private double mAnimationStartTime;

	private float mFromScale;
	private float mFromX;
	private float mFromY;
	private float mFromAngle;

	private float mToScale;
	private float mToX;
	private float mToY;
	private float mToAngle;

	public ViewportAnimator(final TimeInterpolator interpolator, final int duration) {
		mInterpolator = interpolator;
		mAnimationDuration = duration;
	}
	
	public ViewportAnimator(final AnimationCurve animationCurve, final int duration) {
		mAnimationCurve = animationCurve;
		mAnimationDuration = duration;
	}

	public void startAnimation(final Viewport targetViewport, final Viewport originalViewport) {

		mTargetViewport = targetViewport;
		// The start is copied so later changes to the caller's viewport leave it intact; the
		// target is kept by reference.
		mOriginalViewport = new Viewport(originalViewport);
		mAnimationStartTime = SystemClock.uptimeMillis();

		// Scale eases from target width over start width toward 1.
		mFromScale = mTargetViewport.width() / mOriginalViewport.width();
		mToScale = 1f;

		mFromX = mOriginalViewport.centerX();
		mFromY = mOriginalViewport.centerY();

		mToX = mTargetViewport.centerX();
		mToY = mTargetViewport.centerY();

		mFromAngle = mTargetViewport.getAngle();
		mToAngle = mOriginalViewport.getAngle();
	}

	public boolean update(final Viewport targetViewport) {
		
		if (mTargetViewport != null) {
			
			final double currentTime = SystemClock.uptimeMillis();
			// Elapsed fraction, unclamped: 250 ms of 1000 gives 0.25; the easing is evaluated
			// before the end check, so it can receive 1 or more.
			final float timePercent = (float) ((currentTime - mAnimationStartTime) / mAnimationDuration);
			float newPercent;
			
			if(mInterpolator != null)
				newPercent = mInterpolator.getInterpolation(timePercent);
			else
				newPercent = mAnimationCurve.getDelta(timePercent);

			// Past the end, the target is copied and cleared, so the next call returns false.
			if (timePercent >= 1f) {
				mTargetViewport.cloneTo(targetViewport);
				mTargetViewport = null;
				return true;
			}
			
			if(mInterpolator != null || mAnimationCurve != null) {
				
				// Each frame restarts from the snapshot, so the deltas are offsets from the start,
				// not increments.
				mOriginalViewport.cloneTo(targetViewport);
				
				final float toX = mFromX + (mToX - mFromX) * newPercent;
				final float toY = mFromY + (mToY - mFromY) * newPercent;
				final float deltaX = toX - mFromX;
				final float deltaY = toY - mFromY;
	
				final float toScale = mFromScale + (mToScale - mFromScale) * newPercent;
				final float deltaScale = mFromScale - toScale;
	
				final float toAngle = mFromAngle + (mToAngle - mFromAngle) * newPercent;
				final float deltaAngle = mFromAngle - toAngle;
	
				targetViewport.scale(1f + deltaScale);
				targetViewport.rotateAroundPoint(deltaAngle, deltaX, deltaY);
				targetViewport.translate(deltaX, deltaY);
				return true;
			}
			return true;
		}
		// False only when no animation is active.
		return false;
	}

}

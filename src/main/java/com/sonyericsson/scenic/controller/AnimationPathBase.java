package com.sonyericsson.scenic.controller;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.SMath;

/**
 * Base class for animation paths.
 */
public abstract class AnimationPathBase {
	private float duration;
	private float startPos;
	private float endPos;
	private float startTime;
	private float mNormalDuration;

	protected String name;
	private boolean paused;
	private boolean dirty;
	private boolean loop;
	float pathPosition;
	protected TimePosFunc timePosFunc;
	private AnimationPathListener mListener;
	private int mEventMask;

	/**
	 * Creates a new animation path.
	 * @param name the name of the path.
	 * @param duration the normal duration of the animation path.
	 */
	public AnimationPathBase(String name, float duration) {
		this.name = name;
		pathPosition = 0f;
		timePosFunc = LinearTimePos;
		loop = false;
		paused = false;
		mNormalDuration = duration;
	}

	/**
	 * Maps normalized elapsed time (0 at start, 1 at the end of duration) to path progress before
	 * it is scaled to [startPos, endPos].
	 */
	public interface TimePosFunc {
		public float getPos(float pos);
	}

	/** Linear TimePosFunc progress */
	static public class LinearTimePosFunc implements TimePosFunc {
		public float getPos(float pos) {
			return pos;
		}
	}

	/** Quadratic TimePosFunc progress */
	static public class QuadraticTimePosFunc implements TimePosFunc {
		public float getPos(float pos) {
			return pos * pos;
		}
	}

	/** Exponential TimePosFunc progress */
	static public class ExponentialTimePosFunc implements TimePosFunc {
		public float getPos(float pos) {
			// Scaled so that 1 maps to exactly 1. At 0 the result is about 0.135, so it does not
			// start at 0.
			return (float) Math.exp(2 * pos - 1) * 0.36787945f;
		}
	}

	/** Sine TimePosFunc progress */
	static public class SineTimePosFunc implements TimePosFunc {
		public float getPos(float pos) {
			// 6.2831855 is 2*pi. This goes 1, then 0 at 0.5, then back to 1, so the path returns
			// to where it started.
			return (SMath.cos(pos * 6.2831855f) + 1) * 0.5f;
		}
	}

	/** Accelerated TimePosFunc progress */
	static public class AcceleratedTimePosFunc implements TimePosFunc {

		public float getPos(float pos) {
			// Steep at 0 and flat at 1. DeceleratedTimePosFunc below is the reverse. Both give 0
			// at 0 and 1 at 1.
			return (float) Math.sin(pos * Math.PI * 0.5f);
		}
	}

	/** Decelerated TimePosFunc progress */
	static public class DeceleratedTimePosFunc implements TimePosFunc {
		public float getPos(float pos) {
			return (float) (1.0f - Math.cos(pos * Math.PI * 0.5f));
		}
	}

	public static final TimePosFunc LinearTimePos = new LinearTimePosFunc();

	public static final TimePosFunc QuadraticTimePos = new QuadraticTimePosFunc();

	public static final TimePosFunc ExponentialTimePos = new ExponentialTimePosFunc();

	public static final TimePosFunc SineTimePos = new SineTimePosFunc();

	public static final TimePosFunc AcceleratedTimePos = new AcceleratedTimePosFunc();

	public static final TimePosFunc DeceleratedTimePos = new DeceleratedTimePosFunc();

	/**
	 * Returns the normal duration, supposed to be the actual duration of the animation when it runs
	 * at normal speed, which is the speed it was designed for, and the most natural to the eye.
	 * This is the same duration that be used to start the animation using the method
	 * {@link #startAnimation} without any parameters.
	 */
	public float getNormalDuration() {
		return mNormalDuration;
	}

	/**
	 * Returns the current position along the path. Normally 0 = start and 1 = end. Can also be
	 * negative or larger than 1 if the path has been stopped in a overshoot or similar situation.
	 */
	public float getPathPosition() {
		return pathPosition;
	}

	/**
	 * Returns the name of the animation path.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the time that the animation was started.
	 */
	public float getStartTime() {
		return startTime;
	}

	/**
	 * Returns the duration of an on-going animation, or 0 if the animation isn't running.
	 */
	public float getDuration() {
		return duration;
	}

	/**
	 * Returns the start position of the latest started animation.
	 * Normally 0, but can be different if the animation was started with a non-zero start position,
	 * e.g. using {@link #continueAnimation}.
	 */
	public float getStartPos() {
		return startPos;
	}

	/**
	 * Returns the end position of the latest started animation.
	 * Normally 1, but can be different if the animation was started with a different end position,
	 * e.g. using {@link #continueAnimation}.
	 */
	public float getEndPos() {
		return endPos;
	}

	/**
	 * This sets the time position function of the animation path, i.e. the function that converts
	 * time into path position.
	 *
	 * @param timePosFunc
	 *            an object with a function that converts time into path position.
	 */
	public void setTimePosFunc(TimePosFunc timePosFunc) {
		this.timePosFunc = timePosFunc;
	}

	/**
	 * Returns true of the animation is running, false otherwise.
	 */
	public boolean isRunning() {
		// duration doubles as the running flag. Starting with duration 0 or less just shows
		// startPos once and never runs.
		return duration > 0f;
	}

	/**
	 * Starts the animation along the path from 0 at the current time at normal speed.
	 */
	public void startAnimation() {
		startAnimation(getNormalDuration());
	}

	/**
	 * Starts the animation along the path from 0 at the current time with specific duration.
	 *
	 * @param duration
	 *            the duration of the animation.
	 */
	public void startAnimation(float duration) {
		startAnimation(duration, 0f, 1f);
	}

	/**
	 * Starts an animation along the path from startPos to endPos at the current time and with
	 * specific duration. The start and end positions can be be specified independently.
	 *
	 * @param duration
	 *            the duration of the animation.
	 * @param startPos
	 *            the start position for the animation.
	 * @param endPos
	 *            the end position for the animation.
	 */
	public void startAnimation(float duration, float startPos, float endPos) {
		// A startTime of 0 or less means "not yet anchored". update adds the current time to it on
		// the next tick.
		this.startTime = 0f; // Will get set to current node time on first update
		this.pathPosition = startPos;
		// Marks the path dirty so the controller updates it on its next tick.
		setDirty(true);
		this.startPos = startPos;
		this.duration = duration;
		this.endPos = endPos;

		if (mListener != null && (mEventMask & AnimationPathListener.EVENT_STARTED) != 0) {
			mListener.onEvent(AnimationPathListener.EVENT_STARTED, this);
		}
	}

	/**
	 * This continues an on-going animation along the path, from and at the current position, with
	 * specified duration and end position.
	 *
	 * @param duration
	 *            the duration of the animation.
	 * @param endPos
	 *            the end position for the animation.
	 */
	public void continueAnimation(float duration, float endPos) {
		// Restarts timing from the current position. At 0.4, continuing to 1 makes the time
		// function's 0..1 cover 0.4..1.
		startAnimation(duration, getPathPosition(), endPos);
	}

	/**
	 * Stops the animation at the current position on the path.
	 */
	public void stopAnimation() {
		// Leaves pathPosition and dirty unchanged, so the node stays where it is. A pause ends
		// with the animation, so the next start runs.
		duration = 0f;
		paused = false;

		if (mListener != null && (mEventMask & AnimationPathListener.EVENT_STOPPED) != 0) {
			mListener.onEvent(AnimationPathListener.EVENT_STOPPED, this);
		}
	}

	/**
	 * Pauses the animation at the current position on the path.
	 */
	public void pauseAnimation() {
		// Pausing a path that is not running does nothing and sends no event.
		if (duration > 0f) {
			paused = true;

			if (mListener != null && (mEventMask & AnimationPathListener.EVENT_PAUSED) != 0) {
				mListener.onEvent(AnimationPathListener.EVENT_PAUSED, this);
			}
		}
	}

	/**
	 * Resumes a paused animation.
	 */
	public void resumeAnimation() {
		if (!paused) {
			return;
		}

		paused = false;
		// Dirty again so the next update re-anchors startTime from the value stored while paused.
		setDirty(true);

		if (mListener != null && (mEventMask & AnimationPathListener.EVENT_RESUMED) != 0) {
			mListener.onEvent(AnimationPathListener.EVENT_RESUMED, this);
		}
	}

	/**
	 * Returns true if the animation is paused, false otherwise.
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Returns true if the animation is dirty, meaning it has to be updated, for example if
	 * the time has changed or if the path has changed.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Sets the dirty status of the animation, i.e. if it is out of sync and needs an update.
	 *
	 * @param dirty set to true to make a dirty path be updated.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	protected void update(SceneNode node, float time, float dt) {

		boolean done = false;

		if (duration > 0) {
			// While paused, startTime holds minus the elapsed time, which is 0 or less. Adding the
			// current time here resumes at the same point.
			if (startTime <= 0) startTime += time; // If we have not started yet, change startTime
			// A non-looping path snaps to endPos and stops. A looping path moves forward one
			// duration per tick and keeps its phase.
			if (time >= startTime + duration) { // Should we loop or continue on the next frame?
				if (!loop) {
					pathPosition = endPos; // end path position and end animation
					done = true;
					dirty = false;
					duration = 0;
				} else {
					startTime += duration;
					if (mListener != null && (mEventMask & AnimationPathListener.EVENT_LOOPING) != 0) {
						mListener.onEvent(AnimationPathListener.EVENT_LOOPING, this);
					}
				}
			}

			if (duration > 0) {
				// With start 0.2, end 1 and a linear function at half time, this gives 0.6.
				pathPosition = timePosFunc.getPos(((time - startTime) / duration)) * (endPos - startPos) + startPos;
				// Cleared dirty stops further updates, and startTime keeps minus the elapsed time
				// for resume.
				if (paused) { /* adjust startTime to match pause position */
					dirty = false;
					startTime -= time;
				}
			}
		} else {
			// Not running: one update shows the current position, then the path goes clean.
			dirty = false;
		}

		// Only the value passed to updatePath is clamped to [0, 1]. pathPosition keeps any
		// overshoot.
		float p = getPathPosition();
		if (p > 1.0f) p = 1.0f;
		if (p < 0.0f) p = 0.0f;
		updatePath(node, p);

		/* call stopAnimation after updatePath, to make sure end position is reached */
		if (done) {
			stopAnimation();
		}
	}

	/**
	 * Sets whether the animation path should loop or not.
	 *
	 * @param loop
	 *            if true animation will loop, if false not.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Returns true if animation is looping, false otherwise.
	 */
	public boolean isLoop() {
		return loop;
	}

	/**
	 * Set a listener to be called upon specific animation path events.
	 * @param listener the path listener to use, if null no listener is called.
	 * @param eventMask a mask using the event types for the listener.
	 * @see AnimationPathListener
	 */
	public void setEventListener(AnimationPathListener listener, int eventMask) {
		mListener = listener;
		mEventMask = eventMask;
	}

	/**
	 * This method updates the path position normally using the provided timePosFunc function.
	 * Subclasses need to override this method.
	 * @param node the scene node that the animation path controls.
	 * @param pathPosition the current position in the animation path to use when updating the node.
	 */
	abstract public void updatePath(SceneNode node, float pathPosition);
}

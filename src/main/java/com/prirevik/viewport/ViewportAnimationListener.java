package com.prirevik.viewport;

/**
 * Interface definition for a callback to be invoked when an animation starts or
 * finishes.
 * 
 */
public interface ViewportAnimationListener {
	/** An animation started */
	public void onAnimationStart();

	/** An animation ended */
	public void onAnimationEnd();

	/** An animation was aborted */
	public void onAnimationAborted();
}

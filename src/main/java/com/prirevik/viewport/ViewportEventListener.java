/*
 * Callbacks for pan, rotate and scale gestures, each with start, progress and end, plus start,
 * abort and end of viewport animations; pan values are ints and the others floats.
 */
package com.prirevik.viewport;

public interface ViewportEventListener {
	
	public void onPanStart(final int lastX, final int lastY);
	public void onPan(final int deltaX, final int deltaY);
	public void onPanEnd(final int lastX, final int lastY);
	
	public void onRotateStart(final float currentAngle);
	public void onRotate(final float deltaAngle);
	public void onRotateEnd(final float deltaAngle);
	
	public void onScaleStart(final float currentScale);
	public void onScale(final float deltaScale);	
	public void onScaleEnd(final float scaleFactor);
	
	public void onAnimationStart();
	public void onAnimationAborted();
	public void onAnimationEnd();
	
}

/*
 * Combines the platform gesture and double-tap callbacks, adding a raw touch-event hook and an up
 * callback.
 */
package com.sonyericsson.scenic.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListenerEx extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	public void onTouchEvent(MotionEvent motionEvent);
	public boolean onUp(MotionEvent motionEvent);
}

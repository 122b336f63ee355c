package com.sonyericsson.scenicx.view3d;

/**
 * Specifies a listener that wants to receive MotionEvent:s that do not end up
 * on any {@link View3D}.
 */
public interface OnMissedTouchListener3D {

    /**
     * Called when a MotionEvent3D was not handled by any {@link View3D}.
     */
    public boolean onMissedTouchEvent(MotionEvent3D me);
}

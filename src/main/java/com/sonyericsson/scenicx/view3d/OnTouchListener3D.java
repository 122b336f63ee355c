package com.sonyericsson.scenicx.view3d;

/**
 * Specifies a listener that wants to receive MotionEvent3D objects.
 */
public interface OnTouchListener3D {

    /**
     * Called when the event is sent to a listener and it can handle it.
     */
    public boolean onTouchEvent(MotionEvent3D me);
}

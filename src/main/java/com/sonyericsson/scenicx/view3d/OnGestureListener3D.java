package com.sonyericsson.scenicx.view3d;

/**
 * Specifies a listener that wants to receive the same gestures as a
 * {@link android.view.GestureDetector.OnGestureListener} and the gestures
 * {@link android.view.GestureDetector.OnDoubleTapListener}.
 */
public interface OnGestureListener3D {

    /**
     * Every method returns true to mark the event handled, which stops MotionEvent3D from passing
     * it on to further views in its list.
     */
    public boolean onDown(MotionEvent3D me);

    public boolean onFling(MotionEvent3D me);

    public boolean onLongPress(MotionEvent3D me);

    public boolean onScroll(MotionEvent3D me);

    public boolean onShowPress(MotionEvent3D me);

    public boolean onSingleTapUp(MotionEvent3D me);
    
    public boolean onDoubleTap(MotionEvent3D me);
    
    public boolean onSingleTapConfirmed(MotionEvent3D me);
    
    public boolean onUp(MotionEvent3D me);
}

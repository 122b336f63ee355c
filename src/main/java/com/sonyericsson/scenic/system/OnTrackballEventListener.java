package com.sonyericsson.scenic.system;

import android.view.MotionEvent;

/**
 * When several listeners receive an event, only the return value of the last one counts.
 */
public interface OnTrackballEventListener {
    /**
     * Takes Motion event as parameter.
     * @return Only the return value of the last listener
     */
    public boolean onTrackballEvent(MotionEvent event);
}

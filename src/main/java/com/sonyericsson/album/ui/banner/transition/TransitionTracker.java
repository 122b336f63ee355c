package com.sonyericsson.album.ui.banner.transition;

import com.sonyericsson.album.ui.banner.drawable.effect.EffectCounter;

/**
 * {@link EffectCounter} that only keeps track of one event. This event will be
 * sent once the dependency count is zero.
 */
public class TransitionTracker extends EffectCounter {

    private TransitionTrackerListener mListener;

    /**
     * @param listener The listener to send the event to.
     */
    public TransitionTracker(TransitionTrackerListener listener) {
        mListener = listener;
    }

    @Override
    public void onCountDown(int dependencies) {
        // Fires only when the count reaches zero, and only while a listener is attached. After
        // stop() the event is dropped.
        if (dependencies == 0 && mListener != null) {
            mListener.onFinished();
        }
    }

    /**
     * Stop listening for transition update.
     * Called when the listener is no longer interested in the event.
     */
    public void stop() {
        mListener = null;
    }
}

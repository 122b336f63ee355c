package com.sonyericsson.album.fullscreen;

import android.view.MotionEvent;

/**
 * Detects hover enter/exits and forwards events to the provided {@link com.sonyericsson.album.fullscreen
 * .HoverEventDetector.HoverListener}.
 * <p>Hover move events are forwarded as hover enter events, so the listener is told whenever a
 * finger is on or close to the screen.</p>
 */
public class HoverEventDetector {

    /**
     * Listener interface for hover enter and hover exit events.
     */
    public interface HoverListener {

        /**
         * Callback for when a hover event is received.
         *
         * @param hoverEvent Hover motion event received.
         */
        void onHoverEnter(MotionEvent hoverEvent);

        /**
         * Callback for when a hover event ends.
         *
         * @param hoverEvent Hover motion event received.
         */
        void onHoverExit(MotionEvent hoverEvent);
    }

    private final HoverListener mListener;

    /**
     * Instantiates a new hover event detector.
     *
     * @param listener the callback to notify for hover enter/exit events
     */
    public HoverEventDetector(HoverListener listener) {
        mListener = listener;
    }

    /**
     * Handle incoming hover events and forward hover enter/exits to the {@link HoverListener}.
     *
     * @param hoverEvent Incoming MotionEvent with hover event type.
     */
    public void onHoverEvent(MotionEvent hoverEvent) {
        // Masking removes the pointer index bits so the action matches the constants.
        int action = hoverEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_HOVER_ENTER:
            // Hover moves count as enters, so onHoverEnter fires again and again during a hover,
            // and listeners must handle repeats.
            case MotionEvent.ACTION_HOVER_MOVE:
                mListener.onHoverEnter(hoverEvent);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                mListener.onHoverExit(hoverEvent);
                break;
            // Any other action is dropped without a callback.
            default:
                // ignore
        }
    }
}

package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.scenic.controller.AnimationPathListener;
import com.sonyericsson.scenic.controller.TransformationPath;

/**
 * Extended version of com.sonyericsson.scenic.controller.AnimationPath with additional listeners.
 */
public abstract class AnimationPath extends TransformationPath {

    /**
     * Kept so that onRemoved can be delivered, which the base event listener has no callback for.
     */
    private ExtendedAnimationPathListener mPathListener;

    /**
     * Create a new AnimationPath with the specified name and total length.
     *
     * @param name The path's name, if any.
     * @param totalLength The total length of the path in seconds.
     */
    public AnimationPath(String name, float totalLength) {
        super(name, totalLength);
    }

    /**
     * Set a path listener with support for additional animation path events.
     *
     * @param listener a listener for animation path events
     * @param events bitmask indicating which event types to generate
     */
    public void setExtendedAnimationPathListener(ExtendedAnimationPathListener listener, int events) {
        // Registering with the base path as well keeps the standard path events flowing to the
        // same listener.
        super.setEventListener(listener, events);
        mPathListener = listener;
    }

    /**
     * Does nothing unless an extended listener has been set.
     */
    public void removed() {
        if (mPathListener != null) {
            mPathListener.onRemoved(this);
        }
    }

    /**
     * AnimationPathListener with support for removed event
     */
    public interface ExtendedAnimationPathListener extends AnimationPathListener {
        /**
         * Called when an animation path is removed due to stop or reset
         * @param path The removed animation path
         */
        void onRemoved(AnimationPath path);
    }
}

package com.sonyericsson.scenic.system;

import android.opengl.GLSurfaceView;

import com.sonyericsson.scenic.util.RunnableQueue;

/**
 * A Scenic surface render must implement {@link RunnableQueue} and
 * {@link GLSurfaceView.Renderer}. It also needs to provide one more queue
 * ({@link #getUserQueue()}) that should only be cleared after
 * onDrawFrame to allow the user to queue tasks that demand an
 * active GL context but also are allowed to modify other structures (such as
 * the Scenic Scene Graph).
 */
public interface ScenicSurfaceRenderer extends GLSurfaceView.Renderer, RunnableQueue {

    /**
     * A queue that must be cleared after the current frame has been drawn.
     * (onDrawFrame).
     * @return A queue.
     */
    public RunnableQueue getUserQueue();
}

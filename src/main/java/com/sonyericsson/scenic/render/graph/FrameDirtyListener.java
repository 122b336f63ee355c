/*
 * Callback taking an int dirty state, passed to RenderManager.setFrameDirtyListener.
 */
package com.sonyericsson.scenic.render.graph;

public interface FrameDirtyListener {
    void onFrameDirty(int dirtyState);
}

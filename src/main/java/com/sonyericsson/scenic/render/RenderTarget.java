package com.sonyericsson.scenic.render;

/**
 * Defines a rendering target by handling the Id and defining if
 * the rendering afforded to it should be re-issued.
 */
public interface RenderTarget {

    /**
     * Set the dirty bit on this target. The dirty bit can be used
     * to avoid re-drawing the scene-graph if it has not changed.
     *
     * @param dirty true if the frame needs redrawing
     */
    public void setDirty(boolean dirty);

    /**
     * Get the dirty bit on this target. The dirty bit can be used
     * to avoid re-drawing the scene-graph if it has not changed.
     */
    public boolean isDirty();

    /**
     * @return The ID of the surface to be set as render target.
     */
    public int getId();
}

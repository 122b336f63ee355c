package com.sonyericsson.scenic;

import com.sonyericsson.scenic.render.graph.GraphRenderer;

/**
 * Represents a render graph
 */
public class RendererNode extends SceneNode {

    /**
     * Wraps an existing native node without setting a name; protected for subclasses.
     */
    protected RendererNode(long handle) {
        super(handle);
    }

    /**
     * Constructor, creates a RendererNode with the given name
     * @param name the name of the renderer node
     */
    public RendererNode(String name) {
        // The native node is allocated before setName runs on it.
        this(alloc());
        setName(name);
    }

    private static native long alloc();

    /**
     * Returns the current Camera set to use for this RendererNode
     * @return The current camera
     */
    public native Camera getCamera();

    /**
     * Get the renderer for the RendererNode
     * @return The renderer for the RendererNode
     */
    public native GraphRenderer getRenderer();

    /**
     * Set the renderer for the RendererNode
     * @param renderer the renderer
     */
    public native void setRenderer(GraphRenderer renderer);

}

/*
 * Contract for render-graph renderers: a camera slot, a type bit field, and traverse, preProcess
 * and render steps, each given its context.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;

public interface GraphRenderer {
    /** @hide */
    public static final int TYPE_ROOT = 1 << 0;

    /** @hide */
    public static final int TYPE_INLINE = 1 << 1;

    /** @hide */
    public static final int OUTPUT_RENDER = 1 << 2;

    /** @hide */
    public static final int OUTPUT_TEXTURE = 1 << 3;

    /**
     * The TYPE_ and OUTPUT_ constants are the separate bits 1, 2, 4 and 8, so they combine with
     * OR.
     */
    public int getTypeField();

    public Camera getCamera();

    public void setCamera(Camera camera);

    public void traverse(TraverseContext context);

    public void preProcess(RenderContext context);

    public void render(RenderContext context);

}

/*
 * Implements GraphRenderer entirely through native methods, camera access included. The public
 * constructor gets a handle from the static alloc and passes it to NativeClass.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * The default {@link GraphRenderer} implementation, backed by a native renderer.
 */
public class DefaultRenderer extends NativeClass implements GraphRenderer {

    /**
     * Wraps an existing handle without calling alloc.
     */
    protected DefaultRenderer(long ptr) {
        super(ptr);
    }

    public DefaultRenderer() {
        this(alloc());
    }

    private native static long alloc();

    @Override
    public native Camera getCamera();

    @Override
    public native int getTypeField();

    @Override
    public native void preProcess(RenderContext context);

    @Override
    public native void render(RenderContext context);

    @Override
    public native void setCamera(Camera camera);

    @Override
    public native void traverse(TraverseContext context);
}

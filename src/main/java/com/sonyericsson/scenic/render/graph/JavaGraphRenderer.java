/*
 * Package-private GraphRenderer whose methods are all native. Its public constructor allocates a
 * handle through alloc and hands it to NativeClass, and the long constructor wraps an existing
 * one.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.util.NativeClass;

class JavaGraphRenderer extends NativeClass implements GraphRenderer {

    protected JavaGraphRenderer(long ptr) {
        super(ptr);
    }

    public JavaGraphRenderer() {
        this(alloc());
    }

    private static native long alloc();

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

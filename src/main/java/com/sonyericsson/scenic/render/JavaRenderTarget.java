/*
 * Render target backed by a native object: the public constructor passes the handle from alloc to
 * NativeClass, and the id and dirty flag are read and written in native code.
 */
package com.sonyericsson.scenic.render;

import com.sonyericsson.scenic.util.NativeClass;

public class JavaRenderTarget extends NativeClass implements RenderTarget {

    protected JavaRenderTarget(long handle) {
        super(handle);
    }

    private static native long alloc();

    public JavaRenderTarget() {
        this(alloc());
    }

    @Override
    public native int getId();

    @Override
    public native boolean isDirty();

    @Override
    public native void setDirty(boolean dirty);

}

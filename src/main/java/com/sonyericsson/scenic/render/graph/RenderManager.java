/*
 * Native-backed manager that walks a scene graph and draws it. traverse takes a root SceneNode and
 * render takes a RenderBackend and RenderTarget. A FrameDirtyListener can be registered, and a
 * dirty frame raised. Two nested classes give native TraverseContext and RenderContext
 * implementations. None of the three classes declares a Java field of its own, so their state is
 * reached only through native handles, each obtained from that class's own alloc.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.RenderBackend;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.render.RenderTarget;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.util.CustomUniform;
import com.sonyericsson.scenic.util.NativeClass;

public class RenderManager extends NativeClass {

    /**
     * Each TraverseContext method maps straight to a native call. The three traverse overloads
     * differ only in whether a camera and a Traverser are supplied.
     */
    protected static class TraverseContextImpl extends NativeClass implements TraverseContext {

        protected TraverseContextImpl(long ptr) {
            super(ptr);
        }

        public TraverseContextImpl() {
            this(alloc());
        }

        private static native long alloc();

        @Override
        public native Camera getCamera();

        @Override
        public native Camera getParentCamera();

        @Override
        public native SceneNode getRoot();

        @Override
        public native void traverse();

        @Override
        public native void traverse(Camera camera);

        @Override
        public native void traverse(Traverser traverser, Camera camera);
    }

    /**
     * Every RenderContext method is native here, so Java overload resolution only picks which
     * native entry point receives the optional camera, target, material, state and shader
     * arguments.
     */
    protected static class RenderContextImpl extends NativeClass implements RenderContext {

        protected RenderContextImpl(long ptr) {
            super(ptr);
        }

        public RenderContextImpl() {
            this(alloc());
        }

        private static native long alloc();

        /**
         * The two clearTarget forms differ in whether the caller supplies stencil, color and depth
         * clear values. mask takes the CLEAR_ bits from RenderContext.
         */
        @Override
        public native void clearTarget(RenderTarget target, int mask);

        @Override
        public native void clearTarget(RenderTarget target, int mask, int stencil, float r, float g,
                float b, float a, float d);

        @Override
        public native RenderBackend getBackend();

        @Override
        public native Camera getCamera();

        @Override
        public native int getNumRenderItems();

        @Override
        public native Camera getParentCamera();

        @Override
        public native GeometryNode getRenderItem(int idx);

        @Override
        public native RenderTarget getRenderTarget();

        @Override
        public native void render(GeometryNode node);

        @Override
        public native void render(int startIdx, int count);

        @Override
        public native void render(GeometryNode node, Camera camera, RenderTarget target);

        @Override
        public native void render(GeometryNode node, Camera camera);

        @Override
        public native void render(GeometryNode node, Camera camera, RenderTarget target,
                Material material);

        @Override
        public native void render(
                GeometryNode node,
                Camera camera,
                RenderTarget target,
                Material material,
                RenderState renderState);

        @Override
        public native void render(
                GeometryNode node,
                Camera camera,
                RenderTarget target,
                Material material,
                RenderState renderState,
                ShaderProgram shaderProgram);

        @Override
        public native void render(int startIdx, int count, Camera camera);

        @Override
        public native void render(int startIdx, int count, Camera camera, RenderTarget target);

        @Override
        public native void render(int startIdx, int count, Camera camera, RenderTarget target,
                Material material);

        @Override
        public native void render(
                int startIdx,
                int count,
                Camera camera,
                RenderTarget target,
                Material material,
                RenderState renderState);

        @Override
        public native void render(
                int startIdx,
                int count,
                Camera camera,
                RenderTarget target,
                Material material,
                RenderState renderState,
                ShaderProgram shaderProgram);

        @Override
        public native void renderDependencies(Camera camera, RenderTarget destination);

        @Override
        public native void setCustomUniform(CustomUniform customUniform);
    }

    /**
     * Wraps an existing native handle without allocating another.
     */
    protected RenderManager(long ptr) {
        super(ptr);
    }

    public RenderManager() {
        // alloc is static, so it can run inside this(...) and supply the handle before NativeClass
        // is constructed.
        this(alloc());
    }

    private native static long alloc();

    /**
     * Takes the root SceneNode of the graph to walk, and the walk itself runs in native code.
     */
    public native void traverse(SceneNode root);

    /**
     * Draws into the given target through the given backend.
     */
    public native void render(RenderBackend backend, RenderTarget target);

    /**
     * FrameDirtyListener declares only onFrameDirty, which receives an int dirty state.
     */
    public native void setFrameDirtyListener(FrameDirtyListener listener);

    /**
     * Takes no arguments, so the dirty state it raises is chosen on the native side.
     */
    public native void setFrameDirty();
}

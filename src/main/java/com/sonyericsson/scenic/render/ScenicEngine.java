package com.sonyericsson.scenic.render;

import android.graphics.Bitmap;

import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.fx.stereo.StereoRenderer;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.render.graph.FrameDirtyListener;
import com.sonyericsson.scenic.render.graph.GraphRenderer;
import com.sonyericsson.scenic.render.graph.RenderManager;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.shaders.ShaderProgramBinary;
import com.sonyericsson.scenic.system.CoreInfo;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.Logger;
import com.sonyericsson.scenic.util.Metrics;
import com.sonyericsson.scenic.util.RunnableQueue;

import java.nio.ByteBuffer;

/**
 * The ScenicEngine object contains scene graph and rendering algorithms.
 * The engine delegates renderer related operations to the supplied RenderBackend.
 * It also manages a set of internal variables.
 */
public class ScenicEngine implements FrameDirtyListener {

    /**
     * Both values stay 0 until onSurfaceChanged is called.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private RenderBackend mRenderBackend;
    private RendererNode mRoot = new RendererNode("ScenicRootNode");
    private RenderManager mManager = new RenderManager();
    /**
     * Holds the time at which the previous reduceToFps call ended; starting it at construction
     * means the first frame is measured from then.
     */
    private long lastFrame = System.nanoTime();
    private boolean mLimitFps = false;
    /**
     * Used only when mLimitFps is true.
     */
    private double mLimitFpsValue = 30;
    private WaitCompletion mWaitCompletion;
    /**
     * Set by surface events and dirty notifications, and cleared in render() once the manager has
     * been told.
     */
    private boolean mFrameDirty = false;
    private boolean mOnDirtyRender = true;

    /**
     * Manages a event queue where runnable native synchronization code can be issued.
     * Supplied at construction time.
     */
    private RunnableQueue mQueue;

    /**
     * Manages a event queue where runnable native synchronization code can be issued in the GL-case.
     * Supplied at construction time.
     */
    private RunnableQueue mGLQueue;

    /**
     * Capabilities read when the surface was created.
     */
    private Capabilities mCapabilities;

    private Metrics mMetrics;

    /**
     * The default render target of the backend.
     */
    public final RenderTarget DefaultRenderTarget;

    /**
     * Provides a work queue where native sync code can be issued.
     *
     * @return The queue of runnable elements.
     */
    public RunnableQueue getUserQueue() {
        return mQueue;
    }

    /**
     * Provides a work queue where native sync code can be issued inside the GL thread.
     *
     * @return The GL event queue.
     */
    public RunnableQueue getGLQueue() {
        return mGLQueue;
    }

    private FrameDirtyListener mFrameDirtyListener;

    /**
     * Creates a new engine.
     *
     * @param renderBackend The backend used to render graphics.
     * @param mQueue A command queue for Java runnable instances.
     * @param mGLQueue A command queue for Java runnable instances in the GL thread.
     */
    public ScenicEngine(RenderBackend renderBackend, RunnableQueue mQueue, RunnableQueue mGLQueue) {
        // The backend must be non-null, because the next line dereferences it.
        mRenderBackend = renderBackend;
        // The target is captured once here; doRenderGraph fetches it from the backend again on
        // every frame.
        DefaultRenderTarget = mRenderBackend.getDefaultRenderTarget();
        mRoot.setRenderer(createDefaultRenderer());
        mRoot.getRenderState().setDefaults();
        mRoot.getRenderState().setBlendEnabled(true);
        // ONE with ONE_MINUS_SRC_ALPHA blends premultiplied colors: a source of (0.5, 0, 0, 0.5)
        // over (0, 0, 1, 1) gives (0.5, 0, 0.5, 1).
        mRoot.getRenderState().setBlendFunc(RenderState.BLENDFUNC_ONE,
                RenderState.BLENDFUNC_ONE_MINUS_SRC_ALPHA);
        mRoot.getRenderState().setClearColor(0, 0, 0, 0);

        // Every property is set explicitly on the root, so a node that leaves one unset has a
        // defined value to inherit.
        mRoot.getRenderState().setColorMask(true, true, true, true);
        mRoot.getRenderState().setCullFaceEnabled(false);
        mRoot.getRenderState().setCullFace(RenderState.CULLFACE_BACK);
        // LESS with a clear depth of 1 and a range of 0 to 1 means nearer fragments win, and any
        // in-range fragment passes against a freshly cleared buffer.
        mRoot.getRenderState().setDepthFunc(RenderState.DEPTHFUNC_LESS);
        mRoot.getRenderState().setDepthMask(true);
        mRoot.getRenderState().setDepthRange(0, 1);
        mRoot.getRenderState().setClearDepth(1);
        mRoot.getRenderState().setDepthTestEnabled(true);
        mRoot.getRenderState().setFrontFace(RenderState.FRONTFACE_CCW);
        mRoot.getRenderState().setPolygonOffset(0, 0);
        mRoot.getRenderState().setPolygonOffsetFillEnabled(false);
        mRoot.getRenderState().setSampleAlphaToCoverageEnabled(false);
        mRoot.getRenderState().setSampleCoverageEnabled(false);
        mRoot.getRenderState().setScissorTestEnabled(false);
        // With ALWAYS, a mask of 0 and KEEP for all three ops, enabling the stencil test in a
        // child changes neither the result nor the buffer until the child overrides these values.
        mRoot.getRenderState().setStencilFunc(RenderState.STENCILFUNC_ALWAYS, 0, 0);
        mRoot.getRenderState().setStencilOp(RenderState.STENCILOP_KEEP, RenderState.STENCILOP_KEEP,
                RenderState.STENCILOP_KEEP);
        mRoot.getRenderState().setStencilTestEnabled(false);
        // Native dirty events reach this engine through onFrameDirty, which sets mFrameDirty and
        // forwards the event.
        mManager.setFrameDirtyListener(this);
        this.mQueue = mQueue;
        this.mGLQueue = mGLQueue;
    }

    /**
     * Installs a listener that performs the waiting in {@link #waitCompletion()}.
     */
    public void setWaitCompletionListener(WaitCompletion waitCompletion) {
        mWaitCompletion = waitCompletion;
    }

    /**
     * Installs a FrameDirtyListener on the scene.
     */
    public void setFrameDirtyListener(FrameDirtyListener frameDirtyListener) {
        mFrameDirtyListener = frameDirtyListener;
    }

    /**
     * Set On Dirty Rendering.
     * The On Dirty Rendering determines whether or not the entire
     * scene graph should be re-rendered in the event a frame has not
     * been marked dirty. The default behavior is true
     *
     * @param onDirtyRender true for on dirty render, false otherwise
     */
    public void setOnDirtyRendering(boolean onDirtyRender) {
        mOnDirtyRender = onDirtyRender;
    }

    /**
     * Called when the surface has been created. Reads the capabilities of the backend.
     */
    public void onSurfaceCreated() {
        mCapabilities = mRenderBackend.getCapabilities();
        // Force the frame to be drawn

        mFrameDirty = true;
    }

    /** Marks the content as dirty. Forces frame re-drawing on the next update. */
    public void setFrameDirty() {
        // Explicitly notify java listener. A native event will notify using onFrameDirty(int)
        // callback method.
        if (!mFrameDirty && mFrameDirtyListener != null) {
            // Notifies only on the transition from clean to dirty, so repeated calls before a
            // render produce a single notification; -1 marks the event as coming from Java.
            mFrameDirtyListener.onFrameDirty(-1);
        }
        mFrameDirty = true;
    }

    /**
     * Returns the {@link RenderBackend} associated with this ScenicEngine.
     * @return The backend.
     */
    public RenderBackend getBackend() {
        return mRenderBackend;
    }

    /**
     * Called when the surface size has changed. The size is stored.
     *
     * @param width New surface width.
     *
     * @param height New surface height.
     */
    public void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Force the frame to be drawn
        mFrameDirty = true;
    }

    /**
     * Called when the surface has been recreated. Currently not supported.
     */
    public void onSurfaceRecreated() {
        // TODO: Handle surface recreation somehow..
    }

    /**
     * Renders the scene graph.
     */
    public void render() {

        // Logging the scene-graph

        if (CoreInfo.getLogTaskEnabled(CoreInfo.TASK_LOG_SCENE_GRAPH)) {
            printSceneGraph(mRoot, 0);
        }

        // Logging the details of each node
        if (CoreInfo.getLogTaskEnabled(CoreInfo.TASK_LOG_SCENE_NODE_DETAIL)) {
            printSceneNodeDetail(mRoot);
        }

        // Continuous mode marks every frame dirty for the manager; the flag is cleared before
        // drawing, so a dirty event raised during the draw survives to the next frame.
        if (!mOnDirtyRender || mFrameDirty) {
            mManager.setFrameDirty();
            mFrameDirty = false;
        }

        // Start rendering via the RendererNode
        doRenderGraph(mRoot);
        // The limiter runs after drawing, so its sleep absorbs whatever is left of the frame
        // budget.
        if (mLimitFps) {
            reduceToFps(mLimitFpsValue);
        }

        // Request another frame when rendering continuously or when the frame got dirty again
        if ((!mOnDirtyRender || mFrameDirty) && mFrameDirtyListener != null) {
            // Explicitly notify java listener. A native event will notify using onFrameDirty(int)
            // callback method.
            mFrameDirtyListener.onFrameDirty(-1);
        }
    }

    /**
     * Set the maximum frames per second value. Has no effect if
     * {@link #setLimitFps(boolean)} is false.
     *
     * @param fps The max fps value
     */
    public void setMaxFps(double fps) {
        mLimitFpsValue = fps;
    }

    /**
     * @param enable If enabled frames are limited in frequency. See {@link #setMaxFps(double)}.
     */
    public void setLimitFps(boolean enable) {
        mLimitFps = enable;
    }

    /**
     * Uploads the texture into the engine.
     *
     * @param tex The texture to upload.
     */
    public void loadTexture(Texture tex) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.loadTexture called after ScenicEngine.destroy().");
        }
        mRenderBackend.createTexture(tex);
        setFrameDirty();
    }

    public int getTextureId(Texture tex) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.loadTexture called after ScenicEngine.destroy().");
        }

        // Index 0 receives the id and index 1 an error code, where 0 means no error; they are read
        // only after waitCompletion returns.
        int[] texReturnValue = new int[2];
        mRenderBackend.getTextureId(tex, texReturnValue);

        waitCompletion();

        if (texReturnValue[1] != 0) {
            throw new IllegalArgumentException("Failed to get GL id for texture. "
                    + "GL error:  "
                    + texReturnValue[1]
                    + " texture: "
                    + tex);
        }

        return texReturnValue[0];
    }

    /**
     * Uploads the vertex buffer into the engine.
     *
     * @param vb The vertex buffers to upload.
     */
    public void loadVertexBuffer(VertexBuffer vb) {
        if (!vb.isLoaded()) {
            if (mRenderBackend == null) {
                throw new IllegalStateException(
                        "ScenicEngine.loadVertexBuffer called after ScenicEngine.destroy().");
            }
            mRenderBackend.createVertexBuffer(vb);
            setFrameDirty();
        }
    }

    /**
     * Returns true if the renderer supports mapping of vertex buffers.
     */
    public boolean isVertexBufferMappingSupported() {
        // Capabilities stay null until onSurfaceCreated, so calling this earlier throws a
        // NullPointerException.
        return getCapabilities().isBufferMappingSupported();
    }

    /**
     * Maps the vertex buffer.
     * When the vertex data is being mapped, the vertex buffer can be updated by manipulating the
     * returned ByteBuffer. In order to detach the connection between the ByteBuffer and the vertex
     * buffer, when done the vertex buffer must be unmapped before issuing any scenic rendering call.
     */
    public ByteBuffer mapVertexBuffer(VertexBuffer vertexBuffer) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.mapVertexBuffer called after ScenicEngine.destroy().");
        }
        return mRenderBackend.mapVertexBuffer(vertexBuffer);
    }

    /**
     * Unmaps the vertex buffer.
     */
    public boolean unmapVertexBuffer(VertexBuffer vertexBuffer) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.unmapVertexBuffer called after ScenicEngine.destroy().");
        }
        return mRenderBackend.unmapVertexBuffer(vertexBuffer);
    }

    /**
     * Deletes the texture from the engine if it is loaded.
     *
     * @param tex The texture to delete.
     */
    public void deleteTexture(Texture tex) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.deleteTexture called after ScenicEngine.destroy().");
        }

        if (tex.isLoaded()) {
            mRenderBackend.deleteTexture(tex);
        }
    }

    /**
     * Deletes the VertexBuffer from the engine if it is loaded.
     *
     * @param vb The VertexBuffer to delete.
     */
    public void deleteVertexBuffer(VertexBuffer vb) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.deleteVertexBuffer called after ScenicEngine.destroy().");
        }

        if (vb.isLoaded()) {
            mRenderBackend.deleteVertexBuffer(vb);
        }
    }

    /**
     * Sends the {@link ShaderProgram} to the engine unless it is already loaded.
     *
     * @param program The program to compile.
     */
    public void loadShaderProgram(ShaderProgram program) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.loadShaderProgram called after ScenicEngine.destroy().");
        }
        if (!program.isLoaded()) {
            mRenderBackend.createShaderProgram(program);
            setFrameDirty();
        }
    }


    /**
     * Deletes the shader program from the engine.
     *
     * @param program The program to delete. If the program is not present no action will be taken.
     */
    public void deleteShaderProgram(ShaderProgram program) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.deleteShaderProgram called after ScenicEngine.destroy().");
        }

        if (program.isLoaded()) {
            mRenderBackend.deleteShaderProgram(program);
        }
    }

    /**
     * Retrieves the compiled ShaderProgram binary data.
     *
     * @param programToRead Program to convert into binary data
     * @return The binary data, or null if program binaries are not supported.
     */
    public ShaderProgramBinary readShaderProgramBinary(ShaderProgram programToRead) {
        if (mRenderBackend == null) {
            throw new IllegalStateException(
                    "ScenicEngine.deleteShaderProgram called after ScenicEngine.destroy().");
        }
        Capabilities cap = getCapabilities();
        // Without this extension the method returns null rather than throwing.
        boolean hasGet = cap.checkExtension("GL_OES_get_program_binary");
        if (hasGet) {
            if (!programToRead.isLoaded()) {
                loadShaderProgram(programToRead);
            }

            // The binary is read in two steps: the length comes first so that the data array can
            // be sized exactly.
            int[] values = new int[2];
            mRenderBackend.getShaderProgramBinaryLength(programToRead, values);
            waitCompletion();

            byte[] data = new byte[values[0]];
            // Both slots are reset to -1, so a status the backend never writes is nonzero and
            // throws the exception below.
            values[0] = -1;
            values[1] = -1;
            mRenderBackend.getShaderProgramBinary(programToRead, data, values);

            waitCompletion();

            if (values[1] != 0) {
                throw new IllegalArgumentException(
                        "Could not retrieve shader program binary, status code = " + values[1]);
            }

            ShaderProgramBinary binary = new ShaderProgramBinary();
            binary.setData(data);
            // After the second call, slot 0 holds the binary's type rather than its length.
            binary.setType(values[0]);

            return binary;
        } else {
            return null;
        }
    }

    /**
     * Waits for the renderer to have finished all recently issued operations. If a
     * {@link WaitCompletion} listener is installed, the waiting is delegated to it.
     */
    public void waitCompletion() {

        if (mRenderBackend == null)
            throw new IllegalStateException(
                    "ScenicEngine.waitCompletion called after ScenicEngine.destroy().");

        // An installed listener replaces the local sync-point wait, so the wait happens in
        // whatever thread the listener uses.
        if (mWaitCompletion != null) {
            mWaitCompletion.requestWaitCompletion();
        } else {
            // The begin and end calls must be paired, with the sync point from begin passed to
            // end.
            long syncPoint = mRenderBackend.beginWaitCompletion();
            mRenderBackend.endWaitCompletion(syncPoint);
        }
    }

    /**
     * Updates the scene.
     *
     * @param scheduleTime The time of the frame being updated.
     *
     * @param timeDeltaInSeconds The time length difference against the previous frame.
     */
    public void updateScene(long scheduleTime, float timeDeltaInSeconds) {
        mRoot.updateScene(scheduleTime, timeDeltaInSeconds);
    }

    /**
     * Runs the native part of the scene update.
     *
     * @param scheduleTime The time of the frame being updated.
     *
     * @param timeDeltaInSeconds The time length difference against the previous frame.
     */
    public void nativeUpdateScene(long scheduleTime, float timeDeltaInSeconds) {
        mRoot.nativeUpdateScene(scheduleTime, timeDeltaInSeconds);
    }

    /**
     * @return The recently queried capabilities of the render context. Will be null until
     *         onSurfaceCreated() has been called.
     */
    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    /**
     * @return Width in pixels of the drawing surface.
     */
    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    /**
     * @return Height in pixels of the drawing surface.
     */
    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    /**
     * The mRoot check makes a second call a no-op; afterwards isAlive() is false and the guarded
     * methods throw IllegalStateException.
     */
    public void release() {
        if (mRoot != null) {
            mRoot.releaseNode();
            mRoot = null;
            mRenderBackend = null;
            mCapabilities = null;
            mManager.release();
            mManager = null;
            mMetrics = null;
            mQueue = null;
        }
    }

    /**
     * @return Gets the root node in this context.
     */
    public SceneNode getRoot() {
        return mRoot;
    }

    /**
     * Traverses the graph in order to populate the graph rendering manager
     * and passes the rendering calls to it using the root.
     *
     * @param root The scene root.
     */
    private void doRenderGraph(SceneNode root) {
        mManager.traverse(root);
        // Marking the target dirty on every call means the manager is always given a target that
        // needs drawing.
        RenderTarget target = mRenderBackend.getDefaultRenderTarget();
        target.setDirty(true);
        mManager.render(mRenderBackend, target);
    }

    /**
     * Create a renderer for this engine.
     *
     * @return a new DefaultRenderer
     */
    public GraphRenderer createDefaultRenderer() {
        return new DefaultRenderer();
    }

    /**
     * Create a stereoscopic renderer for this engine
     *
     * @param warpProgram The warp program to apply to the rendering.
     *
     * @return a new StereoRenderer
     */
    public GraphRenderer createStereoRenderer(ShaderProgram warpProgram) {
        return new StereoRenderer(warpProgram);
    }

    /**
     * At 30 fps the budget is 33,333,333 ns, so a 20 ms frame sleeps for 13 ms plus 333,333 ns;
     * the nanosecond part stays below 1,000,000, as Thread.sleep requires.
     */
    private void reduceToFps(double fpsLimit) {
        long currentTime = System.nanoTime();
        long frameTime = currentTime - lastFrame;
        double frameLimit = 1.0;
        frameLimit /= fpsLimit;
        frameLimit *= 1000000000;
        long sleepTime = (long) frameLimit - frameTime;
        if (sleepTime > 0) {
            long timeInMs = sleepTime / 1000000;
            int timeInNs = (int) (sleepTime % 1000000);
            try {
                Thread.sleep(timeInMs, timeInNs);
            } catch (InterruptedException e) {
            }
        }
        // The timestamp is taken after the sleep, so the next frame is measured from the end of
        // this one.
        lastFrame = System.nanoTime();
    }

    public boolean isAlive() {
        return mRenderBackend != null;
    }

    /**
     * Used to transfer the GPU captured data to the target bitmap.
     */
    public interface ScreenCaptureReceiver {
        /**
         * Called once the screen has been captured.
         *
         * @param bitmap The bitmap holding the captured data.
         */
        public void onReceiveScreenCapture(Bitmap bitmap);
    }

    /**
     * Unlike setFrameDirty, this sets the flag and forwards the event on every call, even when the
     * frame is already dirty.
     */
    @Override
    public void onFrameDirty(int source) {
        // Marks the frame dirty and forwards the call to the attached listener.

        mFrameDirty = true;

        if (mFrameDirtyListener != null) {
            mFrameDirtyListener.onFrameDirty(source);
        }
    }

    /**
     * Recursively traverses sub nodes of specified node and counts accumulated sub node count.
     * @param node the parent scene node
     * @return total node count
     */
    private int getTotalChildCount(SceneNode node) {
        // Counts descendants but not the node itself; a root with two children that each have one
        // child gives 2 + 1 + 1 = 4.
        int count = node.getChildCount();
        for (int i = 0; i < node.getChildCount(); i++)
            count += getTotalChildCount(node.getChild(i));
        return count;
    }

    /**
     * Recursively prints the scene graph.
     * @param node Parent scene rendering node.
     * @param depth The current depth in the print-out.
     */
    private void printSceneGraph(SceneNode node, int depth) {
        // Indents each level by two spaces.
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indent.append("  ");
        }
        String nodeTitle = node.getClass().getSimpleName() + "(" + node.getName() + ")";

        // Each printed node counts its whole subtree again, so the cost grows with depth on long
        // chains.
        Logger.ds(indent.append(nodeTitle)
                .append(": total child count = ")
                .append(getTotalChildCount(node))
                .toString());

        for (int i = 0; i < node.getChildCount(); i++) {
            printSceneGraph(node.getChild(i), depth + 1);
        }
    }

    /**
     * Prints a brief summary of each scene node.
     * @param node Parent scene rendering node.
     */
    private void printSceneNodeDetail(SceneNode node) {
        Logger.ds(node.toString());

        for (int i = 0; i < node.getChildCount(); i++) {
            printSceneNodeDetail(node.getChild(i));
        }
    }
}

/*
 * Mirrors the scene drawn by ExternalDisplayRenderer onto an external display surface, using its
 * own EGL context and raw GLES20 calls. On the scene's render thread, draw() turns each render
 * item that has a ControlledMaterial into a pooled RenderInfo snapshot and queues it under a fair
 * lock. The snapshot holds the shader id, texture ids, combined MVP matrix, mesh layout and
 * material values. draw() then sets mSwap and signals. run() waits for that signal, swaps the
 * producer list with mNextRenderQueue, and draws the snapshot with shader programs it builds
 * lazily in its own context, letterboxing portrait content with a scissor box. The thread stops
 * through finish(), onPause() or a failed buffer swap, then deletes its programs, destroys the
 * context and clears every cache.
 */
package com.sonyericsson.album.fullscreen.display;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.sonyericsson.album.EGLContextProvider;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.image.ControlledMaterial;
import com.sonyericsson.album.scenic.toolkit.texture.EGLLoaderContext;
import com.sonyericsson.album.ui.ActivityLifecycleListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources.ShaderId;
import com.sonyericsson.album.util.ObjectPool;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Render thread for the external display when using 4K output
 */
public class ExternalDisplayRenderThread extends Thread implements ActivityLifecycleListener,
        ExternalDisplayRenderer.ExternalDrawer {

    /**
     * Cleared by finish(), onPause(), a failed swap or run()'s cleanup; draw() and the run() loop
     * both check it, so producer and consumer stop once it is false.
     */
    private final AtomicBoolean mIsThreadRunning = new AtomicBoolean(true);

    private final DefaultStuff mGraphics;

    private final ExternalDisplayRenderer mDisplayRenderer;

    private final SurfaceTexture mSurface;

    private final int mDisplayWidth;

    private final int mDisplayHeight;

    /**
     * Pool of RenderInfo snapshots; recycle() resets an item before pooling it, so shader, texture
     * or value data from one frame cannot carry into the next.
     */
    private ObjectPool<RenderInfo> mRenderInfoPool = new ObjectPool<RenderInfo>() {

        @Override
        public RenderInfo create() {
            return new RenderInfo();
        }

        @Override
        public boolean recycle(RenderInfo item) {
            item.reset();
            return super.recycle(item);
        }
    };

    /**
     * Producer list filled by draw(); right after run() swaps, it holds the previous frame's
     * infos, which run() recycles at once.
     */
    private List<RenderInfo> mQueuedForRender = new ArrayList<RenderInfo>();

    /**
     * Consumer list that run() draws from; it is only reassigned under mRenderLock.
     */
    private List<RenderInfo> mNextRenderQueue = new ArrayList<RenderInfo>();

    /**
     * GL programs built in this thread's own context, one per shader id; they are deleted in
     * run()'s cleanup before the context is destroyed.
     */
    private final Map<ShaderId, ShaderInfo> mExternalDisplayShaders =
            new EnumMap<ShaderId, ShaderInfo>(ShaderId.class);

    /**
     * Caches the scene engine's texture id per Texture; weak keys let entries disappear once a
     * Texture is no longer referenced.
     */
    private final WeakHashMap<Texture, Integer> mTextureIds = new WeakHashMap<Texture, Integer>();

    /**
     * Caches recognize() results, so each ShaderProgram is matched against the shader resources
     * only once.
     */
    private final WeakHashMap<ShaderProgram, ShaderId> mShaderIds =
            new WeakHashMap<ShaderProgram, ShaderId>();

    private final WeakHashMap<Mesh, MeshInfo> mMeshInfo = new WeakHashMap<Mesh, MeshInfo>();

    /**
     * Fair lock shared by draw() and run(); draw() only uses tryLock, so the scene thread never
     * blocks on it.
     */
    private final Lock mRenderLock = new ReentrantLock(true);

    private final Condition renderCond = mRenderLock.newCondition();

    /**
     * True when draw() has a fresh queue that run() has not yet taken; read and written only under
     * mRenderLock.
     */
    private boolean mSwap;

    /**
     * Camera sized to the external display; only its projection is used, replacing the scene
     * camera's projection in every MVP.
     */
    private final Camera m4kCamera;

    /**
     * Create a new ExternalDisplayRenderThread
     * @param graphics the graphics instance
     * @param displayRenderer the {@link ExternalDisplayRenderer}
     * @param surface the surface to draw on
     * @param displayWidth the display width
     * @param displayHeight the display height
     */
    public ExternalDisplayRenderThread(DefaultStuff graphics, ExternalDisplayRenderer displayRenderer,
            SurfaceTexture surface, int displayWidth, int displayHeight) {
        mGraphics = graphics;
        mDisplayRenderer = displayRenderer;
        mSurface = surface;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        // Registering as a lifecycle listener lets onPause() stop this thread.
        mGraphics.addWeakLifecycleListener(this);
        m4kCamera = FullscreenUtil.createFullscreenCamera(mDisplayWidth, mDisplayHeight);
    }

    @Override
    public void draw(RenderContext ctp) {

        // If run() holds the lock while swapping or cleaning up, this frame is skipped rather than
        // stalling the scene renderer.
        if (!mRenderLock.tryLock()) {
            return;
        }
        try {
            if (!mIsThreadRunning.get()) {
                return;
            }
            // Infos queued by an earlier draw() that run() has not taken yet go back to the pool,
            // so only the latest frame is kept.
            recycle(mQueuedForRender);
            int count = ctp.getNumRenderItems();
            for (int i = 0; i < count; i++) {
                GeometryNode node = ctp.getRenderItem(i);
                Material material = node.getMaterial();
                // Only ControlledMaterial items are mirrored, since their textures, shader and
                // values are read from that type directly.
                if (!(material instanceof ControlledMaterial)) {
                    continue;
                }
                ControlledMaterial cMat = (ControlledMaterial) material;
                Texture texture0 = cMat.getTexture0();
                Texture texture1 = cMat.getTexture1();

                ShaderProgram program = cMat.getShader();
                Mesh mesh = node.getMesh();
                ShaderId shaderId = mShaderIds.get(program);
                // A program the shader resources cannot recognize is skipped and not cached, so it
                // is tried again on the next frame.
                if (shaderId == null) {
                    shaderId = mGraphics.getShaderResources().recognize(program);
                    if (shaderId == null) {
                        continue;
                    }
                    mShaderIds.put(program, shaderId);
                }
                RenderInfo info = mRenderInfoPool.get();
                // When the pool yields nothing, this item is dropped from the frame.
                if (info == null) {
                    continue;
                }
                info.mShaderId = shaderId;
                // A missing texture leaves the id as reset() set it; run() binds the second
                // texture only when its id is not -1.
                if (texture0 != null) {
                    info.mTexId0 = getTextureId(texture0);
                }
                if (texture1 != null) {
                    info.mTexId1 = getTextureId(texture1);
                }
                Camera camera = ctp.getCamera();
                // First MVP = view × world; the line below then prefixes the display camera's
                // projection, giving P4k × V × W.
                info.mMvpMat.mul(camera.getViewMatrix(),
                        node.getWorldTransform().getMatrix());
                // The scene viewport size is kept so run() can letterbox portrait content on the
                // external display.
                info.mViewportWidth = camera.getViewPortWidth();
                info.mViewportHeight = camera.getViewPortHeight();
                info.mMvpMat.mul(m4kCamera.getProjectionMatrix(),info.mMvpMat);

                MeshInfo mi = mMeshInfo.get(mesh);
                AABB aabb = (AABB) mesh.getBoundingVolume();
                // Mesh layout is (re)built when no info exists or the bounding box changed;
                // IMAGE_ICON meshes use the ImageMeshInfo variant.
                if (mi == null || !mi.mAABB.equals(aabb)) {
                    if (mi == null) {
                        if (ShaderId.IMAGE_ICON.equals(shaderId)) {
                            mi = new ImageMeshInfo();
                        } else {
                            mi = new MeshInfo();
                        }
                    }
                    mi.setup(mesh, aabb);
                }
                // Layout fields are copied so run() can draw without touching the scene's Mesh
                // object.
                info.mMeshType = mi.mMeshType;
                info.mPosSize = mi.mPosSize;
                info.mTexSize = mi.mTexSize;
                info.mStride = mi.mStride;
                info.mPosOffset = mi.mPosOffset;
                info.mTexOffset = mi.mTexOffset;
                info.mNumIndices = mi.mNumIndices;
                info.mBuffer = mi.mBuffer;
                info.mIndices = mi.mIndices;
                info.mOptionalRendererInfo = mi.getOptionalRenderInfo();

                // The values object is created only when the pooled info has none; it is then
                // refilled from the material every frame.
                if (info.mValues == null) {
                    info.mValues = new ControlledMaterial.MaterialValues();
                }
                info.mValues.set(cMat.getValues());

                mQueuedForRender.add(info);
            }
            // Set even when no item qualified, so run() still clears the screen and presents an
            // empty frame.
            mSwap = true;
            renderCond.signalAll();
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public void run() {
        EGLContextProvider contextProvider = mGraphics.getEGLContextProvider();
        EGLLoaderContext context = new EGLLoaderContext(contextProvider);
        // Synchronized with finish() and onPause(), so a stop request cannot slip in between the
        // running check and context creation.
        synchronized (this) {
            if (!mIsThreadRunning.get() || !context.create(mSurface)) {
                return;
            }
        }
        // Every GL call below depends on this context being current on this thread.
        context.makeCurrent();
        Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "Start render thread.");

        try {
            long startTime = System.nanoTime();
            // The drawer is registered only after the context exists, so draw() starts queuing
            // only once this thread can consume.
            mDisplayRenderer.setOffscreenDrawer(this);
            // Standard alpha blending is enabled once for the whole life of the thread.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            List<RenderInfo> renderInfos;
            Rect scissorRect = new Rect(0, 0, mDisplayWidth, mDisplayHeight);

            long waitTimeStart = 0;
            long fpsWaitTime = 0;
            long fpsRenderTime = 0;
            int frameCount = 0;
            long fpsSwapTime = 0;
            for (;;) {
                if (!mIsThreadRunning.get()) {
                    break;
                }
                // The wait start is kept until a frame has been rendered
                if (waitTimeStart == 0) {
                    waitTimeStart = System.nanoTime();
                }
                boolean nextFrame = false;
                mRenderLock.lock();
                try {
                    // Waits only when no frame is pending; mSwap is checked again after waking,
                    // because a wake-up without a frame just loops, and finish()'s interrupt
                    // leaves the loop.
                    if (!mSwap) {
                        renderCond.await();
                    }
                    if (mSwap) {
                        // After the swap, the consumer list holds the new frame and the producer
                        // list gets the old consumer list, which is recycled empty.
                        List<RenderInfo> tmp = mNextRenderQueue;
                        mNextRenderQueue = mQueuedForRender;
                        mQueuedForRender = tmp;
                        recycle(mQueuedForRender);
                        mSwap = false;
                        nextFrame = true;
                    }
                } catch (InterruptedException e) {
                    break;
                } finally {
                    mRenderLock.unlock();
                }
                if (!nextFrame) {
                    continue;
                }

                fpsWaitTime += (System.nanoTime() - waitTimeStart);

                long renderStart = System.nanoTime();

                // The scissor rect is reset to full display size each frame, so the first portrait
                // item of the frame re-enables the scissor test.
                scissorRect.set(0, 0, mDisplayWidth, mDisplayHeight);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

                clearScreen();

                mRenderLock.lock();
                try {
                    // Read under the lock; draw() writes only mQueuedForRender and only run()
                    // swaps, so this list stays put while it is drawn.
                    renderInfos = mNextRenderQueue;
                } finally {
                    mRenderLock.unlock();
                }
                // A pending GL error is logged and rendering continues.
                int err = GLES20.glGetError();
                if (err != GLES20.GL_NO_ERROR) {
                    Logger.w("GL Error " + err);
                }

                for (RenderInfo renderInfo : renderInfos) {
                    ShaderInfo shaderInfo = useShader(renderInfo);
                    // A null ShaderInfo means the program failed to build; that item is skipped.
                    if (shaderInfo == null) {
                        continue;
                    }
                    // Texture unit 0 is always bound; unit 1 is bound only when the info carries a
                    // second texture id.
                    bindTexture(renderInfo.mTexId0, 0);
                    activateTexture(shaderInfo, 0);
                    if (renderInfo.mTexId1 != -1) {
                        bindTexture(renderInfo.mTexId1, 1);
                        activateTexture(shaderInfo, 1);
                    }
                    shaderInfo.bindAttributes(renderInfo);
                    // Items without material values get their attributes bound but are not drawn.
                    if (renderInfo.mValues != null) {
                        shaderInfo.bindUniforms(renderInfo);
                        ExternalDisplayRenderUtil.setMatrix4(shaderInfo.mMvpMatrix, renderInfo.mMvpMat);
                        // The index buffer is rewound so drawing starts from its first index.
                        renderInfo.mIndices.position(0);

                        int viewportWidth = mDisplayWidth;
                        int viewportHeight = mDisplayHeight;
                        // Portrait viewports are scaled to full display height and centered.
                        // Example: display 3840×2160, scene 1080×1920 → width 2160·1080/1920 =
                        // 1215, left (3840−1215)/2 = 1312, scissor from x 1312 to 2528.
                        if (renderInfo.mViewportWidth < renderInfo.mViewportHeight) {
                            viewportWidth = mDisplayHeight * renderInfo.mViewportWidth / renderInfo.mViewportHeight;
                        }

                        // The scissor is updated only when the wanted size differs; once enabled
                        // it stays on until the next frame disables it.
                        if (scissorRect.width() != viewportWidth || scissorRect.height() != viewportHeight) {
                            int left = (mDisplayWidth - viewportWidth) / 2;
                            int top = (mDisplayHeight - viewportHeight) / 2;

                            scissorRect.set(left, top, mDisplayWidth - left, mDisplayHeight - top);

                            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                            GLES20.glScissor(scissorRect.left, scissorRect.top, scissorRect.width(),
                                    scissorRect.height());
                        }
                        GLES20.glDrawElements(renderInfo.mMeshType,
                                renderInfo.mNumIndices, GLES20.GL_UNSIGNED_SHORT, renderInfo.mIndices);
                    }
                }

                long renderTime = System.nanoTime();

                long swapStart = System.nanoTime();
                // A failed swap (for example, the surface is gone) stops the thread for good.
                if (!context.swapBuffers()) {
                    mIsThreadRunning.set(false);
                    break;
                }
                long swapEnd = System.nanoTime();

                frameCount++;
                fpsRenderTime += (renderTime - renderStart);
                fpsSwapTime += (swapEnd - swapStart);

                long endFPSTime = System.nanoTime();

                // After more than one second, averages are logged and all counters restart; the
                // *Ms values hold nanoseconds until divided by 1,000,000 in the message.
                if (endFPSTime - startTime > 1000000000) {
                    double averageRenderMs = fpsRenderTime / (double) frameCount;
                    double averageSwapMs = fpsSwapTime / (double) frameCount;
                    double averageWaitMs = fpsWaitTime / (double) frameCount;
                    Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "Fps for external display: "
                            + frameCount / ((System.nanoTime() - startTime) / 1000000000d)
                            + ", average wait time: " + averageWaitMs / 1000000 + " ms"
                            + ", average render time: " + averageRenderMs / 1000000 + " ms"
                            + ", average swap time: " + averageSwapMs / 1000000 + " ms for " + frameCount
                            + " frames.");
                    fpsWaitTime = 0;
                    fpsRenderTime = 0;
                    fpsSwapTime = 0;
                    frameCount = 0;
                    startTime = System.nanoTime();
                }
                // Cleared so the next frame's wait is measured from a fresh start.
                waitTimeStart = 0;
            }
        } finally {
            // The drawer is unset so the scene stops calling draw(); programs are deleted while
            // the context still exists; caches are cleared under the lock so a concurrent draw()
            // cannot refill them.
            mIsThreadRunning.set(false);
            mDisplayRenderer.setOffscreenDrawer(null);
            for (ShaderInfo shaderInfo : mExternalDisplayShaders.values()) {
                GLES20.glDeleteProgram(shaderInfo.shaderId);
            }
            context.popCurrent();
            context.destroy();
            mRenderLock.lock();
            try {
                mQueuedForRender.clear();
                mNextRenderQueue.clear();
                mExternalDisplayShaders.clear();
                mTextureIds.clear();
                mShaderIds.clear();
                mMeshInfo.clear();
            } finally {
                mRenderLock.unlock();
            }
        }
        Logger.d(LogCat.EXTERNAL_4K_DISPLAY, "Stop render thread.");
    }

    /**
     * Stop and finish the thread
     */
    public void finish() {
        // Synchronized like run()'s startup block; interrupt() wakes run() if it is blocked in
        // await().
        synchronized (this) {
            mIsThreadRunning.set(false);
        }
        interrupt();
    }

    /**
     * Looks the id up in the weak cache and falls back to the scene engine on first use, caching
     * the result.
     */
    private Integer getTextureId(Texture texture) {
        Integer id = mTextureIds.get(texture);
        if (id == null) {
            id = mGraphics.mScenicEngine.getTextureId(texture);
            mTextureIds.put(texture, id);
        }
        return id;
    }

    /**
     * Returns each info to the pool (which resets it), then empties the list so no pooled item is
     * referenced twice.
     */
    private void recycle(List<RenderInfo> renderInfos) {
        for (RenderInfo info : renderInfos) {
            mRenderInfoPool.recycle(info);
        }
        renderInfos.clear();
    }

    /**
     * Builds a GL program from the library shader's sources the first time a shader id is used;
     * failed builds are not cached, so they are retried on a later frame.
     */
    private ShaderInfo useShader(RenderInfo renderInfo) {
        ShaderInfo shaderInfo = mExternalDisplayShaders.get(renderInfo.mShaderId);
        if (shaderInfo == null) {
            ShaderProgram shaderProgram = mGraphics.mResourceLibrary.getShaderInstance(
                    renderInfo.mShaderId.getShaderName());
            int programId = createProgram(shaderProgram.getVertexSource(), shaderProgram.getFragmentSource());
            if (programId == -1) {
                return null;
            }
            // IMAGE_ICON gets the ImageShaderInfo variant, matching the ImageMeshInfo used for its
            // meshes in draw().
            if (ShaderId.IMAGE_ICON.equals(renderInfo.mShaderId)) {
                shaderInfo = new ImageShaderInfo();
            } else {
                shaderInfo = new ShaderInfo();
            }
            shaderInfo.shaderId = programId;
            shaderInfo.init();
            mExternalDisplayShaders.put(renderInfo.mShaderId, shaderInfo);
        }
        GLES20.glUseProgram(shaderInfo.shaderId);
        return shaderInfo;
    }

    @Override
    public void onPause() {
        // Only clears the running flag; unlike finish(), it does not interrupt a thread blocked in
        // await().
        synchronized (this) {
            mIsThreadRunning.set(false);
        }
    }

    @Override
    public void onResume() {
    }

    /**
     * Compiles both stages, links, and checks glGetError; the shader objects are deleted after
     * linking since the program keeps them attached. Returns -1 on error.
     */
    private int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();

        int error;

        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        error = GLES20.glGetError();

        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (error != GLES20.GL_NO_ERROR) {
            GLES20.glDeleteProgram(program);
            return -1;
        }
        return program;
    }

    /**
     * Throws IllegalArgumentException when compilation fails; if glCreateShader returns 0, that 0
     * is returned unchanged.
     */
    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);

        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                throw new IllegalArgumentException("Invalid shader.");
            }
        }
        return shader;
    }

    private void clearScreen() {
        // Clears to opaque black and also clears depth.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    private void bindTexture(int texId, int texNo) {
        // The unit must be selected before binding, because glBindTexture targets the active unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texNo);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
    }

    /**
     * Points the shader's sampler uniform for this unit at the unit number; a location of -1 means
     * the shader has no such sampler, and the call is skipped.
     */
    private void activateTexture(ShaderInfo shaderInfo, int texNo) {
        int texture = shaderInfo.mTexture0;
        if (texNo == 1) {
            texture = shaderInfo.mTexture1;
        }
        if (texture != -1) {
            GLES20.glUniform1i(texture, texNo);
        }
    }

}

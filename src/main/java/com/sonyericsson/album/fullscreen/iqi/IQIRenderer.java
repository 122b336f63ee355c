package com.sonyericsson.album.fullscreen.iqi;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.render.FrameBuffer;
import com.sonyericsson.scenic.render.graph.AbstractRenderer;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;
import com.sonyericsson.scenic.texture.Texture;

/**
 * The iqi renderer is in charge of running the iqi render shader, save result to a texture and notify when done.
 */
public class IQIRenderer extends AbstractRenderer {
    private Texture mOutTexture;
    private FrameBuffer mFrameBuffer;

    /**
     * Run from preProcess on every frame. IQIPools uses it to mark its tile as used.
     */
    private Runnable mPreProcessRunnable;

    /**
     * Sets the {@link Runnable} to run when this renderer is pre-processed. This is
     * run for every frame this renderer is rendered, so it must be light on the resources.
     *
     * @param runnable The Runnable to run.
     */
    public void setPreProcessRunnable(Runnable runnable) {
        mPreProcessRunnable = runnable;
    }

    /**
     * Sets up the renderer with the specified render dependencies.
     *
     * @param destinationTexture The {@link Texture} that will hold the resulting image.
     * @param frameBuffer The {@link FrameBuffer} to use for rendering.
     */
    public void setup(Texture destinationTexture, FrameBuffer frameBuffer) {
        mOutTexture = destinationTexture;
        mFrameBuffer = frameBuffer;
    }

    @Override
    public void traverse(TraverseContext context) {
        context.traverse();
    }

    @Override
    public void preProcess(RenderContext context) {
        if (mPreProcessRunnable != null) {
            mPreProcessRunnable.run();
        }
    }

    @Override
    public void render(RenderContext context) {
        // Nothing is drawn once the output texture has been released, for example after the pools
        // are reset.
        if (mOutTexture != null && !mOutTexture.isReleased()) {
            if (!mOutTexture.isLoaded()) {
                mOutTexture.load(context.getBackend());
            }
            Camera camera = context.getCamera();
            // Created on the first render, with the backend of the render context.
            if (!mFrameBuffer.isCreated()) {
                mFrameBuffer.create(context.getBackend());
            }
            mFrameBuffer.setDirty(true);
            // Dependencies render first, so their output is ready before the render items are
            // drawn into the frame buffer.
            context.renderDependencies(camera, mFrameBuffer);

            int count = context.getNumRenderItems();
            for (int i = 0; i < count; i++) {
                context.render(context.getRenderItem(i), camera, mFrameBuffer);
            }
        }
    }

    /**
     * Only drops references. The texture and frame buffer are released by IQIPools.
     */
    public void destroy() {
        mFrameBuffer = null;
        mOutTexture = null;
        mPreProcessRunnable = null;
    }

    @Override
    public int getTypeField() {
        return 9;
    }
}

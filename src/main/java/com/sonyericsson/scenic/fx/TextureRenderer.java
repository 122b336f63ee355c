/*
 * Draws every item of the default traversal into a texture that other passes can sample via
 * getTexture. The texture object exists from construction. The TextureRenderTarget wrapping it,
 * with a depth renderbuffer, is built either in the sized constructor or on the first render at
 * the camera's viewport size. Each render loads the target if needed, marks it dirty, renders
 * dependencies, then draws the items.
 */
package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.render.graph.AbstractRenderer;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Will render all geometry into a texture, so that it can be used as a regular texture in another
 * pass
 */
public class TextureRenderer extends AbstractRenderer {

    /**
     * The same object the render target uses as its colour attachment, so getTexture returns what
     * render fills.
     */
    private Texture mTexture;
    private TextureRenderTarget mRenderTarget;

    /**
     * Leaves the target unset; render then creates it at the camera's viewport size.
     */
    public TextureRenderer() {
        mTexture = new Texture();
    }

    public TextureRenderer(int width, int height) {
        mTexture = new Texture();
        mRenderTarget = new TextureRenderTarget(mTexture, width, height, true);
    }

    /**
     * Fetch the target texture.
     *
     * @return texture.
     */
    public Texture getTexture() {
        return mTexture;
    }

    @Override
    public int getTypeField() {
        return TYPE_ROOT | OUTPUT_TEXTURE;
    }

    @Override
    public void traverse(TraverseContext context) {
        context.traverse(); // Default traverse everything
    }

    @Override
    public void preProcess(RenderContext context) {

    }

    @Override
    public void render(RenderContext context) {
        Camera cam = context.getCamera();
        // The size is fixed when the target is built, so later viewport changes do not resize it.
        if (mRenderTarget == null) {
            int width = cam.getViewPortWidth();
            int height = cam.getViewPortHeight();
            mRenderTarget = new TextureRenderTarget(mTexture, width, height, true);
        }
        if (!mRenderTarget.isLoaded()) {
            mRenderTarget.load(context.getBackend());
        }
        // Marked dirty before anything is drawn. Dependencies render first, then this renderer's
        // own items go into the same target with the same camera.
        mRenderTarget.setDirty(true);
        context.renderDependencies(cam, mRenderTarget);
        for (int i = 0, n = context.getNumRenderItems(); i < n; i++) {
            context.render(context.getRenderItem(i), cam, mRenderTarget);
        }
    }
}

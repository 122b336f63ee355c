/*
 * Scene renderer for the external display. It traverses the scene, renders dependencies, then
 * draws every render item with the context's camera and target. Afterwards it passes the same
 * RenderContext to an optional ExternalDrawer. ExternalDisplayRenderThread registers itself as
 * that drawer while its loop runs, so each scene frame also feeds the external surface.
 */
package com.sonyericsson.album.fullscreen.display;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.render.graph.AbstractRenderer;
import com.sonyericsson.scenic.render.graph.RenderContext;
import com.sonyericsson.scenic.render.graph.TraverseContext;

/**
 * An {@link AbstractRenderer}
 * specialized for external displays.
 */
public class ExternalDisplayRenderer extends AbstractRenderer {

    /**
     * Called from render() after the normal scene pass, with the same RenderContext.
     */
    interface ExternalDrawer {
        void draw(RenderContext ctp);
    }

    /**
     * Null means only the normal scene render happens.
     */
    private ExternalDrawer mOffscreenDrawer;

    public void setOffscreenDrawer(ExternalDrawer offscreenDrawer) {
        this.mOffscreenDrawer = offscreenDrawer;
    }

    @Override
    public void preProcess(RenderContext ctp) {
    }

    @Override
    public void traverse(TraverseContext ctp) {
        ctp.traverse();
    }

    @Override
    public void render(RenderContext ctp) {

        Camera camera = ctp.getCamera();
        int count = ctp.getNumRenderItems();

        ctp.renderDependencies(camera, ctp.getRenderTarget());
        ctp.render(0, count, camera, ctp.getRenderTarget());

        // The drawer runs after the scene is fully rendered, so it reads the same render items and
        // camera.
        if (mOffscreenDrawer != null) {
            mOffscreenDrawer.draw(ctp);
        }
    }

    @Override
    public int getTypeField() {
        return 0x5;
    }
}

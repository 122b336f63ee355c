/*
 * TextureView that starts an ExternalDisplayRenderThread on its SurfaceTexture once the surface is
 * available, and stops it when the surface is destroyed. init() must be called before the surface
 * appears, because the thread is built from the graphics object and renderer stored there.
 */
package com.sonyericsson.album.fullscreen.display;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Texture view for external display
 */
public class ExternalOutputTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private DefaultStuff mGraphics;

    private ExternalDisplayRenderer mDisplayRenderer;

    private ExternalDisplayRenderThread mExternalDisplayRenderThread;

    /**
     * Create an external display TextureView
     * @param context Context
     */
    public ExternalOutputTextureView(Context context) {
        super(context);
    }

    /**
     * Initialize the TextureView
     * @param graphics the graphics main object
     * @param displayRenderer the renderer to use
     */
    public void init(DefaultStuff graphics, ExternalDisplayRenderer displayRenderer) {
        mGraphics = graphics;
        mDisplayRenderer = displayRenderer;
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each new surface gets a new thread sized to that surface; later size changes are
        // ignored.
        mExternalDisplayRenderThread = new ExternalDisplayRenderThread(mGraphics, mDisplayRenderer,
                surfaceTexture, width, height);
        mExternalDisplayRenderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // finish() interrupts the thread so it leaves its wait and destroys its EGL context;
        // returning false means this view does not release the SurfaceTexture itself.
        mExternalDisplayRenderThread.finish();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

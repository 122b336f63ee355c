package com.sonyericsson.scenic.system.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.sonyericsson.scenic.render.RenderBackendFactory;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.system.ScenicGLSurfaceView;

/**
 * A {@link ScenicGLSurfaceView} that sets itself up on construction: an OpenGL ES 2.0 context with
 * the EGL config its subclass chooses, the GLES 2.0 render backend, the subclass's
 * {@link ScenicApp} and the renderer. A view made with a {@link SurfaceHolder} (as a live
 * wallpaper does) renders into that holder's surface instead of its own.
 */
public abstract class ScenicView extends ScenicGLSurfaceView {

    /** Name of the render backend every ScenicView uses. */
    private static final String BACKEND_NAME = "gles20t";

    /**
     * The surface holder given by the owner, or null to use the view's own.
     */
    private final SurfaceHolder mSurfaceHolder;

    /**
     * Creates a view from code.
     *
     * @param context the context
     */
    public ScenicView(Context context) {
        super(context);
        mSurfaceHolder = null;
        setUp();
    }

    /**
     * Creates a view from XML.
     *
     * @param context the context
     * @param attrs the XML attributes
     */
    public ScenicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceHolder = null;
        setUp();
    }

    /**
     * Creates a view from XML with a default style.
     *
     * @param context the context
     * @param attrs the XML attributes
     * @param defStyle the default style
     */
    public ScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSurfaceHolder = null;
        setUp();
    }

    /**
     * Creates a view that renders into a surface owned by someone else, e.g. a wallpaper engine.
     *
     * @param context the context
     * @param surfaceHolder the holder of the surface to render into
     */
    public ScenicView(Context context, SurfaceHolder surfaceHolder) {
        super(context);
        mSurfaceHolder = surfaceHolder;
        setUp();
    }

    @Override
    public SurfaceHolder getHolder() {
        // GLSurfaceView creates its EGL window surface from getHolder(), so returning the given
        // holder makes it draw there.
        if (mSurfaceHolder != null) {
            return mSurfaceHolder;
        }
        return super.getHolder();
    }

    private void setUp() {
        if (isInEditMode()) {
            return;
        }
        setEGLContextClientVersion(2);
        setEGLConfigChooser(createEGLConfigChooser());
        setRenderbackend(RenderBackendFactory.getBackend(BACKEND_NAME));
        setApp(createScenicApplication(this));
        initialize();
    }

    /**
     * Creates the EGL config chooser, which decides the colour, depth and stencil sizes.
     *
     * @return the config chooser
     */
    protected abstract ScenicEGLConfigChooser createEGLConfigChooser();

    /**
     * Creates the application that builds and updates the scene.
     *
     * @param scenicView this view
     * @return the application
     */
    protected abstract ScenicApp createScenicApplication(ScenicGLSurfaceView scenicView);
}

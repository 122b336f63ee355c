package com.sonyericsson.album.scenic.toolkit.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;

import com.sonyericsson.album.EGLContextProvider;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Helper class responsible for initiating, making context current and releasing
 * EGL context and surface.
 */

public class EGLLoaderContext {
    /**
     * EGL_CONTEXT_CLIENT_VERSION attribute key, which EGL10 does not define.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int GL_VERSION_2 = 2;
    private static final int GL_VERSION_3 = 3;
    /**
     * While this is false, contexts are always created for version 2.
     */
    private static final boolean USE_GL_V3 = false;
    private final EGLContextProvider mEglSharedContext;

    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLSurface mEglSurface;
    private EGLContext mEglContext;

    /**
     * Upper bound for create() to wait on the provider's shared context.
     */
    private static final long MAX_WAIT_FOR_CONTEXT = 5000;
    private static final TimeUnit MAX_WAIT_FOR_CONTEXT_UNIT = TimeUnit.MILLISECONDS;

    private EGLContext mPrevContext;

    private EGLSurface mPrevSurfaceDraw;

    private EGLSurface mPrevSurfaceRead;

    /**
     * Initialize a new loader context without any context to share.
     */
    public EGLLoaderContext() {
        mEglSharedContext = null;
    }

    /**
     * Initialize a EGLLoaderContext with an EGL shared context.
     *
     * @param sharedContext The shared context to use.
     */
    public EGLLoaderContext(EGLContextProvider sharedContext) {
        mEglSharedContext = sharedContext;
    }

    /**
     * Create EGL context/surface.
     *
     * @return True if created successfully. False otherwise.
     */
    public boolean create() {
        return create(null);
    }

    /**
     * Create EGL context and surface. The resource is initialized based on the
     * output surface.
     *
     * @param st If null a offscreen surface will be allocated. Else the given texture will be used.
     * @return True if initialized successfully. False otherwise.
     */
    public boolean create(SurfaceTexture st) {
        // With no provider the context is created unshared.
        EGLContext sharedEglContext = EGL11.EGL_NO_CONTEXT;

        if (mEglSharedContext != null) {
            sharedEglContext = mEglSharedContext.getEGLContext(MAX_WAIT_FOR_CONTEXT, MAX_WAIT_FOR_CONTEXT_UNIT);
            // If the provider yields no context within the wait, creation fails rather than
            // falling back to an unshared context.
            if (sharedEglContext == EGL11.EGL_NO_CONTEXT) {
                return false;
            }
        }

        // A 1x1 pbuffer only gives the context something to be current on when no SurfaceTexture
        // is supplied.
        final int[] unbindSurfaceAttributes = {
                EGL10.EGL_WIDTH, 1,
                EGL10.EGL_HEIGHT, 1,
                EGL10.EGL_NONE
        };

        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (!isValid(mEglDisplay)) {
            return false;
        }

        // The provider chooses the config, so it matches the context being shared. Without one,
        // the config of the app's own scenic views is used.
        mEglConfig = (mEglSharedContext != null ? mEglSharedContext.createCompatibleConfigChooser()
                : new ScenicEGLConfigChooser(8, 8, 8, 0, 16, 8, 0, 0)).chooseConfig(mEgl, mEglDisplay);
        if (mEglConfig == null) {
            return false;
        }

        /* Create a context*/
        if (!isValid(mEglContext)) {
            if (USE_GL_V3) {
                mEglContext = createContext(sharedEglContext, GL_VERSION_3);
            }
            // Version 2 is used whenever version 3 is disabled or could not be created.
            if (!isValid(mEglContext)) {
                mEglContext = createContext(sharedEglContext, GL_VERSION_2);
            }
        }

        // destroy() also resets the display, so a failed create leaves no partial state.
        if (!isValid(mEglContext)) {
            destroy();
            return false;
        }

        if (st == null) {
            mEglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, unbindSurfaceAttributes);
        } else {
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, st, null);
        }

        if (!isValid(mEglSurface)) {
            destroy();
            return false;
        }

        return true;
    }

    /**
     * Destroy the EGL surface and context that this resource allocates and reset the display.
     */
    public void destroy() {
        if (isValid(mEglSurface)) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }

        if (isValid(mEglContext)) {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL10.EGL_NO_CONTEXT;
        }

        mEglDisplay = EGL10.EGL_NO_DISPLAY;
    }

    /**
     * Swap buffers for the given surface.
     *
     * @return True if it was swapped. False otherwise.
     */
    public boolean swapBuffers() {
        return mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    /**
     * Make this the currently active context on the calling thread. The surface,
     * context and display has to be valid prior to calling this, else will it throw
     * an RuntimeException.
     * <p>
     * Call {@link #popCurrent()} to restore previous context.
     * </p>
     *
     * @throws RuntimeException If it fails, throw an exception.
     */
    public void makeCurrent() {
        boolean valid = false;

        if (isValid(mEglSurface) && isValid(mEglContext) && isValid(mEglDisplay)) {
            // Saves the thread's current context and surfaces for popCurrent. Calls must pair,
            // because a second makeCurrent before popCurrent overwrites the saved state.
            mPrevContext = mEgl.eglGetCurrentContext();
            mPrevSurfaceRead = mEgl.eglGetCurrentSurface(EGL10.EGL_READ);
            mPrevSurfaceDraw = mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
            valid = mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        }

        if (!valid) {
            throw new RuntimeException("makeCurrent failed " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
    }

    /**
     * Pop a previous call to {@link #makeCurrent()} by restoring the previous context.
     *
     * @throws RuntimeException If restoring the previous context fails.
     */
    public void popCurrent() {
        // Relies on a prior makeCurrent having captured the previous context and surfaces.
        if ((!mEgl.eglMakeCurrent(mEglDisplay, mPrevSurfaceDraw, mPrevSurfaceRead, mPrevContext))) {
            throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
    }

    /**
     * Both null (before create) and the NO_ sentinel (after destroy) count as unset.
     */
    private boolean isValid(EGLSurface surface) {
        return surface != null && surface != EGL10.EGL_NO_SURFACE;
    }

    private boolean isValid(EGLContext context) {
        return context != null && context != EGL10.EGL_NO_CONTEXT;
    }

    private boolean isValid(EGLDisplay display) {
        return display != null && display != EGL10.EGL_NO_DISPLAY;
    }

    /**
     * Returns EGL_NO_CONTEXT instead of throwing when the attributes are rejected, so callers test
     * the result with isValid.
     */
    private EGLContext createContext(EGLContext sharedEglContext, int version) {
        EGLContext eglContext;
        try {
            int[] attribList = {
                    EGL_CONTEXT_CLIENT_VERSION, version,
                    EGL10.EGL_NONE
            };
            eglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, sharedEglContext, attribList);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            eglContext = EGL11.EGL_NO_CONTEXT;
        }
        return eglContext;
    }
}

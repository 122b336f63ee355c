/*
 * Creates and destroys the GL surface's EGL context and hands the live context to other threads.
 * createContext tries each client version in GL_VERSION, stores the result in mRef and releases a
 * permit on mContextLock. getEGLContext waits up to a timeout for that permit, reads mRef and
 * gives the permit back. destroyContext takes the permit, clears mRef and then destroys the
 * context, so callers of getEGLContext only see a context between a createContext and the
 * following destroyContext.
 */
package com.sonyericsson.album;

import android.opengl.GLSurfaceView;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Supplies the context used by applications. The current support needs the
 * scenic player.
 */
public class EGLContextManagingFactory implements GLSurfaceView.EGLContextFactory, EGLContextProvider {

    /**
     * Attribute key that sets the requested OpenGL ES client version in the list passed to
     * eglCreateContext.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private static final int[] GL_VERSION_2 = {2};


    private static final boolean USE_GL_V3 = false;

    private static final int[] GL_VERSION_3 = {3, 2};

    /**
     * Versions are tried in array order; with USE_GL_V3 false only version 2 is tried, otherwise 3
     * and then 2.
     */
    private static final int[] GL_VERSION = USE_GL_V3 ? GL_VERSION_3 : GL_VERSION_2;

    private final ScenicEGLConfigChooser mConfigChooser;

    private final AtomicReference<EGLContext> mRef = new AtomicReference<EGLContext>(
            EGL11.EGL_NO_CONTEXT);

    /**
     * Starts with zero permits, so getEGLContext waits until the first createContext; volatile
     * because destroyContext may replace it.
     */
    private volatile Semaphore mContextLock = new Semaphore(0);

    /**
     * Creates a instance of an EGLContextManagingFactory.
     *
     * @param configChooser config chooser that will be used for EGL initialization.
     */
    public EGLContextManagingFactory(ScenicEGLConfigChooser configChooser) {
        mConfigChooser = configChooser;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        try {
            // Blocks until createContext has released a permit and keeps it, so later
            // getEGLContext calls wait or time out.
            mContextLock.acquire();
        } catch (InterruptedException e) {
            // On interrupt, a fresh zero-permit semaphore is installed so the context still counts
            // as unavailable.
            mContextLock = new Semaphore(0);
        }
        // Cleared before destroying, so a reader never gets a context that is being torn down.
        mRef.set(EGL11.EGL_NO_CONTEXT);
        if (!egl.eglDestroyContext(display, context)) {
            Logger.w("display:" + display + " context: " + context);
            throw new RuntimeException("eglDestroyContext failed: ");
        }
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        EGLContext res = null;
        for (int ver : GL_VERSION) {
            res = createContext(egl, display, config, ver);
            // Stored on every attempt, so after all attempts fail mRef holds the last result.
            mRef.set(res);
            if (res != null && res != EGL11.EGL_NO_CONTEXT) {
                break;
            }
        }
        mContextLock.release();
        return res;
    }

    @Override
    public ScenicEGLConfigChooser createCompatibleConfigChooser() {
        return mConfigChooser;
    }

    private EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig,
            int glesVersion) {
        int[] contextAttrs = {EGL_CONTEXT_CLIENT_VERSION, glesVersion, EGL10.EGL_NONE};
        // EGL_NO_CONTEXT as the share context means no objects are shared with another context.
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
    }

    @Override
    public EGLContext getEGLContext(long timeout, TimeUnit timeUnit) {
        EGLContext context = EGL11.EGL_NO_CONTEXT;
        try {
            // On timeout or interrupt the caller gets EGL_NO_CONTEXT rather than an exception.
            if (!mContextLock.tryAcquire(timeout, timeUnit)) {
                return context;
            }
            context = mRef.get();
        } catch (InterruptedException e) {
            return context;
        }
        // Give the permit back so the context stays available to other callers
        mContextLock.release();
        return context;
    }

}

package com.sonyericsson.album;

import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;

/**
 * An interface for GLSurfaceView application context providers.
 */
public interface EGLContextProvider {

    /**
     * Provides the EGLContext to the scenic runtime.
     *
     * @param timeout a timeout value that states how long the application will wait for a context
     * @param unit time unit of the timeout argument
     * @return the EGLcontext
     */
    EGLContext getEGLContext(long timeout, TimeUnit unit);

    /**
     * Creates the EGL config chooser that will
     * be used by scenic to create display surfaces.
     *
     * @return scenic runtime config chooser
     */
    ScenicEGLConfigChooser createCompatibleConfigChooser();

}

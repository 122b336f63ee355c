package com.sonyericsson.album.start;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The phone's GL driver as far as the 3D engine asks it when its surface is created: a GPU that
 * lists no extensions and takes textures up to 4096 pixels (the stand-in driver answers null and
 * zero). Object names (textures, shaders, programs) come from Robolectric's GLES20 shadow.
 */
@Implements(GLES20.class)
public class PhoneGles extends ShadowGLES20 {

    /**
     * Answers the driver's strings.
     *
     * @param name the string asked for
     * @return an empty extension list, else a driver name
     */
    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? "" : "stand-in";
    }

    /**
     * Answers the driver's limits: the largest texture size, zero for the rest.
     *
     * @param name the limit asked for
     * @param params receives the value
     * @param offset where in params
     */
    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        params[offset] = name == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
    }
}

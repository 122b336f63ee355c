package com.sonyericsson.scenic.render;

import com.sonyericsson.scenic.util.Logger;

/**
 * This class represents the capabilities of the GLES context.
 */
public class Capabilities {

    /**
     * The GL_OES_depth24 capability constant.
     */
    public static final String CAP_DEPTH24 = "GL_OES_depth24";

    /**
     * The GL_OES_depth_texture capability constant.
     */
    public static final String CAP_DEPTH_TEXTURE = "GL_OES_depth_texture";

    /**
     * The GL_OES_depth32 capability constant.
     */
    public static final String CAP_DEPTH32 = "GL_OES_depth32";

    /**
     * The GL_OES_EGL_image_external capability constant.
     */
    public static final String CAP_EGL_IMAGE_EXTERNAL = "GL_OES_EGL_image_external";

    /**
     * The GL_OES_mapbuffer capability constant.
     */
    public static final String CAP_MAPBUFFER = "GL_OES_mapbuffer";

    /**
     * The GL_OES_packed_depth_stencil capability constant.
     */
    public static final String CAP_PACKED_DEPTH_STENCIL = "GL_OES_packed_depth_stencil";

    /**
     * The GL_OES_stencil1 capability constant.
     */
    public static final String CAP_STENCIL1 = "GL_OES_stencil1";

    /**
     * The GL_OES_stencil4 capability constant.
     */
    public static final String CAP_STENCIL4 = "GL_OES_stencil4";

    /**
     * The GL_OES_texture_3D capability constant.
     */
    public static final String CAP_TEXTURE_3D = "GL_OES_texture_3D";

    /**
     * Null until setExtensions is called. checkExtension needs it set first.
     */
    private String[] extensions;
    /**
     * Zero until setMaxTextureSize is called.
     */
    private int mMaxTextureSize;

    /* package */void setExtensions(String[] extensions) {
        // Keeps the caller's array itself, so later changes to it affect checkExtension. A null
        // array throws on the loop below.
        this.extensions = extensions;
        StringBuffer buffer = new StringBuffer("Supports the following GLES extensions:\n");
        // Writes one indented line per extension into a single log message.
        for (int i = 0; i < extensions.length; i++) {
            buffer.append("   ");
            buffer.append(extensions[i]);
            buffer.append("\n");
        }

        Logger.i(buffer.toString());
    }

    /* package */void setMaxTextureSize(int maxSize) {
        mMaxTextureSize = maxSize;
    }

    /**
     * Get available extensions string.
     * 
     * @return OpenGL Extensions string as split into parts defined by extensions.
     */
    public String[] getExtensions() {
        // Returns the stored array, not a copy, or null before setExtensions.
        return this.extensions;
    }

    /**
     * Check if an extensions is available in the GL ES.
     * 
     * @param extension To extension to check
     * @return true if extension is supported, false if not
     */
    public boolean checkExtension(String extension) {
        // Exact, case-sensitive match against each entry. The scan is linear, so every has* query
        // walks the whole list.
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equals(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns if the GL backend has support for 3D texture.
     * 
     * @return has capability
     */
    public boolean has3DTexture() {
        return checkExtension(CAP_TEXTURE_3D);
    }

    /**
     * Returns if the GL backend has support for depth texture.
     * 
     * @return has capability
     */
    public boolean hasDepthTexture() {
        return checkExtension(CAP_DEPTH_TEXTURE);
    }

    /**
     * Returns if the GL backend has support for packed depth stencil.
     * 
     * @return has capability
     */
    public boolean hasPackedDepthStencil() {
        return checkExtension(CAP_PACKED_DEPTH_STENCIL);
    }

    /**
     * Returns if the GL backend has support for depth 24.
     * 
     * @return has capability
     */
    public boolean hasDepth24() {
        return checkExtension(CAP_DEPTH24);
    }

    /**
     * Returns if the GL backend has support for depth 32.
     * 
     * @return has capability
     */
    public boolean hasDepth32() {
        return checkExtension(CAP_DEPTH32);
    }

    /**
     * Returns if the GL backend has support for stencil 4.
     * 
     * @return has capability
     */
    public boolean hasStencil4() {
        return checkExtension(CAP_STENCIL4);
    }

    /**
     * Returns if the GL backend has support for stencil 1.
     * 
     * @return has capability
     */
    public boolean hasStencil1() {
        return checkExtension(CAP_STENCIL1);
    }

    /**
     * Returns if the GL backend has support for image external.
     * 
     * @return has capability
     */
    public boolean hasImageExternal() {
        return checkExtension(CAP_EGL_IMAGE_EXTERNAL);
    }

    /**
     * Returns the maximum size allowed for textures, as returned by
     * {@code GL_MAX_TEXTURE_SIZE}. Note that the actual maximum size in any
     * dimension may be smaller than this as textures are indexed using signed
     * integers and elements within textures are indexed using floats. This
     * function simply returns the value of {@code GL_MAX_TEXTURE_SIZE}.
     * 
     * @return the maximum size for textures
     */
    public int getMaxTextureSize() {
        return mMaxTextureSize;
    }

    /**
     * Check whether it is possible to map vertex buffers for direct update of the data in each
     * buffer.
     * 
     * @return true if the GL backend supports buffer mapping, false otherwise
     */
    public boolean isBufferMappingSupported() {
        return checkExtension(CAP_MAPBUFFER);
    }

}

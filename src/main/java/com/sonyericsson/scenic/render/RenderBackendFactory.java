package com.sonyericsson.scenic.render;

/**
 * A factory class to create render backends.
 */
public class RenderBackendFactory {

    /**
     * Get a backend of the specified name.
     * 
     * @param name The name of the backend
     * @return The instanced render backend
     */
    public static RenderBackend getBackend(String name) {
        // Only "gles20t" is recognized, ignoring case. Null or any other name returns null.
        if (name == null) {
            return null;
        } else if (name.equalsIgnoreCase("gles20t")) {
            return new GLES20QueuedRenderBackend();
        }

        return null;
    }
}

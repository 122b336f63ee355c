package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Defines methods required for handling a Texture definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a Texture during runtime rendering.
 */
public interface ScenicxTextureDefinition extends ScenicxDefinition {
    
    /**
     * Creates an instance of the definition that uses the specified ResourceLibrary wrapper.
     * @param library the ResourceLibrary to be used for locating URL:s within the ScenicX file.
     * @return The Texture instance.
     */
    public Texture createTextureInstance(ResourceLibrary library);
    
}

package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;

/**
 * Defines methods required for handling a Material definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a Material during runtime rendering.
 * 
 * @see Material
 */
public interface ScenicxMaterialDefinition extends ScenicxDefinition {

    /**
     * Creates a Material from this definition, using the library to locate URLs within the ScenicX
     * file.
     */
    public Material createMaterialInstance(ResourceLibrary library);
}

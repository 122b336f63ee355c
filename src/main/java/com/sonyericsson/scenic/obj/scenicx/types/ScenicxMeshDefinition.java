package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.obj.ResourceLibrary;

/**
 * Defines methods required for handling a Mesh definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a Mesh during runtime rendering.
 */
public interface ScenicxMeshDefinition extends ScenicxDefinition {
    
    /**
     * Creates a Mesh from this definition, using the library to locate URLs within the ScenicX
     * file.
     */
    public Mesh createMeshInstance(ResourceLibrary library);
}

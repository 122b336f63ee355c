package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Defines methods required for handling a Shader definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a ShaderProgram during runtime.
 */
public interface ScenicxShaderDefinition extends ScenicxDefinition {
    
    /**
     * Creates a ShaderProgram from this definition, using the library to locate URLs within the
     * ScenicX file.
     */
    public ShaderProgram createShaderInstance(ResourceLibrary library);
    
}

package com.sonyericsson.scenic.obj.scenicx.types;

/**
 * Defines methods required for handling a definition. A definition block in the ScenicX file must
 * implement this interface in order to be recognized by the ScenicX loader.
 */
public interface ScenicxDefinition {
    
    /**
     * Accessors for the definition's name, root path, URL and reference flag.
     */
    public String getName();
    
    public String getRootPath();
    
    public String getUrl();
    
    public boolean isReference();
}

/*
 * Wraps an already built texture under a name. createTextureInstance ignores the library and
 * returns the same Texture object on every call, and the url and root path are null because the
 * data is held directly, as isReference false signals.
 */
package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;
import com.sonyericsson.scenic.texture.Texture;

/**
 * This class holds a texture with a name.
 */
public class ScenicxTextureData implements ScenicxTextureDefinition {

    private String mName;
    private Texture mTex;

    public ScenicxTextureData(String name, Texture tex) {
        mName = name;
        mTex = tex;
    }

    @Override
    public Texture createTextureInstance(ResourceLibrary parentLibrary) {
        return mTex;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public String getRootPath() {
        return null;
    }

}

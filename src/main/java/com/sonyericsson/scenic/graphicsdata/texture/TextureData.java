package com.sonyericsson.scenic.graphicsdata.texture;

/**
 * An interface to provide texture data, e.g. loaded from file. When a texture loads its data a
 * TextureData instance is called and sent some memory buffer to fill. This is used to be able to
 * fill the memory with data provided from different sources.
 */
public interface TextureData {

    /**
     * Loads the texture data into the provided buffer(s).
     *
     * @param textureData texture buffer that will be used internally to upload texture data to the
     *            graphics card. It can be filled by allocate, load or loadSub calls.
     */
    public void loadTextureData(TextureLoaderContext textureData);

}

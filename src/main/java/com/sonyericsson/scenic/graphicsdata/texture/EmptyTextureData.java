package com.sonyericsson.scenic.graphicsdata.texture;

/**
 * This class is used for TextureData objects that only allocates memory for the internal texture
 * buffer {@link TextureData}.
 */
public class EmptyTextureData implements TextureData {

    @Override
    public void loadTextureData(TextureLoaderContext textureData) {
        // Allocates storage for layer 0, level 0 without filling it.
        textureData.allocateData(0, 0);
    }

}

package com.sonyericsson.scenic.graphicsdata.texture;

/**
 * Texture that contains NO DATA at all.
 */
public class NoTextureData implements TextureData {

    @Override
    public void loadTextureData(TextureLoaderContext textureData) {
        // Uploads nothing, whereas EmptyTextureData calls allocateData for layer 0, level 0.
        textureData.loadNoData();
    }

}

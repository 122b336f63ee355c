package com.sonyericsson.album.scenic.toolkit.texture;

import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;

/**
 * Listener interface to signal the end of non-recyclable load operation.
 */
public interface NonRecyclableLoadListener {

    /**
     * Called when the non-recyclable load operation is done for the given texture.
     *
     * @param data The texture which was loaded.
     */
    void onLoadDone(PooledTextureData data);
}

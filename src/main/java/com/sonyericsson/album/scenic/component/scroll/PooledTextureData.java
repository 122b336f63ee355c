package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecyclableLoadListener;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.velnenor.picnic.DecodedImage;

/**
 * PooledTextureData handles the data transfering from the loader thread to the OpenGL thread.
 */
public class PooledTextureData implements TextureData {

    /**
     * Volatile because setBitmap() runs on the loader thread and loadTextureData() on the OpenGL
     * thread.
     */
    private volatile BitmapRecycler mRecycler;
    private volatile NonRecyclableLoadListener mListener;
    private volatile DecodedImage mBitmap;

    /**
     * Construct a default texture data.
     *
     * @param listener The listener that should be messaged on ready data.
     */
    PooledTextureData(NonRecyclableLoadListener listener) {
        mListener = listener;
        mBitmap = null;
        mRecycler = null;
    }

    /**
     * Should be called when a buffer of data is ready to be moved into OpenGL thread.
     *
     * @param bitmap Ready bitmap data.
     * @param recycler The recycler to send the data to after it is loaded into OpenGL texture.
     */
    void setBitmap(DecodedImage bitmap, BitmapRecycler recycler) {
        synchronized (this) {
            mBitmap = bitmap;
            mRecycler = recycler;
        }
    }

    @Override
    public void loadTextureData(TextureLoaderContext context) {
        // Does nothing when no bitmap is pending, so onLoadDone() fires once for each uploaded
        // bitmap.
        final DecodedImage bitmap;
        final BitmapRecycler recycler;
        synchronized (this) {
            bitmap = mBitmap;
            recycler = mRecycler;
            if (bitmap != null) {
                // Cleared so a repeated call does not upload the same image again.
                mBitmap = null;
                mRecycler = null;
            }
        }
        if (bitmap != null) {
            context.loadData(0, 0, bitmap.getData(), 0, 0);
            if (recycler != null) {
                // The image goes back to its recycler only after its data has been uploaded.
                recycler.recycle(bitmap);
            }
            mListener.onLoadDone(this);
        }
    }
}

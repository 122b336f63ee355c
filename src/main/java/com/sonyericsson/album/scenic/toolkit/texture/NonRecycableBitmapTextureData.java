package com.sonyericsson.album.scenic.toolkit.texture;

import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.velnenor.picnic.DecodedImage;

/**
 * TextureData implementation purposed to free Bitmaps after loading to texture.
 */
public class NonRecycableBitmapTextureData implements TextureData {
    /**
     * Two-slot ring. The set and load indices advance independently, so each setBitmap must be
     * matched by one loadTextureData to stay in step.
     */
    private static final int BITMAP_QUEUE_SIZE = 2;

    private final BitmapAndRecycler[] mBitmapAndrecyclers = new BitmapAndRecycler[BITMAP_QUEUE_SIZE];
    private int setIndex = 0;
    private int loadIndex = 0;

    private static class BitmapAndRecycler {
        public volatile DecodedImage bitmap;
        public volatile BitmapRecycler recycler;
    }

    /**
     * Create a new NonRecycableBitmapTextureData.
     */
    public NonRecycableBitmapTextureData() {
        for (int i = 0; i < BITMAP_QUEUE_SIZE; i++) {
            mBitmapAndrecyclers[i] = new BitmapAndRecycler();
        }
    }

    /**
     * Set the bitmap, and a recycler for that bitmap to use.
     *
     * @param image The DecodedImage to set or null to unset.
     * @param recycler The recycler to use for this bitmap, or null to just ignore it.
     */
    public void setBitmap(DecodedImage image, BitmapRecycler recycler) {
        // The index advances before the write, as it does in loadTextureData. Example: set uses 1
        // then 0, and load reads 1 then 0.
        setIndex = (setIndex + 1) % BITMAP_QUEUE_SIZE;
        BitmapAndRecycler barc = mBitmapAndrecyclers[setIndex];
        barc.bitmap = image;
        barc.recycler = recycler;
    }

    @Override
    public void loadTextureData(TextureLoaderContext context) {
        loadIndex = (loadIndex + 1) % BITMAP_QUEUE_SIZE;
        BitmapAndRecycler barc = mBitmapAndrecyclers[loadIndex];

        // An empty slot loads nothing but still consumes its turn in the ring.
        if (barc.bitmap != null) {
            context.loadData(0, 0, barc.bitmap.getData(), 0, 0);
            if (barc.recycler != null) {
                // The image is recycled right after upload, and the slot is cleared so it is never
                // uploaded or recycled twice.
                barc.recycler.recycle(barc.bitmap);
                barc.recycler = null;
            }
            barc.bitmap = null;
        }
    }
}

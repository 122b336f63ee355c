package com.sonyericsson.album.scenic.toolkit.texture;

import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.velnenor.picnic.DecodedImage;

/**
 * A non-recyclable texture for loading of {@link DecodedImage}'s into the
 * texture atlas. It keeps track of the last two bitmaps to load and recycles
 * them after loading.
 */
public class NonRecyclableImageTextureData implements TextureData {

    /**
     * Two slots let one bitmap be set while the previous one still waits for its load, so a set
     * between two loads does not overwrite data that has not been uploaded yet.
     */
    private static final int BITMAP_QUEUE_SIZE = 2;

    private final BitmapAndRecycler[] mBitmapAndrecyclers = new BitmapAndRecycler[BITMAP_QUEUE_SIZE];

    private int setIndex = 0;
    private int loadIndex = 0;

    /**
     * Handler for recycling {@link DecodedImage}s after use.
     */
    public interface BitmapRecycler {
        /**
         * Recycle the passed {@link DecodedImage}.
         * @param bitmap The {@link DecodedImage} to recycle.
         */
        void recycle(DecodedImage bitmap);
    }

    private static class BitmapAndRecycler {
        public DecodedImage bitmap;
        public BitmapRecycler recycler;
    }

    /**
     * Constructs a new empty instance with no bitmap set.
     */
    public NonRecyclableImageTextureData() {
        for (int i = 0; i < BITMAP_QUEUE_SIZE; i++) {
            mBitmapAndrecyclers[i] = new BitmapAndRecycler();
        }
    }

    /**
     * Sets the {@link DecodedImage} to buffer the data of.
     * The image is only recycled after loading if a recycler is passed.
     * @param bitmap The new bitmap, or <tt>null</tt>.
     * @param recycler The recycler for recycling of the {@link DecodedImage} after use.
     */
    public void setBitmap(DecodedImage bitmap, BitmapRecycler recycler) {
        // The index advances before the write, and loadTextureData advances its index the same
        // way, so the nth set and the nth load use the same slot. For example, the first set and
        // the first load both use slot 1.
        setIndex = (setIndex + 1) % BITMAP_QUEUE_SIZE;
        BitmapAndRecycler current = mBitmapAndrecyclers[setIndex];
        current.bitmap = bitmap;
        current.recycler = recycler;
    }

    /**
     * Load the texture data. This will immediately return, if a valid bitmap
     * hasn't been passed in. This method is not reentrant or thread-safe.
     *
     * @param ctx A texture loader context.
     */
    @Override
    public void loadTextureData(TextureLoaderContext ctx) {
        // Each load uses up one slot. If that slot is empty, the load does nothing, but the index
        // still advances, so set and load stay paired.
        loadIndex = (loadIndex + 1) % BITMAP_QUEUE_SIZE;
        BitmapAndRecycler current = mBitmapAndrecyclers[loadIndex];
        if (current.bitmap != null) {
            ctx.loadData(0, 0, current.bitmap.getData(), 0, 0);
            if (current.recycler != null) {
                current.recycler.recycle(current.bitmap);
                // Both fields are cleared, so a later load of this slot is a no-op and the same
                // bitmap is never recycled twice.
                current.recycler = null;
            }
            current.bitmap = null;
        }
    }

}

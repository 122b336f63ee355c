package com.sonyericsson.album.fullscreen.iqi;

import android.content.Context;

import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.util.ObjectPool;
import com.sonyericsson.scenic.graphicsdata.texture.EmptyTextureData;
import com.sonyericsson.scenic.render.FrameBuffer;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.util.MemoryUsage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A pool of {@link IQITilePoolEntry} and GPU texture buffers.
 *
 */
public class IQIPools {
    /**
     * The minimum free heap size, as a percentage of total size.
     */
    private static final long MIN_FREE_MEM_PERCENT = 30;

    /**
     * Tile lifecycle: getTileEntry adds a tile to InUse, and its first preProcess moves it to
     * Used. resetUsedTileEntries puts default-size tiles in ReadyToUse and destroys the rest.
     */
    private final ArrayList<IQITilePoolEntry> mIQITilesUsed = new ArrayList<IQITilePoolEntry>();
    private final ArrayList<IQITilePoolEntry> mIQITilesInUse = new ArrayList<IQITilePoolEntry>();
    private final ArrayDeque<IQITilePoolEntry> mIQITilesReadyToUse =
            new ArrayDeque<IQITilePoolEntry>();
    /**
     * Only default-size textures are taken from this pool; other sizes are always new.
     */
    private final ObjectPool<Texture> mTexturePool;
    /**
     * Each pooled texture keeps its frame buffer. An entry leaves the map only through
     * removeTexture or reset.
     */
    private final HashMap<Texture, FrameBuffer> mTextureFrameBufferMap =
            new HashMap<Texture, FrameBuffer>();

    private final IQIResources mIQIResources;

    /**
     * Create a pool of Textures and GPU FrameBuffers to use during image processing.
     *
     * @param context THe application context.
     * @param iqiResources The IQI resources singleton.
     * @param displayInfo Services that provides details on the user display capabilities.
     */
    public IQIPools(Context context, IQIResources iqiResources, DisplayInfo displayInfo) {
        int poolSize = FullscreenUtil.getIQITexturePoolSize(displayInfo);
        mTexturePool = new ObjectPool<Texture>(poolSize);
        mIQIResources = iqiResources;
    }

    /**
     * Gets a tile entry for an image of the given size. A pooled entry is reused when
     * the size matches the default image size.
     *
     * @return An IQI tile entry.
     */
    public IQITilePoolEntry getTileEntry(int imageWidth, int imageHeight) {
        IQITilePoolEntry tile = null;
        if (imageWidth == mIQIResources.getDefaultImageWidth()
                && imageHeight == mIQIResources.getDefaultImageHeight()) {
            // Only default-size tiles are reused; other sizes always get a fresh entry.
            tile = mIQITilesReadyToUse.poll();
        }
        if (tile == null) {
            tile = new IQITilePoolEntry(mIQIResources, imageWidth, imageHeight);
            tile.setPreProcessRunnable(new MarkAsUsedRunnable(tile));
        }
        mIQITilesInUse.add(tile);
        return tile;
    }

    public void resetUsedTileEntries() {
        if (!mIQITilesUsed.isEmpty()) {
            int size = mIQITilesUsed.size();
            for (int i = 0; i < size; i++) {
                IQITilePoolEntry tile = mIQITilesUsed.get(i);
                tile.reset();
                if (tile.getWidth() == mIQIResources.getDefaultImageWidth()
                        && tile.getHeight() == mIQIResources.getDefaultImageHeight()) {
                    mIQITilesReadyToUse.add(tile);
                } else {
                    tile.destroy();
                }
            }
            mIQITilesUsed.clear();
        }
    }

    /**
     * If the fullscreen fragment is destroyed, this needs to be called to ensure
     * that resources are set ready for creating a new set.
     *
     * Using {@link #reset()} gives the same result.
     */
    public void destroy() {
        reset();
    }

    /**
     * Resets and clears all references to Scenic resources.
     */
    public void reset() {
        if (!mIQITilesReadyToUse.isEmpty()) {
            for (IQITilePoolEntry tile : mIQITilesReadyToUse) {
                tile.destroy();
            }
        }
        if (!mIQITilesUsed.isEmpty()) {
            for (IQITilePoolEntry tile : mIQITilesUsed) {
                tile.destroy();
            }
        }
        if (!mIQITilesInUse.isEmpty()) {
            for (IQITilePoolEntry tile : mIQITilesInUse) {
                tile.destroy();
            }
        }
        Texture texture;
        // Drains the pool, releasing every texture still held in it.
        while ((texture = mTexturePool.get()) != null) {
            texture.release();
        }
        mIQITilesInUse.clear();
        mIQITilesReadyToUse.clear();
        mIQITilesUsed.clear();
        releaseTextureFrameBufferMap();
    }

    public FrameBuffer getFrameBuffer(Texture texture) {
        FrameBuffer frameBuffer = mTextureFrameBufferMap.get(texture);
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(texture.getWidth(), texture.getHeight());
            // The texture gets storage but no uploaded pixels; its contents come from rendering
            // into the frame buffer.
            texture.setData(new EmptyTextureData());
            frameBuffer.addColorBuffer(texture);
            mTextureFrameBufferMap.put(texture, frameBuffer);
        }
        return frameBuffer;
    }

    public void releaseTexture(Texture texture) {
        // Pooling needs free heap above 30% of max. Example: max 268435456 bytes gives a threshold
        // of 80530636 bytes.
        long maxBytes = Runtime.getRuntime().maxMemory();
        long minFreeBytes = maxBytes * MIN_FREE_MEM_PERCENT / 100L;
        long freeBytes = MemoryUsage.getNumFreeBytesOnHeap();
        boolean isRecycled = false;
        if (freeBytes > minFreeBytes) {
            // A texture without a frame buffer is released, not pooled. If the texture is not of
            // the default size or the pool is full, its frame buffer is released as well.
            if (mTextureFrameBufferMap.containsKey(texture)) {
                if (texture.getWidth() == mIQIResources.getDefaultImageWidth()
                        && texture.getHeight() == mIQIResources.getDefaultImageHeight()
                        && mTexturePool.recycle(texture)) {
                    isRecycled = true;
                } else {
                    removeTexture(texture);
                }
            }
        } else {
            /*
             * Clear out all pooled resources if memory is low to avoid
             * OutOfMemory crashes.
             */
            reset();
        }
        if (!isRecycled) {
            texture.release();
        }
    }

    public Texture getTexture(int width, int height) {
        Texture texture = null;
        if (width == mIQIResources.getDefaultImageWidth()
                && height == mIQIResources.getDefaultImageHeight()) {
            texture = mTexturePool.get();
        }
        if (texture == null) {
            texture = new Texture();
        }
        return texture;
    }

    private void releaseTextureFrameBufferMap() {
        for (FrameBuffer frameBuffer : mTextureFrameBufferMap.values()) {
            frameBuffer.release();
        }
        mTextureFrameBufferMap.clear();
    }

    private class MarkAsUsedRunnable implements Runnable {

        IQITilePoolEntry mTileEntry;

        public MarkAsUsedRunnable(IQITilePoolEntry entry) {
            mTileEntry = entry;
        }

        @Override
        public void run() {
            markTileEntryAsUsed(mTileEntry);
        }
    }

    /**
     * Marks a {@link IQITilePoolEntry} as used.
     * <p/>
     * It will be put back in {@link #mIQITilesReadyToUse} queue by
     * {@link #resetUsedTileEntries()} if it has the default size.
     *
     * @param tileEntry Finished entry to recycle.
     */
    private void markTileEntryAsUsed(IQITilePoolEntry tileEntry) {
        // The remove guard makes every call after the first a cheap no-op, since this runs each
        // frame.
        if (mIQITilesInUse.remove(tileEntry)) {
            mIQITilesUsed.add(tileEntry);
        }
    }

    private void removeTexture(Texture texture) {
        FrameBuffer frameBuffer = mTextureFrameBufferMap.remove(texture);
        if (frameBuffer != null) {
            frameBuffer.release();
        }
    }
}

package com.sonyericsson.scenicx.textureutils;

import android.graphics.Bitmap;
import android.opengl.GLES10;

import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.texture.Texture;

import java.util.ArrayList;

/**
 * A TextureMap is a {@link Texture} object together with a {@link RegionMap} that tells us what
 * parts in the texture holds which bitmap region.  After constructing a TextureMap one should only
 * interact with it through this API.  This means that we should not do anything from the outside
 * with the texture object directly.
 * <p>
 * Unless {@link #OPTION_STORE_BITMAPS} is set, the TextureMap does not keep the bitmaps after they
 * have been queued for upload.  Queued bitmaps are uploaded on {@link #refresh(ScenicEngine)} or
 * after {@link #deferredRefresh()}.
 */
public class TextureMap {
    /**
     * Instructs the TextureMap to store the bitmaps together with regions.
     */
    public static final int OPTION_STORE_BITMAPS = 2;

    /**
     * Bit flags from the OPTION_ constants. Starts at 0, and init runs from the constructors, so
     * options set later only affect calls made after construction.
     */
    private int mOptions = 0;
    private RegionMap mRegionMap;
    private Texture mTexture;
    private MapData mData;
    private ArrayList<TMRegion> mRegions;

    /**
     * Construct a TextureMap from scratch.  The TextureMap will maintain a reference
     * to the {@link RegionMap} is is given.  This includes that the RegionMap should NOT be
     * changed by the caller, or else the TextureMap will have wrong information about the contents.
     * @param regionMap Gives the size and what parts of the texture holds what part.
     */
    public TextureMap(RegionMap regionMap) {
        // The region map totals become the texture size, so the size check in init always passes
        // on this path. The RGB 565 format means replaceBitmap accepts only RGB_565 bitmaps on
        // such a map.
        Texture tex = new Texture();
        tex.setWidth(regionMap.getTotalWidth());
        tex.setHeight(regionMap.getTotalHeight());
        tex.setFormat(GLES10.GL_RGB);
        tex.setTexelType(GLES10.GL_UNSIGNED_SHORT_5_6_5);
        tex.setGenerateMipmap(false);
        tex.setCompressed(false);
        init(regionMap, tex, null);
    }

    /**
     * Construct a TextureMap from an existing {@link RegionMap} and an existing textures object.
     * The TextureMap will maintain a reference
     * to the {@link RegionMap} is is given.  This includes that the RegionMap should NOT be
     * changed by the caller, or else the TextureMap will have wrong information about the contents.
     *
     * @param regionMap Gives the size and what parts of the texture holds what part.
     * @param texture The texture to use.
     */
    public TextureMap(RegionMap regionMap, Texture texture) {
        init(regionMap, texture, null);
    }

    /**
     * Construct a TextureMap from an existing {@link RegionMap} and an existing textures object.
     * The TextureMap will maintain a reference
     * to the {@link RegionMap} is is given.  This includes that the RegionMap should NOT be
     * changed by the caller, or else the TextureMap will have wrong information about the contents.
     *
     * @param regionMap Region map to use to organize regions.
     * @param texture Texture object to use.
     * @param tmRegions Images to bind to the regions (can be <code>null</code>).
     */
    protected TextureMap(RegionMap regionMap, Texture texture, ArrayList<TMRegion> tmRegions) {
        init(regionMap, texture, tmRegions);
    }

    private void init(RegionMap regionMap, Texture texture, ArrayList<TMRegion> tmRegions) {
        int w = texture.getWidth();
        int h = texture.getHeight();

        int texW = regionMap.getTotalWidth();
        int texH = regionMap.getTotalHeight();

        // The texture must be exactly the region map's total size, since region offsets are used
        // directly as texel positions.
        if (w != texW || h != texH)
            throw new IllegalArgumentException("Texture size does not match region size.");

        mTexture = texture;
        mRegionMap = regionMap;
        mRegions = tmRegions;
        mData = new MapData();
        // Pixels reach the texture only through mData's dirty queue.
        mTexture.setData(mData);

        if (mRegions == null) {
            // Bitmaps not given; create default regions (with null bitmaps).
            mRegions = new ArrayList<TextureMap.TMRegion>();
            // Entry i pairs with region i of the map. Regions without a bitmap are never queued,
            // so their texels stay unset until replaceBitmap fills them.
            final int N = mRegionMap.getRegionCount();
            for (int i = 0; i < N; ++i) {
                TMRegion region = new TMRegion();
                region.mIndex = i;
                region.mBmp = null;
                mRegions.add(region);
            }
        }

        // populate texture with bitmaps.
        final int R = mRegions.size();
        for (int r = 0; r < R; ++r) {
            TMRegion region = mRegions.get(r);
            if (region.mBmp != null) {
                RegionMap.Region regionData = mRegionMap.getRegion(region.mIndex);
                // Queued at the region's top-left corner. The upload size comes from the bitmap,
                // not the region, and is not checked on this path.
                mData.addDirtyRegion(regionData.mX, regionData.mY, region.mBmp);
                // mOptions is still 0 during construction, so bitmaps given here are always
                // released after queueing.
                if ((mOptions & OPTION_STORE_BITMAPS) == 0) {
                    // release bitmaps not marked for storage
                    region.mBmp = null;
                }
            }
        }
    }

    /**
     * Change an option of the TextureMap.  See {@link TextureMap#OPTION_STORE_BITMAPS} for info.
     *
     * @param option One of the options, such as {@link TextureMap#OPTION_STORE_BITMAPS}.
     * @param value The new value of the flag.
     */
    public void setOption(int option, boolean value) {
        if (value) {
            mOptions = mOptions | option;
        } else {
            mOptions = mOptions & (~option);
        }
    }

    /**
     * Use this method to replace the bitmap of an existing region.
     * @param regionIndex The index of the old region whose bitmap should be replaced.
     * @param bmp The new bitmap to draw in the old bitmaps area of the texture.  Must be of the
     * same width and height as the current region in the RegionMap and have a format matching
     * the texture.
     */
    public void replaceBitmap(int regionIndex, Bitmap bmp) {
        // Only the GL format is compared, not the texel type: on an RGBA texture both ARGB_8888
        // and ARGB_4444 bitmaps pass.
        int texelFormat = getPixelFormat(bmp.getConfig());
        if (texelFormat != mTexture.getFormat()) {
            throw new IllegalArgumentException("Bitmap has the wrong format.");
        }
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        TMRegion region = mRegions.get(regionIndex);
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        RegionMap.Region regionData = mRegionMap.getRegion(region.mIndex);
        if (regionData.mW != w || regionData.mH != h) {
            throw new IllegalArgumentException("The replacing bitmap must be of the same size as " +
                    "the existing region.  (tried to replace " + regionData.mW + "x" + regionData.mH
                    + " with " + w + "x" + h);
        }
        // Without the option, the bitmap is held only by the pending update and is dropped after
        // upload.
        if ((mOptions & OPTION_STORE_BITMAPS) != 0) {
            // We store the bitmaps, so we put this in our list.
            region.mBmp = bmp;
        }
        // Nothing is uploaded yet. Updates run in queue order, so replacing a region twice before
        // upload leaves the second bitmap.
        mData.addDirtyRegion(regionData.mX, regionData.mY, bmp);
    }

    /**
     * Get texture coordinate data of a specific region in this texture map.
     * @param regionIndex The region to get UV-coordinates for.
     * @return The {@link RegionMap.UVRegion} of the region.
     */
    public RegionMap.UVRegion getUvRegion(int regionIndex) {
        return mRegionMap.getUvRegion(regionIndex);
    }

    /**
     * Instruct the TextureMap go through the contents which needs to be refreshed and call
     * the GLES implementation to refresh these.  It is important that the GL-context is accessible
     * by calling this method.
     *
     * @param scenicEngine The 3D engine instance to load/reload the texture with.
     */
    public void refresh(ScenicEngine scenicEngine) {
        scenicEngine.loadTexture(mTexture);
    }

    /**
     * Request that the texture map is refreshed by marking its pixels dirty.
     */
    public void deferredRefresh() {
        mTexture.setPixelsDirty(true);
    }

    /**
     * Return the texture represented by this TextureMap.
     * @return The texture object.
     */
    public Texture getTexture() {
        return mTexture;
    }

    /**
     * Return current number of regions in this map.
     * @return The number of regions (or bitmaps) in this texture map.
     */
    public int getNumRegions() {
        return mRegions.size();
    }

    /**
     * Must stay identical to TextureMapBaker.getPixelFormat, or replaceBitmap would reject bitmaps
     * of the config a map was baked with. A null config throws NullPointerException from the
     * switch; unlisted configs map to GL_RGBA.
     */
    private int getPixelFormat(Bitmap.Config config) {
        switch (config) {
            case RGB_565: return GLES10.GL_RGB;
            case ARGB_8888: return GLES10.GL_RGBA;
            case ALPHA_8: return GLES10.GL_ALPHA;
            case ARGB_4444: return GLES10.GL_RGBA;
        }
        // default
        return GLES10.GL_RGBA;
    }

    /**
     * mIndex is the region's index in the RegionMap. mBmp is null when the region has no bitmap or
     * it was released.
     */
    protected static class TMRegion {
        int mIndex;
        Bitmap mBmp;
    }

    /**
     * Holds pending sub-uploads plus a pool of spent entries for reuse. Each list has its own lock
     * and the two are never held together, so addDirtyRegion and loadTextureData can run on
     * different threads without deadlock.
     */
    private static class MapData implements TextureData {
        private ArrayList<UpdateRegion> mUpdateRegions = new ArrayList<UpdateRegion>();
        private ArrayList<UpdateRegion> mUpdateRegionPool = new ArrayList<UpdateRegion>();

        public void addDirtyRegion(int x, int y, Bitmap bitmap) {
            UpdateRegion element;
            synchronized (mUpdateRegionPool) {
                if (!mUpdateRegionPool.isEmpty()) {
                    // Taking from the end avoids shifting the list.
                    int i = mUpdateRegionPool.size() - 1;
                    element = mUpdateRegionPool.get(i);
                    mUpdateRegionPool.remove(i);
                } else {
                    element = new UpdateRegion();
                }
            }
            // Filled outside the locks. The entry is not visible to the loader until it is added
            // below.
            element.mBmp = bitmap;
            element.mX = x;
            element.mY = y;
            synchronized (mUpdateRegions) {
                mUpdateRegions.add(element);
            }
        }

        @Override
        public void loadTextureData(TextureLoaderContext textureLoaderContext) {
            int level = 0;
            int face = 0;
            // Only level 0, face 0 is used. Storage is allocated before the first sub-upload
            // writes into it.
            boolean isAllocated = textureLoaderContext.isAllocated(level, face);
            if (!isAllocated) {
                textureLoaderContext.allocateData(level, face);
            }

            boolean isEmpty;
            synchronized (mUpdateRegions) {
                isEmpty = mUpdateRegions.isEmpty();
            }
            // isEmpty is refreshed after each removal, so updates queued while this loop runs are
            // uploaded in the same pass.
            while (!isEmpty) {
                UpdateRegion element;
                synchronized (mUpdateRegions) {
                    // Oldest first, so a later update to the same area overwrites an earlier one.
                    element = mUpdateRegions.get(0);
                    mUpdateRegions.remove(0);
                    isEmpty = mUpdateRegions.isEmpty();
                }
                int width = element.mBmp.getWidth();
                int height = element.mBmp.getHeight();
                int sourceX = 0;
                int sourceY = 0;
                textureLoaderContext.loadSubData(
                        level,
                        face,
                        element.mX,
                        element.mY,
                        width,
                        height,
                        element.mBmp,
                        sourceX,
                        sourceY);
                synchronized (mUpdateRegionPool) {
                    // Cleared so pooled entries do not keep bitmaps alive.
                    element.mBmp = null;
                    mUpdateRegionPool.add(element);
                }
            }
        }

        private static class UpdateRegion {
            int mX;
            int mY;
            Bitmap mBmp;
        }
    }
}

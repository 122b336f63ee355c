package com.sonyericsson.scenicx.textureutils;

import android.graphics.Bitmap;
import android.opengl.GLES10;

import com.sonyericsson.scenic.texture.Texture;

import java.util.ArrayList;

/**
 * Tool that collects bitmaps for constructing a {@link TextureMap}.
 * Call {@link TextureMapBaker#bake()} when you have added all {@link Bitmap}s and then get
 * a {@link TextureMap} with a texture holding them.
 */
public class TextureMapBaker {
    /**
     * Integer.MAX_VALUE means no size limit until setMaxWidthHeight is called.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    private boolean mIsBaked = false;

    private ArrayList<TextureMap.TMRegion> mRegions = new ArrayList<TextureMap.TMRegion>();
    private Bitmap.Config mConfig;
    private BakableRegionMap mRegionMap;

    /**
     * Instantiate a TextureMapBaker.
     * @param config The bitmap config to use.
     */
    public TextureMapBaker(Bitmap.Config config) {
        mConfig = config;
        mRegionMap = new BakableRegionMap();
    }

    /**
     * Set max width & height allowed for the texture size.
     * @param maxWidth Width limit (default in no limit which means last bitmap added might
     *        expand texture to unreasonable large sizes).
     * @param maxHeight Height limit (default in no limit which means last bitmap added might
     *        expand texture to unreasonable large sizes).
     */
    public void setMaxWidthHeight(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    /**
     * Save a bitmap to be a part of the texture map.  A region can be replaced after it has been
     * added, but only before the TextureMapBaker has been baked.
     * @param bmp Bitmap to put in the texture.
     */
    public void addBitmap(Bitmap bmp) {
        if (mIsBaked) {
            throw new IllegalStateException("Can't add bitmaps to a baked texture map.");
        }
        TextureMap.TMRegion tmpRegion = new TextureMap.TMRegion();
        tmpRegion.mBmp = bmp;
        // TMRegion i always pairs with region i of the region map, since both lists grow together
        // here.
        tmpRegion.mIndex = mRegions.size();
        mRegionMap.addRegion(bmp.getWidth(), bmp.getHeight());
        mRegions.add(tmpRegion);
    }

    /**
     * Add an empty region to the texture map with a certain size.  The size can be replaced later
     * such as before calling bake.  Though no bitmap data is set yet.
     * @param w Width of new region.
     * @param h Height of new region.
     */
    public void addEmptyRegion(int w, int h) {
        if (mIsBaked) {
            throw new IllegalStateException("Can't add regions to a baked texture map.");
        }
        TextureMap.TMRegion tmpRegion = new TextureMap.TMRegion();
        tmpRegion.mBmp = null;
        tmpRegion.mIndex = mRegions.size();
        mRegionMap.addRegion(w, h);
        mRegions.add(tmpRegion);
    }

    /**
     * Replace the bitmap of an existing region and resize the region to the new bitmap.
     * Throws if the TextureMapBaker has already been baked.
     *
     * @param regionIndex The index of the old region whose bitmap should be replaced.
     * @param bmp The new bitmap for the region.
     */
    public void replaceRegionBitmap(int regionIndex, Bitmap bmp) {
        if (mIsBaked) {
            throw new IllegalArgumentException("TextureMapBaker is already baked.");
        }
        TextureMap.TMRegion region = mRegions.get(regionIndex);
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Save the bitmap reference and change the size of the region in the RegionMap so that
        // it is the area it will occupy during baking.
        if (!mIsBaked) {
            region.mBmp = bmp;
            // Only the size changes here; positions are laid out in bake.
            mRegionMap.setRegionSize(region.mIndex, w, h);
        }
    }

    /**
     * Bake the texture map.  Once baked, no more regions can be added or replaced using this
     * class.
     * @return A {@link TextureMap} providing you with an already constructed {@link Texture},
     *         or <code>null</code> if there are no regions or they do not fit the size limits.
     */
    public TextureMap bake() {
        if (mRegions.isEmpty()) {
            return null;
        }

        // On failure nothing is marked baked, so the caller can raise the limits and call bake
        // again.
        if (!mRegionMap.bake(mMaxWidth, mMaxHeight)) {
            // Regions do not fit map.
            return null;
        }
        int width = mRegionMap.getTotalWidth();
        int height = mRegionMap.getTotalHeight();

        // Format and texel type come from mConfig alone. Added bitmaps are not checked against it.
        int texelFormat = getPixelFormat(mConfig);
        int type = getTexelType(mConfig);
        Texture tex = new Texture();
        tex.setGenerateMipmap(false);
        tex.setFormat(texelFormat);
        tex.setWidth(width);
        tex.setHeight(height);
        // Mipmaps are off, so the min filter must be a non-mipmap one, or GL treats the texture as
        // incomplete.
        tex.setMinFilter(GLES10.GL_LINEAR);
        tex.setMagFilter(GLES10.GL_LINEAR);
        tex.setCompressed(false);
        tex.setWrapMode(GLES10.GL_CLAMP_TO_EDGE, GLES10.GL_CLAMP_TO_EDGE);
        tex.setTexelType(type);

        // The TextureMap keeps these references. The baker drops its own so it cannot change them
        // afterwards, and later add calls throw IllegalStateException.
        TextureMap tm = new TextureMap(mRegionMap, tex, mRegions);
        mIsBaked = true;
        mRegionMap = null;
        mRegions = null;
        return tm;
    }

    /**
     * Pairs with getPixelFormat. For example, ARGB_4444 gives GL_RGBA with 4_4_4_4 texels, and
     * ALPHA_8 gives GL_ALPHA with one byte per texel.
     */
    private int getTexelType(Bitmap.Config config) {
        switch (config) {
            case RGB_565: return GLES10.GL_UNSIGNED_SHORT_5_6_5;
            case ARGB_8888: return GLES10.GL_UNSIGNED_BYTE;
            case ALPHA_8: return GLES10.GL_UNSIGNED_BYTE;
            case ARGB_4444: return GLES10.GL_UNSIGNED_SHORT_4_4_4_4;
        }
        // default
        return GLES10.GL_UNSIGNED_BYTE;
    }
    /**
     * Must match TextureMap.getPixelFormat, which replaceBitmap uses to check bitmaps against the
     * baked texture.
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
     * mRegions is null after bake, hence the explicit check.
     */
    public int getNumRegions() {
        if (mIsBaked) throw new IllegalStateException("Already baked.");
        return mRegions.size();
    }
}

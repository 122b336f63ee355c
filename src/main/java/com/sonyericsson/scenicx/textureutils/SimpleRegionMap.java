package com.sonyericsson.scenicx.textureutils;

import java.util.ArrayList;

/**
 * SimpleRegionMap is a region map that takes exactly the regions that it is given.
 * Use it for fixed textures that you want to reference by UV coordinates.
 *
 */
public class SimpleRegionMap implements RegionMap {

	private ArrayList<Region> mRegions;
	private ArrayList<UVRegion> mUvRegions;
	private int mWidth;
	private int mHeight;

	/**
	 * Constructs a new SimpleRegionMap with the given width and height.
	 * @param w
	 * @param h
	 */
	public SimpleRegionMap(int w, int h) {
		mRegions = new ArrayList<Region>();
		mUvRegions = new ArrayList<UVRegion>();
		mWidth = w;
		mHeight = h;
	}

	/**
	 * Adds a region to the SimpleRegionMap.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void addRegion(int x, int y, int w, int h) {
		// The position is taken as given, with no packing and no check against the map size.
		Region region = new Region(mRegions.size(), w, h);
		region.mX = x;
		region.mY = y;
		mRegions.add(region);
	}

	@Override
	public Region getRegion(int idx) {
		return mRegions.get(idx);
	}

	@Override
	public int getRegionCount() {
		return mRegions.size();
	}

	@Override
	public int getTotalHeight() {
		return mHeight;
	}

	@Override
	public int getTotalWidth() {
		return mWidth;
	}

	@Override
	public UVRegion getUvRegion(int idx) {
		Region region = mRegions.get(idx);
		// The cache grows lazily up to idx. New entries start invalid.
		for (int i = mUvRegions.size(); i <= idx; i++) {
			UVRegion uvRegion = new UVRegion();
			uvRegion.mIsValid = false;
			mUvRegions.add(uvRegion);
		}
		UVRegion uvRegion = mUvRegions.get(idx);

		// Generate uv region if not valid
		if (!uvRegion.mIsValid) {
			// UVs are relative to the fixed size from the constructor. For example, x 32 in a
			// 128-wide map gives u 0.25. A zero size gives infinite or NaN floats rather than an
			// exception.
			float w = mWidth;
			float h = mHeight;
			uvRegion.mU = region.mX / w;
			uvRegion.mV = region.mY / h;
			uvRegion.mW = region.mW / w;
			uvRegion.mH = region.mH / h;
			uvRegion.mIsValid = true;
		}

		return uvRegion;
	}
}

package com.sonyericsson.scenicx.textureutils;

/**
 * Class for handling maps of different sized regions in a texture.
 * An application can add regions and retrieve UVCoordinates for the added regions.
 *
 */
public interface RegionMap {
	/**
	 * A region in the texture. Represents a sub texture. Returns position and size.
	 */
	public static class Region {
		/**
		 * The position in add order, which is the index getRegion uses.
		 */
		public int mInsertionIndex;
		public int mX;
		public int mY;
		public int mW;
		public int mH;

		Region(int insertionIndex, int w, int h) {
			mInsertionIndex = insertionIndex;
			// -1 marks a region that has not been placed yet.
			mX = -1;
			mY = -1;
			mW = w;
			mH = h;
		}
	}

	/**
	 * A region in the texture. Represents a sub texture. Returns position and size in uv floats.
	 */
	public static class UVRegion {
		public float mU;
		public float mV;
		public float mW;
		public float mH;
		/**
		 * False until the owning map computes the UVs in getUvRegion. After that the stored values
		 * are reused.
		 */
		public boolean mIsValid;
	}

	/**
	 * Gets region.
	 * @param idx
	 * @return
	 */
	Region getRegion(int idx);

	/**
	 * Returns the number of regions in the RegionMap.
	 * @return
	 */
	int getRegionCount();

	/**
	 * Gets uv region.
	 * @param idx
	 * @return
	 */
	UVRegion getUvRegion(int idx);

	/**
	 * Returns total texture width.
	 * @return
	 */
	int getTotalWidth();

	/**
	 * Returns total texture height.
	 * @return
	 */
	int getTotalHeight();
}

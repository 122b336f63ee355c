/*
 * Holds tile column and row counts for an image at one downscale level; every field stays zero
 * until init sets it.
 */
package com.prirevik.tile.util;

public final class TileGrid {
	private int mTilesX;
	private int mTilesY;

	private int mDownscaling;
	private int mDownscalingPower;

	public void init(int width, int height, int downscaling, int downscalingPow, int tileSize) {
		// Each tile covers tileSize*downscaling source pixels, rounded up: width 1000, tileSize
		// 256 and downscaling 2 give ceil(1.95) = 2.
		mTilesX = (int) Math.ceil((float) width / (tileSize * downscaling));
		mTilesY = (int) Math.ceil((float) height / (tileSize * downscaling));

		mDownscaling = downscaling;
		mDownscalingPower = downscalingPow;
	}

	public int getTilesX() {
		return mTilesX;
	}

	public int getTilesY() {
		return mTilesY;
	}

	public int getDownscaling() {
		return mDownscaling;
	}

	public int getDownscalingPower() {
		return mDownscalingPower;
	}
}

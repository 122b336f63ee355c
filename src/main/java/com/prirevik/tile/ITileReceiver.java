package com.prirevik.tile;

import android.graphics.Bitmap;

/**
 * The tile producers use a receiver object implementing this interface to deliver a tile.
 */
public interface ITileReceiver {
	/**
	 * Called by a TileProducer when a tile has been produced successfully.
	 * @param tileKey A key that uniquely identifies the tile.
	 * @param textureId An id with which the tile can be referenced.
	 * @param bitmap A Bitmap representation of the tile.
	 * @param userdata The userdata previously given to a producer.
	 */
	public void onTileProduced(long tileKey, int textureId, Bitmap bitmap, Object userdata);

	/**
	 * Called by a TileProducer upon failing to produce the tile as expected.
	 * @param tileKey A key that uniquely identifies the tile.
	 * @param userdata The userdata previously given to a producer.
	 */
	public void onTileFailed(long tileKey, Object userdata);
}

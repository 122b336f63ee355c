/*
 * Wraps an existing Bitmap as a DecodedImage; both overloads return DecodedImageImpl.wrap of the
 * bitmap given.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

public final class DecodedImageFactory {
	/**
	 * Private, so this holder of static factory methods is never instantiated.
	 */
	private DecodedImageFactory() {
	}

	public static DecodedImage createDecodedImageFromBitmap(Bitmap bitmap) {
		return DecodedImageImpl.wrap(bitmap);
	}

	public static DecodedImage createDecodedImageFromBitmap(Bitmap bitmap, int sourceWidth,
			int sourceHeight) {
		return DecodedImageImpl.wrap(bitmap);
	}
}

/*
 * Caches decoded images by compressing their bitmap into a stream as JPEG or PNG, while write
 * records a format version, an encoder id, the source size and the source rotation as string
 * entries in a metadata map. read needs that same map back: it checks the version and encoder,
 * decodes the stream through a BitmapFactoryHelper, then stamps the stored source size and
 * rotation onto the result. Both constructors pass no memory limiter to the helper; only the
 * second gives it a pool to decode into.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ImageCacheIOBitmapFactory implements ImageCacheIO {
	private static final String KEY_MAGIC_VERSION = "_VERSION";
	private static final String KEY_ENCODER = "_ENCODER";
	private static final String KEY_SOURCE_WIDTH = "_SOURCE_WIDTH";
	private static final String KEY_SOURCE_HEIGHT = "_SOURCE_HEIGHT";
	private static final String KEY_ROTATION = "_ROTATION";

	/**
	 * read rejects metadata whose version entry differs from this value, so changing it makes
	 * every previously written entry fail with an IOException.
	 */
	private static final int MAGIC_VERSION = 4;

	private final int mThumbnailQuality;
	private final BitmapFactoryHelper mBitmapFactoryHelper;

	/**
	 * @param quality The quality to use for encoding.
	 */
	public ImageCacheIOBitmapFactory(int quality) {
		this.mThumbnailQuality = quality;
		this.mBitmapFactoryHelper = new BitmapFactoryHelper(null);
	}

	/**
	 * @param pool The DecodedImagePool to use for decoding images, or null.
	 * @param quality The quality to use for encoding.
	 */
	public ImageCacheIOBitmapFactory(DecodedImageImplMemoryPool pool, int quality) {
		this.mThumbnailQuality = quality;
		this.mBitmapFactoryHelper = new BitmapFactoryHelper(pool);
	}

	@Override
	public DecodedImageImpl read(InputStream inputStream,
	                             int requestedWidth,
	                             int requestedHeight,
	                             Bitmap.Config requestedConfig,
	                             int rotation,
	                             int flags,
	                             Map<String, String> metaData) throws IOException {

		// Check the data version

		int magicVersion = readIntOrThrow(metaData, KEY_MAGIC_VERSION);
		// A missing or unparsable entry reads as 0, which never equals 4, so absent metadata fails
		// here.
		if (magicVersion != MAGIC_VERSION) {
			throw new IOException("Found version mismatch when trying to read data.");
		}

		// Check encoder

		int encoder = readIntOrThrow(metaData, KEY_ENCODER);
		// 2 is the id that write stores under KEY_ENCODER; any other id, including 0 for a missing
		// entry, is refused.
		if (encoder != 2) {
			throw new IOException("This file was encoded with another type of encoder.");
		}

		// Parse parameters

		int sourceWidth = readIntOrThrow(metaData, KEY_SOURCE_WIDTH);
		int sourceHeight = readIntOrThrow(metaData, KEY_SOURCE_HEIGHT);
		int sourceRotation = readIntOrThrow(metaData, KEY_ROTATION);

		// Unless the rotation is auto detected, apply the angle between the stored and the
		// requested rotation when decoding

		if (rotation != -1) {
			// With -1 the helper reads the rotation from the stream header instead. Otherwise, for
			// example, stored 90 and requested 0 give 0 - 90 = -90, then 270.
			rotation = getRotationDifference(sourceRotation, rotation);
		}

		// false keeps the stream as is; the helper wraps it in a buffering stream when it lacks
		// mark/reset support.
		DecodedImageImpl decodedImage = mBitmapFactoryHelper.read(inputStream,
				requestedWidth, requestedHeight, requestedConfig, rotation, false);

		// Overrides the source size and rotation the helper set from the cached stream with the
		// original values from the metadata.
		decodedImage.init(
				decodedImage.getWidth(), decodedImage.getHeight(),
				sourceWidth, sourceHeight, sourceRotation);

		BitmapUtil.setDefaultDensity(decodedImage.getData());

		return decodedImage;
	}

	private int getRotationDifference(int srcRotation, int dstRotation) {
		int rotation = dstRotation - srcRotation;
		// Only one 360 is added, so for inputs in 0..359 the result stays in 0..359.
		if (rotation < 0) {
			rotation += 360;
		}
		return rotation;
	}

	@Override
	public void write(OutputStream outputStream,
	                  DecodedImage decodedImage,
	                  int flags,
	                  Map<String, String> metaData) throws IOException {

		final boolean useAlpha = (flags & ImageCacheIO.USE_ALPHA) != 0;

		// Write configuration

		writeInt(metaData, KEY_MAGIC_VERSION, MAGIC_VERSION);
		writeInt(metaData, KEY_ENCODER, 2);
		writeInt(metaData, KEY_SOURCE_WIDTH, decodedImage.getSourceWidth());
		writeInt(metaData, KEY_SOURCE_HEIGHT, decodedImage.getSourceHeight());
		writeInt(metaData, KEY_ROTATION, decodedImage.getSourceRotation());

		// Write image to stream

		int compression = mThumbnailQuality;
		// PNG is used when the USE_ALPHA flag is set, JPEG otherwise; Bitmap.compress ignores the
		// quality for PNG.
		Bitmap.CompressFormat format =
				useAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

		// The metadata entries are already written when compression fails, so callers should
		// discard the map along with the stream.
		if (!decodedImage.getData().compress(format, compression, outputStream)) {
			throw new IOException(
					"Could not compress bitmap of size " + decodedImage.getWidth() + "x"
							+ decodedImage.getHeight()
							+ ", Configuration " + decodedImage.getData().getConfig());
		}
	}

	private void writeInt(Map<String, String> metaData, String key, int value) {
		metaData.put(key, Integer.toString(value));
	}

	private int readIntOrThrow(Map<String, String> metaData, String key) throws IOException {
		Integer value = readInt(metaData, key);
		if (value == null) {
			throw new IOException("Invalid format: " + key + " is invalid.");
		}
		return value;
	}

	private int readInt(Map<String, String> metaData, String key) {
		String string = metaData.get(key);
		// Missing keys and strings that do not parse as decimal ints both yield 0.
		if (string != null) {
			try {
				return Integer.parseInt(string);
			} catch (NumberFormatException exception) {
			}
		}
		return 0;
	}
}

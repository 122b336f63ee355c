package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * This interface should be implemented by classes wanting to read / write images to a stream.
 */
public interface ImageCacheIO {
	/**
	 * Use Alpha flag can be passed to the
	 * {@link #write(OutputStream, DecodedImage, int, Map)} function.
	 * If not set, JPEG will be used, otherwise PNG will be used.
	 */
	int USE_ALPHA = 0x0002;

	/**
	 * Flag requesting bilinear filtering when upscaling the image.
	 */
	int USE_BILINEAR_FILTER = 0x0004;

	/**
	 * Reads an image written by write(...), given the metadata map stored with it. Requested
	 * width, height and config describe the wanted output. In the BitmapFactory implementation a
	 * rotation of -1 means the rotation is read from the image header. An IOException should be
	 * thrown if the data cannot be read.
	 */
	DecodedImageImpl read(InputStream inputStream, int requestedWidth, int requestedHeight,
			Bitmap.Config requestedConfig, int rotation, int flags,
			Map<String, String> metaData) throws IOException;

	/**
	 * Writes the image data to the output stream. If the image could not be written successfully,
	 * an IOException should be thrown.
	 * @param outputStream The stream where the image will be written to. If this method returns
	 *            successfully, the stream is assumed to contain the encoded image data.
	 * @param image The image to write.
	 * @param flags The flags describing the encoding to use.
	 * @param metaData A Map that this method can used to store metadata to. This data will be
	 *            given back to the read(...) function when reading.
	 * @throws IOException If some kind of error occurred when writing the image to the output
	 *             stream.
	 */
	void write(OutputStream outputStream, DecodedImage image, int flags,
			Map<String, String> metaData) throws IOException;
}

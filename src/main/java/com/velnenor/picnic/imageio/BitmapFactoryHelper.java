package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.jpeg.JPEGExifDecoder;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.DummyMemoryLimiter;
import com.velnenor.picnic.util.MemoryLimiter;
import com.velnenor.picnic.util.Size;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images through BitmapFactory in two passes, bounds then pixels, and rotates and converts
 * the result. It can decode into bitmaps from an optional pool, and a MemoryLimiter bounds the
 * memory used by concurrent decodes. One instance can be shared by threads because all scratch
 * state is kept per thread.
 */
public class BitmapFactoryHelper {
	/**
	 * Mark limit used whenever a stream is read and then rewound. Each pass that is followed by
	 * reset() must stay within this many bytes.
	 */
	private static final int IMAGE_HEADER_MAX_SIZE = 196608; // 192k
	private static final int STREAM_BUFFER_SIZE = 65536;

	/**
	 * Holds the Options, output size, EXIF decoder and buffered stream, one set per thread.
	 * Entries are created on first use and never removed.
	 */
	private final ThreadLocal<DecoderData> mDecoderTLS = new ThreadLocal<>();

	private final DecodedImageImplMemoryPool mDecodedImagePool;
	private final MemoryLimiter mLimiter;

	/**
	 * Initializes a new instance the BitmapFactoryHelper class.
	 * @param pool The DecodedImagePool to use, or null to make no use of a pool.
	 */
	public BitmapFactoryHelper(DecodedImageImplMemoryPool pool) {
		this(pool, null);
	}

	/**
	 * Initializes a new instance the BitmapFactoryHelper class that will not re-use a decoded image
	 * for decoding.
	 */
	public BitmapFactoryHelper() {
		this(null, null);
	}

	/**
	 * Initializes a new instance the BitmapFactoryHelper class.
	 * @param pool The DecodedImagePool to use, or null to make no use of a pool.
	 * @param limiter The memory limiter to use.
	 */
	public BitmapFactoryHelper(DecodedImageImplMemoryPool pool, MemoryLimiter limiter) {
		this.mDecodedImagePool = pool;
		// A null limiter is replaced here, so acquire and release can always be called without
		// null checks.
		this.mLimiter = (limiter != null) ? limiter : new DummyMemoryLimiter();
	}

	/**
	 * Reads a bitmap from disk. The bitmap will be scaled to the closest best-quality power of 2
	 * value and then scaled to fit the requested width and height.
	 * @param path The absolute path to the file.
	 * @param reqWidth The requested bitmap width.
	 * @param reqHeight The requsted bitmap height.
	 * @param config The requested bitmap config.
	 * @param rotation The angle to rotate the decoded contents after decoding. If set to -1, the
	 *            rotation will be read from the file header.
	 * @return The decoded image.
	 * @throws IOException If decoding failed.
	 */
	public DecodedImageImpl read(String path,
	                             int reqWidth,
	                             int reqHeight,
	                             Bitmap.Config config,
	                             int rotation) throws IOException {
		return read(path, null, reqWidth, reqHeight, config, rotation, false);
	}

	/**
	 * Reads a bitmap from a stream. The bitmap will be scaled to the closest best-quality power of
	 * 2 value and then scaled to fit the requested width and height.
	 *
	 * @param stream The stream to read the bitmap from. May either support seek or buffer the
	 *            stream.
	 * @param reqWidth The requested bitmap width.
	 * @param reqHeight The requested bitmap height.
	 * @param config The requested bitmap configuration.
	 * @param rotation The angle to rotate the decoded contents after decoding. If set to -1, the
	 *            rotation will be read from the file header.
	 * @param useByteArray If true, the stream will be copied into a byte array, which may be
	 *            useful if decoding the image requires seeking, but the source stream does not
	 *            support the {@link InputStream#mark(int)} nor
	 *            {@link InputStream#reset()} functions.
	 * @return The decoded bitmap.
	 * @throws IOException If decoding failed.
	 */
	public DecodedImageImpl read(InputStream stream,
	                             int reqWidth,
	                             int reqHeight,
	                             Bitmap.Config config,
	                             int rotation,
	                             boolean useByteArray) throws IOException {
		return read(null, stream, reqWidth, reqHeight, config, rotation, useByteArray);
	}

	/**
	 * Reads a bitmap from a file or a stream. The bitmap will be scaled to the closest
	 * best-quality power of 2 value and then scaled to fit the requested width and height.
	 * @param path The absolute path to the file, or null if not reading from file.
	 * @param stream The stream to read the bitmap from, or null if reading from file. A stream
	 *            that does not support mark/reset is buffered.
	 * @param reqWidth The requested bitmap width.
	 * @param reqHeight The requsted bitmap height.
	 * @param config The requested bitmap config.
	 * @param rotation The angle to rotate the decoded contents after decoding. If set to -1, the
	 *            rotation will be read from the file header.
	 * @param useByteArray If true, the stream will be copied into a byte array, which may be
	 *            useful if decoding the image requires seeking, but the source stream does not
	 *            support the {@link InputStream#mark(int)} nor
	 *            {@link InputStream#reset()} functions.
	 * @return The decoded image.
	 * @throws IOException If decoding failed.
	 */
	private DecodedImageImpl read(String path,
	                              final InputStream sourceStream,
	                              int reqWidth,
	                              int reqHeight,
	                              Bitmap.Config config,
	                              int rotation,
	                              boolean useByteArray) throws IOException {
		final DecoderData decoderData = getDecoderData();

		byte[] input = null;
		InputStream stream = sourceStream;

		if (stream != null) {
			// Once the stream is copied, the byte array takes priority over the stream in the EXIF
			// read and in both decode passes.
			if (useByteArray) {
				// Prefer copying into a byte array to avoid seeking the original stream
				input = convertInputStreamToByteArray(stream);
			}

			if (!stream.markSupported()) {
				// Make sure we buffer the stream since mark()/reset() will be used. We know we can
				// reuse a ReusableBufferedInputStream, as BitmapFactory does not hold on to
				// references from the stream.
				decoderData.mReusableBufferedInputStream.init(stream);
				stream = decoderData.mReusableBufferedInputStream;
			}
		}

		// Rotation must be known before the options are set up. A 90 or 270 degree rotation swaps
		// the requested width and height used for sampling.
		rotation = parseRotation(rotation, path, input, stream);

		final BitmapFactory.Options options = decoderData.mOptions;

		// First decode only the bounds, so the image size is known before anything is allocated
		initOptionsForDecodingBounds(options);
		decodeBounds(path, input, stream, options);

		int sourceWidth = options.outWidth;
		int sourceHeight = options.outHeight;

		// Finish initialization
		final Size outputDimensions = decoderData.mOutputSize;
		// Bounds decoding leaves options.outWidth and outHeight set, and the sample size is
		// computed from them here.
		initOptionsForDecodingImage(options,
				reqWidth,
				reqHeight,
				rotation,
				config,
				options.outWidth,
				options.outHeight,
				outputDimensions);

		// From here on, reqWidth and reqHeight hold the decode target in unrotated orientation,
		// not the caller's request.
		reqWidth = outputDimensions.mWidth;
		reqHeight = outputDimensions.mHeight;

		// Reserve memory for the decode with the limiter
		final int memoryReservation = mLimiter.acquire(
				BitmapUtil.getBytesRequiredForBitmap(sourceWidth, sourceHeight, config));
		try {
			DecodedImageImpl decodedImage =
					decodeImage(reqWidth, reqHeight, options, path, input, stream);

			// Make sure we do not hold on to the Options.inBitmap bitmap
			resetOptions(options);

			decodedImage = checkConfig(decodedImage, config);

			// Rotate if needed
			final DecodedImageImpl returnValue;
			// The rotated copy is a separate bitmap, so the unrotated image is recycled once it
			// has been copied.
			if (rotation != 0) {
				DecodedImageImpl oldImage = decodedImage;
				decodedImage =
						rotateAndInit(oldImage, rotation, reqWidth, reqHeight, sourceWidth, sourceHeight);
				oldImage.recycle();
				returnValue = decodedImage;
			} else {
				// The unrotated image is recorded with its actual decoded size, which can differ
				// from the requested size.
				decodedImage.init(decodedImage.getData().getWidth(),
						decodedImage.getData().getHeight(),
						sourceWidth,
						sourceHeight,
						rotation);
				returnValue = decodedImage;
			}

			decoderData.mReusableBufferedInputStream.recycle();

			BitmapUtil.setDefaultDensity(returnValue.getData());

			return returnValue;
		} finally {
			// Make sure to always release no matter what happens here
			mLimiter.release(memoryReservation);
		}
	}

	private DecodedImageImpl rotateAndInit(DecodedImageImpl decodedImage,
	                                       int rotation,
	                                       int reqWidth,
	                                       int reqHeight,
	                                       int sourceWidth,
	                                       int sourceHeight) {
		int rotatedWidth = reqWidth;
		int rotatedHeight = reqHeight;
		int rotatedSrcWidth = sourceWidth;
		int rotatedSrcHeight = sourceHeight;

		// The decode target is unrotated, so a quarter turn swaps both the output size and the
		// recorded source size.
		if (rotation == 90 || rotation == 270) {
			rotatedWidth = reqHeight;
			rotatedHeight = reqWidth;
			rotatedSrcWidth = sourceHeight;
			rotatedSrcHeight = sourceWidth;
		}

		Bitmap data = decodedImage.getData();
		Bitmap.Config config = data.getConfig();
		DecodedImageImpl rotatedDecodedImage;
		if (mDecodedImagePool != null) {
			rotatedDecodedImage = mDecodedImagePool.get(rotatedWidth, rotatedHeight, config);
		} else {
			rotatedDecodedImage = new DecodedImageImpl(null, rotatedWidth, rotatedHeight, config);
		}
		BitmapConverter.blit(data,
				0,
				0,
				data.getWidth(),
				data.getHeight(),
				rotation,
				rotatedDecodedImage.getData(),
				0,
				0,
				rotatedWidth,
				rotatedHeight,
				true);

		rotatedDecodedImage.init(
				rotatedWidth, rotatedHeight, rotatedSrcWidth, rotatedSrcHeight, rotation);
		BitmapUtil.copyProperties(data, rotatedDecodedImage.getData());
		return rotatedDecodedImage;
	}

	private DecodedImageImpl checkConfig(DecodedImageImpl decodedImage, Bitmap.Config config)
			throws IOException {
		Bitmap data = decodedImage.getData();

		// Check if we need to convert the decoding
		// if so convert into destination pix format
		if (data.getConfig() == null) {
			Bitmap converted = data.copy(config, false);
			// The original is recycled before the null check, so it is released on failure as
			// well.
			decodedImage.recycle();

			// The above conversion has not worked?
			if (converted == null) {
				throw new IOException("Could not decode image. " + "Conversion to "
						+ config.name() + " failed.");
			}
			decodedImage = DecodedImageImpl.wrap(converted);
		} else if (data.getConfig() != config) {
			DecodedImageImpl convertedImage;
			if (mDecodedImagePool != null) {
				convertedImage =
						mDecodedImagePool.get(data.getWidth(), data.getHeight(), config);
			} else {
				convertedImage =
						new DecodedImageImpl(null, data.getWidth(), data.getHeight(), config);
			}

			BitmapConverter.blit(data,
					0,
					0,
					data.getWidth(),
					data.getHeight(),
					0,
					convertedImage.getData(),
					0,
					0,
					data.getWidth(),
					data.getHeight(),
					true);
			decodedImage.recycle();
			decodedImage = convertedImage;
		}

		return decodedImage;
	}

	private void resetOptions(BitmapFactory.Options options) {
		options.inBitmap = null;
	}

	private DecodedImageImpl decodeImage(int reqWidth,
	                                     int reqHeight,
	                                     BitmapFactory.Options options,
	                                     String path,
	                                     byte[] input,
	                                     InputStream stream) throws IOException {
		// Create the image to decode into
		DecodedImageImpl decodedImage =
				createDecodeIntoImage(reqWidth, reqHeight, options.inPreferredConfig);
		if (decodedImage != null) {
			options.inBitmap = decodedImage.getData();
		}

		// Mark the stream so it can be reset if the decode has to be retried
		if (stream != null) {
			// The retry below rewinds to this mark, so the first attempt must not read past
			// IMAGE_HEADER_MAX_SIZE.
			stream.mark(IMAGE_HEADER_MAX_SIZE);
		}

		// Now decode the image
		Bitmap data = decodeBitmap(options, path, input, stream);

		// Checks if the decode succeeded. If decoding goes wrong in any way null will be
		// returned. If Options.inBitmap was set, we retry the decode without it.

		if (data == null) {
			// A retry is made only when the first attempt used inBitmap. A failure without it
			// fails directly.
			if (options.inBitmap != null) {
				options.inBitmap = null;
				// Try again
				try {
					// Reset the stream
					if (stream != null) {
						stream.reset();
					}
				} catch (IOException e) {
					if (decodedImage != null) {
						decodedImage.recycle();
					}
					throw e;
				}

				data = decodeBitmap(options, path, input, stream);
			}
		}

		// If it still did not work, fail
		if (data == null) {
			if (decodedImage != null) {
				decodedImage.recycle();
			}
			throw new IOException("Failed decoding image.");
		}

		// The decodedImage.getData() == data iff inBitmap was used,
		// and we really want to check that here as well.
		if (decodedImage != null && decodedImage.getData() != data) {
			decodedImage.recycle();
			decodedImage = null;
		}

		if (decodedImage == null) {
			// We have not been able to use inBitmap, create a wrapper for whatever
			// the decode gave us
			decodedImage = DecodedImageImpl.wrap(data);
		}
		return decodedImage;
	}

	private Bitmap decodeBitmap(BitmapFactory.Options options,
	                            String path,
	                            byte[] input,
	                            InputStream inputStream) {
		Bitmap data = null;
		// Source priority is path, then byte array, then stream. This order must match
		// decodeBounds and readExifRotation.
		try {
			if (path != null) {
				data = BitmapFactory.decodeFile(path, options);
			} else if (input != null) {
				data = BitmapFactory.decodeByteArray(input, 0, input.length, options);
			} else {
				data = BitmapFactory.decodeStream(inputStream, null, options);
			}
		} catch (IllegalArgumentException e) {
			// This will happen if inBitmap is set and cannot be reused; null is returned then
		}

		return data;
	}

	private DecodedImageImpl createDecodeIntoImage(int reqWidth,
	                                               int reqHeight,
	                                               Bitmap.Config inPreferredConfig) {
		DecodedImageImpl imageToDecodeTo = null;

		// A pooled image is only decoded into from Android 4.4 on
		final boolean isPostKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		// Before Android 4.4, inBitmap requires an exact size match. A zero or negative target
		// skips the pool.
		if (isPostKitKat && mDecodedImagePool != null && reqWidth > 0 && reqHeight > 0) {
			DecodedImageImpl ci = mDecodedImagePool.get(reqWidth, reqHeight, inPreferredConfig);
			// If the pooled image cannot take this size and config, it goes back to the pool and
			// the decode allocates its own bitmap.
			if (ci.reconfigure(reqWidth, reqHeight, inPreferredConfig)) {
				imageToDecodeTo = ci;
			} else {
				ci.recycle();
			}
		}

		return imageToDecodeTo;
	}

	/**
	 * Sets up a BitmapFactory.Options object for retrieving the size of the image without fully
	 * decoding it.
	 * @param options The options object to initialize.
	 */
	private void initOptionsForDecodingBounds(BitmapFactory.Options options) {
		// The Options object is reused per thread, so every field a previous full decode set is
		// reset here. Density 1 to 1 with inScaled false means no density scaling in the bounds
		// pass.
		options.inSampleSize = 1;
		options.inBitmap = null;
		options.inJustDecodeBounds = true;
		options.inDensity = 1;
		options.inTargetDensity = 1;
		options.inScaled = false;
	}

	/**
	 * Sets up a BitmapFactory.Options object for decoding an image.
	 * @param options The options object to initialize.
	 * @param reqWidth The requested width, used to calculate the sample size and destination size.
	 * @param reqHeight The requested height, used to calculate the sample size and destination
	 *            size.
	 * @param rotation The rotation used to calculate the destination size.
	 * @param inPreferredConfig The preferred pixel format.
	 * @param sourceWidth The source width for the image.
	 * @param sourceHeight The source height for the image.
	 * @param outputDimensions Receives the destination size.
	 */
	private void initOptionsForDecodingImage(BitmapFactory.Options options,
	                                         int reqWidth,
	                                         int reqHeight,
	                                         int rotation,
	                                         Bitmap.Config inPreferredConfig,
	                                         int sourceWidth,
	                                         int sourceHeight,
	                                         Size outputDimensions) {
		// Sampling is computed in the decoded, unrotated orientation, so a quarter turn swaps the
		// request.
		if (rotation == 90 || rotation == 270) {
			int temp = reqWidth;
			reqWidth = reqHeight;
			reqHeight = temp;
		}

		options.inSampleSize = ImageIOUtil.getAppropriateSampling(
				reqWidth, reqHeight, options.outWidth, options.outHeight);

		int downsampledWidth = ImageIOUtil.getDownsampledSize(sourceWidth, options.inSampleSize);
		int downsampledHeight = ImageIOUtil.getDownsampledSize(sourceHeight, options.inSampleSize);

		ImageIOUtil.getDestinationScaledWidthHeight(downsampledWidth,
				downsampledHeight,
				reqWidth,
				reqHeight,
				outputDimensions);

		reqWidth = outputDimensions.mWidth;
		reqHeight = outputDimensions.mHeight;

		// The ratio of density and targetDensity scales the down-sampled image to the
		// destination size.
		options.inDensity = Math.max(downsampledWidth, downsampledHeight);
		options.inTargetDensity = Math.min(options.inDensity, Math.max(reqWidth, reqHeight));
		options.inJustDecodeBounds = false;
		options.inScaled = (options.inDensity != options.inTargetDensity);
		options.inPreferredConfig = inPreferredConfig;
	}

	private void decodeBounds(String path,
	                          byte[] input,
	                          InputStream stream,
	                          BitmapFactory.Options options) throws IOException {
		if (path != null) {
			BitmapFactory.decodeFile(path, options);
		} else if (input != null) {
			BitmapFactory.decodeByteArray(input, 0, input.length, options);
		} else {
			if (stream != null) {
				// The bounds pass reads part of the stream. Resetting lets the full decode start
				// at the beginning.
				stream.mark(IMAGE_HEADER_MAX_SIZE);
				BitmapFactory.decodeStream(stream, null, options);
				stream.reset();
			} else {
				// At least one of path, byte array or stream must be non-null. This is an
				// unchecked exception, not an IOException.
				throw new IllegalArgumentException(
						"File, byte array and stream can't all be null.");
			}
		}
	}

	private DecoderData getDecoderData() {
		DecoderData decoderData = mDecoderTLS.get();
		if (decoderData == null) {
			decoderData = new DecoderData();
			mDecoderTLS.set(decoderData);
		}
		return decoderData;
	}

	/**
	 * A rotation of -1 requests the EXIF orientation, and any EXIF read error means 0. All other
	 * values are passed through unchanged.
	 */
	private int parseRotation(int rotation, String path, byte[] input, InputStream stream) {
		// Check for EXIF rotation
		if (rotation == -1) {
			try {
				rotation = readExifRotation(path, input, stream);
			} catch (IOException e) {
				// If EXIF reading goes wrong, just assume no rotation
				rotation = 0;
			}
		}
		return rotation;
	}

	/**
	 * Reads the source to its end but does not close it, so the caller keeps ownership.
	 */
	private static byte[] convertInputStreamToByteArray(InputStream stream) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(stream);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[STREAM_BUFFER_SIZE];
			int read;
			while ((read = bis.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			return outputStream.toByteArray();
		} finally {
			outputStream.close();
		}
	}

	private int readExifRotation(String path, byte[] input, InputStream stream) throws IOException {
		// This is the same per-thread instance read() may already wrap the caller's stream in. It
		// is reinitialized only when the source is a path or a byte array.
		ReusableBufferedInputStream inputStream =
				getDecoderData().mReusableBufferedInputStream;
		InputStream decoderInputStream = null;

		try {
			JPEGExifDecoder decoder = getDecoderData().mExifDecoder;
			if (path != null) {
				// Open the stream for file reading since the JPEG Exif decoder won't handle files
				inputStream.init(PicnicIO.openRead(path));
				decoderInputStream = inputStream;
			} else if (input != null) {
				inputStream.init(new ByteArrayInputStream(input));
				decoderInputStream = inputStream;
			} else if (stream != null) {
				decoderInputStream = stream;
			} else {
				// All three cannot be null at the same time
				throw new IllegalArgumentException(
						"File, byte array and stream can't all be null.");
			}
			decoderInputStream.mark(IMAGE_HEADER_MAX_SIZE);
			int[] headerSize = new int[3];
			if (decoder.decodeHeader(decoderInputStream,
					headerSize,
					4)) {
				// Got header, use the rotation if it is set
				if (headerSize[2] >= 0) {
					return headerSize[2];
				}
			}
		} finally {
			if (decoderInputStream != null) {
				// Streams opened here are closed. A caller's stream is rewound to the mark
				// instead, so decoding can start from the beginning.
				if (stream == null) {
					// We have allocated the stream instance ourselves
					decoderInputStream.close();
				} else {
					// Rewind the stream so the image can be decoded from it afterwards
					decoderInputStream.reset();
				}
			}
		}

		return 0;
	}

	/**
	 * One instance per thread, reused across decodes, so nothing in it may be kept past a single
	 * read().
	 */
	private static class DecoderData {
		private final Size mOutputSize = new Size();
		private final BitmapFactory.Options mOptions = new BitmapFactory.Options();
		private final JPEGExifDecoder mExifDecoder =
				new JPEGExifDecoder();
		private final ReusableBufferedInputStream mReusableBufferedInputStream =
				new ReusableBufferedInputStream();

		public DecoderData() {
			// A 16 KB scratch buffer is reused for every decode on this thread instead of being
			// allocated per call.
			mOptions.inTempStorage = new byte[16 * 1024];
		}
	}
}

package com.prirevik.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.prirevik.tile.producer.TileKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tile library's decoding and tile storage, done in Java: tiles are decoded from the image
 * with {@link BitmapRegionDecoder}, and the tiles of the coarsest levels are saved as raw pixels
 * under the storage path, one directory per image key, within the configured storage size (the
 * least recently used tiles are removed first). It also measures brightness and luminance of
 * images for the image info providers.
 */
public final class JNI {

	private static final int COLOR_MODE_ARGB_8888 = 1;
	private static final int COLOR_MODE_RGB_565 = 2;

	/** File in the storage directory holding the configuration. */
	private static final String CONFIG_FILE = "tiles.cfg";
	private static final int CONFIG_MAGIC = 0x54494c45;
	private static final String TILE_SUFFIX = ".tile";

	/** Side of the bitmap measured for brightness and luminance. */
	private static final int MEASURE_SIZE = 64;

	/** Region decoders kept open per image key, beyond which the oldest is recycled. */
	private static final int DEFAULT_DECODER_COUNT = 5;

	private static final Object sLock = new Object();

	private static File sStorageDir;
	private static long sMaxStorageSize;
	private static int sTileSize;
	private static int sColorMode = COLOR_MODE_ARGB_8888;
	private static int sMaxDecoders = DEFAULT_DECODER_COUNT;

	private static final LinkedHashMap<Integer, BitmapRegionDecoder> sDecoders =
			new LinkedHashMap<Integer, BitmapRegionDecoder>(16, 0.75f, true);

	private JNI() {
	}

	/**
	 * @return the color mode id of ARGB_8888 tiles.
	 */
	public static int getARGB8888ColorMode() {
		return COLOR_MODE_ARGB_8888;
	}

	/**
	 * @return the color mode id of RGB_565 tiles.
	 */
	public static int getRGB565ColorMode() {
		return COLOR_MODE_RGB_565;
	}

	/**
	 * Opens the tile storage at a path, reading its stored configuration.
	 *
	 * @param storagePath the directory holding saved tiles.
	 * @param colorMode the color mode tiles are made in.
	 * @return true if the storage already held a configuration, false if
	 *         {@link #configure(int, int, int)} must be called.
	 */
	public static boolean init(String storagePath, int colorMode) {
		synchronized (sLock) {
			sStorageDir = new File(storagePath);
			sStorageDir.mkdirs();
			sColorMode = colorMode;
			File config = new File(sStorageDir, CONFIG_FILE);
			if (!config.isFile()) {
				return false;
			}
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(config));
				try {
					if (in.readInt() != CONFIG_MAGIC) {
						return false;
					}
					sMaxStorageSize = in.readLong();
					sTileSize = in.readInt();
					int storedColorMode = in.readInt();
					if (storedColorMode != colorMode) {
						// Saved tiles are in another color mode: they can't be used.
						clearStorage();
						return false;
					}
					return true;
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return false;
			}
		}
	}

	/**
	 * Sets the storage size, tile size and color mode and stores them. Saved tiles of another
	 * tile size or color mode are removed.
	 *
	 * @param maxStorageSize the maximum bytes of saved tiles.
	 * @param tileSize the side of a tile in pixels.
	 * @param colorMode the color mode tiles are made in.
	 */
	public static void configure(int maxStorageSize, int tileSize, int colorMode) {
		synchronized (sLock) {
			if ((sTileSize != 0 && sTileSize != tileSize) || sColorMode != colorMode) {
				clearStorage();
			}
			sMaxStorageSize = maxStorageSize;
			sTileSize = tileSize;
			sColorMode = colorMode;
			if (sStorageDir == null) {
				return;
			}
			try {
				DataOutputStream out = new DataOutputStream(
						new FileOutputStream(new File(sStorageDir, CONFIG_FILE)));
				try {
					out.writeInt(CONFIG_MAGIC);
					out.writeLong(sMaxStorageSize);
					out.writeInt(sTileSize);
					out.writeInt(sColorMode);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				LogUtil.w("Could not store tile configuration: " + e);
			}
			trimStorage();
		}
	}

	/**
	 * Sets how many views decode at the same time, which is how many region decoders are kept
	 * open.
	 *
	 * @param numberOfSessions the number of views.
	 */
	public static void configureNumberOfSessions(int numberOfSessions) {
		synchronized (sLock) {
			sMaxDecoders = Math.max(DEFAULT_DECODER_COUNT, numberOfSessions);
		}
	}

	/**
	 * Releases the open region decoders.
	 */
	public static void deinit() {
		synchronized (sLock) {
			for (BitmapRegionDecoder decoder : sDecoders.values()) {
				decoder.recycle();
			}
			sDecoders.clear();
		}
	}

	/**
	 * Decodes one tile of an image into a bitmap. The tile starts at the given full-resolution
	 * pixel offset and covers tile size times 2^downscalingPower pixels in each direction,
	 * downscaled by 2^downscalingPower. The part of the bitmap outside the image is black.
	 *
	 * @param imageKey the key of the image.
	 * @param imagePath the path or file URI of the image, used when no stream is given.
	 * @param inputStream the image data, may be null.
	 * @param imgX the left pixel of the tile in the full image.
	 * @param imgY the top pixel of the tile in the full image.
	 * @param downscalingPower the power of two the tile is downscaled by.
	 * @param bitmap receives the tile.
	 * @return true if the tile was decoded.
	 */
	public static boolean decodeTile(int imageKey, String imagePath, InputStream inputStream,
			int imgX, int imgY, int downscalingPower, Bitmap bitmap) {
		BitmapRegionDecoder decoder = getDecoder(imageKey, imagePath, inputStream);
		if (decoder == null) {
			return false;
		}
		try {
			return decodeRegion(decoder, imgX, imgY, downscalingPower, bitmap);
		} catch (IllegalStateException e) {
			// The decoder was recycled by another thread while this tile was decoded.
			return false;
		}
	}

	/**
	 * Reads a saved tile into a bitmap.
	 *
	 * @param tileKey the key of the tile (see {@link TileKey}).
	 * @param bitmap receives the tile; it must have the size and config the tile was saved with.
	 * @return true if the tile was saved and read.
	 */
	public static boolean readTile(long tileKey, Bitmap bitmap) {
		File file;
		synchronized (sLock) {
			file = getTileFile(tileKey);
		}
		if (file == null || !file.isFile()) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				int width = in.readInt();
				int height = in.readInt();
				int colorMode = in.readInt();
				if (width != bitmap.getWidth() || height != bitmap.getHeight()
						|| colorMode != colorModeOf(bitmap)) {
					return false;
				}
				byte[] pixels = new byte[bitmap.getRowBytes() * height];
				in.readFully(pixels);
				bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
		// Marks the tile as recently used.
		file.setLastModified(System.currentTimeMillis());
		return true;
	}

	/**
	 * Decodes and saves every tile of one level of an image. Level 0 is the coarsest: its tiles
	 * are downscaled by 2^maxDownScalingPower, and each next level halves the downscaling.
	 *
	 * @param imageKey the key of the image.
	 * @param imagePath the path or file URI of the image.
	 * @param maxDownScalingPower the downscaling power of level 0.
	 * @param level the level to save.
	 * @return true if every tile of the level was saved.
	 */
	public static boolean saveTilesForLevel(int imageKey, String imagePath,
			int maxDownScalingPower, int level) {
		int tileSize;
		Bitmap.Config config;
		synchronized (sLock) {
			if (sStorageDir == null || sTileSize <= 0) {
				return false;
			}
			tileSize = sTileSize;
			config = sColorMode == COLOR_MODE_RGB_565 ? Bitmap.Config.RGB_565
					: Bitmap.Config.ARGB_8888;
		}
		BitmapRegionDecoder decoder = getDecoder(imageKey, imagePath, null);
		if (decoder == null) {
			return false;
		}
		int downscalingPower = maxDownScalingPower - level;
		if (downscalingPower < 0) {
			return false;
		}
		int span = tileSize << downscalingPower;
		int columns = (decoder.getWidth() + span - 1) / span;
		int rows = (decoder.getHeight() + span - 1) / span;
		Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, config);
		boolean allSaved = true;
		try {
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					long tileKey = TileKey.calculate(imageKey, x, y, level);
					File file;
					synchronized (sLock) {
						file = getTileFile(tileKey);
					}
					if (file == null) {
						return false;
					}
					if (file.isFile()) {
						continue;
					}
					if (!decodeRegion(decoder, x * span, y * span, downscalingPower, bitmap)
							|| !writeTile(file, bitmap)) {
						allSaved = false;
					}
				}
			}
		} catch (IllegalStateException e) {
			// The decoder was recycled by another thread while this level was saved.
			return false;
		} finally {
			bitmap.recycle();
		}
		synchronized (sLock) {
			trimStorage();
		}
		return allSaved;
	}

	/**
	 * Removes the saved tiles of an image and its open decoder.
	 *
	 * @param imageKey the key of the image.
	 */
	public static void removeTiles(int imageKey) {
		synchronized (sLock) {
			BitmapRegionDecoder decoder = sDecoders.remove(imageKey);
			if (decoder != null) {
				decoder.recycle();
			}
			if (sStorageDir != null) {
				deleteTree(new File(sStorageDir, Integer.toString(imageKey)));
			}
		}
	}

	/**
	 * Measures the brightness of an image.
	 *
	 * @param imageKey the key of the image.
	 * @param imagePath the path of the image, used when no stream is given.
	 * @param inputStream the image data, may be null.
	 * @return the mean luminance, 0 (black) to 255 (white), or -1 if the image can't be decoded.
	 */
	public static int getBrightnessIndex(int imageKey, String imagePath, InputStream inputStream) {
		Bitmap bitmap = decodeSmall(imagePath, inputStream);
		if (bitmap == null) {
			return -1;
		}
		try {
			return meanLuminance(bitmap);
		} finally {
			bitmap.recycle();
		}
	}

	/**
	 * Measures the brightness of a bitmap.
	 *
	 * @param width the width to measure.
	 * @param height the height to measure.
	 * @param colorMode the color mode of the bitmap.
	 * @param bitmap the bitmap.
	 * @return the mean luminance, 0 (black) to 255 (white), or -1 for an empty area.
	 */
	public static int getBitmapBrightnessIndex(int width, int height, int colorMode,
			Bitmap bitmap) {
		int[] histogram = new int[256];
		if (!luminanceHistogram(bitmap, width, height, histogram)) {
			return -1;
		}
		return meanOf(histogram);
	}

	/**
	 * Counts the pixels of each luminance, 0 to 255, of a bitmap.
	 *
	 * @param width the width to measure.
	 * @param height the height to measure.
	 * @param colorMode the color mode of the bitmap.
	 * @param bitmap the bitmap.
	 * @param histogram receives the counts; it must have 256 entries.
	 * @return true if the histogram was made.
	 */
	public static boolean getLuminanceHistogramFromBitmap(int width, int height, int colorMode,
			Bitmap bitmap, int[] histogram) {
		return luminanceHistogram(bitmap, width, height, histogram);
	}

	/**
	 * Counts the pixels of each luminance, 0 to 255, of a downscaled copy of an image file.
	 *
	 * @param imageKey the key of the image.
	 * @param imagePath the path of the image.
	 * @param histogram receives the counts; it must have 256 entries.
	 * @return true if the histogram was made.
	 */
	public static boolean getLuminanceHistogramFromPath(int imageKey, String imagePath,
			int[] histogram) {
		return histogramOf(decodeSmall(imagePath, null), histogram);
	}

	/**
	 * Counts the pixels of each luminance, 0 to 255, of a downscaled copy of an image stream.
	 *
	 * @param imageKey the key of the image.
	 * @param inputStream the image data.
	 * @param histogram receives the counts; it must have 256 entries.
	 * @return true if the histogram was made.
	 */
	public static boolean getLuminanceHistogramFromStream(int imageKey, InputStream inputStream,
			int[] histogram) {
		return histogramOf(decodeSmall(null, inputStream), histogram);
	}

	/**
	 * Reads the size of an image.
	 *
	 * @param imagePath the path of the image, used when no stream is given.
	 * @param inputStream the image data, may be null.
	 * @return the width in the upper 16 bits and the height in the lower 16 bits, or 0 if the
	 *         size can't be read.
	 */
	public static int getImageSize(String imagePath, InputStream inputStream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (inputStream != null) {
			BitmapFactory.decodeStream(inputStream, null, options);
		} else if (imagePath != null) {
			BitmapFactory.decodeFile(toFilePath(imagePath), options);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return 0;
		}
		return ((options.outWidth & 0xffff) << 16) | (options.outHeight & 0xffff);
	}

	private static boolean decodeRegion(BitmapRegionDecoder decoder, int imgX, int imgY,
			int downscalingPower, Bitmap bitmap) {
		int tileSize = bitmap.getWidth();
		int downscaling = 1 << downscalingPower;
		Rect rect = new Rect(imgX, imgY, imgX + tileSize * downscaling,
				imgY + tileSize * downscaling);
		if (!rect.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = bitmap.getConfig();
		options.inSampleSize = downscaling;
		Bitmap region;
		try {
			region = decoder.decodeRegion(rect, options);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (region == null) {
			return false;
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		// The sampled region can be a pixel off the exact quotient, so it is drawn into the
		// exact tile area it covers.
		Rect target = new Rect(0, 0, (rect.width() + downscaling - 1) / downscaling,
				(rect.height() + downscaling - 1) / downscaling);
		canvas.drawBitmap(region, null, target, null);
		region.recycle();
		return true;
	}

	private static BitmapRegionDecoder getDecoder(int imageKey, String imagePath,
			InputStream inputStream) {
		synchronized (sLock) {
			BitmapRegionDecoder decoder = sDecoders.get(imageKey);
			if (decoder != null) {
				return decoder;
			}
			try {
				if (inputStream != null) {
					decoder = BitmapRegionDecoder.newInstance(inputStream, false);
				} else if (imagePath != null) {
					decoder = BitmapRegionDecoder.newInstance(toFilePath(imagePath), false);
				}
			} catch (IOException e) {
				LogUtil.w("Can't decode tiles of " + imagePath + ": " + e);
				return null;
			}
			if (decoder == null) {
				return null;
			}
			sDecoders.put(imageKey, decoder);
			Iterator<Map.Entry<Integer, BitmapRegionDecoder>> oldest =
					sDecoders.entrySet().iterator();
			while (sDecoders.size() > sMaxDecoders && oldest.hasNext()) {
				Map.Entry<Integer, BitmapRegionDecoder> entry = oldest.next();
				entry.getValue().recycle();
				oldest.remove();
			}
			return decoder;
		}
	}

	private static String toFilePath(String imagePath) {
		if (imagePath.startsWith("file://")) {
			return imagePath.substring("file://".length());
		}
		return imagePath;
	}

	private static File getTileFile(long tileKey) {
		if (sStorageDir == null) {
			return null;
		}
		File imageDir = new File(sStorageDir, Integer.toString(TileKey.getImageKey(tileKey)));
		return new File(imageDir, TileKey.getTileLevel(tileKey) + "_" + TileKey.getX(tileKey)
				+ "_" + TileKey.getY(tileKey) + TILE_SUFFIX);
	}

	private static int colorModeOf(Bitmap bitmap) {
		return bitmap.getConfig() == Bitmap.Config.RGB_565 ? COLOR_MODE_RGB_565
				: COLOR_MODE_ARGB_8888;
	}

	private static boolean writeTile(File file, Bitmap bitmap) {
		file.getParentFile().mkdirs();
		ByteBuffer pixels = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(pixels);
		File temp = new File(file.getPath() + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
			try {
				out.writeInt(bitmap.getWidth());
				out.writeInt(bitmap.getHeight());
				out.writeInt(colorModeOf(bitmap));
				out.write(pixels.array());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			temp.delete();
			return false;
		}
		return temp.renameTo(file);
	}

	/**
	 * Removes the least recently used tiles until the saved tiles fit in the storage size.
	 */
	private static void trimStorage() {
		if (sStorageDir == null || sMaxStorageSize <= 0) {
			return;
		}
		List<File> tiles = new ArrayList<File>();
		long total = 0;
		File[] imageDirs = sStorageDir.listFiles();
		if (imageDirs == null) {
			return;
		}
		for (File imageDir : imageDirs) {
			File[] files = imageDir.isDirectory() ? imageDir.listFiles() : null;
			if (files == null) {
				continue;
			}
			for (File file : files) {
				if (file.getName().endsWith(TILE_SUFFIX)) {
					tiles.add(file);
					total += file.length();
				}
			}
		}
		if (total <= sMaxStorageSize) {
			return;
		}
		File[] byAge = tiles.toArray(new File[tiles.size()]);
		Arrays.sort(byAge, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long l = lhs.lastModified();
				long r = rhs.lastModified();
				return l < r ? -1 : (l > r ? 1 : 0);
			}
		});
		for (int i = 0; i < byAge.length && total > sMaxStorageSize; i++) {
			total -= byAge[i].length();
			byAge[i].delete();
		}
	}

	private static void clearStorage() {
		if (sStorageDir == null) {
			return;
		}
		File[] children = sStorageDir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteTree(child);
			}
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	private static Bitmap decodeSmall(String imagePath, InputStream inputStream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (inputStream != null) {
			// The bounds can't be read first without consuming the stream.
			return BitmapFactory.decodeStream(inputStream, null, options);
		}
		if (imagePath == null) {
			return null;
		}
		String path = toFilePath(imagePath);
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int smallest = Math.min(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(1, smallest / MEASURE_SIZE);
		return BitmapFactory.decodeFile(path, options);
	}

	private static boolean histogramOf(Bitmap bitmap, int[] histogram) {
		if (bitmap == null) {
			return false;
		}
		try {
			return luminanceHistogram(bitmap, bitmap.getWidth(), bitmap.getHeight(), histogram);
		} finally {
			bitmap.recycle();
		}
	}

	private static int meanLuminance(Bitmap bitmap) {
		int[] histogram = new int[256];
		if (!luminanceHistogram(bitmap, bitmap.getWidth(), bitmap.getHeight(), histogram)) {
			return -1;
		}
		return meanOf(histogram);
	}

	private static boolean luminanceHistogram(Bitmap bitmap, int width, int height,
			int[] histogram) {
		width = Math.min(width, bitmap.getWidth());
		height = Math.min(height, bitmap.getHeight());
		if (width <= 0 || height <= 0 || histogram.length < 256) {
			return false;
		}
		Arrays.fill(histogram, 0);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int pixel = row[x];
				// ITU-R BT.601 luma.
				int luma = (299 * Color.red(pixel) + 587 * Color.green(pixel)
						+ 114 * Color.blue(pixel)) / 1000;
				histogram[luma]++;
			}
		}
		return true;
	}

	private static int meanOf(int[] histogram) {
		long count = 0;
		long sum = 0;
		for (int i = 0; i < 256; i++) {
			count += histogram[i];
			sum += (long) i * histogram[i];
		}
		return count == 0 ? -1 : (int) (sum / count);
	}
}

/*
 * Downscales a photo so its longer side is at most 1920 pixels and writes it to a JPEG temp file.
 * resizeImageFile first decodes only the bounds into the shared options and computes a
 * proportional target size with getAppropriateDecodeSize. It then decodes at that size, compresses
 * at quality 85, and copies the EXIF data and, for sound photos, the sound data into the new file.
 * Every failure after the temp file exists deletes it before rethrowing; on success the file is
 * handed to the caller in ResizeData and is not deleted here.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.soundphoto.SoundPhotoUtils;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.exif.ExifManager;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.BitmapFactoryHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Resizes images so that they fit within a maximum size.
 */
public final class ImageResizer {

    /**
     * Shared across calls; the method is static synchronized, so only one thread at a time sets
     * and reads its bounds fields.
     */
    private static final BitmapFactory.Options sOptions = new BitmapFactory.Options();
    private static final int IMAGE_MAX_SIZE = 1920;
    private static final int IMAGE_QUALITY = 85;
    private static final String TEMP_FILE_PREFIX = "resizedImage";
    private static final String JPEG_SUFFIX = ".jpg";

    private ImageResizer() {
        // To prevent instantiation of class.
    }

    /**
     * Resize image file to set max size.
     *
     * @param photoPath Path to photo file.
     * @param somcMediaType media type
     * @return {@link ResizeData} containing the file of type {@link File} and the data of type
     *         {@link ImageData} depending on photoPath.
     * @throws IOException If the photo fails to be read.
     */
    public static synchronized ResizeData resizeImageFile(String photoPath, SomcMediaType somcMediaType)
            throws IOException {

        try {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            sOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, sOptions);
            ImageData imageData = getAppropriateDecodeSize(sOptions.outWidth, sOptions.outHeight);
            int width = imageData.mWidth;
            int height = imageData.mHeight;
            BitmapFactoryHelper bitmapFactoryHelper = new BitmapFactoryHelper();
            DecodedImage decodedImage = bitmapFactoryHelper.read(photoPath, width, height,
                    Bitmap.Config.ARGB_8888, 0);
            Bitmap bitmap = decodedImage.getData();
            if (bitmap == null) {
                throw new IOException("Could not decode image " + photoPath);
            }
            // The output is always JPEG, whatever the source format, which is why the mime type is
            // set to image/jpeg further down.
            File tempFile = File.createTempFile(TEMP_FILE_PREFIX, JPEG_SUFFIX);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                Logger.e("Failed to create file.");
                tempFile.delete();
                throw e;
            } catch (IOException e) {
                Logger.e("Failed to close stream.");
                tempFile.delete();
                throw e;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.e("Failed to close stream");
                    }
                }
            }
            // Recycled only after the JPEG has been written, once its pixels are no longer needed.
            bitmap.recycle();
            imageData.setMimeType("image/jpeg");
            try {
                ExifManager.copyExif(photoPath, tempFile.getAbsolutePath());
                // Sound photos carry their sound data over into the resized file; a false return
                // is turned into an IOException so that the temp file is deleted below.
                if (SomcMediaType.SOUND_PHOTO.equals(somcMediaType)) {
                    boolean copied = SoundPhotoUtils.transferSoundData(photoPath, tempFile.getAbsolutePath(), true);
                    if (!copied) {
                        throw new IOException("Could not transfer sound data " + photoPath);
                    }
                }
            } catch (IOException | RuntimeException e) {
                tempFile.delete();
                throw e;
            }
            return new ResizeData(tempFile, imageData);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } catch (OutOfMemoryError e) {
            throw new IOException(e);
        }
    }

    /**
     * Caps the longer side at IMAGE_MAX_SIZE and rounds the other side to keep the ratio, since
     * (2*w*height + width) / (2*width) is w*height/width rounded half up. Example: 4000x3000 gives
     * w 1920 and h (11520000 + 4000) / 8000 = 1440. A square image takes the else branch, and a
     * smaller image keeps its size.
     */
    private static ImageData getAppropriateDecodeSize(int width, int height) {
        Preconditions.checkArgument(width > 0, "Width cannot be 0");
        Preconditions.checkArgument(height > 0, "Height cannot be 0");
        int w;
        int h;
        if (width > height) {
            w = Math.min(IMAGE_MAX_SIZE, width);
            h = (2 * w * height + width) / (2 * width);
        } else {
            h = Math.min(IMAGE_MAX_SIZE, height);
            w = (2 * h * width + height) / (2 * height);
        }
        return new ImageData(w, h);
    }

    /**
     * The resized file together with its image data.
     */
    static class ResizeData {
        /**
         * The temp JPEG, for which the caller is responsible after a successful resize.
         */
        final File mFile;
        final ImageData mImageData;

        ResizeData(File file, ImageData imageData) {
            mFile = file;
            mImageData = imageData;
        }
    }

    /**
     * Dimensions and mime type of a resized image.
     */
    static class ImageData {
        /**
         * Target decode size from getAppropriateDecodeSize, not read back from the decoded bitmap.
         */
        final int mWidth;
        final int mHeight;
        /**
         * Null until resizeImageFile sets it after the file has been written.
         */
        String mMimeType;

        ImageData(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        void setMimeType(String mimeType) {
            mMimeType = mimeType;
        }
    }
}

/*
 * Decodes images whose MIME type starts with "image/" through BitmapFactory in two passes. A
 * bounds-only pass reads the stored size, decodeOptions picks a power-of-two subsample from that
 * size and the box, and the full decode goes to fit, which scales, crops, rotates and converts to
 * the requested color mode. File decoding adds the EXIF orientation to the options' rotation when
 * asked to. Stream decoding uses only the options' rotation and needs mark and reset to read the
 * stream twice. Source information takes the size from the bounds pass and, for files, the
 * rotation from EXIF.
 */
package com.prirevik.album.medialoaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.ColorMode;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.exceptions.OperationFailedException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images with the platform's image decoder (BitmapFactory), subsampling large images and
 * then fitting, rotating and converting the result to the loader options.
 */
public class ImageIODecoder implements BitmapDecoder2 {

    /** How far a stream may be read for its header before it is rewound. */
    private static final int HEADER_LIMIT = 1 << 20;

    @Override
    public Bitmap decodeFile(String filename, Source source, BitmapLoaderOptions options)
            throws OperationFailedException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, bounds);
        // The bounds-only pass decodes no pixels, and BitmapFactory reports a non-positive size
        // when it can't read the header, so that case becomes a failure before any full decode is
        // tried.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new OperationFailedException("Could not decode file " + filename);
        }
        // Rotations add up in degrees and may pass 360: for example, 90 from the options plus 270
        // from EXIF gives 360, which fit and decodeOptions both reduce to 0.
        int rotation = options.getRotation();
        if (options.getUseExifOrientation()) {
            rotation += readExifRotation(filename);
        }
        // The subsample is chosen from the rotated size, so the box is compared with the sides the
        // image will actually cover.
        BitmapFactory.Options decode = decodeOptions(bounds, options, rotation);
        Bitmap bitmap = BitmapFactory.decodeFile(filename, decode);
        if (bitmap == null) {
            throw new OperationFailedException("Could not decode file " + filename);
        }
        // fit may recycle the decoded bitmap and return a new one, so only its result is handed
        // on.
        return fit(bitmap, options, rotation);
    }

    @Override
    public Bitmap decodeStream(InputStream inputStream, Source source,
            BitmapLoaderOptions options) throws OperationFailedException {
        // The stream is read twice, first for bounds and then for pixels, so a stream without mark
        // support is wrapped in a buffer as large as the mark limit, letting reset go back to the
        // start.
        InputStream stream = inputStream.markSupported() ? inputStream
                : new BufferedInputStream(inputStream, HEADER_LIMIT);
        try {
            stream.mark(HEADER_LIMIT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, bounds);
            // reset throws an IOException when the mark can no longer be honoured, for example
            // after the buffered wrapper has read more than HEADER_LIMIT bytes, and the catch
            // below turns that into OperationFailedException.
            stream.reset();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new OperationFailedException("Could not decode stream");
            }
            int rotation = options.getRotation();
            BitmapFactory.Options decode = decodeOptions(bounds, options, rotation);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, decode);
            if (bitmap == null) {
                throw new OperationFailedException("Could not decode stream");
            }
            return fit(bitmap, options, rotation);
        } catch (IOException e) {
            throw new OperationFailedException("Could not decode stream", e);
        }
    }

    @Override
    public boolean isSupportedMimeType(String mimeType) {
        // A null type is unsupported, and any "image/" subtype is accepted here and left to
        // BitmapFactory to decode or reject.
        return mimeType != null && mimeType.startsWith("image/");
    }

    @Override
    public void readSourceInfoFromFile(String filename, Source source, SourceInfo sourceInfo)
            throws OperationFailedException {
        // The expiry time is copied before any reading, so it is set even when the size can't be
        // read.
        sourceInfo.setExpiryTime(source.getExpiryTime());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new OperationFailedException("Could not read the size of " + filename);
        }
        sourceInfo.setDims(bounds.outWidth, bounds.outHeight);
        // Only the EXIF rotation is stored here; no rotation from loader options is involved.
        sourceInfo.setRotation(readExifRotation(filename));
    }

    @Override
    public void readSourceInfoFromStream(InputStream inputStream, Source source,
            SourceInfo sourceInfo) throws OperationFailedException {
        sourceInfo.setExpiryTime(source.getExpiryTime());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // No rotation is set for a stream, since EXIF is read only from files by name.
        BitmapFactory.decodeStream(inputStream, null, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new OperationFailedException("Could not read the size of the stream");
        }
        sourceInfo.setDims(bounds.outWidth, bounds.outHeight);
    }

    /**
     * Scales, crops and rotates a decoded bitmap to the loader options' box: stretched to the box,
     * cropped to fill it, or fitted inside it. Images smaller than the box are only enlarged when
     * the options ask for it. The input bitmap is recycled when a new one is made.
     *
     * @param bitmap the decoded bitmap.
     * @param options the loader options.
     * @param rotation the rotation to apply, in degrees.
     * @return the fitted bitmap.
     */
    static Bitmap fit(Bitmap bitmap, BitmapLoaderOptions options, int rotation) {
        // Normalizes to 0..359 for negative values too, e.g. -90 becomes 270; only 90 and 270 swap
        // the sides below.
        rotation = ((rotation % 360) + 360) % 360;
        boolean swap = rotation == 90 || rotation == 270;
        // Width and height are the sides after rotation, e.g. a 400x300 bitmap at 90 degrees is
        // treated as 300x400.
        float width = swap ? bitmap.getHeight() : bitmap.getWidth();
        float height = swap ? bitmap.getWidth() : bitmap.getHeight();
        // A box side of zero or less falls back to the rotated image's own side, so that side's
        // scale starts at 1.
        int boxWidth = options.getWidth() > 0 ? options.getWidth() : (int) width;
        int boxHeight = options.getHeight() > 0 ? options.getHeight() : (int) height;
        BitmapLoaderOptions.BoxFit boxFit = options.getBoxFit();
        float scaleX = boxWidth / width;
        float scaleY = boxHeight / height;
        if (!boxFit.getStretch()) {
            // Cropping takes the larger scale so the box is filled, and fitting takes the smaller
            // so the image stays inside it. For example, 300x400 into a 150x150 box gives scales
            // 0.5 and 0.375, so fitting yields 113x150 and cropping 150x200.
            float scale = boxFit.getCrop() ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            if (scale > 1f && !boxFit.getScaleSmallImages()) {
                scale = 1f;
            }
            scaleX = scale;
            scaleY = scale;
        }
        // Each side is at least one pixel, so a tiny scale never asks for an empty bitmap.
        int outWidth = Math.max(1, Math.round(width * scaleX));
        int outHeight = Math.max(1, Math.round(height * scaleY));
        // With the larger crop scale, one side overflows the box, and clamping it to the box cuts
        // the excess: 150x200 for a 150x150 box becomes 150x150.
        if (boxFit.getCrop()) {
            outWidth = Math.min(outWidth, boxWidth);
            outHeight = Math.min(outHeight, boxHeight);
        }
        Bitmap.Config config = ColorMode.getBitmapConfig(options.getColorMode());
        // When nothing changes, the decoded bitmap is returned as it is and is not recycled.
        if (rotation == 0 && outWidth == bitmap.getWidth() && outHeight == bitmap.getHeight()
                && bitmap.getConfig() == config) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Rotate about the bitmap's center, scale, then center the result in the output.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        // Scaling after rotation applies scaleX and scaleY to the rotated sides, matching how they
        // were computed above. The final translation centers the image, so a crop cuts equal
        // amounts from opposite edges.
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(outWidth / 2f, outHeight / 2f);
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, config);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The input is recycled after drawing, so callers must not use the bitmap they passed in
        // once a new one is returned.
        bitmap.recycle();
        return result;
    }

    private static BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds,
            BitmapLoaderOptions options, int rotation) {
        // Swaps the sides for the same rotations as fit, e.g. 270 or -90 leave a remainder of 90.
        boolean swap = ((rotation % 180) + 180) % 180 == 90;
        int width = swap ? bounds.outHeight : bounds.outWidth;
        int height = swap ? bounds.outWidth : bounds.outHeight;
        int sample = 1;
        // Without both box sides, the image is decoded at full resolution with a sample of 1.
        if (options.getWidth() > 0 && options.getHeight() > 0) {
            // Subsample while the image stays at least twice the box on the side that decides
            // the fit, so the final scaling still has the pixels it needs.
            boolean crop = options.getBoxFit().getCrop();
            while (true) {
                int nextWidth = width / (sample * 2);
                int nextHeight = height / (sample * 2);
                // Cropping needs both halved sides to cover the box, and fitting needs only one.
                // For example, 4000x3000 into 500x500 ends at sample 8 (500x375) when fitting and
                // at sample 4 (1000x750) when cropping.
                boolean enough = crop
                        ? nextWidth >= options.getWidth() && nextHeight >= options.getHeight()
                        : nextWidth >= options.getWidth() || nextHeight >= options.getHeight();
                if (!enough) {
                    break;
                }
                sample *= 2;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        // The preferred config comes from the same color mode mapping as fit, so fit can skip its
        // conversion when nothing else changes.
        decode.inPreferredConfig = ColorMode.getBitmapConfig(options.getColorMode());
        return decode;
    }

    /**
     * Maps the EXIF orientation tag to degrees; any other tag value, a missing tag or an
     * unreadable file gives 0.
     */
    private static int readExifRotation(String filename) {
        try {
            int orientation = new ExifInterface(filename).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}

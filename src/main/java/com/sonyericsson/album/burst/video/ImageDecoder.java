/*
 * Loads one frame's image file as an ARGB_8888 bitmap, rotated by the frame orientation and scaled
 * to the requested size. It first reads only the bounds and swaps them for 90 or 270 degrees so
 * they describe the upright image. It returns null when the file is missing, the bounds or pixels
 * fail to decode, or the upright size differs from the frame's recorded source size. Rotation and
 * scaling are combined in one matrix and applied by a single createBitmap call.
 */
package com.sonyericsson.album.burst.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.sonyericsson.album.common.io.FileUtils;

class ImageDecoder implements FrameDecoder<FrameMetadata, Bitmap> {

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Create ImageDecoder instance.
     */
    public ImageDecoder() {
    }

    @Override
    public Bitmap decode(FrameMetadata frameMetadata, int width, int height) {
        String filePath = frameMetadata.getFilePath();
        if (!FileUtils.fileExists(filePath)) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills only outWidth and outHeight without allocating pixels; both are -1 when the file
        // cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        if (originalWidth < 0 || originalHeight < 0) {
            return null;
        }

        boolean needsRotate = false;
        int degree = 0;
        switch (frameMetadata.getOrientation()) {
            // For example, a 4000x3000 file with ROTATE_90 becomes 3000x4000, and the frame's
            // source size must then be 3000x4000.
            case ROTATE_90:
            case ROTATE_270:
                degree = frameMetadata.getOrientation().getDegrees();
                needsRotate = true;

                // The actual width and height of the frame is the opposite
                // because of the rotation.
                int temp = originalWidth;
                originalWidth = originalHeight;
                originalHeight = temp;
                break;
            case ROTATE_180:
                degree = 180;
                needsRotate = true;
                break;
            case ROTATE_0:
                // Do nothing with orientation.
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation : "
                        + frameMetadata.getOrientation());
        }

        // The decoded image must have the expected source size.
        int sourceWidth = frameMetadata.getSourceWidth();
        int sourceHeight = frameMetadata.getSourceHeight();
        boolean sizeAreTheSame = (sourceWidth == originalWidth && sourceHeight == originalHeight);
        if (!sizeAreTheSame) {
            return null;
        }

        options.inPreferredConfig = BITMAP_CONFIG;
        options.inJustDecodeBounds = false;
        Bitmap srcBitmap = BitmapFactory.decodeFile(filePath, options);
        if (srcBitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        if (needsRotate) {
            matrix.postRotate(degree);
        }

        // Handle scaling image
        boolean requiresScaling = (width != originalWidth || height != originalHeight);
        if (requiresScaling) {
            float scaleX = width / (float)originalWidth;
            float scaleY = height / (float)originalHeight;
            matrix.postScale(scaleX, scaleY);
        }

        return createTransformedBitmap(srcBitmap, matrix);
    }

    private Bitmap createTransformedBitmap(Bitmap srcBitmap, Matrix matrix) {
        Bitmap transformedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself; recycling it then would invalidate the
        // returned bitmap.
        if (transformedBitmap != srcBitmap) {
            srcBitmap.recycle();
        }
        return transformedBitmap;
    }
}

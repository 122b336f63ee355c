package com.sonyericsson.album.faceeditor.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.sonyericsson.album.R;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple face decoder, which decodes the face from the image file. This
 * decoder allows to zoom during scaling images to the defined dimension.
 */
public class FaceDecoder {

    public static final int CROP_TYPE_NORMAL = 1;

    public static final int CROP_TYPE_UNNAMED = 2;

    private final Context mContext;

    private final int mImageScaleSize;

    private final int mFaceScaleSize;

    private final float mFaceZoomScaleSize;

    /**
     * The crop type persists: decode(item, cropType) also sets it for every later call to
     * decode(item).
     */
    private int mCropType;

    /**
     * Creates a new instance of a FaceDecoder.
     *
     * @param context        The application context.
     * @param imageScaleSize The dimension of the image scaling.
     * @param faceScaleSize  The dimension of the face scaling.
     * @param faceZoomSize   The factor of the face zoom.
     * @return A new instance of the FaceDecoder.
     */
    public static FaceDecoder newInstance(Context context, int imageScaleSize,
                                          int faceScaleSize, float faceZoomSize) {
        return new FaceDecoder(context, imageScaleSize, faceScaleSize,
                faceZoomSize);
    }

    private FaceDecoder(Context context, int imageScaleSize,
                        int faceScaleSize, float faceZoomSize) {
        mContext = context;
        mImageScaleSize = imageScaleSize;
        mFaceScaleSize = faceScaleSize;
        mFaceZoomScaleSize = faceZoomSize;
        mCropType = CROP_TYPE_NORMAL;
    }

    /**
     * Decode face image(s) from the given face bean.
     *
     * @param faceInfoItem The face bean.
     * @return The faces as Bitmap.
     */
    public Bitmap decode(FaceInfoItem faceInfoItem) {
        final String path = faceInfoItem.getFilePath();
        // First pass: inJustDecodeBounds reads only the dimensions into outWidth and outHeight,
        // with no pixels.
        BitmapFactory.Options options = getOptions(path);
        options.inSampleSize = computeSampleSizeForFace(options.outWidth,
                options.outHeight);

        // Second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;

        final String imagePath = faceInfoItem.getFilePath();
        final Bitmap bitmap = decodeFile(imagePath, options);

        Bitmap face = null;
        if (bitmap != null) {
            // Face coordinates are in full-image pixels and are scaled down to match the sampled
            // bitmap.
            final Rect faceRect = buildFaceRect(faceInfoItem, options.inSampleSize);
            face = createBitmap(bitmap, faceRect,
                    faceInfoItem.getImageOrientation(), mFaceZoomScaleSize,
                    imagePath);
        }

        Bitmap output = face;
        // Falls back to the broken-image resource when the file cannot be decoded or no crop is
        // produced.
        if (output == null) {
            output = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.album_carusell_image_broken_thumb);
        }
        return output;
    }

    /**
     * Decode face image(s) from the given face bean.
     *
     * @param faceInfoItem The face bean.
     * @param cropType The crop type.
     * @return The faces as Bitmap.
     */
    public Bitmap decode(FaceInfoItem faceInfoItem, int cropType) {
        mCropType = cropType;
        return decode(faceInfoItem);
    }
    /*
     * Compute the rectangle of the faces within the image.
     */
    private Rect buildFaceRect(FaceInfoItem faceInfo, int sampleSize) {
        // Integer division truncates; for example, x = 301 with sampleSize 2 gives 150.
        int x = faceInfo.getPositionX() / sampleSize;
        int y = faceInfo.getPositionY() / sampleSize;
        int w = faceInfo.getSizeWidth() / sampleSize;
        int h = faceInfo.getSizeHeight() / sampleSize;
        return new Rect(x, y, w + x, h + y);
    }

    /*
     * Decode the image file with the given options.
     */
    private Bitmap decodeFile(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /*
     * Load the image meta data.
     */
    private BitmapFactory.Options getOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /*
     * Compute the required sample size for the faces. The size is looks like
     * this { 1, 2, 4, 8, 16, ... }
     */
    private int computeSampleSizeForFace(int width, int height) {
        // The decoded longer side ends up in [mImageScaleSize, 2 * mImageScaleSize), or unsampled
        // if the image is already smaller. Example: mImageScaleSize 500 and a 4000x3000 image give
        // sampleSize 8, so the longer side is 500. mImageScaleSize must be positive or the loop
        // does not end.
        final int cut = Math.max(width, height);
        int sampleSize = 1;
        int base = 2;

        while (cut >= mImageScaleSize * base) {
            sampleSize = sampleSize * 2;
            base = base * 2;
        }

        return sampleSize;
    }

    /*
     * Crop, scale, and rotate the image to show only the face section in the
     * image.
     */
    private Bitmap createBitmap(Bitmap bitmap, Rect faceRect,
                                float orientation, float zoom, String path) {
        // The margin is the least room left on any side of the face, so the square crop stays
        // inside the bitmap.
        final int marginToEdge = getMarginAroundFace(bitmap, faceRect, zoom);
        int xx = faceRect.left - marginToEdge;
        int yy = faceRect.top - marginToEdge;
        final int doubleMargin = marginToEdge * 2;
        final int width = faceRect.width() + doubleMargin;
        // The crop is square: the side is the smaller of face width and height, plus twice the
        // margin.
        int size = doubleMargin + faceRect.height();
        if (width <= size) {
            size = width;
        }

        // Shifts the window toward the top of the head for this crop type, only when the shifted
        // square still fits.
        if (mCropType == CROP_TYPE_UNNAMED) {
            // Add head region to the detected face region.
            // Add a third of the margin to the top of the crop image.
            final int tolerableMinimumMargin = marginToEdge / 3;
            if (orientation == 0.0f) {
                // When the orientation is 0, the top of the image is the top of the face.
                // Therefore, maximum position of top could be the detected face top.
                if (faceRect.top - tolerableMinimumMargin + size <= bitmap.getHeight()) {
                    yy = faceRect.top - tolerableMinimumMargin;
                }
            } else if (orientation == 90.0f) {
                // When the orientation is 90, the left of the image is the top of the face (because we rotate the crop image by 90 degree).
                // Therefore, maximum position of left could be the detected face left.
                if (faceRect.left - tolerableMinimumMargin + size <= bitmap.getWidth()) {
                    xx = faceRect.left - tolerableMinimumMargin;
                }
            } else if (orientation == 180.0f) {
                // When the orientation is 180, the top of the image depends on the margin around the face.
                if (faceRect.top - marginToEdge - tolerableMinimumMargin >= 0
                        && faceRect.top - marginToEdge - tolerableMinimumMargin + size <= bitmap.getHeight()) {
                    yy = faceRect.top - marginToEdge - tolerableMinimumMargin;
                }
            } else if (orientation == 270.0f) {
                // When the orientation is 270, the left of the image depends on the margin around the face.
                if (faceRect.left - marginToEdge - tolerableMinimumMargin >= 0
                        && faceRect.left - marginToEdge - tolerableMinimumMargin + size <= bitmap.getWidth()) {
                    xx = faceRect.left - marginToEdge - tolerableMinimumMargin;
                }
            }
        }

        final Matrix matrix = new Matrix();
        // Rotating by the stored orientation turns the face upright.
        matrix.postRotate(orientation);

        // Only downscales. Example: mFaceScaleSize 200 and size 400 give 0.5; crops smaller than
        // 200 keep their size.
        float scale = ((float) mFaceScaleSize) / size;
        if (scale < 1.0f) {
            matrix.postScale(scale, scale);
        }

        if (size > 0 && size > 0) {
            Bitmap b =  Bitmap.createBitmap(bitmap, xx, yy, size, size, matrix, true);
            return b;
        }

        return null;
    }

    /*
     * Get the optimal margin size for showing the head section.
     */
    private int getMarginAroundFace(Bitmap bitmap, Rect faceRect, float zoom) {
        // Example: face width 100 and zoom 0.5 give 50; if the face's left edge is at 20, the left
        // room is 20.
        final int minOffset = (int) (faceRect.width() * zoom);

        final List<Integer> list = new ArrayList<Integer>();
        // Each side contributes its free room, capped at minOffset; a face touching an edge gives
        // a margin of 0.
        list.add(faceRect.left - minOffset < 0 ? faceRect.left : minOffset);
        list.add(faceRect.right + minOffset > bitmap.getWidth() ? bitmap
                .getWidth() - faceRect.right : minOffset);
        list.add(faceRect.top - minOffset < 0 ? faceRect.top : minOffset);
        list.add(faceRect.bottom + minOffset > bitmap.getHeight() ? bitmap
                .getHeight() - faceRect.bottom : minOffset);

        return Collections.min(list);
    }

}

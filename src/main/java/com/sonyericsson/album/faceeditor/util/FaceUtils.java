package com.sonyericsson.album.faceeditor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.faceeditor.io.BitmapWriter;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.util.SdkUtils;

import java.util.regex.Pattern;

/**
 * Utility Class of Face.
 */
public class FaceUtils {
    /**
     * Success code(0).
     */
    public static final int SUCCESS = 0;
    /**
     * Other error code(2).
     */
    public static final int OTHER_ERROR = 2;

    /**
     * Only static helpers are provided, so the class is never instantiated.
     */
    private FaceUtils() {
        // do nothing
    }

    /**
     * Adjust face Rect.
     * @param faceInfo Face info
     * @param minFaceRectSize Minimum Face Rect Size
     * @return RectF Adjusted rectangle, or the given rectangle if it is already large enough
     */
    public static RectF adjustFaceRectF(RectF faceInfo, float minFaceRectSize) {
        // The shorter side decides. When it is under the minimum, both sides grow by the same
        // amount, split evenly on either side. Example: 40x60 with minimum 100 grows by 60, 30 on
        // each side, giving 100x120. A rectangle that is large enough is returned as the same
        // instance, not a copy.
        float distance = Math.min(faceInfo.width(), faceInfo.height());
        if (distance < minFaceRectSize) {
            RectF rect = new RectF();
            float dis = minFaceRectSize - distance;
            float disBefore = dis / 2;
            rect.left = faceInfo.left - disBefore;
            rect.top = faceInfo.top - disBefore;
            rect.right = faceInfo.right + (dis - disBefore);
            rect.bottom = faceInfo.bottom + (dis - disBefore);
            return rect;
        } else {
            return faceInfo;
        }
    }

    /**
     * Exclude the symbol used in the keyboard of English limiting when face detection.
     * @param faceName Name of face
     * @return removed Face Name
     */
    public static String cutInvalidSign(String faceName) {
        // remove all double-byte symbols.
        final String doublebyteSign = "！”＃＄％＆’（）＝～｜‘｛＋＊｝＜＞？＿－＾＠「；：」、。￥・　";
        // Full-width symbols are removed anywhere in the name, while the half-width ones below are
        // only trimmed from the ends, so "a-b" keeps its hyphen. Removing full-width symbols first
        // lets a half-width symbol behind a leading full-width one still be trimmed.
        faceName = Pattern.compile("[" + doublebyteSign + "]+").matcher(faceName).replaceAll("");

        // the following symbols of the half-width character.
        final String halfwidthSign = "!#$%&'()=~|`{+*}<>?_-^\\@[;:],./ ";
        // It will exclude the symbols from top of the character string.
        faceName = Utils.cutTopString(faceName, halfwidthSign);
        // It will exclude the symbols from end of the character string.
        faceName = Utils.cutEndString(faceName, halfwidthSign);
        return faceName;
    }

    /**
     * Calculate face rectangle from FaceInfoItem and rotate angle.
     * @param faceInfoItem Item of face information
     * @param ratioWidth Rate of the resize of the longitudinal to horizontal lengths.
     * @param ratioHeight Rate of the resize of the horizontal to longitudinal lengths.
     * @return Rect Face rectangle, or null for an unsupported rotation
     */
    public static Rect getFaceRect(FaceInfoItem faceInfoItem, float ratioWidth, float ratioHeight) {
        // Float remainder keeps the sign, so negative orientations are shifted into [0, 360): -90
        // becomes 270. Only exact multiples of 90 are handled, and anything else returns null.
        float rotate = faceInfoItem.getImageOrientation() % 360;
        if (rotate < 0) {
            rotate += 360;
        }
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
        if (rotate == 0) {
            left = ratioWidth * faceInfoItem.getPositionX();
            top = ratioHeight * faceInfoItem.getPositionY();
            right = left + ratioWidth * faceInfoItem.getSizeWidth();
            bottom = top + ratioHeight * faceInfoItem.getSizeHeight();
        } else if (rotate == 90) {
            // A bounds-only decode reads the stored image size without allocating pixels. At 90,
            // 180 and 270 degrees the face position is measured back from the opposite edge, so
            // that size is needed. If the file cannot be decoded, outWidth and outHeight are -1.
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(faceInfoItem.getFilePath(), option);
            left = ratioWidth * (option.outHeight - (faceInfoItem.getPositionY()
                    + faceInfoItem.getSizeHeight()));
            top = ratioHeight * faceInfoItem.getPositionX();
            right = left + ratioHeight * faceInfoItem.getSizeHeight();
            bottom = top + ratioHeight * faceInfoItem.getSizeWidth();
        } else if (rotate == 180) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(faceInfoItem.getFilePath(), option);
            left = ratioWidth * (option.outWidth - faceInfoItem.getPositionX()
                    - faceInfoItem.getSizeWidth());
            top = ratioHeight * (option.outHeight - faceInfoItem.getPositionY()
                    - faceInfoItem.getSizeHeight());
            right = left + ratioWidth * faceInfoItem.getSizeWidth();
            bottom = top + ratioHeight * faceInfoItem.getSizeHeight();
        } else if (rotate == 270) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(faceInfoItem.getFilePath(), option);
            left = ratioHeight * faceInfoItem.getPositionY();
            top = ratioWidth * (option.outWidth - (faceInfoItem.getPositionX()
                    + faceInfoItem.getSizeWidth()));
            right = left + ratioHeight * faceInfoItem.getSizeHeight();
            bottom = top + ratioHeight * faceInfoItem.getSizeWidth();
        } else {
            return null;
        }
        // Casting truncates toward zero, so fractional edges are dropped rather than rounded.
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * Calculate the resize ratio of the height between the original and the scaled image.
     * @param imagePath Image File Path
     * @param displaySize Image Display Size
     * @return Ratio of height
     */
    public static float getRatioHeight(String imagePath, Point displaySize) {
        int scale = getScale(imagePath, displaySize);
        int imageHeight;
        int scaledHeight;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        imageHeight = option.outHeight;
        // The scaled height is measured by a second bounds-only decode rather than computed as
        // imageHeight / scale, since the decoder may not apply the requested sample size exactly.
        // The smaller value is divided by the larger, so the ratio never exceeds 1. Example: 3000
        // high at scale 4 gives 750, ratio 0.25.
        option.inSampleSize = scale;
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        scaledHeight = option.outHeight;
        if (scaledHeight < imageHeight) {
            return (float) scaledHeight / imageHeight;
        } else {
            return (float) imageHeight / scaledHeight;
        }
    }

    /**
     * Calculate the resize ratio of the width between the original and the scaled image.
     * @param imagePath Image File Path
     * @param displaySize Image Display Size
     * @return Ratio of width
     */
    public static float getRatioWidth(String imagePath, Point displaySize) {
        int scale = getScale(imagePath, displaySize);
        int imageWidth;
        int scaledWidth;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        imageWidth = option.outWidth;
        // The scaled width is measured with the sample size applied, and the smaller value is
        // divided by the larger, so the ratio stays at or below 1.
        option.inSampleSize = scale;
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        scaledWidth = option.outWidth;
        if (scaledWidth < imageWidth) {
            return (float) scaledWidth / imageWidth;
        } else {
            return (float) imageWidth / scaledWidth;
        }
    }
    /**
     * Calculate Scale between size of target bitmap and size to fit within an area.<br>
     * <br>
     * This method will calculate scale to resize target bitmap to fit within the specified area.i.e., never use the scale
     * that result to make size of resized bitmap larger than size limit.<br>
     * <br>
     * If resized bitmap bigger than target bitmap, return scale 1.
     * @param targetFile the target bitmap file
     * @param fitSize the size limit to fit
     * @return the scale number <br>
     */
    public static int getScale(String targetFile, Point fitSize) {
        int scale;

        // get size of target bitmap without create one.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(targetFile, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        // Integer division floors each axis, and the larger quotient wins. Example: 2160x1440
        // against 1080x720 gives max(2, 2) = 2. A zero component in fitSize throws
        // ArithmeticException.
        scale = Math.max(originalWidth / fitSize.x, originalHeight / fitSize.y);
        // An image smaller than the area, or one that fails to decode (size -1), gives 0 or less,
        // which is clamped to 1.
        return (scale < 1) ? 1 : scale;
    }

    /**
     * Generate Thumbnail File Name.
     * @param mFaceCount Number of Faces
     * @return String Thumbnail File Name
     */
    public static String generateThumbnailFileName(int mFaceCount) {
        // Two calls with the same count in the same millisecond produce the same name.
        return mFaceCount + "_" + Long.toString(System.currentTimeMillis());
    }

    /**
     * @return the clustering face thumbnail directory string.
     */
    public static String getClusteringThumbnailDirectory() {
        return FaceConstants.CLUSTERING_FACE_THUMBNAILS_DIR;
    }

    /**
     * @return the face thumbnail directory string.
     */
    public static String getThumbnailDirectory() {
        return FaceConstants.FACE_THUMBNAILS_DIR;
    }

    /**
     * Save Bitmap to allocated folder.
     * @param bitmap Bitmap
     * @param fileDir File Path
     * @param fileName File Name
     * @return int code of Saved Result
     *         <li>success.SUCCESS(0)
     *         <li>error. OTHER_ERROR
     */
    public static int saveBitmap(Bitmap bitmap, String fileDir, String fileName) {
        int result = OTHER_ERROR;
        try {
            // create Directory if not exist
            boolean stat = FileUtils.makeDirs(fileDir);
            // A failed directory creation is only logged. The write is still attempted, and its
            // outcome decides the result.
            if (!stat) {
                Logger.w("Creates the directory failed. " + FaceUtils.getThumbnailDirectory());
            }
            // save bitmap
            BitmapWriter.write(bitmap, fileDir + fileName);
            result = SUCCESS;
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * Save Bitmap to allocated folder.
     * @param bitmap Bitmap
     * @param filePath File Path
     * @return int code of Saved Result
     *         <li>success.SUCCESS(0)
     *         <li>error. OTHER_ERROR
     */
    public static int saveClusterThumbnail(Bitmap bitmap, String filePath) {
        int result = OTHER_ERROR;
        if (filePath != null) {
            // The path is split after the last '/'. A path without one gives an empty directory
            // and the whole path as the name. A null path returns OTHER_ERROR without writing.
            int index = filePath.lastIndexOf("/") + 1;
            String fileDir = filePath.substring(0, index);
            String fileName = filePath.substring(index, filePath.length());
            result = saveBitmap(bitmap, fileDir, fileName);
        }
        return result;
    }

    /**
     * Unbind background drawable of View and its child recursively.
     * @param view The View to unbind.
     */
    public static void unbindDrawables(View view) {
        Drawable background = view.getBackground();
        if (null != background) {
            // Clearing the callback stops the drawable from holding a reference back to this view
            // after it is detached.
            background.setCallback(null);
        }
        SdkUtils.setBackground(view, null);
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) view);
            int childViewCount = viewGroup.getChildCount();
            for (int i = 0; i < childViewCount; i++) {
                // Children are unbound before removeAllViews, while they can still be reached
                // through getChildAt.
                unbindDrawables(viewGroup.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are only unbound, not detached. The adapter keeps owning them.
            if (!(view instanceof AdapterView<?>)) {
                viewGroup.removeAllViews();
            }
        }
    }
}

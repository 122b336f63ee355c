package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.NativeLibraryLoader;
import com.velnenor.picnic.util.ObjectPool;

/**
 * <p>
 * {@link BitmapConverter} contains various methods of converting
 * {@link android.graphics.Bitmap} data to modified {@link android.graphics.Bitmap}
 * data.
 * </p>
 */
public class BitmapConverter {
    /**
     * Pi divided by 180.
     */
    private static final float PI_DIV_180 = (float) (Math.PI / 180.0);
    /**
     * Maximum amount of canvases to initialize.
     */
    private static final int MAX_CANVAS = 10;

    /**
     * Object pool for helper objects.
     */
    private static final ObjectPool<ConverterHelper> mCanvasHelperPool =
            new AmountLimitedObjectPool<>(new ObjectPool.Factory<ConverterHelper>() {
        @Override
        public ConverterHelper create() {
            // Each helper bundles its own mutable Canvas, Matrix, Paint and rects. One must be
            // used by a single caller between get and recycle.
            return new ConverterHelper();
        }
    }, MAX_CANVAS);

    /**
     * Prevent external instantiation.
     */
    private BitmapConverter() {
    }

    /**
     * Bit blit between two bitmaps.
     *
     * @param from Source bitmap to copy from.
     * @param fromX The X-offset into the source bitmap.
     * @param fromY The Y-offset into the source bitmap.
     * @param fromWidth The width of the region to be copied from the source bitmap.
     * @param fromHeight The height of the region to be copied from the source bitmap.
     * @param angle The rotation angle to be applied to the From image when drawn into the To image.
     * @param to    The bitmap to copy to.
     * @param toX The X-offset into the destination bitmap.
     * @param toY The Y-offset into the destination bitmap.
     * @param toWidth The width of the region in the destination bitmap where From is drawn.
     * @param toHeight The height of the region in the destination bitmap where From is drawn.
     * @param useBilinear Use bilinear filtering on image.
     *
     * @return true if successful.
     */
    public static boolean blit(Bitmap from, int fromX, int fromY, int fromWidth, int fromHeight,
                               float angle, Bitmap to, int toX, int toY, int toWidth, int toHeight,
                               boolean useBilinear) {

        // Validate arguments.
        if (from == null) {
            // Checks run before choosing the native or Canvas path, so both receive the same
            // checked source region.
            throw new IllegalArgumentException("From-bitmap is null.");
        }

        if (to == null) {
            throw new IllegalArgumentException("To-bitmap is null.");
        }

        // Offsets must lie inside the source; the destination region is not checked.
        if (fromX < 0 || fromX >= from.getWidth()) {
            throw new IllegalArgumentException("fromX is invalid.");
        }

        if (fromY < 0 || fromY >= from.getHeight()) {
            throw new IllegalArgumentException("fromY is invalid.");
        }

        // A zero width or height passes these checks.
        if (fromWidth < 0 || fromWidth > from.getWidth()) {
            throw new IllegalArgumentException("fromWidth is invalid.");
        }

        if (fromHeight < 0 || fromHeight > from.getHeight()) {
            throw new IllegalArgumentException("fromHeight is invalid.");
        }

        // Example: with a source 100 wide and fromX 40, fromWidth may be at most 60.
        if (from.getWidth() - fromX < fromWidth) {
            throw new IllegalArgumentException("Region width is invalid.");
        }

        if (from.getHeight() - fromY < fromHeight) {
            throw new IllegalArgumentException("Region height is invalid.");
        }

        // Load library.
        if (NativeLibraryLoader.loadDecoderLib()) {
            // The native routine takes radians and an int flag (1 bilinear, 0 point-sampling).
            return nativeBitBlit(from, fromX, fromY, fromWidth, fromHeight, degToRad(angle),
                    to, toX, toY, toWidth, toHeight, useBilinear ? 1 : 0);
        } else {
            // Without the native library, the Canvas path takes degrees, as Matrix expects.
            return javaBitBlit(from, fromX, fromY, fromWidth, fromHeight, angle,
                    to, toX, toY, toWidth, toHeight, useBilinear);
        }

    }

    /**
     * Use the [Java] Android Canvas class to apply the bitblit operation.
     *
     * @param from The bitmap to copy from.
     * @param fromX The X-offset into the source bitmap.
     * @param fromY The Y-offset into the source bitmap.
     * @param fromWidth The width of the region to be copied from the source bitmap.
     * @param fromHeight The height of the region to be copied from the source bitmap.
     * @param angle The rotation angle to be applied to the From image when drawn into the To image.
     * @param to    The bitmap to copy to.
     * @param toX The X-offset into the destination bitmap.
     * @param toY The Y-offset into the destination bitmap.
     * @param toWidth The width of the region in the destination bitmap where From is drawn.
     * @param toHeight The height of the region in the destination bitmap where From is drawn.
     * @param useBilinear Use bilinear filtering on image.
     *
     * @return true if successful.
     */
    private static boolean javaBitBlit(Bitmap from, int fromX, int fromY,
                                       int fromWidth, int fromHeight,
                                       float angle, Bitmap to,
                                       int toX, int toY, int toWidth, int toHeight,
                                       boolean useBilinear) {
        // The helper goes back to the pool after drawing.
        ConverterHelper helper = mCanvasHelperPool.get();
        Paint paint = helper.mPaint;
        Canvas canvas = helper.mCanvas;
        Matrix matrix = helper.mMatrix;
        RectF fromRect = helper.mFromRect;
        RectF toRect = helper.mToRect;

        // Set from region.
        fromRect.left = fromX;
        // RectF stores edges, not sizes, so right and bottom are offsets plus extents.
        fromRect.right = fromRect.left + fromWidth;
        fromRect.top = fromY;
        fromRect.bottom = fromRect.top + fromHeight;

        // Set to region.
        toRect.left = toX;
        toRect.right = toRect.left + toWidth;
        toRect.top = toY;
        toRect.bottom = toRect.top + toHeight;

        // Transform to region.
        matrix.setRotate(angle, (toRect.left + toRect.right) * 0.5f,
                (toRect.top + toRect.bottom) * 0.5f);
        // Replaces toRect with the axis-aligned bounds of the rotated region. Example: 100x50 at
        // 90° becomes a 50x100 box with the same centre.
        matrix.mapRect(toRect);

        // Bitmap.setPremultiplied requires API level 19.
        if (Build.VERSION.SDK_INT >= 19) {
            // Canvas draws with premultiplied alpha; setPremultiplied does not exist below API 19.
            to.setPremultiplied(true);
        }

        // Unbound again after drawing, so the pooled canvas keeps no reference to the caller's
        // bitmap.
        canvas.setBitmap(to);

        // Transform from region to fit inside the to region.
        matrix.setRectToRect(fromRect, toRect, Matrix.ScaleToFit.FILL);
        // Scale comes first, then rotation about the same centre, so the drawn footprint is the
        // rotated target region.
        matrix.postRotate(angle, (toRect.left + toRect.right) * 0.5f,
                (toRect.top + toRect.bottom) * 0.5f);

        // false gives nearest-pixel sampling.
        paint.setFilterBitmap(useBilinear);
        canvas.drawBitmap(from, matrix, paint);
        canvas.setBitmap(null);

        mCanvasHelperPool.recycle(helper);
        return true;
    }

    /**
     * <p>
     * Produces a bitmap with the same alpha component as &quot;alphaBitmap&quot;
     * and with a premultiplied RGB component copied from &quot;rgbBitmap&quot;.
     * </p>
     *
     * <p>
     * The function used to copy the alpha component is equal to the following pseudo-code:
     * <code>output_pixel.a = alpha_pixel.a</code>
     * </p>
     *
     * <p>
     * And the following pseudo-code is used to copy the RGB component:
     * <code>output_pixel.rgb = (rgb_pixel.rgb * alpha_pixel.a) / 255</code>
     * </p>
     *
     * <p>
     * Both bitmaps must be ARGB_8888 configured. If either of the bitmaps is null,
     * has insufficient width and height or has another configuration, an illegal
     * argument exception is thrown.
     * </p>
     *
     * @param alphaBitmap The bitmap where the alpha component is to be copied from,
     *                    this bitmap will be written to.
     * @param rgbBitmap The bitmap where the rgb component is to be copied from.
     * @param fromX The X-offset into the source bitmap.
     * @param fromY The Y-offset into the source bitmap.
     *
     * @return true if successful.
     */
    public static boolean copyRGBToAlphaAndPremultiply(Bitmap alphaBitmap, Bitmap rgbBitmap,
                                                       int fromX, int fromY) {
        if (alphaBitmap == null) {
            throw new IllegalArgumentException("Alpha bitmap is null.");
        }

        if (rgbBitmap == null) {
            throw new IllegalArgumentException("Rgb bitmap is null.");
        }

        // An offset equal to the width or height passes; only values past the edge are rejected.
        if (alphaBitmap.getWidth() < fromX || alphaBitmap.getHeight() < fromY) {
            throw new IllegalArgumentException("Alpha bitmap has insufficient size.");
        }

        if (rgbBitmap.getWidth() < fromX || rgbBitmap.getHeight() < fromY) {
            throw new IllegalArgumentException("Rgb bitmap has insufficient size.");
        }

        // ARGB_8888 is 4 bytes per pixel, the only layout accepted by the native copy.
        if (alphaBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException(
                    "Alpha bitmap has invalid configuration, must be ARGB_8888.");
        }

        if (rgbBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException(
                    "Rgb bitmap has invalid configuration, must be ARGB_8888.");
        }

        // Unlike blit, there is no Canvas fallback here; the call goes straight to native code.
        return nativeCopyRGBToAlphaAndPremultiply(alphaBitmap, rgbBitmap, fromX, fromY);
    }

    /**
     * Converts degrees to radians.
     *
     * @param deg The degree value.
     *
     * @return the degree value in radians.
     */
    private static float degToRad(float deg) {
        // Example: 90 degrees gives about 1.5708 radians.
        return deg * PI_DIV_180;
    }

    /**
     * Perform bit blit between two bitmaps.
     *
     * @param from The bitmap to copy from.
     * @param fromX The X-offset into the source bitmap.
     * @param fromY The Y-offset into the source bitmap.
     * @param fromWidth The width of the region to be copied from the source bitmap.
     * @param fromHeight The height of the region to be copied from the source bitmap.
     * @param angle The rotation angle to be applied to the From image when drawn into the To image.
     * @param to    The bitmap to copy to.
     * @param toX The X-offset into the destination bitmap.
     * @param toY The Y-offset into the destination bitmap.
     * @param toWidth The width of the region in the destination bitmap where From is drawn.
     * @param toHeight The height of the region in the destination bitmap where From is drawn.
     * @param useBilinear 1 == use bilinear filtering, 0 == use point-sampling.
     *
     * @return true if successful.
     */
    private static native boolean nativeBitBlit(Bitmap from, int fromX, int fromY,
                                                int fromWidth, int fromHeight,
                                                float angle,
                                                Bitmap to, int toX, int toY,
                                                int toWidth, int toHeight, int useBilinear);

    /**
     * <p>
     * Given a rgb bitmap and an alpha map bitmap, this method
     * will produce a bitmap with the same alpha component as &quot;alphaBitmap&quot;
     * and with a premultiplied RGB component copied from &quot;rgbBitmap&quot;.
     * </p>
     *
     * <p>
     * The function used to copy the alpha component is equal to the following pseudo-code:
     * <code>output_pixel.a = alpha_pixel.a</code>
     * </p>
     *
     * <p>
     * And the following pseudo-code is used to copy the RGB component:
     * <code>output_pixel.rgb = (rgb_pixel.rgb * alpha_pixel.a) / 255</code>
     * </p>
     */
    private static native boolean nativeCopyRGBToAlphaAndPremultiply(Bitmap alphaBitmap,
                                                                     Bitmap rgbBitmap,
                                                                     int fromX, int fromY);

    /**
     * This class contains helper objects used in the Java {@link BitmapConverter} methods.
     */
    private static class ConverterHelper {
        /** Canvas. */
        private final Canvas mCanvas;
        /** Matrix. */
        private final Matrix mMatrix;
        /** Paint. */
        private final Paint mPaint;
        /** From source rectangle. */
        private final RectF mFromRect;
        /** To target rectangle. */
        private final RectF mToRect;

        /**
         * Creates a new converter helper.
         */
        public ConverterHelper() {
            mCanvas = new Canvas();
            mMatrix = new Matrix();
            mPaint = new Paint();
            mFromRect = new RectF();
            mToRect = new RectF();

            // SRC replaces destination pixels, alpha included, instead of blending over what is
            // already there.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
    }
}

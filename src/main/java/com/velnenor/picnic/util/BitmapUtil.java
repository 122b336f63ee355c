package com.velnenor.picnic.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Utility class for Bitmaps
 */
public class BitmapUtil {
    /** @hide */
    private BitmapUtil() {

    }

    /**
     * Get number of bytes required to store a {@link android.graphics.Bitmap}.
     * @param width The width of the bitmap
     * @param height The height of the bitmap
     * @param config The configuration of the bitmap
     * @return An int containing the size of the bitmap
     */
    public static int getBytesRequiredForBitmap(int width, int height, Bitmap.Config config) {
        // For example, 100 x 50 at ARGB_8888 is 100 * 50 * 4 = 20000 bytes.
        return width * height * getBytesRequiredForConfig(config);
    }

    /**
     * Get number of bytes required to represent a pixel of a given bitmap config.
     * @param config The bitmap configuration
     * @return The number of bytes for given bitmap configuration
     */
    public static int getBytesRequiredForConfig(Bitmap.Config config) {
        // A null config throws NullPointerException here, as switching on a null enum does.
        switch (config) {
            case ALPHA_8:
                return 1;
            case ARGB_4444:
                return 2;
            case ARGB_8888:
                return 4;
            case RGB_565:
                return 2;
        }
        // Any config not listed above is counted as 4 bytes per pixel.
        return 4;
    }

    /**
     * Copies bitmap properties to another bitmap. Only the most interesting
     * properties are copied, not each property.
     *
     * @param src the source bitmap
     * @param dst the destination bitmap
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void copyProperties(Bitmap src, Bitmap dst) {
        dst.setHasAlpha(src.hasAlpha());
        dst.setDensity(src.getDensity());
        // setHasMipMap exists only from API 17 and setPremultiplied only from API 19. These
        // runtime checks do the gating on older devices, not the annotation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dst.setHasMipMap(src.hasMipMap());
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            dst.setPremultiplied(src.isPremultiplied());
        }
    }

    /**
     * Set the default density to a bitmap.
     *
     * @param bitmap The bitmap to apply density to
     */
    public static void setDefaultDensity(Bitmap bitmap) {
        // DENSITY_NONE makes the bitmap draw without density scaling.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
    }
}

package com.sonyericsson.album.burst.video;

import android.graphics.Color;

/**
 * Utility methods for color.
 */
class ColorUtils {

    /**
     * BT.601 studio-swing coefficients, scaled by 256, for Y, U and V rows.
     */
    private static final int[][] YUV_MATRIX = new int[][] {
            new int[] { 66, 129, 25 },
            new int[] { -38, -74, 112 },
            new int[] { 112, -94, -18 } };

    /**
     * Convert the color to YUV color space.
     *
     * This method calculate with the BT.601 formula.
     *
     * @param argb the target pixel with ARGB color format.
     * @return array of color with YUV color format.
     */
    public static int[] colorToYuv(int argb) {

        // Alpha is ignored.
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);

        // Adding 128 rounds before the >>8. For example, white gives Y=((220*255+128)>>8)+16=235
        // and U=V=128.
        return new int[] {
                ((YUV_MATRIX[0][0] * r + YUV_MATRIX[0][1] * g + YUV_MATRIX[0][2] * b + 128) >> 8) + 16,
                ((YUV_MATRIX[1][0] * r + YUV_MATRIX[1][1] * g + YUV_MATRIX[1][2] * b + 128) >> 8) + 128,
                ((YUV_MATRIX[2][0] * r + YUV_MATRIX[2][1] * g + YUV_MATRIX[2][2] * b + 128) >> 8) + 128
        };
    }
}

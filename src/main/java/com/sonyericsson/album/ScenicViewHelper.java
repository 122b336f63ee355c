package com.sonyericsson.album;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

/**
 * Helper class for ScenicView.
 */
public final class ScenicViewHelper {

    private ScenicViewHelper() {

    }

    /**
     * Clear color affects glClear, therefore we have to change it to either the background
     * drawable color or the default color if no color drawable background is set.
     *
     * @param background the drawable which could be a Color drawable
     * @param defaultClearColor the default clear color.
     */
    public static void clearColor(final Drawable background, final ArgbColor defaultClearColor) {

        ArgbColor clearColor;
        // Only a ColorDrawable supplies a color. Any other or missing background falls back to the
        // default.
        if (background != null && background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            clearColor = ArgbColor.newInstance(colorDrawable.getColor());
        } else {
            clearColor = defaultClearColor;
        }
        setColor(clearColor);

        // Like every GLES20 call, this needs a current GL context on the calling thread. It clears
        // to the color set just above.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private static void setColor(final ArgbColor clearColor) {
        GLES20.glClearColor(ArgbColor.asFloat(clearColor.R), ArgbColor.asFloat(clearColor.G),
                ArgbColor.asFloat(clearColor.B), ArgbColor.asFloat(clearColor.A));
    }
}

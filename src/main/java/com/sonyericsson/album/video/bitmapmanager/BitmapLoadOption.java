package com.sonyericsson.album.video.bitmapmanager;

/**
 * The size a bitmap is loaded at.
 */
public class BitmapLoadOption {

    private final int mWidth;

    private final int mHeight;

    private BitmapLoadOption(Builder builder) {
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
    }

    /**
     * @return the width of the loaded bitmap in pixels
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return the height of the loaded bitmap in pixels
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Builds a {@link BitmapLoadOption}.
     */
    public static class Builder {

        private final int mWidth;

        private final int mHeight;

        /**
         * @param width the width of the loaded bitmap in pixels
         * @param height the height of the loaded bitmap in pixels
         */
        public Builder(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        /**
         * @return the option
         */
        public BitmapLoadOption build() {
            return new BitmapLoadOption(this);
        }
    }
}

/*
 * Pairs the library's two color modes with Android Bitmap.Config values and converts in both
 * directions.
 */
package com.prirevik.album;

import android.graphics.Bitmap;

public enum ColorMode {

        RGB565(Bitmap.Config.RGB_565),
        RGBA8888(Bitmap.Config.ARGB_8888);

        private Bitmap.Config mBitmapConfig;

        private ColorMode(Bitmap.Config bitmapConfig) {
            mBitmapConfig = bitmapConfig;
        }

        /**
         * Given an Android {@link Bitmap.Config}, get the corresponding ColorMode.
         */
        public static ColorMode getColorMode(Bitmap.Config config) {
            // Any other config, such as ALPHA_8, throws UnsupportedOperationException. A null
            // config throws NullPointerException, because a switch on an enum dereferences its
            // argument.
            switch(config) {
                case RGB_565:
                    return RGB565;
                    case ARGB_8888:
                        return RGBA8888;
                default:
                    throw new UnsupportedOperationException("Unsupported Config: " + config);
            }
        }

        /**
         * Get Android Bitmap Config from a ColorMode.
         */
        public static Bitmap.Config getBitmapConfig(ColorMode ccm) {
            // A null ccm throws NullPointerException here when the field is read.
            if(ccm.mBitmapConfig == null) {
                throw new UnsupportedOperationException("Unsupported ColorMode: " + ccm);
            }
            return ccm.mBitmapConfig;
        }

    }

/*
 * An immutable set of decoding options: target size, rotation, Exif use, box-fit rules, fallback,
 * color mode and a time in microseconds. These objects are created only through the nested
 * Builder, which checks each value before it calls the private constructor. The constructor
 * derives two values once: a packed identifier of rotation, Exif orientation and box-fit flags,
 * and a hash code. Because of this, getIdentifier and hashCode later just return fields. equals
 * compares every option, so instances can serve as keys for cached bitmaps. toString builds its
 * text on the first call and reuses it afterwards.
 */
package com.prirevik.album;

/**
 * Specifies options for a BitmapLoader operation.
 */
public final class BitmapLoaderOptions {

    /**
     * Text cached by toString; null until the first call.
     */
    private String mDescription;

    /**
     * Box-fit flags grouped as a read-only value. Only the enclosing class can create one, and
     * Builder.setBoxFit refuses stretch and crop both true.
     */
    public static final class BoxFit {
        private final boolean stretch;
        private final boolean crop;
        private final boolean scaleSmallImages;

        private BoxFit(boolean stretch, boolean crop, boolean scaleSmallImages) {
            this.stretch = stretch;
            this.crop = crop;
            this.scaleSmallImages = scaleSmallImages;
        }

        public boolean getStretch() {
            return stretch;
        }

        public boolean getCrop() {
            return crop;
        }

        public boolean getScaleSmallImages() {
            return scaleSmallImages;
        }
    }

    private int mWidth = 0;
    private int mHeight = 0;
    private int mRotation = 0;
    private boolean mUseExifOrientation = true;
    private boolean mUseExifThumbnail = true;
    private BoxFit mBoxFit;
    private boolean mUseFallback;
    private ColorMode mColorMode;
    /**
     * Filled in by the constructor and returned as is by hashCode, since no option can change
     * later.
     */
    private int mHashCode = 0;
    private long mTimeUs = 0;
    /**
     * Filled in by the constructor; the initial zero never survives construction.
     */
    private long mIdentifier = 0;

    private BitmapLoaderOptions(
            int width,
            int height,
            int rotation,
            boolean useExifOrientation,
            boolean useExifThumbnail,
            boolean boxFitStretch,
            boolean boxFitCrop,
            boolean boxFitScaleSmallImages,
            boolean useFallback,
            ColorMode colorMode,
            long timeUs) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mUseExifOrientation = useExifOrientation;
        mUseExifThumbnail = useExifThumbnail;
        mBoxFit = new BoxFit(boxFitStretch, boxFitCrop, boxFitScaleSmallImages);
        mUseFallback = useFallback;
        mColorMode = colorMode;
        mTimeUs = timeUs;

        // Packs rotation/90 into the low bits and the flags into bits 8 to 11. Example: rotation
        // 270 with Exif orientation, crop and scale small images on gives 3 | 256 | 1024 | 2048 =
        // 3331. Width, height, color mode, fallback, Exif thumbnail and time are not encoded, so
        // options that differ only in those share an identifier. A negative rotation such as -90
        // gives -1, which already has every bit set, so the flags then leave the identifier
        // unchanged.
        mIdentifier = (long) mRotation / 90;
        mIdentifier = mIdentifier | (mUseExifOrientation ? (1 << 8) : 0);
        mIdentifier = mIdentifier | (mBoxFit.getStretch() ? (1 << 9) : 0);
        mIdentifier = mIdentifier | (mBoxFit.getCrop() ? (1 << 10) : 0);
        mIdentifier = mIdentifier | (mBoxFit.getScaleSmallImages() ? (1 << 11) : 0);

        // Folds the 64-bit identifier into an int by adding its high and low halves; for 3331 the
        // high half is 0, so the hash starts at 3331. The other fields are then mixed in with the
        // usual multiply-by-31 step. mTimeUs is left out, which still gives equal objects equal
        // hashes because equals checks more fields than the hash does.
        int hash = (int) (mIdentifier >>> 32) + (int) (mIdentifier);
        hash = hash * 31 + (mUseExifOrientation ? 1 : 0);
        hash = hash * 31 + (mUseExifThumbnail ? 1 : 0);
        hash = hash * 31 + (mUseFallback ? 1 : 0);
        hash = hash * 31 + mWidth;
        hash = hash * 31 + mHeight;
        // A color mode set to null through Builder.setColorMode makes this throw
        // NullPointerException, so build() fails.
        hash = hash * 31 + mColorMode.hashCode();

        mHashCode = hash;
    }

    public BoxFit getBoxFit() {
        return mBoxFit;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    public final int getRotation() {
        return mRotation;
    }

    public final boolean getUseExifOrientation() {
        return mUseExifOrientation;
    }

    public final boolean getUseExifThumbnail() {
        return mUseExifThumbnail;
    }

    public boolean getUseFallback() {
        return mUseFallback;
    }

    public ColorMode getColorMode() {
        return mColorMode;
    }

    public long getTimeUs() {
        return mTimeUs;
    }

    /**
     * An identifier that encodes the rotation, the Exif orientation setting
     * and the box fit settings of this BitmapLoaderOptions.
     */
    public long getIdentifier() {
        return mIdentifier;
    }

    @Override
    public final int hashCode() {
        return mHashCode;
    }

    @Override
    public final boolean equals(Object obj) {
        final boolean result;
        if (obj instanceof BitmapLoaderOptions) {
            final BitmapLoaderOptions options = (BitmapLoaderOptions) obj;
            // Checks every option, including the time that the hash skips. Color modes are enum
            // constants, so == is enough. A null or foreign obj fails instanceof and yields false.
            result = (getWidth() == options.getWidth() &&
                    getHeight() == options.getHeight() &&
                    getRotation() == options.getRotation() &&
                    getUseExifOrientation() == options.getUseExifOrientation() &&
                    getUseExifThumbnail() == options.getUseExifThumbnail() &&
                    getUseFallback() == options.getUseFallback() &&
                    getColorMode() == options.getColorMode() &&
                    getTimeUs() == options.getTimeUs() &&
                    getBoxFit().getStretch() == options.getBoxFit().getStretch() &&
                    getBoxFit().getCrop() == options.getBoxFit().getCrop() &&
                    getBoxFit().getScaleSmallImages() == options.getBoxFit().getScaleSmallImages());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
    	// Rotation is listed only when non-zero, and each flag only when true. Example: 320x240
    	// built with builder defaults gives "BitmapLoaderOptions [320 x 240, RGB565, scale small
    	// images, use Exif orientation, use Exif thumbnail]".
    	if(mDescription == null) {
    		StringBuffer sb = new StringBuffer("BitmapLoaderOptions [");
    		sb.append(mWidth).append(" x ").append(mHeight);
    		sb.append(", ").append(mColorMode.toString());
    		if(mRotation != 0) {
    		    sb.append(", rotate ").append(mRotation);
    		}
    		if(mBoxFit.getStretch()) {
    			sb.append(", stretch");
    		}
    		if(mBoxFit.getCrop()) {
    			sb.append(", crop");
    		}
    		if(mBoxFit.getScaleSmallImages()) {
    			sb.append(", scale small images");
    		}
    		if(mUseFallback) {
    		    sb.append(", using fallback");
    		}
            if(mUseExifOrientation) {
                sb.append(", use Exif orientation");
            }
            if(mUseExifThumbnail) {
                sb.append(", use Exif thumbnail");
            }
	    	sb.append("]");
	    	mDescription = sb.toString();
    	}
    	return mDescription;
    }

    /**
     * Starts from defaults (no rotation, Exif orientation and thumbnail on, scale small images on,
     * RGB565, time 0) and checks values in its setters. Any instance that reaches the constructor
     * therefore has a positive size, a rotation that is a multiple of 90, and not both stretch and
     * crop.
     */
    public static class Builder {

        private int mWidth;
        private int mHeight;
        private int mRotation = 0;
        private boolean mUseExifOrientation = true;
        private boolean mUseExifThumbnail = true;
        private boolean mBoxStretch = false;
        private boolean mBoxCrop = false;
        private boolean mBoxScaleSmallImages = true;
        private boolean mUseFallback = false;
        private ColorMode mColorMode = ColorMode.RGB565;
        private long mTimeUs = 0;

        public Builder(int width, int height) {
            setDimensions(width, height);
        }

        /**
         * Copies every option through the setters, so the copy passes the same checks. It is a way
         * to derive a variant, e.g. new Builder(opts).setRotation(90).build().
         */
        public Builder(BitmapLoaderOptions options) {
            setDimensions(options.getWidth(), options.getHeight());
            setRotation(options.getRotation());
            setUseExifOrientation(options.getUseExifOrientation());
            setUseExifThumbnail(options.getUseExifThumbnail());
            BoxFit boxFit = options.getBoxFit();
            setBoxFit(boxFit.getStretch(), boxFit.getCrop(), boxFit.getScaleSmallImages());
            setUseFallback(options.getUseFallback());
            setColorMode(options.getColorMode());
            setTimeUs(options.getTimeUs());
        }

        /**
         * Zero or negative values, e.g. (0, 480), throw IllegalArgumentException before any field
         * is assigned, so a failed call leaves the earlier size in place.
         */
        public Builder setDimensions(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Width and height must be positive (was " + width + ", " + height + ")");
            }
            mWidth = width;
            mHeight = height;
            return this;
        }

        /**
         * Stretch and crop exclude each other; scale small images can be combined with either.
         */
        public Builder setBoxFit(boolean boxStretch, boolean boxCrop, boolean boxScaleSmallImages) {
            if(boxStretch && boxCrop) {
                throw new IllegalArgumentException("Both stretch and crop was set to true in BoxFit");
            }
            mBoxStretch = boxStretch;
            mBoxCrop = boxCrop;
            mBoxScaleSmallImages = boxScaleSmallImages;
            return this;
        }

        /**
         * Accepts any multiple of 90, including values past 360 and negative ones; Java's % keeps
         * the sign, so -90 % 90 is 0 and passes.
         */
        public Builder setRotation(int rotation) {
            if (rotation % 90 != 0) {
                throw new IllegalArgumentException("Rotation must be a multiple of 90");
            }
            mRotation = rotation;
            return this;
        }

        public Builder setUseExifOrientation(boolean useExifOrientation) {
            mUseExifOrientation = useExifOrientation;
            return this;
        }

        public Builder setUseExifThumbnail(boolean useExifThumbnail) {
            mUseExifThumbnail = useExifThumbnail;
            return this;
        }

        public Builder setUseFallback(boolean useFallback) {
            mUseFallback = useFallback;
            return this;
        }

        public Builder setColorMode(ColorMode colorMode) {
            mColorMode = colorMode;
            return this;
        }

        public Builder setTimeUs(long timeUs) {
            mTimeUs = timeUs;
            return this;
        }

        /**
         * Each call makes a new instance, so changing the builder afterwards does not affect
         * options already built.
         */
        public BitmapLoaderOptions build() {
            BitmapLoaderOptions options = new BitmapLoaderOptions(
                    mWidth,
                    mHeight,
                    mRotation,
                    mUseExifOrientation,
                    mUseExifThumbnail,
                    mBoxStretch,
                    mBoxCrop,
                    mBoxScaleSmallImages,
                    mUseFallback,
                    mColorMode,
                    mTimeUs);
            return options;
        }

    }

}

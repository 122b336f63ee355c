package com.sonyericsson.album.video.bitmapmanager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * ImageViewController is custom BitmapManager callback that display asynchronously loaded bitmap
 * into ImageView.
 */
public class ImageViewController extends BitmapManager.Callback {

    /**
     * The view is held weakly, so a pending load does not keep it alive. A collected view drops
     * the result.
     */
    private final WeakReference<ImageView> mImageViewRef;

    private final long mTagNum;

    /**
     * A process-wide counter starting at 1. Each controller takes the next value.
     */
    private static long sTagIdSeed = 1;

    private final boolean mSetImageAsBackground;

    private final Drawable mDefaultImage;

    private final int mBgColor;

    /**
     * -1 means no background colour. Only values above it are applied.
     */
    private static final int BG_COLOR_NONE = -1;

    private final Resources mResources;

    /**
     * Constructor.
     *
     * @param resources reference of {@link Resources}
     * @param imageView reference of {@link ImageView}
     * @param setImageAsBackground Pass true to treat the image as BackgroundImage.
     * @param bgColor Resource ID of background color.
     * @param defaultImage Image to be set as background when loading fails.
     */
    public ImageViewController(Resources resources, ImageView imageView,
            boolean setImageAsBackground, int bgColor, Drawable defaultImage) {
        if (resources == null || imageView == null) {
            throw new IllegalArgumentException("invalid parameters");
        }
        mResources = resources;
        // The view's tag is overwritten with this number. A newer controller for the same view
        // makes this one stale, and its result is then ignored.
        mTagNum = sTagIdSeed++;
        imageView.setTag(mTagNum);
        mImageViewRef = new WeakReference<>(imageView);
        mBgColor = bgColor;
        mSetImageAsBackground = setImageAsBackground;
        mDefaultImage = defaultImage;
    }

    /**
     * Constructor.
     *
     * @param resources reference of {@link Resources}
     * @param imageView reference of {@link ImageView}
     */
    public ImageViewController(Resources resources, ImageView imageView) {
        this(resources, imageView, false, BG_COLOR_NONE, null);
    }

    /**
     * Constructor.
     *
     * @param resources reference of {@link Resources}
     * @param imageView reference of {@link ImageView}
     * @param bgColor Resource ID of background color.
     */
    public ImageViewController(Resources resources, ImageView imageView, int bgColor) {
        this(resources, imageView, false, bgColor, null);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        final ImageView imageView = mImageViewRef.get();
        if (imageView == null) {
            return;
        }
        // A failed or recycled bitmap shows the default image, if any, as background. It is
        // applied before the tag check.
        if (bitmap == null || bitmap.isRecycled()) {
            if (mDefaultImage != null) {
                imageView.setBackground(mDefaultImage);
            }
            return;
        }
        // The view's tag must be a Long or null, otherwise this cast throws.
        Long tagAtLoaded = (Long)imageView.getTag();

        // check loading request has been unlinked
        if (tagAtLoaded == null || tagAtLoaded != mTagNum) {
            return;
        }

        if (!mSetImageAsBackground) {
            imageView.setImageBitmap(bitmap);
            // Applied only in image mode. Background mode ignores mBgColor.
            if (mBgColor > BG_COLOR_NONE) {
                imageView.setBackgroundResource(mBgColor);
            }
        } else {
            imageView.setBackground(new BitmapDrawable(mResources, bitmap));
        }
    }
}

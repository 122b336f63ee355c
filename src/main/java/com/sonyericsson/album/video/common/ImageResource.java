package com.sonyericsson.album.video.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * ImageResource represent an image, which can be an image resource or a media URI.
 */
public class ImageResource implements Parcelable {

    private final int mResourceId;

    private final String mUri;

    private final int mDefaultImageResourceId;

    private final String mPackageName;

    private final float mScaleRate;

    private int mWidth;

    private int mHeight;

    /**
     * Width, height and the default image id take the Builder values. The Builder starts them at
     * -1.
     */
    private ImageResource(Builder builder) {
        mResourceId = builder.mResourceId;
        mUri = builder.mUri;
        mDefaultImageResourceId = builder.mDefaultImageResourceId;
        mPackageName = builder.mPackageName;
        mScaleRate = builder.mScaleRate;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any change must be made
     * in both places.
     */
    private ImageResource(Parcel in) {
        mResourceId = in.readInt();
        mUri = in.readString();
        mDefaultImageResourceId = in.readInt();
        mPackageName = in.readString();
        mScaleRate = in.readFloat();
        mWidth = in.readInt();
        mHeight = in.readInt();
    }

    /**
     * Get the resource id of the image.
     *
     * @return The image resource id, or -1 if the resource id is not set
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * Get the media uri of the image.
     *
     * @return The image media uri, or null if the media uri is not set
     */
    public String getUri() {
        return mUri;
    }

    /**
     * get the application icon of the image.
     *
     * @return The application icon of the image, null if the this value is not set.
     */
    public String getApplicationIcon() {
        // Returns the package name that was stored with setApplicationIcon, not an icon object.
        return mPackageName;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeInt(mResourceId);
        dest.writeString(mUri);
        dest.writeInt(mDefaultImageResourceId);
        dest.writeString(mPackageName);
        dest.writeFloat(mScaleRate);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    /**
     * Get the scale rate of the image.
     *
     * @return The scale rate of the image.
     */
    public float getScaleRate() {
        return mScaleRate;
    }

    /**
     * Check if image resource is empty.
     *
     * @return true if image resource is empty.
     */
    public boolean isEmpty() {
        // if all resource is current is empty return true.
        return mResourceId <= 0 && TextUtils.isEmpty(mUri)
                && TextUtils.isEmpty(mPackageName);
    }

    /**
     * Parcelable requires a public static field named CREATOR to rebuild instances.
     */
    public static final Creator<ImageResource> CREATOR = new Creator<ImageResource>() {

        @Override
        public ImageResource createFromParcel(Parcel source) {
            return new ImageResource(source);
        }

        @Override
        public ImageResource[] newArray(int size) {
            return new ImageResource[size];
        }

    };

    /**
     * ImageResource.Builder builder for class ImageResource.
     */
    public static class Builder {

        private int mResourceId;

        private String mUri;

        private String mPackageName;

        private int mDefaultImageResourceId;

        private float mScaleRate;

        private int mWidth;

        private int mHeight;

        /**
         * Construct of class ImageResource.Builder.
         */
        public Builder() {
            // -1 marks ids and sizes as unset. The scale defaults to 1.0f.
            mResourceId = -1;
            mDefaultImageResourceId = -1;
            mScaleRate = 1.0f;
            mWidth = -1;
            mHeight = -1;
        }

        /**
         * Set the resource id of the image.
         *
         * @param resourceId The resource of the image
         * @return ImageResource.Builder
         */
        public Builder setImageResId(int resourceId) {
            this.mResourceId = resourceId;
            return this;
        }

        /**
         * Set the media uri of the image.
         *
         * @param uri The uri of the image
         * @return ImageResource.Builder
         */
        public Builder setImageUri(String uri) {
            this.mUri = uri;
            return this;
        }

        /**
         * Set the application icon of of the image.
         *
         * @param packageName The package name of the application
         * @return ImageResource.Builder
         */
        public Builder setApplicationIcon(String packageName) {
            this.mPackageName = packageName;
            return this;
        }

        /**
         * Set the scale rate of the image.
         *
         * @param scaleRate The scale rate
         * @return ImageResource.Builder
         */
        public Builder setScaleRate(float scaleRate) {
            this.mScaleRate = scaleRate;
            return this;
        }

        /**
         * Build a ImageResource instance.
         *
         * @return ImageResource
         */
        public ImageResource build() {
            return new ImageResource(this);
        }
    }
}

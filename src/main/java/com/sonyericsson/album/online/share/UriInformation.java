package com.sonyericsson.album.online.share;

/**
 * Value object containing the data for the Share framework.
 */
public class UriInformation {
    /**
     * Immutable snapshot of one item read by UriParser. When the source row is missing, strings
     * are empty and numbers are 0.
     */
    private final Provider mProvider;
    /**
     * Holds the value of the provider's data column, such as the image url for SOCIAL_CLOUD or the
     * DATA column for VIDEO_THUMB. The cache requests load from this value, not from the share
     * uri.
     */
    private final String mData;
    private final String mMimeType;
    private final String mDisplayName;
    private final String mCacheKey;
    private final long mSize;
    private final long mId;
    private final long mDateTaken;
    private final int mWidth;
    private final int mHeight;
    private final double mLatitude;
    private final double mLongitude;
    /**
     * Taken from the thumb orientation column when the provider defines one, otherwise from the
     * orientation column.
     */
    private final long mOrientation;

    /**
     * CTOR.
     *
     * @param data The data.
     * @param mimeType The mime type.
     * @param cacheKey The cache key.
     * @param displayName The display name.
     * @param size The size.
     * @param provider The provider.
     * @param id The id.
     * @param dateTaken The date when the content was taken.
     * @param width The width (px).
     * @param height The height (px);
     * @param latitude The latitude.
     * @param longitude The longitude.
     * @param orientation The orientation.
     */
    public UriInformation(String data,
            String mimeType,
            String cacheKey,
            String displayName,
            long size,
            Provider provider,
            long id,
            long dateTaken,
            int width,
            int height,
            double latitude,
            double longitude,
            long orientation) {
        mData = data;
        mMimeType = mimeType;
        mCacheKey = cacheKey;
        mDisplayName = displayName;
        mSize = size;
        mProvider = provider;
        mId = id;
        mDateTaken = dateTaken;
        mWidth = width;
        mHeight = height;
        mLatitude = latitude;
        mLongitude = longitude;
        mOrientation = orientation;
    }

    @Override
    public String toString() {
        return "UriInformation : Provider : " + mProvider
                + "  Data : " + mData + "  MimeType : " + mMimeType
                + "  Size : " + mSize
                + "  CacheKey : " + mCacheKey
                + "  DisplayName : " + mDisplayName
                + "  Id : " + mId + "  DateTaken : " + mDateTaken
                + "  Width : " + mWidth + "  Height : " + mHeight
                + "  Latitude : " + mLatitude + "  Longitude : " + mLongitude
                + "  Orientation : " + mOrientation;

    }

    public String getData() {
        return mData;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getSize() {
        return mSize;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Supplies the _ID column of the share cursor.
     */
    public long getImageId() {
        return mId;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getOrientation() {
        return mOrientation;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public String getCacheKey() {
        return mCacheKey;
    }
}

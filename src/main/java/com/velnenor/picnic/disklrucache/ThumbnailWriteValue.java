/*
 * Carries everything a thumbnail write needs in one mutable object. That covers the source uri and
 * key, the target quality and thumbnail size, and the source image's own dimensions, MIME type and
 * metadata. reset() assigns all nine fields at once, and the full constructor delegates to it, so
 * both paths fill the object the same way and an instance can be refilled for the next write.
 */
package com.velnenor.picnic.disklrucache;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Class representing metadata of writable thumbnails.
 * <p>
 * It is passed to the WritableThumbnailArea implementation and contains
 * the identifiers of the object to write, along with source metadata.
 * </p>
 */
public class ThumbnailWriteValue {

    private String mUri;
    private String mKey;
    private int mWidth;
    private int mHeight;
    /**
     * These are the dimensions of the source image, kept apart from mWidth and mHeight, which
     * describe the thumbnail itself.
     */
    private int mSourceWidth;
    private int mSourceHeight;
    private String mSourceMimeType;
    private Map<String, String> mSourceMetadata;
    private Bitmap.Config mQuality;

    /**
     * Leaves the references null and the sizes 0 until reset() is called.
     */
    public ThumbnailWriteValue() {
    }

    public ThumbnailWriteValue(String uri, String key, Bitmap.Config quality,
            int width, int height, Map<String, String> sourceMetadata,
            int sourceWidth, int sourceHeight, String sourceMime) {

        reset(uri, key, quality, width, height, sourceMetadata, sourceWidth, sourceHeight, sourceMime);
    }

    /**
     * The parameter order differs from the field order: quality comes third and the source MIME
     * type last, so callers must match this order.
     */
    public void reset(String uri, String key, Bitmap.Config quality, int width,
            int height, Map<String, String> sourceMetadata, int sourceWidth,
            int sourceHeight, String sourceMimeType) {

        mUri = uri;
        mKey = key;
        mWidth = width;
        mHeight = height;
        // The map is stored by reference, so later changes made through the caller's map show up
        // in getSourceMetadata().
        mSourceMetadata = sourceMetadata;
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
        mSourceMimeType = sourceMimeType;
        mQuality = quality;
    }

    public String getUri() {
        return mUri;
    }

    public String getKey() {
        return mKey;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getSourceWidth() {
        return mSourceWidth;
    }

    public int getSourceHeight() {
        return mSourceHeight;
    }

    public Map<String, String> getSourceMetadata() {
        return mSourceMetadata;
    }

    public String getSourceMimeType() {
        return mSourceMimeType;
    }

    public Bitmap.Config getQuality() {
        return mQuality;
    }
}

package com.sonyericsson.album.online.plugins.flickr.model;

/**
 * Entity type representing a photo sizes in Flickr website.
 */
public class FlickrPhotoSizes extends FlickrObject {

    public static final String ORIGINAL_SIZE_LABEL = "Original";

    public static final String SQUARE_SIZE_LABEL = "Square";

    public static final String THUMBNAIL_SIZE_LABEL = "Thumbnail";

    public static final String LARGE_SQUARE_SIZE_LABEL = "Large Square";

    public static final String SITE_MP4_SIZE = "Site MP4";

    public static final String HD_MP4_SIZE = "";

    public static final String MOBILE_MP4_SIZE = "Mobile MP4";

    public static final String LABEL_PARAM = "label";

    public static final String SOURCE_URL_PARAM = "source";

    public static final String MEDIA_TYPE = "media";

    public static final String IMAGE_WIDTH = "width";

    public static final String IMAGE_HEIGHT = "height";

    /**
     * The name of a photo size.
     */
    public String label;

    /**
     * The URL to the photo in this size.
     */
    public String imageUrl;

    /**
     * Width of the photo.
     */
    public String imageWidth;

    /**
     * Height of the photo.
     */
    public String imageHeight;

    /**
     * Mediatype of the photo.
     */
    public String media;

    @Override
    public String toString() {
        return "FlickrPhotoSizes [label=" + label + ", imageUrl=" + imageUrl + ", imageWidth="
                + imageWidth + ", imageHeight=" + imageHeight + ", media=" + media + "]";
    }
}

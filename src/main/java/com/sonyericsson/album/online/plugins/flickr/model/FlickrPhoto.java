/*
 * Holds one Flickr photo or video in public fields, with constants naming the response parameters
 * they correspond to, including one name per image size URL. Unlike FlickrAlbum it builds no URLs:
 * imageUrl and imageThumbUrl are plain string fields, and sizes and dates are kept as text.
 * toString() prints most fields for logging.
 */
package com.sonyericsson.album.online.plugins.flickr.model;

/**
 * Entity type representing a photo in Flickr website.
 */
public class FlickrPhoto extends FlickrObject {

    public static final String ID_PARAM = "";

    /**
     * Differs from FlickrAlbum.PRIMARY_PARAM, so each class's own constant must be used for its
     * primary field.
     */
    public static final String PRIMARY_PARAM = "isprimary";

    public static final String SECRET_PARAM = "secret";

    public static final String SERVER_PARAM = "server";

    public static final String FARM_PARAM = "farm";

    public static final String TITLE_PARAM = "title";

    /**
     * Visibility flag names; this class has no fields holding them.
     */
    public static final String IS_PUBLIC_PARAM = "ispublic";

    public static final String IS_FRIEND_PARAM = "isfriend";

    public static final String IS_FAMILY_PARAM = "isfamily";

    public static final String OWNER_PARAM = "owner";

    /**
     * Width and height map to string fields, so no number parsing happens in this class.
     */
    public static final String IMAGE_WIDTH = "width";

    public static final String IMAGE_HEIGHT = "height";

    public static final String DATE_CREATED_PARAM = "datetaken";

    public static final String DATE_UPLOAD_PARAM = "dateupload";

    public static final String MEDIA_TYPE = "media";

    /**
     * License is the only response value here, besides farm and videos, that is stored as an int.
     */
    public static final String LICENSE = "license";

    /**
     * Name of the default-size URL parameter; the size-specific names follow.
     */
    public static final String DEFAULT_IMAGE_URL_PARAM = "url";

    public static final String SQUARE_URL_PARAM = "";

    public static final String LARGE_SQUARE_URL_PARAM = "";

    public static final String THUMBNAIL_URL_PARAM = "";

    public static final String SMALL_URL_PARAM = "";

    public static final String SMALL_320_URL_PARAM = "";

    public static final String MEDIUM_URL_PARAM = "";

    public static final String MEDIUM_640_URL_PARAM = "";

    public static final String MEDIUM_800_URL_PARAM = "";

    public static final String LARGE_URL_PARAM = "";
    
    public static final String LARGE_1600_URL_PARAM = "";
    
    public static final String LARGE_2048_URL_PARAM = "";

    /**
     * The id of the photo.
     */
    public String id;

    /**
     * primary.
     */
    public String primary;

    /**
     * secret.
     */
    public String secret;

    /**
     * server.
     */
    public String server;

    /**
     * farm.
     */
    public int farm;

    /**
     * videos.
     */
    public int videos;

    /**
     * title.
     */
    public String title;

    /**
     * The datetaken for photo
     */
    public String dateTaken;

    /**
     * The dateupload for photo.
     */
    public String dateUpload;

    /**
     * owner.
     */
    public String owner;

    /**
     * ownerName.
     */
    public String ownerName = "";

    /**
     * OwnerThumb.
     */
    public String ownerThumb = "";

    /**
     * The URL to the default size photo.
     */
    public String imageUrl;

    /**
     * The URL to the thumbnail of the photo.
     */
    public String imageThumbUrl;

    /**
     * Height of the photo.
     */
    public String imageHeight;

    /**
     * Width of the photo.
     */
    public String imageWidth;

    /**
     * Mediatype of the photo.
     */
    public String media;

    /**
     * The license code of the photo.
     */
    public int license;

    @Override
    public String toString() {
        // Prints under the label FlickrPhotos and leaves out owner, ownerName and ownerThumb; null
        // fields print as null.
        return "FlickrPhotos [id=" + id + ", primary=" + primary + ", secret=" + secret
                + ", server=" + server + ", farm=" + farm + ", videos=" + videos
                + ", title=" + title + ", dateTaken=" + dateTaken + ", dateUpload=" + dateUpload
                + ", imageUrl=" + imageUrl + ", imageThumbUrl=" + imageThumbUrl
                + ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight
                + ", media=" + media + ", license=" + license + "]";
    }
}

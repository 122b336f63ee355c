/*
 * Holds one Flickr photo set in public fields, with constants naming the response parameter for
 * each field. toString() writes one name-separator-value line per field using FlickrObject's
 * separator and newline. getAlbumCover() turns the farm, server, primary and secret fields into a
 * cover image URL through UrlUtils.
 */
package com.sonyericsson.album.online.plugins.flickr.model;

import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;

public class FlickrAlbum extends FlickrObject {

    public static final String ID_PARAM = "";

    /**
     * The primary field feeds getAlbumCover() together with farm, server and secret.
     */
    public static final String PRIMARY_PARAM = "primary";

    public static final String SECRET_PARAM = "secret";

    public static final String SERVER_PARAM = "server";

    public static final String FARM_PARAM = "farm";

    /**
     * The photo count is kept as a string, while the video count uses an int field.
     */
    public static final String PHOTOS_PARAM = "photos";

    public static final String VIDEOS_PARAM = "videos";

    public static final String TITLE_PARAM = "title";

    public static final String DESCRIPTION_PARAM = "description";

    /**
     * Interstitial, visibility and can-comment values are held as int fields.
     */
    public static final String NEEDS_INTERSTITIAL_PARAM = "needs_interstitial";

    public static final String VISIBILITY_PARAM = "visibility_can_see_set";

    /**
     * View and comment counts are strings, so no number parsing happens in this class.
     */
    public static final String COUNT_VIEWS_PARAM = "count_views";

    public static final String COUNT_COMMENTS_PARAM = "count_comments";

    public static final String CAN_COMMENT_PARAM = "can_comment";

    /**
     * Creation and update dates stay as strings, with no parsing or formatting here.
     */
    public static final String DATE_CREATE_PARAM = "date_create";

    public static final String DATE_UPDATE_PARAM = "date_update";

    public static final String NEW_ALBUM_ID = "new_album";

    /**
     * id.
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
     * photos.
     */
    public String photos;

    /**
     * videos.
     */
    public int videos;

    /**
     * title.
     */
    public String title;

    /**
     * description.
     */
    public String description;

    /**
     * needsInterstitial.
     */
    public int needsInterstitial;

    /**
     * visibility.
     */
    public int visibility;

    /**
     * countViews.
     */
    public String countViews;

    /**
     * countComments.
     */
    public String countComments;

    /**
     * canComment.
     */
    public int canComment;

    /**
     * dateCreate.
     */
    public String dateCreate;

    /**
     * dateUpdate.
     */
    public String dateUpdate;


    @Override
    public String toString() {
        // Lines follow a fixed order; null strings print as null and ints as digits, so farm 5
        // gives the line farm: 5 followed by a newline.
        StringBuffer sb = new StringBuffer();
        sb.append(ID_PARAM).append(PARAM_VALUE_SEPARATOR).append(id).append(NEWLINE);
        sb.append(PRIMARY_PARAM).append(PARAM_VALUE_SEPARATOR).append(primary).append(NEWLINE);
        sb.append(SECRET_PARAM).append(PARAM_VALUE_SEPARATOR).append(secret).append(NEWLINE);
        sb.append(SERVER_PARAM).append(PARAM_VALUE_SEPARATOR).append(server).append(NEWLINE);
        sb.append(FARM_PARAM).append(PARAM_VALUE_SEPARATOR).append(farm).append(NEWLINE);
        sb.append(PHOTOS_PARAM).append(PARAM_VALUE_SEPARATOR).append(photos).append(NEWLINE);
        sb.append(VIDEOS_PARAM).append(PARAM_VALUE_SEPARATOR).append(videos).append(NEWLINE);
        sb.append(TITLE_PARAM).append(PARAM_VALUE_SEPARATOR).append(title).append(NEWLINE);
        sb.append(DESCRIPTION_PARAM).append(PARAM_VALUE_SEPARATOR).append(description).append(
                NEWLINE);
        sb.append(NEEDS_INTERSTITIAL_PARAM).append(PARAM_VALUE_SEPARATOR).append(
                needsInterstitial).append(NEWLINE);
        sb.append(VISIBILITY_PARAM).append(PARAM_VALUE_SEPARATOR).append(visibility).append(NEWLINE);
        sb.append(COUNT_VIEWS_PARAM).append(PARAM_VALUE_SEPARATOR).append(countViews).append(NEWLINE);
        sb.append(COUNT_COMMENTS_PARAM).append(PARAM_VALUE_SEPARATOR).append(countComments).append(NEWLINE);
        sb.append(CAN_COMMENT_PARAM).append(PARAM_VALUE_SEPARATOR).append(canComment).append(NEWLINE);
        sb.append(DATE_CREATE_PARAM).append(PARAM_VALUE_SEPARATOR).append(dateCreate).append(NEWLINE);
        sb.append(DATE_UPDATE_PARAM).append(PARAM_VALUE_SEPARATOR).append(dateUpdate).append(NEWLINE);
        return sb.toString();
    }

    /**
     * Converts the int farm to text for UrlUtils; null server, primary or secret values are passed
     * along unchanged, so the result depends on how UrlUtils treats them.
     */
    public String getAlbumCover() {
        return UrlUtils.buildImageUrl(Integer.toString(farm), server, primary, secret, ""
                + "");
    }

}

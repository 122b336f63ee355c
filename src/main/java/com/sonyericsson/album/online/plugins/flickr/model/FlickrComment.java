/*
 * Plain holder for one Flickr comment: public fields for id, author, date, text and author icon
 * location, constants naming their response parameters, and a toString() that prints all eight
 * fields.
 */
package com.sonyericsson.album.online.plugins.flickr.model;

public class FlickrComment {

    public static final String COMMENT_ID_PARAM = "";

    public static final String COMMENT_AUTHOR_ID_PARAM = "author";

    public static final String COMMENT_AUTHOR_NAME_PARAM = "authorname";

    public static final String COMMENT_DATE_PARAM = "datecreate";

    /**
     * Same literal as FlickrObject.CONTENT_PARAM, repeated because this class does not extend
     * FlickrObject.
     */
    public static final String COMMENT_CONTENT_PARAM = "_content";

    public static final String COMMENT_ICON_SERVER_PARAM = "iconserver";

    /**
     * Icon server and farm are strings here, whereas FlickrAlbum keeps farm as an int.
     */
    public static final String COMMENT_ICON_FARM_PARAM = "iconfarm";

    /**
     * id.
     */
    public String id;

    /**
     * authorId.
     */
    public String authorId;

    /**
     * authorName.
     */
    public String authorName;

    /**
     * date.
     */
    public String date;

    /**
     * content.
     */
    public String content;

    /**
     * authorThumb.
     */
    public String authorThumb;

    /**
     * iconServer.
     */
    public String iconServer;

    /**
     * iconFarm.
     */
    public String iconFarm;

    @Override
    public String toString() {
        return "FlickrComment [id=" + id + ", authorId=" + authorId + ", authorName=" + authorName
                + ", date=" + date + ", content=" + content + ", authorThumb="
                + authorThumb + ", iconServer=" + iconServer + ", iconFarm=" + iconFarm
                + "]";
    }
}

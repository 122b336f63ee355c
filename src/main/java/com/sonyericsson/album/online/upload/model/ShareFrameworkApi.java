package com.sonyericsson.album.online.upload.model;

import com.sonyericsson.album.online.SocialEngineUriBuilder;

/**
 * The Share Framework API for SocialEngine.
 */
public interface ShareFrameworkApi {

    public static final String SHARE_PATH_SEGMENT = "share";

    /**
     * The plugin uri with the "share" segment appended. The resource uris below are built by
     * appending a path segment to this string.
     */
    public static final String SHARE_BASE_URI
            = SocialEngineUriBuilder.getPluginUri("com.velnenor.socialengine.plugins.playmemories")
            .buildUpon()
            .appendEncodedPath(SHARE_PATH_SEGMENT)
            .toString();

    /**
     * This is plain string concatenation, so PATH_SEGMENT must keep its leading slash for the
     * result to end in share/albums.
     */
    public static final String SHARE_ALBUMS_URI = SHARE_BASE_URI + Albums.PATH_SEGMENT;

    public static final String SHARE_IMAGE_URI = SHARE_BASE_URI + Image.PATH_SEGMENT;

    public interface Albums {

        /**
         * The path segment to append to base uri to access albums.
         */
        public static final String PATH_SEGMENT = "/albums";

        /**
         * Query parameter to specify the album id for which to share an image.
         */
        public static final String QUERY_PARAM_ALBUMS_ID = "album_id";

        /**
         * createAlbum writes TITLE and DESCRIPTION through these constants. addAlbumsToList reads
         * the same columns by literal name, so a rename has to match in both places.
         */
        public interface Columns {

            public static final String ID = "_id";

            public static final String TITLE = "title";

            public static final String DESCRIPTION = "description";

        }
    }

    public interface Image {

        /**
         * The path segment to append to base uri to share image(s).
         */
        public static final String PATH_SEGMENT = "/image";

        /**
         * shareImages uses this only for multi upload, passing the url as a query parameter. A
         * single upload sends IMAGE_URL in the content values instead.
         */
        public static final String QUERY_PARAM_IMAGE = "images";

        public interface Columns {

            /**
             * Column identifying image url, only used when inserting a single image over this
             * provider. When bulk inserting you should not set this column.
             */
            public static final String IMAGE_URL = "image_url";

            /**
             * A list of images to insert into the SE bulk insert.
             */
            public static final String IMAGES = "images";

            /**
             * A list of users on the same service to target as share destination.
             */
            public static final String TO_USERS = "to_users";

        }
    }

}

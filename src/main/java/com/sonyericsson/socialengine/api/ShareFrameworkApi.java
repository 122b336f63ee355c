package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.OnlineTable;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.QueryParam;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;
import com.sonyericsson.socialengine.api.metadata.Types;

/**
 * Defines the Share Framework API.
 * <p/>
 * Paths are declared as string constants annotated with {@link Path}. The root path of the
 * API is additionally marked with {@link RootPath}. The `table` field of a {@link Path}
 * names the annotated class that defines the child paths, columns and parameters of the path.
 */
@Api
public interface ShareFrameworkApi {

    /**
     * URI for the share framework
     */
    @Path(table = Share.class,
            fromApiVersion = 2,
            operations = Path.NO_OPERATION,
            cardinality = Path.ONE)
    @RootPath(api = ShareFrameworkApi.class)
    String SHARE = "share";

    /**
     * The Share root path definition
     */
    @Table
    public interface Share {
        /**
         * Service uri constant
         */
        @Path(table = Service.class,
                fromApiVersion = 3,
                operations = Path.QUERY | Path.UPDATE,
                cardinality = Path.ONE)
        String SERVICE = "service";

        /**
         * User uri constant
         */
        @Path(table = User.class,
                fromApiVersion = 2,
                operations = Path.QUERY,
                cardinality = Path.ONE)
        String ME = "me";

        /**
         * Video uri constant
         */
        @Path(table = Video.class,
                fromApiVersion = 3,
                operations = Path.INSERT,
                cardinality = Path.ONE)
        String VIDEO = "video";

        /**
         * Music uri constant
         */
        @Path(table = Music.class,
                fromApiVersion = 3,
                operations = Path.INSERT,
                cardinality = Path.ONE)
        String MUSIC = "music";

        /**
         * Image uri constant
         */
        @Path(table = Image.class,
                fromApiVersion = 2,
                operations = Path.INSERT,
                cardinality = Path.ONE)
        String IMAGE = "image";

        /**
         * Users uri constant
         */
        @Path(table = User.class,
                fromApiVersion = 2,
                operations = Path.QUERY,
                cardinality = Path.MANY)
        String USERS = "users";

        /**
         * Albums uri constant
         */
        @Path(table = Album.class,
                fromApiVersion = 2,
                operations = Path.QUERY | Path.INSERT,
                cardinality = Path.MANY)
        String ALBUMS = "albums";

        /**
         * Location uri constant
         */
        @Path(table = Location.class,
                fromApiVersion = 2,
                operations = Path.QUERY,
                cardinality = Path.ONE)
        String LOCACTIONS = "locations";

        /**
         * Audience uri constant
         */
        @Path(table = Audience.class,
                fromApiVersion = 3,
                operations = Path.QUERY,
                cardinality = Path.MANY)
        String AUDIENCE = "audience";

        /**
         * Default album uri constant
         */
        @Path(table = Album.class,
                fromApiVersion = 3,
                operations = Path.QUERY,
                cardinality = Path.ONE)
        String DEFAULT_ALBUM = "default_album";

        /**
         * Default audience uri constant
         */
        @Path(table = Audience.class,
                fromApiVersion = 3,
                operations = Path.QUERY,
                cardinality = Path.ONE)
        String DEFAULT_AUDIENCE = "default_audience";

        /**
         * Service paths definition
         */
        @Table
        interface Service extends OnlineTable {

            /**
             * The name of the service that suppose to be displayed for the user
             */
            @Column(type = Types.STRING)
            String DISPLAY_NAME = "display_name";

            /**
             * Whether this service is currently logged in or not
             */
            @Column(type = Types.BOOLEAN)
            String LOGGED_IN = "logged_in";

            /**
             * The URL to the preview image for this service
             */
            @Column(type = Types.STRING)
            String ICON_URL = "icon_url";

        }

        /**
         * Audience paths definition
         */
        @Table
        public interface Audience extends OnlineTable {

            /**
             * The value that corresponds to the specified level of privacy
             */
            @Column(type = Types.INT)
            String LEVEL = "audience_level";

            /**
             * The name associated with this audience
             */
            @Column(type = Types.STRING)
            public static final String NAME = "audience_name";

            /**
             * The 'name : id' mapping for audience privacy levels
             */
            public interface Level {

                /**
                 * Privacy 'Private'
                 */
                public static final int PRIVATE = 1;

                /**
                 * Privacy 'Other'
                 */
                public static final int OTHER = 2;

                /**
                 * Privacy 'Open'
                 */
                public static final int OPEN = 3;

                /**
                 * Privacy 'Public'
                 */
                public static final int PUBLIC = 4;
            }
        }

        /**
         * Video paths definition
         */
        @Table
        interface Video extends OnlineTable {

            /**
             * The URI identifying the video to share
             */
            @Column(type = Types.STRING)
            String VIDEO = "video_uri";

            /**
             * The title to associate with the video or null.
             */
            @Column(type = Types.STRING)
            String TITLE = "title";

            /**
             * An array of user references for users to tag (like @'ing) in the Video.
             */
            @QueryParam(type = Types.STRING_ARRAY,
                    required = false)
            String TO_USERS = "to_users";

            /**
             * The user provided selected videos that match a specific ID
             */
            @QueryParam(type = Types.STRING_ARRAY, required = false)
            String VIDEOS = "videos";

        }

        /**
         * Music path definition
         */
        @Table
        interface Music extends OnlineTable {

            /**
             * The id of the song to associate with the message being posted
             */
            @Column(type = Types.STRING)
            String SONG_ID = "song_id";

            /**
             * A message to describe the user listening to the music
             */
            @Column(type = Types.STRING)
            String MESSAGE = "message";

            /**
             * The location to which the user is listening to music
             */
            @QueryParam(type = Types.STRING, required = false)
            String LOCATION_ID = "location_id";

            /**
             * The name of the service that the user is listening to
             */
            @Column(type = Types.STRING)
            String TARGET_SERVICE = "target_service";

            /**
             * The type of the song to associate with this message
             */
            @Column(
                    type = Types.STRING)
            String SONG_ID_TYPE = "song_id_type";

            /**
             * An array of user references for users to tag (like @'ing) in the post.
             */
            @QueryParam(type = Types.STRING_ARRAY, required = false)
            String TO_USERS = "to_users";

            /**
             * The latitude coordinate
             */
            @QueryParam(type = Types.FLOAT, required = false)
            String LATITUDE = "latitude";

            /**
             * The longitude coordinate
             */
            @QueryParam(type = Types.FLOAT, required = false)
            String LONGITUDE = "longitude";

        }

        /**
         * User path definition
         */
        @Table
        interface User extends OnlineTable {

            /**
             * The first and last name of the user as presented to the origin service
             */
            @Column(type = Types.STRING)
            String FULL_NAME = "full_name";

            /**
             * The unique id identifying the user
             */
            @Column(type = Types.STRING)
            String USER_ID = "user_id";

            /**
             * User name
             */
            @Column(type = Types.STRING)
            String NAME = "name";

            /**
             * URL to the thumbnail image.
             */
            @Column(type = Types.STRING)
            String THUMB = "thumbnail_image";
        }

        /**
         * Location path definition
         */
        @Table
        interface Location extends OnlineTable {

            /**
             * the latitude coordinate of the location
             */
            @QueryParam(type = Types.FLOAT,
                    required = true)
            String LATITUDE = "latitude";

            /**
             * the longitude coordinate of the location
             */
            @QueryParam(type = Types.FLOAT,
                    required = true)
            String LONGITUDE = "longitude";

            /**
             * the name of the location.
             */
            @Column(type = Types.STRING)
            String NAME = "name";

            /**
             * the country where the location is.
             */
            @Column(type = Types.STRING)
            String COUNTRY = "country";
        }

        /**
         * Image path definition
         */
        @Table
        interface Image extends OnlineTable {

            /**
             * The URL to the image to share
             */
            @Column(type = Types.STRING)
            String IMAGE_URL = "image_url";

            /**
             * The title to associate with the photo or null.
             */
            @Column(type = Types.STRING)
            String TITLE = "title";

            /**
             * The message to associate with the image or null.
             */
            @Column(type = Types.STRING)
            String MESSAGE = "message";

            /**
             * The description to associate with the image or null.
             */
            @Column(type = Types.STRING)
            String DESCRIPTION = "description";

            /**
             * The user provided selected images that match a specific ID
             */
            @QueryParam(type = Types.STRING_ARRAY, required = false)
            String IMAGES = "images";

            /**
             * The ID of the Album associated with JSON structure of published images
             */
            @QueryParam(type = Types.STRING, required = false)
            String ALBUM_ID = "album_id";

            /**
             * The ID of the Audience associated with JSON structure of published images
             */
            @QueryParam(type = Types.STRING, required = false)
            String AUDIENCE_ID = "audience_id";

            /**
             * The user ids to tag in the image(s)
             */
            @QueryParam(type = Types.STRING_ARRAY, required = false)
            String TO_USERS = "to_users";

            /**
             * The latitude coordinate
             */
            @QueryParam(type = Types.FLOAT, required = false)
            String LATITUDE = "latitude";

            /**
             * The longitude coordinate
             */
            @QueryParam(type = Types.FLOAT, required = false)
            String LONGITUDE = "longitude";

            /**
             * The id of the location associated with source
             */
            @QueryParam(type = Types.STRING, required = false)
            String LOCATION_ID = "location_id";
        }

        /**
         * Albums paths definition
         */
        @Table
        interface Album extends OnlineTable {

            /**
             * The user-given title
             */
            @Column(type = Types.STRING)
            String TITLE = "title";

            /**
             * The user-given description
             */
            @Column(type = Types.STRING)
            String DESCRIPTION = "description";

            /**
             * The ID of the current audience the album is associated with.
             */
            @Column(type = Types.STRING)
            String CURRENT_AUDIENCE_ID = "current_audience_id";

            /**
             * Thumbnail image
             */
            @Column(type = Types.STRING)
            String THUMB = "thumbnail_image";

            /**
             * The ID of the audience the album is associated with.
             */
            @QueryParam(type = Types.STRING, required = false)
            String AUDIENCE_ID = "audience_id";

            /**
             * The icon in the album
             */
            @Path(table = BaseTable.class,
                    fromApiVersion = 3,
                    operations = Path.OPEN_FILE_READ,
                    cardinality = Path.ONE)
            String ICON = "icon";
        }
    }
}

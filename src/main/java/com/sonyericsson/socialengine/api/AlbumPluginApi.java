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
 * The definition of the Album view of the data in the SE database.
 */
@Api
public interface AlbumPluginApi {

    /**
     * A list of {@link Album}s owned by the user.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = Album.class, operations = Path.QUERY | Path.INSERT | Path.DELETE | Path.UPDATE, fromApiVersion = 0)
    String ALBUMS = "albums";

    /**
     * A list of {@link ForeignPhoto}s recently uploaded to contacts albums.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = ForeignPhoto.class, operations = Path.QUERY, fromApiVersion = 0)
    String CONTACTS_RECENT_PHOTOS = "contacts_recent_photos";

    /**
     * A list of {@link ForeignVideo}s recently uploaded to contacts albums.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = ForeignVideo.class, operations = Path.QUERY, fromApiVersion = 0)
    String CONTACTS_RECENT_VIDEOS = "contacts_recent_videos";

    /**
     * A list of {@link Album}s shared by contacts.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = Album.class, operations = Path.QUERY, fromApiVersion = 2)
    String CONTACTS_SHARED_ALBUMS = "contacts_shared_albums";

    /**
     * A list of {@link ForeignPhoto}s fetched from library server.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = ForeignPhoto.class, operations = Path.QUERY | Path.DELETE, fromApiVersion = 2)
    String LIBRARY_PHOTOS = "library_photos";

    /**
     * A list of {@link ForeignVideo}s fetched from library server.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = ForeignVideo.class, operations = Path.QUERY, fromApiVersion = 2)
    String LIBRARY_VIDEOS = "library_videos";


    /**
     * A list of {@link ForeignPhoto}s tagged to a contact.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = ForeignPhoto.class, operations = Path.QUERY, fromApiVersion = 0)
    String ME_PHOTOS = "me_photos";

    /**
     * A list of {@link ForeignVideo}s tagged to a contact.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.MANY, table = ForeignVideo.class, operations = Path.QUERY, fromApiVersion = 0)
    String ME_VIDEOS = "me_videos";

    /**
     * Get account details.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(cardinality = Path.ONE, table = AccountDetails.class, operations = Path.QUERY, fromApiVersion = 3)
    String ACCOUNT_DETAILS = "account_details";

    /**
     * A collection of photos.
     */
    @Table
    interface Album extends OnlineTable {

        @Column(type = Types.STRING)
        String TITLE = "title";

        @Column(type = Types.LONG)
        String DATE_CREATED = "date_created";

        @Column(type = Types.LONG)
        String DATE_UPDATED = "date_updated";

        @Column(type = Types.INT)
        String NBR_PHOTOS = "nbr_photos";

        @Column(type = Types.STRING)
        String OWNER_NAME = "owner_name";

        @Column(type = Types.STRING)
        String OWNER_THUMB = "owner_thumb";

        @Path(cardinality = Path.MANY, table = Photo.class, operations = Path.QUERY | Path.INSERT | Path.DELETE, fromApiVersion = 0)
        String PHOTOS = "photos";

        @Path(cardinality = Path.MANY, table = Video.class, operations = Path.QUERY, fromApiVersion = 0)
        String VIDEOS = "videos";

        @Path(cardinality = Path.MANY, table = User.class, operations = Path.QUERY | Path.INSERT | Path.DELETE, fromApiVersion = 3)
        String HAS_ACCESS = "has_access";

        /**
         * Same string as Photo.MEDIA_ITEM_IDS.
         */
        @QueryParam(type = Types.STRING_ARRAY, required = false)
        String MEDIA_ITEM_IDS = "media_item_ids";
    }

    /**
     * Information about a contact.
     */
    @Table
    interface User extends OnlineTable {
        @Column(type = Types.STRING)
        String USER_NAME = "user_name";
        @Column(type = Types.STRING)
        String USER_THUMB = "user_thumb";
        @Column(type = Types.LONG)
        String USER_THUMB_UPDATED = "user_thumb_updated";
        @Column(type = Types.STRING)
        String FIRST_NAME = "first_name";
        @Column(type = Types.STRING)
        String LAST_NAME = "last_name";

        @QueryParam(type = Types.STRING_ARRAY, required = false)
        String USER_IDS = "user_ids";
    }

    /**
     * Information about a video.
     */
    @Table
    interface Video extends Photo {

        /**
         * Video extends Photo, so Video.THUMB_URL, Video.MIME_TYPE and the other photo columns
         * resolve to Photo's constants. The video projection in FacebookUtils relies on this.
         */
        @Column(type = Types.STRING)
        String CONTENT_URL = "content_url";

        /**
         * Hides Photo.CONTENTSTREAM_TYPE. Which value a caller gets depends on the interface named
         * in the source: Video gives the video type and Photo the image type.
         */
        final String CONTENTSTREAM_TYPE = "vnd.sonymobile.contentstream.item/video";
    }

    /**
     * Information about a photo.
     */
    @Table
    interface Photo extends OnlineTable {

        @Column(type = Types.STRING)
        String TITLE = "title";

        @Column(type = Types.STRING)
        String THUMB_URL = "thumb_url";

        @Column(type = Types.STRING)
        String IMAGE_URL = "image_url";

        @Column(type = Types.INT)
        String WIDTH = "width";

        @Column(type = Types.INT)
        String HEIGHT = "height";

        @Column(type = Types.INT)
        String ROTATION = "rotation";

        @Column(type = Types.STRING)
        String MIME_TYPE = "mime_type";

        @Column(type = Types.LONG)
        String DATE_UPDATED = "date_updated";

        @Column(type = Types.LONG)
        String DATE_CREATED = "date_created";

        @Path(cardinality = Path.MANY, table = Like.class, operations = Path.QUERY, fromApiVersion = 0)
        String LIKES = "likes";

        @Path(cardinality = Path.ONE, table = MyLike.class, operations = Path.QUERY | Path.UPDATE, fromApiVersion = 0)
        String MY_LIKE = "my_like";

        @Path(cardinality = Path.MANY, table = Comment.class, operations = Path.QUERY | Path.INSERT, fromApiVersion = 0)
        String COMMENTS = "comments";

        @Path(cardinality = Path.ONE, table = ContentStream.class, operations = Path.QUERY | Path.CALL, fromApiVersion = 2)
        String THUMBNAIL = "thumbnail";

        @Path(cardinality = Path.ONE, table = ContentStream.class, operations = Path.QUERY | Path.CALL, fromApiVersion = 2)
        String CONTENT = "content";

        /**
         * Interface fields are implicitly public static final, so the final modifier changes
         * nothing.
         */
        final String CONTENTSTREAM_TYPE = "vnd.sonymobile.contentstream.item/image";

        @QueryParam(type = Types.STRING_ARRAY, required = false)
        String MEDIA_ITEM_IDS = "media_item_ids";

        /**
         * Interface for the contentstream.
         * <p/>
         * A table that handles the available stream (image file).
         */
        @Table
        interface ContentStream {
            String FILE_DESCR = "file_descr";

            /**
             * Url to the online resource.
             */
            @Column(type = Types.STRING)
            String URL = "url";

            /**
             * The input for the header-data and its values are in a pair but
             * unordered for the value
             */
            String REQUEST_HEADER_NAMES = "request_header_names";
            String REQUEST_HEADER_VALUES = "request_header_values";

            /**
             * The output for the header-data and its values are in a pair but
             * unordered for the value
             */
            String RESPONSE_HEADER_NAMES = "response_header_names";
            String RESPONSE_HEADER_VALUES = "response_header_values";

            /**
             * The result for the request. <br>
             * RESULT_FAIL GOT_STREAM NOT_MODIFIED
             */
            String RESULT = "result";
            /**
             * The values the RESULT column can hold.
             */
            int RESULT_FAIL = 0;
            int RESULT_GOT_STREAM = 1;
            int RESULT_NOT_MODIFIED = 2;
        }

    }

    /**
     * A comment on a photo.
     */
    @Table
    interface Comment extends OnlineTable {
        /**
         * The message of the comment
         */
        @Column(type = Types.STRING)
        String MESSAGE = "message";

        @Column(type = Types.LONG)
        String DATE_CREATED = "date_created";

        @Column(type = Types.STRING)
        String OWNER_NAME = "owner_name";

        @Column(type = Types.STRING)
        String OWNER_THUMB = "owner_thumb";
    }

    /**
     * The interface for one like.
     */
    @Table
    interface Like extends OnlineTable {

        @Column(type = Types.STRING)
        String OWNER_NAME = "owner_name";

        @Column(type = Types.STRING)
        String OWNER_THUMB = "owner_thumb";

    }

    /**
     * The interface for 'my like'.
     */
    @Table
    interface MyLike {

        /**
         * Value 1 == true, 0 == false
         */
        @Column(type = Types.BOOLEAN)
        String IS_LIKED = "is_liked";
    }

    /**
     * ForeignPhoto is a photo that either is an album member or tagged to a
     * contact
     */
    @Table
    interface ForeignPhoto extends Photo {
        /**
         * These repeat the owner column strings of Album, Comment and Like. ForeignPhoto gets them
         * only from this declaration, since Photo has none.
         */
        @Column(type = Types.STRING)
        String OWNER_NAME = "owner_name";

        @Column(type = Types.STRING)
        String OWNER_THUMB = "owner_thumb";
    }

    /**
     * Information about a ForeignVideo, either is an album member or tagged to a
     * contact.
     */
    @Table
    interface ForeignVideo extends Video {
        /**
         * These repeat ForeignPhoto's owner columns, because ForeignVideo extends Video and not
         * ForeignPhoto.
         */
        @Column(type = Types.STRING)
        String OWNER_NAME = "owner_name";

        @Column(type = Types.STRING)
        String OWNER_THUMB = "owner_thumb";
    }

    /**
     * Details of the user's account.
     */
    @Table
    interface AccountDetails extends BaseTable {

        /**
         * This table extends BaseTable, while the media tables extend OnlineTable.
         */
        @Column(type = Types.STRING)
        String USER_ID = "user_id";

        @Column(type = Types.STRING)
        String NAME = "name";

        /**
         * Same string as User.FIRST_NAME. LAST_NAME below likewise matches User.LAST_NAME.
         */
        @Column(type = Types.STRING)
        String FIRST_NAME = "first_name";

        @Column(type = Types.STRING)
        String LAST_NAME = "last_name";

        /**
         * The constant name differs from the column: THUMB maps to thumbnail_image.
         */
        @Column(type = Types.STRING)
        String THUMB = "thumbnail_image";

        @Column(type = Types.LONG)
        String MAX_SPACE = "max_space";

        @Column(type = Types.LONG)
        String USED_SPACE = "used_space";
    }

}

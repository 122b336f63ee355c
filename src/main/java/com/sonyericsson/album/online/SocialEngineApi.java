package com.sonyericsson.album.online;

import android.net.Uri;

/**
 * Contains the SocialEngine API
 */
public interface SocialEngineApi {
    /**
     * Name of the album plugin API.
     */
    String ALBUM_PLUGIN_API = "com.sonyericsson.socialengine.api.AlbumPluginApi";
    /**
     * Key for the required APIs.
     */
    String APIS_REQUIRED = "apis_required";
    /**
     * The Album providers authority.
     */
    String AUTHORITY = "com.sonyericsson.socialengine";
    /**
     * The main uri for the Album providers.
     */
    String BASE_URI = "content://" + AUTHORITY;
    /**
     * The URI path segment for getting contacts_recent_photos.
     */
    String CONTACTS_RECENT_PHOTOS_PATH_SEGMENT = "/contacts_recent_photos";
    /**
     * The URI path segment for getting contacts_recent_videos.
     */
    String CONTACTS_RECENT_VIDEOS_PATH_SEGMENT = "/contacts_recent_videos";
    /**
     * Constant for column in foreign contacts recent photos.
     */
    String FOREIGN_PHOTOS_OWNER_NAME = "owner_name";
    /**
     * Constant for column in foreign contacts recent photos.
     */
    String FOREIGN_PHOTOS_OWNER_THUMB = "owner_thumb";
    /**
     * Constant for column in foreign contacts recent videos.
     */
    String FOREIGN_VIDEOS_OWNER_NAME = "owner_name";
    /**
     * Constant for column in foreign contacts recent videos.
     */
    String FOREIGN_VIDEOS_OWNER_THUMB = "owner_thumb";
    /**
     * The column name containing the id of the implementor.
     */
    String IMPLEMENTORS_ID = "_id";
    /**
     * The URI path segment for getting implementors.
     */
    String IMPLEMENTORS_PATH_SEGMENT = "/implementors";
    /**
     * The URI path segment for getting recently updated photos in the owner's albums.
     */
    String ME_PHOTOS_PATH_SEGMENT = "/me_photos";
    /**
     * The URI path segment for getting recently updated videos in the owner's albums.
     */
    String ME_VIDEOS_PATH_SEGMENT = "/me_videos";
    /**
     * Token needed to request response data from next page when there is more pages of data.
     */
    String MORE_TOKEN = "more_token";
    /**
     * The URI path segment for getting my like from plugin. Results will contain like information
     * for the current logged in user about the item given in 'where' clause.
     */
    String MY_LIKE_PATH_SEGMENT = "/my_like";
    /**
     * Constant for column in my_like table.
     */
    String MY_LIKE_IS_LIKED = "is_liked";

    /**
     * The URI for getting albums, see {@link Albums.Columns}.
     */
    String URI_SOCIAL_ENGINE_ALL_ALBUMS =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}" + Albums.PATH_SEGMENT;
    /**
     * The URI for getting photos selected by album id, see {@link Photos.Columns}.
     */
    String URI_SOCIAL_ENGINE_ALL_PHOTOS =
            URI_SOCIAL_ENGINE_ALL_ALBUMS + "/{1}" + Photos.PATH_SEGMENT;
    /**
     * The URI for getting videos selected by album id, see {@link Videos.Columns}.
     */
    String URI_SOCIAL_ENGINE_ALL_VIDEOS =
            URI_SOCIAL_ENGINE_ALL_ALBUMS + "/{1}" + Videos.PATH_SEGMENT;
    /**
     * The URI for getting comments for a photo or video denoted by id,
     * see {@link Comments.Columns}.
     */
    String URI_SOCIAL_ENGINE_COMMENTS_SPECIAL =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}{1}/{2}" + Comments.PATH_SEGMENT;
    /**
     * The URI for getting contacts_recent_photos.
     */
    String URI_SOCIAL_ENGINE_CONTACTS_RECENT_PHOTOS =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}" + CONTACTS_RECENT_PHOTOS_PATH_SEGMENT;
    /**
     * The URI for getting contacts_recent_videos.
     */
    String URI_SOCIAL_ENGINE_CONTACTS_RECENT_VIDEOS =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}" + CONTACTS_RECENT_VIDEOS_PATH_SEGMENT;
    /**
     * The URI to get the albums for the whole SocialEngine, see {@link Albums.Columns}.
     */
    String URI_SOCIAL_ENGINE_IMPL_ALBUMS = BASE_URI + IMPLEMENTORS_PATH_SEGMENT + Albums.PATH_SEGMENT;
    /**
     * The URI to get the photo comments for the whole SocialEngine, see {@link Comments.Columns}.
     */
    String URI_SOCIAL_ENGINE_IMPL_COMMENTS = BASE_URI + IMPLEMENTORS_PATH_SEGMENT + Albums.PATH_SEGMENT +
            Photos.PATH_SEGMENT + Comments.PATH_SEGMENT;
    /**
     * The URI to get all the contacts recent photos for the whole SocialEngine.
     */
    String URI_SOCIAL_ENGINE_IMPL_CONTACTS_RECENT_PHOTOS =
            BASE_URI + IMPLEMENTORS_PATH_SEGMENT + CONTACTS_RECENT_PHOTOS_PATH_SEGMENT;
    /**
     * The URI to get all the contacts recent videos for the whole SocialEngine.
     */
    String URI_SOCIAL_ENGINE_IMPL_CONTACTS_RECENT_VIDEOS =
            BASE_URI + IMPLEMENTORS_PATH_SEGMENT + CONTACTS_RECENT_VIDEOS_PATH_SEGMENT;
    /**
     * The URI to get the likes for the whole SocialEngine, see {@link Likes.Columns}.
     */
    String URI_SOCIAL_ENGINE_IMPL_LIKES = BASE_URI + IMPLEMENTORS_PATH_SEGMENT + Albums.PATH_SEGMENT +
            Photos.PATH_SEGMENT + Likes.PATH_SEGMENT;
    /**
     * The URI to get recently updated photos in the owner's albums for the whole SocialEngine.
     */
    String URI_SOCIAL_ENGINE_IMPL_ME_PHOTOS =
            BASE_URI + IMPLEMENTORS_PATH_SEGMENT + ME_PHOTOS_PATH_SEGMENT;
    /**
     * The URI to get recently updated videos in the owner's albums for the whole SocialEngine.
     */
    String URI_SOCIAL_ENGINE_IMPL_ME_VIDEOS =
            BASE_URI + IMPLEMENTORS_PATH_SEGMENT + ME_VIDEOS_PATH_SEGMENT;
    /**
     * The URI to get photos for the whole SocialEngine, see {@link Photos.Columns}.
     */
    String URI_SOCIAL_ENGINE_IMPL_PHOTOS = BASE_URI + IMPLEMENTORS_PATH_SEGMENT + Albums.PATH_SEGMENT +
            Photos.PATH_SEGMENT;
    /**
     * The URI to get videos for the whole SocialEngine, see {@link Videos.Columns}.
     */
    String URI_SOCIAL_ENGINE_IMPL_VIDEOS = BASE_URI + IMPLEMENTORS_PATH_SEGMENT + Albums.PATH_SEGMENT +
            Videos.PATH_SEGMENT;
    /**
     * The URI for getting likes for a photo or video denoted by id,
     * see {@link Likes.Columns}.
     */
    String URI_SOCIAL_ENGINE_LIKES_SPECIAL =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}{1}/{2}" + Likes.PATH_SEGMENT;
    /**
     * The URI for getting recently updated photos in the owner's albums.
     */
    String URI_SOCIAL_ENGINE_ME_PHOTOS =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}" + ME_PHOTOS_PATH_SEGMENT;
    /**
     * The URI for getting recently updated videos in the owner's albums.
     */
    String URI_SOCIAL_ENGINE_ME_VIDEOS =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}" + ME_VIDEOS_PATH_SEGMENT;
    /**
     * The URI for getting my like for a photo or video denoted by id.
     */
    String URI_SOCIAL_ENGINE_MY_LIKE_SPECIAL =
            BASE_URI + Plugins.PATH_SEGMENT + "/{0}{1}/{2}" + MY_LIKE_PATH_SEGMENT;
    /**
     * The URI to get a single photo from the album, see {@link Photos.Columns}.
     */
    String URI_SOCIAL_ENGINE_ONE_PHOTO =
            URI_SOCIAL_ENGINE_ALL_ALBUMS + "/{1}" + Photos.PATH_SEGMENT + "/{2}";

    /**
     * The URI to get a single video from the album, see {@link Videos.Columns}.
     */
    String URI_SOCIAL_ENGINE_ONE_VIDEO =
            URI_SOCIAL_ENGINE_ALL_ALBUMS + "/{1}" + Videos.PATH_SEGMENT + "/{2}";
    /**
     * The URI for getting comments for a photo denoted by id, see
     * {@link Comments.Columns}.
     */
    String URI_SOCIAL_ENGINE_PHOTO_COMMENTS =
            URI_SOCIAL_ENGINE_ALL_PHOTOS + "/{2}" + Comments.PATH_SEGMENT;
    /**
     * The URI for getting likes for a photo denoted by id, see {@link Likes.Columns}.
     */
    String URI_SOCIAL_ENGINE_PHOTO_LIKES =
            URI_SOCIAL_ENGINE_ALL_PHOTOS + "/{2}" + Likes.PATH_SEGMENT;
    /**
     * The URI for getting my like from plugin for a photo denoted by id.
     */
    String URI_SOCIAL_ENGINE_PHOTO_MY_LIKE =
            URI_SOCIAL_ENGINE_ALL_PHOTOS + "/{2}" + MY_LIKE_PATH_SEGMENT;
    /**
     * The URI for getting comments for a video denoted by id, see
     * {@link Comments.Columns}.
     */
    String URI_SOCIAL_ENGINE_VIDEO_COMMENTS =
            URI_SOCIAL_ENGINE_ALL_VIDEOS + "/{2}" + Comments.PATH_SEGMENT;
    /**
     * The URI for getting likes for a video denoted by id, see {@link Likes.Columns}.
     */
    String URI_SOCIAL_ENGINE_VIDEO_LIKES =
            URI_SOCIAL_ENGINE_ALL_VIDEOS + "/{2}" + Likes.PATH_SEGMENT;
    /**
     * The URI for getting my like from plugin for a video denoted by id.
     */
    String URI_SOCIAL_ENGINE_VIDEO_MY_LIKE =
            URI_SOCIAL_ENGINE_ALL_VIDEOS + "/{2}" + MY_LIKE_PATH_SEGMENT;
    /**
     * The URI for getting plugins, see {@link Plugins.Columns}.
     */
    Uri URI_SOCIAL_ENGINE_PLUGINS = Uri.parse(BASE_URI + Plugins.PATH_SEGMENT);

    /**
     * Constants for the plugins API.
     */
    interface Plugins {
        /**
         * The URI path segment for getting plugins, see {@link Columns}.
         */
        String PATH_SEGMENT = "/plugins";
        /**
         * The column value for enabled plugins.
         */
        short IS_ENABLED = 1;
        /**
         * The column value for disabled plugins.
         */
        short PLUGINS_IS_DISABLED = 0;

        /**
         * Columns for the plugins table.
         */
        interface Columns {
            /**
             * The column name matching plugin id.
             * <P>Type: TEXT</P>
             */
            String ID = "_id";
            /**
             * The column name matching plugin name.
             * <P>Type: TEXT</P>
             */
            String NAME = "name";
            /**
             * Column name for enabled plugin
             * <P>Type: INTEGER (boolean)</P>
             */
            String ENABLED = "enabled";
        }
    }

    /**
     * Constants for the albums API.
     */
    interface Albums {
        /**
         * The URI path segment for getting albums, see {@link Columns}.
         */
        String PATH_SEGMENT = "/albums";

        /**
         * Columns for the albums table.
         */
        interface Columns {
            /**
             * The column name matching album id.
             * <P>Type: TEXT</P>
             */
            String ID = "_id";
            /**
             * The column name matching album title.
             * <P>Type: TEXT</P>
             */
            String TITLE = "title";
            /**
             * The column name matching album's owner name.
             * <P>Type: TEXT</P>
             */
            String OWNER_NAME = "owner_name";
            /**
             * The column name matching album's owner thumbnail url.
             * <P>Type: TEXT</P>
             */
            String OWNER_THUMB = "owner_thumb";
            /**
             * The column name matching album's date when it was updated.
             * <P>Type: TEXT</P>
             */
            String DATE_UPDATED = "date_updated";
        }
    }

    /**
     * Constants for the media API.
     */
    interface Media {

        /**
         * Columns for the media table.
         */
        interface Columns {

            /**
             * The column name matching media id.
             * <P>Type: TEXT</P>
             */
            String ID = "_id";
            /**
             * The column name matching image mime type.
             * <P>Type: TEXT</P>
             */
            String MIME_TYPE = "mime_type";
            /**
             * The column name matching image url.
             * <P>Type: TEXT</P>
             */
            String IMAGE_URL = "image_url";
            /**
             * The column name matching image width.
             * <P>Type: int</P>
             */
            String WIDTH = "width";
            /**
             * The column name matching image height.
             * <P>Type: int</P>
             */
            String HEIGHT = "height";
            /**
             * The column name matching media date created.
             * <P>Type: TEXT</P>
             */
            String DATE_CREATED = "date_created";
            /**
             * The column name matching media date updated.
             * <P>Type: TEXT</P>
             */
           String DATE_UPDATED = "date_updated";
           /**
             * The column name matching media title.
             * <P>Type: TEXT</P>
             */
           String TITLE = "title";
           /**
             * The column name matching media thumb url.
             * <P>Type: TEXT</P>
             */
           String THUMB_URL = "thumb_url";
           /**
             * The column name matching photo rotation.
             * <P>Type: int</P>
             */
           String ROTATION = "rotation";
        }
    }

    /**
     * Constants for the photos API.
     */
    interface Photos {

        /**
         * The URI path segment for getting photos selected by album id, see {@link Columns}.
         */
        String PATH_SEGMENT = "/photos";

        /**
         * Columns for the photos table.
         */
        interface Columns extends Media.Columns {
        }
    }

    /**
     * Constants for the videos API.
     */
    interface Videos {

        /**
         * The URI path segment for getting videos selected by album id, see {@link Columns}.
         */
        String PATH_SEGMENT = "/videos";

        /**
         * Columns for the videos table.
         */
        interface Columns extends Media.Columns {
            /**
             * The column name matching video content url.
             * <P>Type: TEXT</P>
             */
            String CONTENT_URL = "content_url";
        }
    }

    /**
     * Constants for the comments API.
     */
    interface Comments {

        /**
         * The URI path segment for getting comments for a photo or video denoted by id,
         * see {@link Columns}.
         */
        String PATH_SEGMENT = "/comments";

        /**
         * Columns for the comments table.
         */
        interface Columns {

            /**
             * The column name matching comments's message.
             * <P>Type: TEXT</P>
             */
            String MESSAGE = "message";
            /**
             * The column name matching comments date created.
             * <P>Type: TEXT</P>
             */
            String DATE_CREATED = "date_created";
            /**
             * The column name matching comment's user name.
             * <P>Type: TEXT</P>
             */
            String OWNER_NAME = "owner_name";
            /**
             * The column name matching comment's user thumbnail url.
             * <P>Type: TEXT</P>
             */
            String OWNER_THUMB = "owner_thumb";
        }
    }

    /**
     * Constants for the likes API.
     */
    interface Likes {

        /**
         * The URI path segment for getting likes for a photo or video denoted by id,
         * see {@link Columns}.
         */
        String PATH_SEGMENT = "/likes";

        /**
         * Columns for the likes table.
         */
        interface Columns {

            /**
             * The column name matching like user name.
             * <P>Type: TEXT</P>
             */
            String OWNER_NAME = "owner_name";
            /**
             * The column name matching like user thumbnail url.
             * <P>Type: TEXT</P>
             */
            String OWNER_THUMB = "owner_thumb";
        }
    }

}

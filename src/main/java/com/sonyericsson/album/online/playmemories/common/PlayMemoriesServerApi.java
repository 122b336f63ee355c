/*
 * Collects the path segments, query parameter names and values, JSON field names and one error
 * code used to talk to the photo service's web api. They are grouped into nested interfaces by the
 * request or response object they belong to. Every member except ErrorCodes is a String, so
 * PAGE_SIZE and the size values can also be placed in a URI as text. ProviderUtils shows the
 * pattern: a QueryPaths segment is appended to the api url from PlayMemoriesServer, and
 * QueryParameters names become query keys.
 */
package com.sonyericsson.album.online.playmemories.common;

/**
 * Indicates the interface for PlayMemories Online server api.
 *
 */
public interface PlayMemoriesServerApi {
    /**
     * The default request page size.
     */
    public static final String PAGE_SIZE = "100";

    /**
     * The paths used for query requests.
     *
     */
    public interface QueryPaths {
        /**
         * Segments carry no leading slash because they are joined onto the api url, which is the
         * base url plus the version path. ProviderUtils appends SERVICE this way.
         */
        public static final String USER = "user";

        public static final String ALBUMS = "albums";

        public static final String ITEMS = "items";

        public static final String REQ_AUTH_URL = "oauth2/auth";

        public static final String ACCESS_TOKEN_OAUTH_2_0_URL = "oauth2/token";

        public static final String ME = "me";

        public static final String FRIENDS = "friends";

        /**
         * The same text also appears as QueryParameters.RECIPIENTS and Recipients.LIST. Each copy
         * serves its own role, as a path, a query key or a response field.
         */
        public static final String RECIPIENTS = "recipients";

        public static final String LOGIN_BY_TICKET = "auth/login_by_ticket";

        public static final String GET_TOS_URL = "application/pmo/tos";

        /**
         * This is the same path as GET_TOS_URL. The two names differ only in how callers use them,
         * which nothing here fixes.
         */
        public static final String ACCEPT_TOS_URL = "application/pmo/tos";

        public static final String PERSONAL = "personal";

        public static final String PICTURE = "picture";

        public static final String SERVICE = "service";

        public static final String SOURCE = "source";

        public static final String UPDATED_ITEMS = "updated_items";
    }

    /**
     * The query parameters.
     *
     */
    public interface QueryParameters {
        public static final String APP = "app";

        public static final String LIMIT = "limit";

        public static final String INDEX = "index";

        /**
         * SIZE_LARGE and SIZE_SMALL are values, 1024 and 200, unlike the surrounding members,
         * which are key names.
         */
        public static final String SIZE_LARGE = "1024";

        public static final String SIZE_SMALL = "200";

        /**
         * The OrderBy strings are the values paired with this key.
         */
        public static final String ORDER_BY = "order_by";

        public static final String KEY_DATE = "key_date";

        public static final String TICKET = "ticket";

        public static final String REDIRECT_URL = "redirect_url";

        public static final String RECIPIENTS = "recipients";

        public static final String LANG = "lang";

        /**
         * LANG and CNTRY, and LANGUAGE and COUNTRY, are two separate spellings of the locale keys.
         * ProviderUtils builds the service query with LANGUAGE and COUNTRY and passes the same
         * country code to both.
         */
        public static final String CNTRY = "cntry";

        public static final String BEST_ITEM_COUNT = "best_item_count";

        public static final String UPDATED_SINCE = "updated_since";

        public static final String LANGUAGE = "language";

        public static final String COUNTRY = "country";
    }

    /**
     * The order by enum values.
     *
     */
    public interface OrderBy {
        /**
         * Both orders are descending, newest first, by creation date or by upload date.
         */
        public static final String CREATED_DATE_DESC = "created_date_desc";

        public static final String UPLOADED_DATE_DESC = "uploaded_date_desc";
    }

    /**
     * The values contained in AlbumAdded item.
     *
     */
    public interface AlbumAddedItem {
        /**
         * The key for the ids returned after items are added to an album.
         */
        public static final String ADDED_ITEM_IDS = "added_item_ids";
    }

    /**
     * The values contained in AccessToken item.
     *
     */
    public interface AccessToken {

        public static final String ACCESS_TOKEN = "access_token";

        public static final String TOKEN_TYPE = "token_type";

        public static final String EXPIRES_IN = "expires_in";

        public static final String MY_INFO = "my_info";

        /**
         * EMAIL here and MyInfoItem.EMAIL hold the same string, so either constant matches the
         * same JSON key.
         */
        public static final String EMAIL = "email";

        public interface MyInfoItem {
            public static final String EMAIL = "email";
        }
    }

    /**
     * The query parameters & values when requesting AccessToken token.
     *
     */
    public interface AccessTokenRequest {
        /**
         * These are the parameter names sent when exchanging an oauth code for a token. They are
         * separate from the AccessToken field names read back from the response.
         */
        public static final String GID = "gid";

        public static final String OAUTH_CODE = "oauth_code";

        public static final String REDIRECT_URI = "redirect_uri";

        public static final String URL = "url";
    }

    /**
     * The values contained in User item.
     *
     */
    public interface User {
        public static final String ACCOUNT_STATUS = "account_status";

        public static final String AVATAR_UPDATE_DATE = "avatar_update_date";

        public static final String EMAIL = "email";

        public static final String LAST_NAME = "last_name";

        public static final String FIRST_NAME = "first_name";

        public static final String IMAGE_CONTENT_THRESHOLD = "image_content_threshold";

        public static final String ACCOUNT_TYPE = "account_type";

        /**
         * The JSON key is user_id, not id. Recipients.ListItem.ID uses the same key.
         */
        public static final String ID = "user_id";

        public static final String MAX_STORAGE = "max_storage";

        /**
         * USED_SPACE and MAX_STORAGE are the account's storage fields, both reported by the
         * server.
         */
        public static final String USED_SPACE = "used_space";

        public static final String LANGUAGE = "language";

        public static final String COUNTRY = "country";

        public static final String SYNC_TYPE = "sync_type";
    }

    /**
     * The values contained in the Service item.
     *
     */
    public interface Service {
        public static final String SERVICE_AVAILABILITY = "service_availability";

        public static final String IS_AVAILABLE = "is_available";

        /**
         * Unlike the other members of these interfaces, URL is a complete web address rather than
         * a JSON key.
         */
        public static final String URL = "http://guide.playmemoriesonline.com/info/";
    }

    /**
     * The values contained in the Recipients item.
     *
     */
    public interface Recipients {
        /**
         * The counts use distinct keys: total_recipient_count for the total, and added_recipients
         * and deleted_recipients for the changes.
         */
        public static final String TOTAL_COUNT = "total_recipient_count";

        public static final String TOTAL_ADDED_COUNT = "added_recipients";

        public static final String TOTAL_DELETED_COUNT = "deleted_recipients";

        public static final String LIST = "recipients";

        public interface ListItem {
            public static final String ID = "user_id";

            public static final String FIRST_NAME = "first_name";

            public static final String LAST_NAME = "last_name";

            /**
             * The email key here is recipient_email, whereas User.EMAIL is plain email.
             */
            public static final String EMAIL = "recipient_email";
        }
    }

    /**
     * The values contained in the Items item.
     *
     */
    public interface Items {
        public static final String ITEM_IDS = "item_ids";

        /**
         * Items.TOTAL_COUNT has the same text as Album.ListItem.TOTAL_ITEM_COUNT, so one key name
         * serves both objects.
         */
        public static final String TOTAL_COUNT = "total_item_count";

        public static final String TOTAL_IMAGE_COUNT = "total_image_count";

        public static final String LIST = "items";

        public interface ListItem {
            public static final String ID = "item_id";

            public static final String FRAMING_INFO = "framing_info";

            public static final String FILE = "file";

            public static final String FILE_NAME = "file_name";

            public static final String FILE_SIZE = "file_size";

            public static final String HASH = "hash";

            public static final String METADATA = "metadata";

            public static final String MIME_TYPE = "mime_type";

            public static final String WEB_URL = "item_web_url";

            public static final String OWNER_ID = "owner_id";

            public static final String STATUS = "status";

            public static final String HEIGHT = "height";

            public static final String WIDTH = "width";

            /**
             * MODIFIED_DATE and CONTENT_MODIFIED_DATE below are the same key, so either constant
             * reads the same field. META_MODIFIED_DATE is a different one.
             */
            public static final String MODIFIED_DATE = "content_modified_date";

            public static final String UPLOADED_DATE = "uploaded_date";

            /**
             * HASH_TYPE, HASH_VERSION and HASH_LIBRARY_VERSION are separate fields that sit next
             * to HASH in an item.
             */
            public static final String HASH_TYPE = "hash_type";

            public static final String HASH_VERSION = "hash_version";

            public static final String RECORDED_DATE = "recorded_date";

            public static final String CONTENT_MODIFIED_DATE = "content_modified_date";

            public static final String META_MODIFIED_DATE = "meta_modified_date";

            /**
             * IS_PANORAMIC, IS_3D and IS_ORIGINAL are flag fields named with an is_ prefix.
             */
            public static final String IS_PANORAMIC = "is_panoramic";

            public static final String IS_3D = "is_3d";

            public static final String SCORE = "score";

            public static final String IS_ORIGINAL = "is_original";

            /**
             * The field that holds an item's upload address, as opposed to WEB_URL, which is
             * item_web_url.
             */
            public static final String UPLOAD_URL = "upload_url";

            public static final String HASH_LIBRARY_VERSION = "hash_library_version";
        }
    }

    /**
     * The values contained in the Album item.
     *
     */
    public interface Album {
        public static final String TOTAL_COUNT = "total_user_album_count";

        /**
         * ITEM_IDS has the same text as Items.ITEM_IDS.
         */
        public static final String ITEM_IDS = "item_ids";

        public static final String LIST = "albums";

        public interface ListItem {
            public static final String OWNER_ID = "owner_id";

            /**
             * ID and NAME carry an album_ prefix in their JSON keys, unlike OWNER_ID and the count
             * fields.
             */
            public static final String ID = "album_id";

            public static final String NAME = "album_name";

            public static final String DESCRIPTION = "description";

            public static final String SHARED_DATE = "shared_date";

            public static final String TOTAL_ITEM_COUNT = "total_item_count";

            public static final String TOTAL_IMAGE_COUNT = "total_image_count";

            public static final String TOTAL_VIDEO_COUNT = "total_video_count";

            public static final String TOTAL_RECIPIENT_COUNT = "total_recipient_count";

            public static final String MODIFIED_DATE = "modified_date";

            /**
             * CREATED_DATE is the field that OrderBy.CREATED_DATE_DESC sorts by its name.
             */
            public static final String CREATED_DATE = "created_date";
        }
    }

    /**
     * The values contained in the Metadata item.
     *
     */
    public interface MetaData {
        public interface ListItem {
            /**
             * Metadata keys are plain words with no prefix. DESCRIPTION has the same text as
             * Album.ListItem.DESCRIPTION.
             */
            public static final String TITLE = "title";

            public static final String DESCRIPTION = "description";

            public static final String RATING = "rating";

            public static final String DEVICE = "device";

            public static final String GPS = "gps";
        }
    }

    /**
     * The values contained in the GPS item.
     *
     */
    public interface Gps {

        public interface ListItem {

            /**
             * Latitude, longitude, altitude and map datum are each a separate key.
             */
            public static final String LATITUDE = "latitude";

            public static final String LONGITUDE = "longitude";

            public static final String ALTITUDE = "altitude";

            public static final String MAPDATUM = "mapdatum";
        }
    }

    /**
     * The error codes received from the server.
     *
     */
    public interface ErrorCodes {
        /**
         * The only int member. It is matched as a number, so comparisons use ==, not equals.
         */
        public static final int CONTENT_ALREADY_REGISTERED = 400300;
    }
}

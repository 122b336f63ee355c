/*
 * Shared constants for the Flickr plugin: REST and OAuth endpoints, API method names, request
 * parameter keys and values, OAuth 1.0 parameter names, multipart upload pieces, session extra
 * keys and plugin identifiers. Some values are built from others when the class loads, such as the
 * API URL prefixes and the retry service class name. A few URL values hold literal uppercase
 * tokens that are not filled in here.
 */
package com.sonyericsson.album.online.plugins.flickr.utils;

public class FlickrConstants {

    /**
     * API URL constants
     **/
    public static final String BASE_URL = "https://api.flickr.com/services/rest/";
    public static final String BASE_URL_2 = "https://www.flickr.com/services/rest/";
    public static final String REQ_TOKEN_BASE_URL = "https://www.flickr.com/services/oauth/request_token/";
    public static final String REQ_ACCESS_TOKEN_BASE_URL = "https://www.flickr.com/services/oauth/access_token/";
    public static final String AUTHORIZE_URL = "https://www.flickr.com/services/oauth/authorize";
    public static final String UPLOAD_URL = "https://up.flickr.com/services/upload/";
    /**
     * Ends in method= so a method name can be appended directly; it equals BASE_URL followed by
     * ?method=.
     */
    public static final String BASE_API_URL = "https://api.flickr.com/services/rest/?method=";
    /**
     * Concatenation puts the version segment right after BASE_URL's trailing slash, giving
     * rest/2.5?method= ready for a method name.
     */
    public static final String BASE_API_2_5_URL = BASE_URL + "2.5?method=";
    public static final String BASE_API_2_0_URL = BASE_URL + "2.0?method=";
    /**
     * Built when the class loads from BASE_API_URL, so it targets flickr.people.getInfo with
     * format=json&nojsoncallback=1, while API_KEY and USER_VALUE remain literal tokens in the
     * string.
     */
    public static final String PEOPLE_GET_INFO_URL = BASE_API_URL + "flickr.people.getInfo"
            + "&api_key=API_KEY&user_id=USER_VALUE&format="
            + FlickrConstants.FORMAT_JSON + "&" + FlickrConstants.NOJSON_CALLBACK_PARAM + "=1";
    /**
     * FARM_VALUE, SERVER_VALUE and USER_ID are literal tokens, not substituted here; the pieces
     * join into one path ending in buddyicons/USER_ID.jpg.
     */
    public static final String AVATAR_URL = "https://farmFARM_VALUE.staticflickr.com/"
            + "SERVER_VALUE/" + "buddyicons" + "/" + "USER_ID.jpg";
    public static final String DEFAULT_AVATAR_URL = "https://www.flickr.com/images/buddyicon.gif";

    public static final String LOG_TAG = "flk-plugin";

    /**
     * API requests methods
     **/
    public static final String METHOD_PARAM = "method";
    /**
     * Values for the method parameter named by METHOD_PARAM.
     */
    public static final String LIST_ALBUMS_METHOD_NAME = "flickr.photosets.getList";
    public static final String GET_ALBUM_METHOD_NAME = "flickr.photosets.getInfo";
    public static final String LIST_PHOTOS_METHOD_NAME = "flickr.photosets.getPhotos";
    public static final String LIST_ALL_PHOTOS_METHOD_NAME = "flickr.people.getPhotos";
    public static final String LIST_PHOTO_SIZE_METHOD_NAME = "flickr.photos.getSizes";
    public static final String GET_CONTACTS_PHOTOS_METHOD_NAME = "flickr.photos.getContactsPhotos";
    public static final String GET_PHOTOS_OF_METHOD_NAME = "flickr.people.getPhotosOf";
    public static final String UPLOAD_STATUS_METHOD_NAME = "flickr.people.getUploadStatus";
    public static final String CREATE_PHOTOSET_METHOD_NAME = "flickr.photosets.create";
    public static final String UPDATE_PHOTOSET_METHOD_NAME = "flickr.photosets.editMeta";
    public static final String ADD_PHOTOS_TO_PHOTOSET_METHOD_NAME = "flickr.photosets.addPhoto";
    public static final String GET_DEFAULT_PRIVACY_METHOD_NAME = "flickr.prefs.getPrivacy";
    public static final String GET_COMMENTS_METHOD_NAME = "flickr.photos.comments.getList";
    public static final String POST_COMMENTS_METHOD_NAME = "flickr.photos.comments.addComment";
    public static final String DELETE_PHOTOSET_METHOD_NAME = "flickr.photosets.delete";
    public static final String DELETE_PHOTOS_METHOD_NAME = "flickr.photos.delete";

    /**
     * Flickr photos actions
     **/
    public static final String EXTRAS_PHOTO_REQUEST = "date_upload, date_taken, media, "
            + "path_alias, license, url_sq, url_q, url_t, url_s, url_n, url_m, url_z, url_c, " + "url_l, url_o, "
            + "url_k, " + "url_h";
    /**
     * Holds the same size fields as EXTRAS_PHOTO_REQUEST, but separated by commas without spaces
     * and without path_alias; the pieces join into one string ending url_k,url_h.
     */
    public static final String EXTRAS_LIBRARY_REQUEST = "date_upload,date_taken,media,license,url_sq,url_q,url_t,"
            + "url_s,url_n,url_m,url_z,url_c,url_l,url_o,url_k,url_h";
    public static final int URI_LIBRARY_SCHEME_PHOTO_ID = 1;
    public static final int URI_ALBUMS_SCHEME_PHOTO_ID = 3;
    public static final String LIBRARY_ALBUM_ID = "0";

    /**
     * Request method values
     **/
    public final static String REQUEST_METHOD_POST = "POST";
    public final static String REQUEST_METHOD_GET = "GET";

    /**
     * Authentication parameter keys
     **/
    public static final String API_SIG_PARAM = "api_sig";

    /**
     * Authentication Oauth parameter keys
     */
    public static final String OAUTH_NONCE_PARAM = "oauth_nonce";
    /**
     * Parameter names defined by OAuth 1.0; SIGNATURE_METHOD and OAUTH_VERSION below supply the
     * values for the signature method and version keys.
     */
    public static final String OAUTH_SIGNATURE_METHOD_PARAM = "oauth_signature_method";
    public static final String OAUTH_TIMESTAMP_PARAM = "oauth_timestamp";
    public static final String OAUTH_CONSUMER_KEY_PARAM = "oauth_consumer_key";
    public static final String OAUTH_VERSION_PARAM = "oauth_version";
    public static final String OAUTH_SIGNATURE_PARAM = "oauth_signature";
    public static final String OAUTH_CALLBACK_PARAM = "oauth_callback";
    public static final String OAUTH_VERIFIER_PARAM = "oauth_verifier";
    public static final String OAUTH_TOKEN_PARAM = "oauth_token";

    /**
     * Percent-encoded form of RESPONSE_CALLBACK_URI: %3A is a colon and %2F a slash, so it decodes
     * to the same scheme and path, and the two must change together.
     */
    public static final String ENCODED_CALLBACK_URI = "flickr%3A%2F%2Fcall_back";
    /**
     * Same string as AUTHORITY, so the token type and the provider authority are identical.
     */
    public static final String AUTHTOKEN_TYPE = "com.sonyericsson.album.online.plugins.flickr";
    public static final String SIGNATURE_METHOD = "HMAC-SHA1";
    public static final String OAUTH_VERSION = "1.0";

    /**
     * Preference constants
     */
    public static final String PREFS_ACCOUNT_ENABLED = "account_enabled";
    /**
     * The two halves join into a key equal to the constant's own name.
     */
    public static final String PREFS_USER_DEFAULT_UPLOAD_PRIVACY_LEVEL = "PREFS_USER_DEFAULT_" +
            "UPLOAD_PRIVACY_LEVEL";

    /**
     * Api Key and Api Secret
     **/
    public static final String ENCRYPTED_API_KEY = "-5d72023ffe365d3da4ede330b2f14d85a12a435e292fc30e9ae333b98836e022"
            + "acee390ae8e660a76eac098f347b290d";
    /**
     * Opaque strings; nothing in this class converts them into a usable key or secret.
     */
    public static final String ENCRYPTED_API_SECRET = "2fff71e519d0fb260b628912f69505b435365f0ce1dfb4f89276a6e3b164b6b5";

    /**
     * Response parameter keys
     **/
    public static final String ALBUMS = "albums";
    public static final String FORMAT_PARAM = "format";
    public static final String NOJSON_CALLBACK_PARAM = "nojsoncallback";
    public static final String FORMAT_JSON = "json";
    public static final String COUNT_PARAM = "count";
    public static final String PAGE_PARAM = "page";
    public static final String PER_PAGE_PARAM = "per_page";
    /**
     * Sent as the per_page value and held as a string, so it goes into a parameter value without
     * conversion.
     */
    public static final String MAX_ITEMS_PER_PAGE = "50";
    public static final String INSUFFICIENT_PERMISSIONS_ERROR_CODE = "99";
    public static final String INVALID_AUTH_TOKEN_ERROR_CODE = "98";
    public static final String IS_PUBLIC_PARAM = "is_public";
    public static final String IS_FRIEND_PARAM = "is_friend";
    /**
     * All three privacy flags are 0, and each one pairs with its _PARAM key.
     */
    public static final String IS_PUBLIC_VALUE = "0";
    public static final String IS_FRIEND_VALUE = "0";
    public static final String IS_FAMILY_PARAM = "is_family";
    public static final String IS_FAMILY_VALUE = "0";
    public static final String HIDDEN_PARAM = "hidden";
    public static final String HIDDEN_VALUE = "2";
    public static final String COMMENT_TEXT_PARAM = "comment_text";
    public static final String USER_ID = "user_id";
    public static final String PHOTO_SET_ID = "photoset_id";
    public static final String PRIMARY_PHOTO_ID_PARAM = "primary_photo_id";
    public static final String DELETE_PARAM = "delete";
    public static final String DESCRIPTION_PARAM = "description";
    public static final String TITLE_PARAM = "title";
    public static final String PHOTO_ID = "photo_id";

    /**
     * POST request constants
     **/
    public static final String CONTENT_TYPE_PROPERTY = "Content-Type";
    public static final String HOST_PROPERTY = "Host";
    public static final String UPLOAD_HOST_PROPERTY_VALUE = "up.flickr.com";
    /**
     * Holds the charset name UTF-8; executePost in HttpClientConnections passes it to getBytes to
     * encode the form body, and an unsupported name there would throw
     * UnsupportedEncodingException.
     */
    public static final String BASE64_ENCODING = "UTF-8";
    /**
     * In multipart/form-data each part begins with two dashes and this boundary, and the last
     * delimiter adds a trailing pair of dashes, which POST_BODY_END_STRING supplies; the boundary
     * must not occur inside any part's content.
     */
    public static final String UPLOAD_POST_BOUNDARY = "---------------------------7d273f7a0d3";
    /**
     * CRLF, as multipart headers require, whatever the device line separator is.
     */
    public static final String NEWLINE_STRING = "\r\n";
    /**
     * Ends with two CRLFs: the first closes the header line, and the empty line separates the part
     * headers from the value.
     */
    public static final String TEXT_PARAM_CONTENT_TYPE = "Content-Type: text/plain; charset=UTF-8\r\n\r\n";
    /**
     * String.format template with two %s slots, field name first and then file name; %n is
     * replaced by the platform line separator, not a fixed CRLF.
     */
    public static final String IMAGE_PARAM_HEADER = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\";\r%n";
    /**
     * Format template whose single %s takes the image subtype, so jpeg gives Content-Type:
     * image/jpeg, followed by the same %n handling.
     */
    public static final String IMAGE_PARAM_CONTENT_TYPE = "Content-Type: image/%s\r%n\r%n";
    public static final String POST_BODY_END_STRING = "--\r\n\r\n";
    public static final String CONTENT_TYPE_PROPERTY_VALUE = "multipart/form-data; boundary=";

    /**
     * Parser result constants
     **/
    public static final String KEY_EXTRAS = "extras";
    public static final String ASYNC_PARAM = "async";
    public static final String ASYNC_VALUE = "0";

    /**
     * Authentication Session values/keys
     **/
    public static final String EXTRAS_REQ_TOKEN = "EXTRAS_REQ_TOKEN";
    public static final String EXTRAS_ACCESS_TOKEN = "EXTRAS_ACCESS_TOKEN";
    public static final String EXTRAS_ACCESS_TOKEN_SECRET = "EXTRAS_ACCESS_TOKEN_SECRET";
    public static final String EXTRAS_USER_ID = "EXTRAS_USER_ID";
    public static final String EXTRAS_USER_EMAIL = "EXTRAS_USER_EMAIL";
    /**
     * The pair an OAuth 1.0 request-token reply includes when the server has accepted the
     * callback.
     */
    public static final String REQUEST_OK = "oauth_callback_confirmed=true";
    public static final String RESPONSE_CALLBACK_URI = "flickr://call_back";

    // Content type parameter
    public static final String CONTENT_TYPE_PARAM = "content_type";
    public static final String CONTENT_TYPE_ALL_VALUE = "7";
    public static final String CONTENT_TYPE_PHOTOS_ONLY_VALUE = "1";
    public static final String MP4_MIME_TYPE = "video/mp4";

    // Media parameter
    public static final String MEDIA_PARAM = "media";
    /**
     * PHOTO_PARAM is also the fixed field name that every ImageParameter is created with.
     */
    public static final String PHOTO_PARAM = "photo";
    public static final String VIDEO_PARAM = "video";

    // ...text params
    public static final String TEXT_PARAM_HEADER_PREFIX = "Content-Disposition: form-data; name=\"";
    /**
     * TEXT_PARAM_HEADER_PREFIX, a field name and this suffix form one header line; for title it
     * gives Content-Disposition: form-data; name="title" plus CRLF, with TEXT_PARAM_CONTENT_TYPE
     * following.
     */
    public static final String TEXT_PARAM_HEADER_SUFFIX = "\"\r\n";
    public static final String FILE = "file";
    public static final String PERMS_PARAM = "perms";

    // Prefs Intent
    public static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    // URI search param
    public static final String URI_ME_PHOTOS_SCHEME_PARAM = "me_photos";
    public static final String URI_CONTACTS_SCHEME_PARAM = "contacts_recent_photos";
    public static final String URI_LIBRARY_SCHEME_PARAM = "library_photos";
    /**
     * ShareActivity also sends this as the plugin id extra, and RetryImageShareService passes it
     * to retryShare, so changing it affects both.
     */
    public static final String AUTHORITY = "com.sonyericsson.album.online.plugins.flickr";

    // Bitmap constants
    public static final String BITMAP_WIDTH_THUMBNAIL = "200";
    public static final String BITMAP_WIDTH_IMAGE = "1024";

    public static final int DEFAULT_HTTP_PORT = 80;

    public static final String RETRY_SHARE_SERVICE_PACKAGE_NAME = "com.velnenor.socialengine.plugins.flickr";
    /**
     * Expands to "com.velnenor.socialengine.plugins.flickr.share.RetryImageShareService".
     */
    public static final String RETRY_SHARE_SERVICE_CLASS_NAME =
            RETRY_SHARE_SERVICE_PACKAGE_NAME + ".share.RetryImageShareService";

}

/*
 * Constants for Flickr OAuth 1.0 requests: parameter names, the request-token, authorize and
 * access-token endpoints, the app callback URI, and keys for values stored on the Android account.
 * The class holds only static finals and cannot be instantiated.
 */
package com.sonyericsson.album.online.socialcloud.flickr.utils;

/**
 * Holds all constant variables used in accessing the Flickr REST API.
 */
public final class FlickrConstants {

    public static final int DEFAULT_HTTP_PORT = 80;

    public static final String ENCRYPTED_API_KEY = "";
    public static final String ENCRYPTED_API_SECRET = "";

    /**
     * Matches the HmacSHA1 Mac that FlickrUtils.hmacsha1 computes.
     */
    public static final String SIGNATURE_METHOD = "HMAC-SHA1";
    /**
     * Holds the charset name UTF-8. KeyStore reads decrypted bytes with it, and
     * KeyStoreCredentialManager builds AES key bytes with it.
     */
    public static final String BASE64_ENCODING = "UTF-8";


    public static final String OAUTH_CALLBACK_PARAM = "oauth_callback";
    public static final String OAUTH_CONSUMER_KEY_PARAM = "oauth_consumer_key";
    public static final String OAUTH_TOKEN_PARAM = "oauth_token";
    public static final String OAUTH_VERSION_PARAM = "oauth_version";
    public static final String OAUTH_VERIFIER_PARAM = "oauth_verifier";
    public static final String OAUTH_NONCE_PARAM = "oauth_nonce";
    public static final String OAUTH_TIMESTAMP_PARAM = "oauth_timestamp";
    public static final String OAUTH_SIGNATURE_METHOD_PARAM = "oauth_signature_method";
    public static final String OAUTH_SIGNATURE_PARAM = "oauth_signature";
    public static final String API_SIG_PARAM = "";
    public static final String PERMS_PARAM = "perms";
    public static final String USER_ID = "user_id";
    public static final String DELETE_PARAM = "delete";

    public static final String REQ_TOKEN_BASE_URL = "https://www.flickr.com/services/oauth/request_token/";
    public static final String AUTHORIZE_URL = "https://www.flickr.com/services/oauth/authorize";
    public static final String REQ_ACCESS_TOKEN_BASE_URL = "https://www.flickr.com/services/oauth/access_token/";
    public static final String RESPONSE_CALLBACK_URI = "flickr://call_back";
    /**
     * Percent-encoded form of RESPONSE_CALLBACK_URI: ':' becomes %3A and each '/' becomes %2F.
     */
    public static final String ENCODED_CALLBACK_URI = "flickr%3A%2F%2Fcall_back";

    public static final String OAUTH_VERSION = "1.0";
    /**
     * Text expected in a successful request-token response.
     */
    public static final String REQUEST_OK = "oauth_callback_confirmed=true";

    /**
     * Account user-data keys; for example, FlickrUtils reads EXTRAS_ACCESS_TOKEN and
     * EXTRAS_ACCESS_TOKEN_SECRET through AccountManager.getUserData.
     */
    public static final String EXTRAS_USER_ID = "EXTRAS_USER_ID";
    public static final String EXTRAS_USER_EMAIL = "EXTRAS_USER_EMAIL";
    public static final String EXTRAS_ACCESS_TOKEN = "EXTRAS_ACCESS_TOKEN";
    public static final String EXTRAS_ACCESS_TOKEN_SECRET = "EXTRAS_ACCESS_TOKEN_SECRET";
    public static final String EXTRAS_REQ_TOKEN = "EXTRAS_REQ_TOKEN";

    public static final String AUTHTOKEN_TYPE = "com.sonyericsson.album.online.plugins.flickr";
    public static final String AUTHORITY = "com.sonyericsson.album.online.plugins.flickr";

    /**
     * Private, so the class cannot be instantiated.
     */
    private FlickrConstants() {
    }
}

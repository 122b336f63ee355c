package com.draratro.snei.np.android.account.oauth;

/**
 * Reason codes. Use ReasonCodeUtils to get the category of a reason code.
 */
public class ReasonCode {

    /** mask for getting category. */
    @Deprecated
    public static final int GENERAL_MASK = -2131755008;

    /** (category: general) activity not specified */
    public static final int GENERAL_ACTIVITY_NOT_SPECIFIED = -2131755004;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int SEC_MASK = -2146566144;

    /** (category: security) other exception. */
    public static final int SEC_UNKNOWN = -2146565889;

    /** (category: security) no-such algorithm */
    public static final int SEC_NO_SUCH_ALGORITHM = -2146566143;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int BROWSER_MASK = -2146762752;

    /** (category: browser) can't find web browser */
    public static final int BROWSER_NOT_FOUND = -2146762751;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int ACC_MASK = -2146435072;

    /** (category: account) account not registered */
    public static final int ACC_NOT_REGISTERED = -2146435071;

    /** (category: account) a different account has signed in. */
    public static final int ACC_DIFFERENT = -2146435070;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int USER_MASK = -2146500608;

    /** (category: user operation) user canceled. */
    public static final int USER_CANCELED = -2146500607;

    /** mask for getting category. */
    @Deprecated
    public static final int VERSION_MASK = -2146828288;

    /** (category: version check) invalid parameter */
    public static final int VERSION_INVALID_PARAMETER = -2146828286;

    /** (category: version check) internal error */
    public static final int VERSION_INTERNAL = -2146828287;

    /** (category: version check) cannot connect server */
    public static final int VERSION_CANNOT_CONNECT_URL = -2146828285;

    /** (category: version check) cannot read xml */
    public static final int VERSION_CANNOT_READ_XML = -2146828284;

    /** (category: version check) invalid response xml */
    public static final int VERSION_INVALID_XML = -2146828283;

    /** (category: version check) HTTP response is not OK */
    public static final int VERSION_HTTP_RESPONSE_NOT_OK = -2146828281;

    /** (category: version check) server connection timed out */
    public static final int VERSION_TIMEOUT = -2146828282;

    /** (category: version check) update required */
    public static final int VERSION_UPDATE_REQUIRED = -2146828160;

    /** (category: version check) terminated */
    public static final int VERSION_TERMINATED = -2146828159;

    /** mask for getting category. */
    @Deprecated
    public static final int STORAGE_MASK = -2146697216;

    /** (category: storage) can't write preferences */
    public static final int STORAGE_PREF_COMMIT_FAILED = -2146697215;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int VERSA_NW_MASK = -2147418112;

    /** (category: versa network) unspecified error */
    public static final int VERSA_NW_UNKNOWN = -2147417857;

    /** (category: versa network) connection error */
    public static final int VERSA_NW_CONNECT = -2147418108;

    /** (category: versa network) no http response */
    public static final int VERSA_NW_NO_HTTP_RESPONSE = -2147418111;

    /** (category: versa network) connection timed-out */
    public static final int VERSA_NW_CONNECTION_TIMEOUT = -2147418110;

    /** (category: versa network) connection pool time-out */
    public static final int VERSA_NW_CONNECTION_POOL_TIMEOUT = -2147418109;

    /** (category: versa network) no route to host */
    public static final int VERSA_NW_NO_ROUTE_TO_HOST = -2147418107;

    /** (category: versa network) SSL error */
    public static final int VERSA_NW_SSL = -2147418080;

    /** (category: versa network) SSLHandshake error */
    public static final int VERSA_NW_SSL_HANDSHAKE = -2147418079;

    /** (category: versa network) SSLKey error */
    public static final int VERSA_NW_SSL_KEY = -2147418078;

    /** (category: versa network) authentication error */
    public static final int VERSA_NW_AUTHENTICATION = -2147418096;

    /** (category: versa network) SSLProtocol error */
    public static final int VERSA_NW_SSL_PROTOCOL = -2147418076;

    /** (category: versa network) SSLPeerUnverified error */
    public static final int VERSA_NW_PEER_UNVERIFIED = -2147418077;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int VERSA_PR_MASK = -2147352576;

    /** (category: versa protocol) malformed response */
    public static final int VERSA_PR_INVALID_RESPONSE = -2147352575;

    /** (category: versa protocol) invalid data type */
    public static final int VERSA_PR_INVALID_DATA = -2147352574;

    /** (category: versa protocol) invalid redirect response */
    public static final int VERSA_PR_INVALID_REDIRECT_RESPONSE = -2147352573;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int VERSA_SV_MASK = -2147287040;

    /** (category: server) unknown error */
    public static final int VERSA_SV_UNKNOWN = -2147287038;

    /** (category: server) no data found */
    public static final int VERSA_SV_NO_DATA_FOUND = -2147287036;

    /** (category: server) bad request */
    public static final int VERSA_SV_BAD_REQUEST = -2147287039;

    /** (category: server) invalid login */
    public static final int VERSA_SV_INVALID_LOGIN = -2147287020;

    /** (category: server) inactive account */
    public static final int VERSA_SV_INACTIVE_ACCOUNT = -2147287013;

    /** (category: server) suspended account */
    public static final int VERSA_SV_SUSPENDED_ACCOUNT = -2147287012;

    /** (category: server) suspended device */
    public static final int VERSA_SV_SUSPENDED_DEVICE = -2147287011;

    /** (category: server) under age account */
    public static final int VERSA_SV_UNDER_AGE_ACCOUNT = -2147286957;

    /** (category: server) invalid device id */
    public static final int VERSA_SV_INVALID_DEVICE_ID = -2147286956;

    /** (category: server) Wrong TOSUA presented */
    public static final int VERSA_SV_WRONG_TOSUA_PRESENTED = -2147286976;

    /** (category: server) Invalid country */
    public static final int VERSA_SV_INVALID_COUNTRY = -2147286969;

    /** (category: server) Email verification presented */
    public static final int VERSA_SV_EMAIL_VERIFICATION_PRESENTED = -2147286989;

    /** (category: server) Failed age requirement */
    public static final int VERSA_SV_FAILED_AGE_REQUIREMENT = -2147286990;

    /** (category: server) Re-acceptance presented */
    public static final int VERSA_SV_REACCEPTANCE_PRESENTED = -2147286937;

    /** (category: server) Password expired */
    public static final int VERSA_SV_PASSWORD_EXPIRED = -2147286940;
    /** (category: server) service end */
    public static final int VERSA_SV_SERVICE_END = -2147287040;

    /** (category: server) invalid client */
    public static final int VERSA_SV_INVALID_CLIENT = -2147282867;

    /** (category: server) unknown resource */
    public static final int VERSA_SV_UNKNOWN_RESOURCE = -2147287035;

    /** (category: server) no account found */
    public static final int VERSA_SV_ACCOUNT_NOT_FOUND = -2147282940;

    /** (category: server) client not found */
    public static final int VERSA_SV_CLIENT_NOT_FOUND = -2147282879;

    /** (category: server) client not found */
    public static final int VERSA_SV_CLIENT_NOT_FOUND_2 = -2147282876;

    /** (category: server) malformed request. */
    public static final int VERSA_SV_MALFORMED = -2147282941;

    /** (category: server) invalid service entity */
    public static final int VERSA_SV_INVALID_SERVICE_ENTITY = -2147282937;

    /** (category: server) invalid credentials */
    public static final int VERSA_SV_INVALID_CREDENTIALS = -2147282938;

    /** (category: server) no device found */
    public static final int VERSA_SV_DEVICE_NOT_FOUND = -2147282939;

    /** (category: server) scope not found */
    public static final int VERSA_SV_SCOPE_NOT_FOUND = -2147282874;

    /** (category: server) resource ID could not be found */
    public static final int VERSA_SV_RES_ID_COULD_NOT_BE_FOUND = -2147282893;

    /** (category: server) invalid access token */
    public static final int VERSA_SV_INVALID_TOKEN = -2147282943;

    /** (category: server) mandatory param missing */
    public static final int VERSA_SV_MANDATORY_PARAM_MISSING = -2147282942;

    /** (category: server) method not allowed */
    public static final int VERSA_SV_METHOD_NOT_ALLOWED = -2147282865;

    /** (category: server) param duplicated */
    public static final int VERSA_SV_PARAM_X_DUPRICATED = -2147282945;

    /** (category: server) max account exceeded */
    public static final int VERSA_SV_MAX_ACCOUNT_EXCEEDED = -2147282935;

    /** (category: server) max device exceeded */
    public static final int VERSA_SV_MAX_DEVICE_EXCEEDED = -2147282936;

    /** (category: server) invalid request */
    public static final int VERSA_SV_INVALID_REQUEST = -2147282890;

    /** (category: server) invalid refresh token */
    public static final int VERSA_SV_INVALID_REFRESH_TOKEN = -2147282881;

    /** (category: server) unauthorized client */
    public static final int VERSA_SV_UNAUTHORIZED_CLIENT = -2147282889;

    /** (category: server) unsupported grant type */
    public static final int VERSA_SV_UNSUPPORTED_GRANT_TYPE = -2147282888;

    /** (category: server) invalid scope */
    public static final int VERSA_SV_INVALID_SCOPE = -2147282887;

    /** (category: server) param is not supported */
    public static final int VERSA_SV_PARAM_NOT_SUPPORTED = -2147282892;

    /** (category: server) token is expired */
    public static final int VERSA_SV_TOKEN_EXPIRED = -2147282869;

    /** (category: server) token is not found */
    public static final int VERSA_SV_TOKEN_NOT_FOUND = -2147282885;

    /** (category: server) account banned */
    public static final int VERSA_SV_ACCONT_BANNED = -2147282865;

    /** (category: server) Missing Mandatory Account attributes*/
    public static final int VERSA_SV_MISSING_MANDATORY_ACCOUNT_ATTRIBS = -2147282905;

    /** (category: server) token is invalid */
    public static final int VERSA_SV_TOKEN_INVALID = -2147282868;

    /** (category: server) access denied */
    public static final int VERSA_SV_ACCESS_DENIED = -2147282870;

    /** (category: server) resource not implemented */
    public static final int VERSA_SV_RESOURCE_NOT_IMPLEMENTED = -2147282824;

    /** (category: server) params expired */
    public static final int VERSA_SV_PARAM_EXPIRED = -2147282830;

    /** (category: server) malformed body */
    public static final int VERSA_SV_MALFORMED_BODY = -2147282908;

    /** (category: server) backend error */
    public static final int VERSA_SV_BACKEND_ERROR = -2147282831;

    /** (category: server) user is not authenticated */
    public static final int VERSA_SV_USER_IS_NOT_AUTHENTICATED = -2147282875;

    /** (category: server) query not allowed for POST */
    public static final int VERSA_SV_QUERY_NOT_ALLOWED_FOR_POST = -2147282910;

    /** (category: server) no details available */
    public static final int VERSA_SV_NO_DETAILS_AVAILABLE = -2147282880;

    /** (category: server) Re-acceptance for Subscription required */
    public static final int VERSA_SV_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2 = -2147282818;

    /** (category: server) Re-acceptance for Subscription required */
    public static final int VERSA_SV_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB = -2147282878;

    /** (category: server) client already exists */
    public static final int VERSA_SV_CLIENT_ALREADY_EXISTS = -2147282877;

    /** (category: server) redirect uri mismatch */
    public static final int VERSA_SV_REDIRECT_URI_MISMATCH = -2147282866;

    /** (category: server) insufficient scope */
    public static final int VERSA_SV_INSUFFICIENT_SCOPE = -2147282926;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int AGW_NW_MASK = -2147221504;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int AGW_PR_MASK = -2147155968;

    ///////////////////////////////////

    /** mask for getting category. */
    @Deprecated
    public static final int AGW_SV_MASK = -2147090432;
}

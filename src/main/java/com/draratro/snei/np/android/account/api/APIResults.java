/*
 * Defines the integer result codes for the account API: OK is 0, and each error family has a base
 * constant to which a small offset is added, so the family shows in the high bits and the specific
 * error in the low byte. Every hex literal here has the top bit set, so every error code is a
 * negative Java int, and a test such as code > 0 is false for all of them. AccountManagerException
 * carries one of these values as its reason code, as APKVersion does when it throws
 * NPAM_ERROR_CLIENT_INTERNAL.
 */
package com.draratro.snei.np.android.account.api;

public interface APIResults {

    // Result
    public static final int OK = 0x0;

    // Client error
    public static final int NPAM_ERROR_CLIENT_BASECODE = 0x88020000;
    /**
     * Client codes are NPAM_ERROR_CLIENT_BASECODE plus an offset below 0x100, so only the low byte
     * changes; this one is 0x88020000 + 0x1 = 0x88020001.
     */
    public static final int NPAM_ERROR_CLIENT_SERVICE_NOT_BOUND =
        NPAM_ERROR_CLIENT_BASECODE + 0x1;
    public static final int NPAM_ERROR_CLIENT_REMOTE_CONNECTION =
        NPAM_ERROR_CLIENT_BASECODE + 0x2;
    public static final int NPAM_ERROR_CLIENT_REQUEST_TIMEOUT =
        NPAM_ERROR_CLIENT_BASECODE + 0x3;
    /**
     * The internal client codes use offsets from 0x80 upward, apart from the 0x1 to 0x6 range of
     * the other client codes, so this one is 0x88020080.
     */
    public static final int NPAM_ERROR_CLIENT_INTERNAL_IO =
        NPAM_ERROR_CLIENT_BASECODE + 0x80;
    public static final int NPAM_ERROR_CLIENT_INTERNAL =
        NPAM_ERROR_CLIENT_BASECODE + 0x81;
    public static final int NPAM_ERROR_CLIENT_APK_NOT_FOUND =
        NPAM_ERROR_CLIENT_BASECODE + 0x4;
    public static final int NPAM_ERROR_CLIENT_APK_DISABLED =
        NPAM_ERROR_CLIENT_BASECODE + 0x5;
    public static final int NPAM_ERROR_CLIENT_APK_NOT_SUPPORT_REQUESTED_OPERATION =
        NPAM_ERROR_CLIENT_BASECODE + 0x6;
    public static final int NPAM_ERROR_CLIENT_UNTRUSTED_APK_SIGNATURE =
        NPAM_ERROR_CLIENT_BASECODE + 0x82;
    /**
     * Same 0x13 offset as NPAM_ERROR_SERVICE_INVALID_ARGS, but the different base keeps the two
     * values distinct: 0x88020013 here versus 0x88010013.
     */
    public static final int NPAM_ERROR_CLIENT_INVALID_ARGS =
        NPAM_ERROR_CLIENT_BASECODE + 0x13;
    /**
     * Written as a literal but equal to NPAM_ERROR_CLIENT_BASECODE + 0xFF, the top of the client
     * low-byte range; the service and common UNKNOWN codes follow the same pattern.
     */
    public static final int NPAM_ERROR_CLIENT_UNKNOWN = 0x880200FF;

    // Service error
    public static final int NPAM_ERROR_SERVICE_BASECODE = 0x88010000;
    /**
     * Service codes live under 0x88010000; this one is 0x88010000 + 0x31 = 0x88010031.
     */
    public static final int NPAM_ERROR_SERVICE_DUID_GENERATION_FAILED =
        NPAM_ERROR_SERVICE_BASECODE + 0x31;
    public static final int NPAM_ERROR_SERVICE_UNSUPPORTED_OPERATION =
        NPAM_ERROR_SERVICE_BASECODE + 0x22;
    public static final int NPAM_ERROR_SERVICE_ACCESS_DENIED =
        NPAM_ERROR_SERVICE_BASECODE + 0x21;
    public static final int NPAM_ERROR_SERVICE_CANCELED =
        NPAM_ERROR_SERVICE_BASECODE + 0x12;
    public static final int NPAM_ERROR_SERVICE_AUTH_ACCOUNT_DISABLED_AUTO_SIGN_IN =
        NPAM_ERROR_SERVICE_BASECODE + 0x11;
    public static final int NPAM_ERROR_SERVICE_AUTH_ACCOUNT_NOT_REGISTERED =
        NPAM_ERROR_SERVICE_BASECODE + 0x10;
    public static final int NPAM_ERROR_SERVICE_AUTH_ACCOUNT_INCOMPLETE =
        NPAM_ERROR_SERVICE_BASECODE + 0x11;
    public static final int NPAM_ERROR_SERVICE_UNSUPPORTED_CLIENT_VERSION =
        NPAM_ERROR_SERVICE_BASECODE + 0x11;
    public static final int NPAM_ERROR_SERVICE_DIFFERENT_ACCOUNT =
        NPAM_ERROR_SERVICE_BASECODE + 0x15;
    public static final int NPAM_ERROR_SERVICE_ACCOUNT_ALREADY_EXIST =
        NPAM_ERROR_SERVICE_BASECODE + 0x16;
    public static final int NPAM_ERROR_SERVICE_INVALID_ARGS =
        NPAM_ERROR_SERVICE_BASECODE + 0x13;
    public static final int NPAM_ERROR_SERVICE_INVALID_ACCOUNT_DATA_FORMAT =
        NPAM_ERROR_SERVICE_BASECODE + 0x41;
    /**
     * The internal service codes use offsets 0x81 to 0x84, and the AUTH_ service codes below use
     * 0x90 to 0x95 plus 0x9F, keeping both apart from the account-state offsets under 0x80.
     */
    public static final int NPAM_ERROR_SERVICE_INTERNAL_AUTHENTICATION =
        NPAM_ERROR_SERVICE_BASECODE + 0x82;
    public static final int NPAM_ERROR_SERVICE_INTERNAL_ILLEGALSTATE =
        NPAM_ERROR_SERVICE_BASECODE + 0x83;
    public static final int NPAM_ERROR_SERVICE_INTERNAL_IO =
        NPAM_ERROR_SERVICE_BASECODE + 0x81;
    public static final int NPAM_ERROR_SERVICE_INTERNAL_UNKNOWN_DEVICE =
        NPAM_ERROR_SERVICE_BASECODE + 0x84;
    public static final int NPAM_ERROR_SERVICE_AUTH_INTERNAL =
        NPAM_ERROR_SERVICE_BASECODE + 0x9F;
    public static final int NPAM_ERROR_SERVICE_AUTH_INVALID_SERVER_RESPONSE =
        NPAM_ERROR_SERVICE_BASECODE + 0x90;
    public static final int NPAM_ERROR_SERVICE_AUTH_UNSUPPORTED_ENCODING =
        NPAM_ERROR_SERVICE_BASECODE + 0x91;
    public static final int NPAM_ERROR_SERVICE_AUTH_BROKEN_TICKET =
        NPAM_ERROR_SERVICE_BASECODE + 0x92;
    public static final int NPAM_ERROR_SERVICE_AUTH_SSL =
        NPAM_ERROR_SERVICE_BASECODE + 0x95;
    public static final int NPAM_ERROR_SERVICE_AUTH_SSL_PEER_UNVERIFIED =
        NPAM_ERROR_SERVICE_BASECODE + 0x94;
    public static final int NPAM_ERROR_SERVICE_AUTH_UNSUPPORTED_VERSION =
        NPAM_ERROR_SERVICE_BASECODE + 0x93;
    /**
     * Equals NPAM_ERROR_SERVICE_BASECODE + 0xFF, that is 0x880100FF.
     */
    public static final int NPAM_ERROR_SERVICE_UNKNOWN = 0x880100FF;
    // error package has not been validated
    public static final int NPAM_ERROR_PACKAGE_VERSION_NOT_VALIDATED =
            NPAM_ERROR_SERVICE_BASECODE + 0x3;
    /**
     * The package codes reuse the service base with the lowest offsets, 0x1 to 0x3, so masking
     * with 0xFFFF0000 puts them in the service family too; this one is 0x88010002.
     */
    public static final int NPAM_ERROR_PACKAGE_MANDATORY_UPDATE_REQUIRED =
            NPAM_ERROR_SERVICE_BASECODE + 0x2;
    public static final int NPAM_ERROR_PACKAGE_TERMINATED =
            NPAM_ERROR_SERVICE_BASECODE + 0x1;

    // Common error
    public static final int NPAM_ERROR_COMMON_BASECODE = 0x88030000;
    /**
     * Common codes sit under 0x88030000; this one is 0x88030001.
     */
    public static final int NPAM_ERROR_COMMON_IO =
        NPAM_ERROR_COMMON_BASECODE + 0x1;
    public static final int NPAM_ERROR_COMMON_INVALID_ARG =
        NPAM_ERROR_COMMON_BASECODE + 0x2;
    /**
     * Equals NPAM_ERROR_COMMON_BASECODE + 0xFF, that is 0x880300FF.
     */
    public static final int NPAM_ERROR_COMMON_UNKNOWN = 0x880300FF;

    // Authentication error
    public static final int AUTH_ERROR_MASK                = 0x8002A200;

    /**
     * AUTH_ERROR_MASK is added to, not ANDed with, so these codes run from 0x8002A200 to
     * 0x8002A2FF; this one is 0x8002A280.
     */
    public static final int AUTH_ERROR_UNKNOWN             = AUTH_ERROR_MASK + 0x0080;
    /**
     * 0x8002A200 + 0xff = 0x8002A2FF, the highest offset in the authentication range.
     */
    public static final int AUTH_ERROR_INTERNAL            = AUTH_ERROR_MASK + 0x00ff;
    public static final int AUTH_ERROR_SUB_ACCOUNT_RENEW_EULA  = AUTH_ERROR_MASK + 0x4f;

    public static final int AUTH_ERROR_SERVICE_BUSY        = AUTH_ERROR_MASK + 0x0002; /*< Server busy.*/
    public static final int AUTH_ERROR_SERVICE_DOWN        = AUTH_ERROR_MASK + 0x0001; /*< Device manager non operational.*/
    /**
     * Offset 0 makes this code equal to AUTH_ERROR_MASK itself, 0x8002A200.
     */
    public static final int AUTH_ERROR_SERVICE_END         = AUTH_ERROR_MASK + 0x0000; /*< Device manager service end.*/

    public static final int AUTH_ERROR_SERVER_MAINTENANCE  = AUTH_ERROR_MASK + 0x0003; /*< Server maintenance*/
    public static final int AUTH_ERROR_UNIFIED_ID_ACCOUNT_NEEDS_IMPORT
                                                           = AUTH_ERROR_MASK + 0x0035; /*< Unified ID Account needs import. */
    /**
     * The offset is hex 0x0052, the same digits as the 52 in the name, so this is 0x8002A252 and
     * not the base plus decimal 52.
     */
    public static final int AUTH_ERROR_REASON_CODE_52      = AUTH_ERROR_MASK + 0x0052; /*< Reason code 52. */
    public static final int AUTH_ERROR_REASON_CODE_53      = AUTH_ERROR_MASK + 0x0053; /*< Reason code 53. */
    public static final int AUTH_ERROR_ACCOUNT_RENEW_ACCOUNT2 = AUTH_ERROR_MASK + 0x0041; /*< Account renewal required. Account2*/
    public static final int AUTH_ERROR_PASSWORD_RESET_REQUIRED = AUTH_ERROR_MASK + 0x0060; /*< Password reset required*/

    public static final int AUTH_ERROR_ACCOUNT_RENEW_EULA  = AUTH_ERROR_MASK + 0x0032; /*< Account renewal required. New Term Of Service*/

    /**
     * The account-state codes use offsets 0x30 to 0x32 plus 0x51; for example, a closed account
     * gives 0x8002A230.
     */
    public static final int AUTH_ERROR_ACCOUNT_CLOSED      = AUTH_ERROR_MASK + 0x0030; /*< Closed account*/
    public static final int AUTH_ERROR_ACCOUNT_SUSPENDED   = AUTH_ERROR_MASK + 0x0031; /*< Suspended account*/
    public static final int AUTH_ERROR_INACTIVE_ACCOUNT    = AUTH_ERROR_MASK + 0x0051; /*< Inactive account*/

    /**
     * The request-field codes take offsets 0x20 to 0x28 and are listed out of numeric order; no
     * constant in this interface uses 0x25.
     */
    public static final int AUTH_ERROR_CONSOLE_ID_SUSPENDED = AUTH_ERROR_MASK + 0x0027; /*< Console Id suspended*/
    public static final int AUTH_ERROR_INVALID_SERVICE_ENTITY = AUTH_ERROR_MASK + 0x0028; /*< Invalid service entity*/
    public static final int AUTH_ERROR_INVALID_CONSOLE_ID  = AUTH_ERROR_MASK + 0x0024; /*< Invalid console Id*/
    public static final int AUTH_ERROR_INVALID_CONSUMED_COUNT = AUTH_ERROR_MASK + 0x0023; /*< Invalid consumedCount*/
    public static final int AUTH_ERROR_INVALID_ENTITLEMENT_ID = AUTH_ERROR_MASK + 0x0022; /*< Invalid entitlementId*/
    public static final int AUTH_ERROR_INVALID_CREDENTIAL  = AUTH_ERROR_MASK + 0x0021; /*< Invalid credential*/
    public static final int AUTH_ERROR_INVALID_SERVICE_ID  = AUTH_ERROR_MASK + 0x0020; /*< Invalid service ID*/
    public static final int AUTH_ERROR_INVALID_SESSION_ID  = AUTH_ERROR_MASK + 0x0026; /*< Invalid session ID*/

    /**
     * The request-format codes take offsets 0x10 to 0x13, giving 0x8002A210 to 0x8002A213.
     */
    public static final int AUTH_ERROR_INVALID_DATA_LENGTH = AUTH_ERROR_MASK + 0x0010; /*< Invalid data length*/
    public static final int AUTH_ERROR_INVALID_USER_AGENT  = AUTH_ERROR_MASK + 0x0011; /*< Invalid user-agent*/
    public static final int AUTH_ERROR_INVALID_VERSION     = AUTH_ERROR_MASK + 0x0012; /*< Invalid version*/
    public static final int AUTH_ERROR_REASON_INVALID_CONTENT_TYPE
                                                           = AUTH_ERROR_MASK + 0x0013; /*< Reason Invalid content-type.*/


    // Version check error
    public static final int VERSION_CHECK_ERROR_BASE = 0x80101000;

    /**
     * Version-check codes are VERSION_CHECK_ERROR_BASE plus 0x1 to 0x7; this one is 0x80101002.
     */
    public static final int VERSION_CHECK_ERROR_INVALID_PARAMETER = VERSION_CHECK_ERROR_BASE + 0x2;
    public static final int VERSION_CHECK_ERROR_CANNOT_CONNECT_URL = VERSION_CHECK_ERROR_BASE + 0x3;
    public static final int VERSION_CHECK_ERROR_CANNOT_READ_XML = VERSION_CHECK_ERROR_BASE + 0x4;
    public static final int VERSION_CHECK_ERROR_TIMEOUT = VERSION_CHECK_ERROR_BASE + 0x6;
    public static final int VERSION_CHECK_ERROR_INVALID_XML = VERSION_CHECK_ERROR_BASE + 0x5;
    public static final int VERSION_CHECK_ERROR_HTTP_RESPONSE_NOT_OK = VERSION_CHECK_ERROR_BASE + 0x7;
    /**
     * UNKNOWN takes the lowest offset here, 0x1, giving 0x80101001, unlike the NPAM families,
     * whose UNKNOWN sits at offset 0xFF.
     */
    public static final int VERSION_CHECK_ERROR_UNKNOWN = VERSION_CHECK_ERROR_BASE + 0x1;
}

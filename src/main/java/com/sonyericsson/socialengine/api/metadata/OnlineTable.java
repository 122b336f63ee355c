package com.sonyericsson.socialengine.api.metadata;

/**
 * OnlineTable which contains shared parameters for online API's, such as the
 * ETag and the next page token.
 */
public interface OnlineTable extends BaseTable {

    /**
     * ETag cursor bundle parameter
     */
    @CursorBundleParam(type = Types.STRING,
            required = false)
    String ETAG_OUT = "etag_out";

    /**
     * ETAG input parameter
     */
    @QueryParam(type = Types.STRING,
            required = false)
    String ETAG_IN = "etag_in";

    /**
     * Next page token cursor bundle parameter and input parameter
     */
    @CursorBundleParam(type = Types.STRING,
            required = false)
    @QueryParam(type = Types.STRING,
            required = false)
    String MORE_TOKEN = "more_token";

}

package com.sonyericsson.socialengine.api.metadata;

/**
 * OnlineTable which contains shared parameters for online API's, such as the
 * ETag and the next page token.
 */
public interface OnlineTable extends BaseTable {

    /**
     * ETag cursor bundle parameter
     */
    @CursorBundleParam(type = 1,
            required = false)
    String ETAG_OUT = "etag_out";

    /**
     * ETAG input parameter
     */
    @QueryParam(type = 1,
            required = false)
    String ETAG_IN = "etag_in";

    /**
     * Next page token cursor bundle parameter and input parameter
     */
    @CursorBundleParam(type = 1,
            required = false)
    @QueryParam(type = 1,
            required = false)
    String MORE_TOKEN = "more_token";

}

/*
 * Column names for the property table, holding per-node content metadata such as type, size,
 * dimensions, orientation, duration and dates. Rows are keyed by the inherited node id, so they
 * line up with the node table.
 */
package com.sonyericsson.album.amazon.provider;

interface AmazonPropertyColumns extends AmazonNodeBaseColumns {

    String CONTENT_VERSION = "content_version";

    String CONTENT_EXTENSION = "content_extension";

    String CONTENT_MD5 = "content_md5";

    String CONTENT_HIDDEN = "content_hidden";

    String CONTENT_TYPE = "content_type";

    String CONTENT_WIDTH = "content_width";

    String CONTENT_HEIGHT = "content_height";

    String CONTENT_RATING = "content_rating";

    String CONTENT_DURATION = "content_duration";

    String CONTENT_ORIENTATION = "content_orientation";

    String CONTENT_IS_HDR = "content_is_hdr";

    String CONTENT_DATE = "content_date";

    String CONTENT_DATE_UTC = "content_date_utc";

    String CONTENT_DATE_MODIFIED = "content_modified_date";

    String CONTENT_SIZE = "content_size";

    String CONTENT_SOMC_TYPE = "content_somc_type";

    /**
     * The last two columns carry values under a separate somc prefix, apart from the other content
     * columns.
     */
    String CONTENT_SOMC_DATE_TAKEN = "content_somc_date_taken";

}

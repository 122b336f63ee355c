/*
 * Quota table columns: row id, calculation time, available and uploaded sizes.
 */
package com.sonyericsson.album.amazon.provider;

public interface AmazonQuotaColumns {

    String ID = "id";
    String LAST_CALCULATED_TIME = "last_calculated_time";
    String AVAILABLE_SIZE = "available_size";
    String UPLOADED_SIZE = "uploaded_size";

}

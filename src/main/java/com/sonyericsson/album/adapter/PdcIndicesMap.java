/*
 * Extends the media store mapping with group item count and total group size columns, and reads
 * FILE_TYPE from somc_content_type_id instead of somctype.
 */
package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;

public class PdcIndicesMap extends MediaStoreIndicesMap {

    public PdcIndicesMap() {
        put(Indices.FILE_TYPE, "somc_content_type_id");
        put(Indices.ITEM_COUNT_IN_GROUP, "item_count_in_group");
        put(Indices.TOTAL_SIZE_IN_GROUP, "total_size_in_group");
    }

}

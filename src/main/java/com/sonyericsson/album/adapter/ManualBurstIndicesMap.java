/*
 * Media store mapping with FILE_TYPE read from somc_content_type_id instead of somctype; the
 * constructor is package-private.
 */
package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;

public class ManualBurstIndicesMap extends MediaStoreIndicesMap {

    ManualBurstIndicesMap(){
        put(Indices.FILE_TYPE, "somc_content_type_id");
    }
}

/*
 * Runs one aggregator over one or more property sets and converts its rows into album items,
 * always closing the aggregator afterwards. On AggregatorException the error is logged and an
 * empty list is returned, so callers such as BurstQueryHelper cannot tell a failure from no
 * matches.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.AggregatorUtil;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;

final class ItemQueryHelper {

    /**
     * All varargs property sets go to a single aggregator, so one call can merge several queries
     * into one item list.
     */
    static List<AlbumItem> getAlbumItems(@NonNull Context context, @NonNull Properties... props) {
        ContentResolver contentResolver = context.getContentResolver();
        Aggregator aggregator = null;
        List<AlbumItem> albumItems = new ArrayList<>();
        try {
            aggregator = AggregatorFactory.newAggregator(contentResolver, null, props);
            albumItems = AggregatorUtil.createAlbumItems(context, aggregator);
        } catch (AggregatorException e) {
            Logger.e("Failed to create items", e);
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return albumItems;
    }
}

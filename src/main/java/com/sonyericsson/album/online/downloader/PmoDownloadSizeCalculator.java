/*
 * Works out what a PlayMemories download would need by walking the aggregator rows for the
 * download properties. It counts the items and both sums and takes the maximum of their SIZE
 * values, so storage checks can compare free space with the total and with the largest single
 * file.
 */
package com.sonyericsson.album.online.downloader;

import android.content.ContentResolver;
import android.content.Context;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import android.os.CancellationSignal;
import com.sonyericsson.album.debug.Logger;

/**
 * Data size calculator to download data on PMO.
 */
public class PmoDownloadSizeCalculator extends DownloadSizeCalculator {


    private final Context mContext;

    PmoDownloadSizeCalculator(Context context) {
        mContext = context;
    }

    @Override
    DownloadSizeInfo calculate() {
        ContentResolver resolver = mContext.getContentResolver();
        Aggregator aggregator = null;
        int itemsSize = 0;
        long totalSize = 0;
        long maxSize = 0;
        try {
            // Aggregator errors are logged and the values gathered so far are returned, so a
            // failure looks like a smaller or empty download.
            aggregator = AggregatorFactory.newAggregator(resolver, new CancellationSignal(),
                    PropertiesCreator.getPlayMemoriesDownloadProperties());
            itemsSize = aggregator.getSize();
            for (int i = 0; i < itemsSize; i++) {
                if (!aggregator.moveToPosition(i)) {
                    // Stops at the first row it cannot reach; itemsSize still reports the
                    // aggregator's full count, not the rows summed.
                    break;
                }
                // A missing size counts as 0. Sizes 10, 30 and 20 give a total of 60 and a max of
                // 30.
                long itemSize = aggregator.getLong(Indices.SIZE, 0);
                totalSize += itemSize;
                maxSize = Math.max(maxSize, itemSize);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to create download request!", e);
        } finally {
            if (null != aggregator){
                aggregator.close();
            }
        }

        return new DownloadSizeInfo(itemsSize, totalSize, maxSize);
    }
}

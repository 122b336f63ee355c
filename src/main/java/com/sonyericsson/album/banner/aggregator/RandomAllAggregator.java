/*
 * Builds a playlist aggregator over the getNoDrmProperties query with random order requested, and
 * its BannerContentPlaylist chooses the sequence. The two factories differ only in the limit.
 * Unlike the image aggregator it is a plain PlaylistAggregator with no weight or banner type, and
 * it returns no extras.
 */
package com.sonyericsson.album.banner.aggregator;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.AppendSelectionStrategy;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;

/** {@hide} */
public class RandomAllAggregator extends PlaylistAggregator {

    /**
     * @param context For constructing
     * @param signal Allows clients to be able to cancel operations
     * @return A new aggregator.
     */
    public static RandomAllAggregator createWithLimit(Context context,
            CancellationSignal signal) {

        // LIMIT is 3000, as defined in PlaylistAggregator.
        return create(context, signal, LIMIT);
    }

    public static RandomAllAggregator createAll(Context context,
            CancellationSignal signal) {

        // Passes 0 as the limit instead of LIMIT.
        return create(context, signal, 0);
    }

    private static RandomAllAggregator create(Context context, CancellationSignal signal, int limit) {
        // Random order is the one query setting that differs from RandomImageAggregator.
        boolean isRandom = true;
        String selection = null;
        AppendSelectionStrategy appendSelectionStrategy = null;
        Properties[] requestedProperties = PropertiesCreator.getNoDrmProperties(context,
                isRandom, limit, selection, appendSelectionStrategy);
        Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                context.getContentResolver(), signal, requestedProperties);
        // The playlist is built over the same aggregator whose position it later drives.
        BannerContentPlaylist playlist = new BannerContentPlaylist(aggregator);
        return new RandomAllAggregator(aggregator, playlist);
    }

    private RandomAllAggregator(Aggregator aggregator, BannerContentPlaylist playlist) {
        super(aggregator, playlist);
    }

    @Override
    public Bundle getExtras() {
        // Always null, replacing whatever the wrapped aggregator would report.
        return null;
    }
}

/*
 * Creates the RANDOM_IMAGE member of the merged banner set: a WeightPlaylistAggregator over the
 * getNoDrmProperties query, in non-random order, with a BannerContentPlaylist choosing the
 * sequence. The two factories differ only in the limit they pass. The aggregator reports
 * RANDOM_IMAGE's weight and type, so MergedWeightPlaylistAggregator can match it to a drawn type.
 */
package com.sonyericsson.album.banner.aggregator;

import android.content.Context;
import android.os.CancellationSignal;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.AppendSelectionStrategy;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.banner.RandomBannerType;

/** {@hide} */
class RandomImageAggregator extends WeightPlaylistAggregator {

    /**
     * @param context For constructing
     * @param signal Allows clients to be able to cancel operations
     * @return A new aggregator.
     */
    static RandomImageAggregator createWithLimit(Context context,
            CancellationSignal signal) {

        // Passes PlaylistAggregator.LIMIT as the row limit.
        return create(context, signal, LIMIT);
    }

    /**
     * @param context For constructing
     * @param signal Allows clients to be able to cancel operations
     * @return A new aggregator.
     */
    static RandomImageAggregator createAll(Context context,
            CancellationSignal signal) {

        // Passes 0 as the limit; MergedWeightPlaylistAggregator calls this when it is not limited.
        return create(context, signal, 0);
    }

    private static RandomImageAggregator create(Context context, CancellationSignal signal,
            int limit) {
        // The query asks for no random order, no selection and no append strategy.
        boolean isRandom = false;
        String selection = null;
        AppendSelectionStrategy appendSelectionStrategy = null;
        Properties[] requestedProperties = PropertiesCreator.getNoDrmProperties(context,
                isRandom, limit, selection, appendSelectionStrategy);
        // The query runs on the context's content resolver and can be cancelled through the shared
        // signal.
        Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                context.getContentResolver(), signal, requestedProperties);
        BannerContentPlaylist playlist = new BannerContentPlaylist(aggregator);
        return new RandomImageAggregator(aggregator, playlist);
    }

    private RandomImageAggregator(Aggregator aggregator, BannerContentPlaylist playlist) {
        super(aggregator, playlist);
    }

    @Override
    public int getWeight() {
        // The weight comes from the enum, the same value MergedWeightPlaylistAggregator sums when
        // it draws a type.
        return RandomBannerType.RANDOM_IMAGE.getWeight();
    }

    @Override
    public RandomBannerType getType() {
        // getCurrent in MergedWeightPlaylistAggregator compares this with the drawn type, and
        // falls back to this type when no match is found.
        return RandomBannerType.RANDOM_IMAGE;
    }
}

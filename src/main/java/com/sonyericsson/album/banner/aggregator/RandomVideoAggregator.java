package com.sonyericsson.album.banner.aggregator;

import android.content.Context;
import android.os.CancellationSignal;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.banner.RandomBannerType;

/** {@hide} */
class RandomVideoAggregator extends WeightPlaylistAggregator {

    /**
     * @param context For constructing
     * @param signal Allows clients to be able to cancel operations
     * @return A new aggregator.
     */
    static RandomVideoAggregator createWithLimit(Context context,
            CancellationSignal signal) {

        return create(context, signal, LIMIT);
    }

    /**
     * @param context For constructing
     * @param signal Allows clients to be able to cancel operations
     * @return A new aggregator.
     */
    static RandomVideoAggregator createAll(Context context,
            CancellationSignal signal) {

        return create(context, signal, 0);
    }

    private static RandomVideoAggregator create(Context context, CancellationSignal signal,
            int limit) {
        // Uses the video properties with no random order and no selection. Order comes from the
        // BannerContentPlaylist built over the result.
        boolean isRandom = false;
        Properties[] requestedProperties = PropertiesCreator.getVideosProperties(context,
                isRandom, limit);
        Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                context.getContentResolver(), signal, requestedProperties);
        BannerContentPlaylist playlist = new BannerContentPlaylist(aggregator);
        return new RandomVideoAggregator(aggregator, playlist);
    }

    private RandomVideoAggregator(Aggregator aggregator, BannerContentPlaylist playlist) {
        super(aggregator, playlist);
    }

    @Override
    public int getWeight() {
        return RandomBannerType.RANDOM_VIDEO.getWeight();
    }

    @Override
    public RandomBannerType getType() {
        return RandomBannerType.RANDOM_VIDEO;
    }
}

/*
 * Builds a weighted playlist aggregator over favorite content. The create method turns the limit
 * into favorites query properties, runs them through AggregatorFactory with the caller's
 * cancellation signal, wraps the result in a shuffled BannerContentPlaylist and hands both to the
 * WeightPlaylistAggregator base. Weight and type come from RandomBannerType.FAVORITE, whose weight
 * is 10.
 */
package com.sonyericsson.album.banner.aggregator;

import android.content.Context;
import android.os.CancellationSignal;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.banner.RandomBannerType;

public class FavoriteAggregator extends WeightPlaylistAggregator {

    public static FavoriteAggregator createWithLimit(Context context, CancellationSignal signal) {
        // Caps the favorites query at 3000 items.
        return create(context, signal, 3000);
    }

    public static FavoriteAggregator createAll(Context context, CancellationSignal signal) {
        // A limit of 0 is what this class passes when asking for all favorites.
        return create(context, signal, 0);
    }

    public static FavoriteAggregator create(Context context, CancellationSignal signal,
                                            int limit) {
        Properties[] properties = PropertiesCreator.getFavoritesProperties(
                context, false, limit);
        // The signal lets a DataController's cancel() stop this query.
        Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                context.getContentResolver(), signal, properties);
        // Reads all ids now and shuffles them, so the playlist is fixed at creation time.
        BannerContentPlaylist playlist = new BannerContentPlaylist(aggregator);
        return new FavoriteAggregator(aggregator, playlist);
    }

    private FavoriteAggregator(Aggregator aggregator, BannerContentPlaylist playlist) {
        super(aggregator, playlist);
    }

    @Override
    public int getWeight() {
        return RandomBannerType.FAVORITE.getWeight();
    }

    @Override
    public RandomBannerType getType() {
        return RandomBannerType.FAVORITE;
    }
}

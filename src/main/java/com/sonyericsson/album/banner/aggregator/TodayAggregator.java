/*
 * Builds a banner source limited to a single date span. It follows the same chain as the same-day
 * source: selection, then no-DRM properties, then an aggregator from the content resolver and
 * cancellation signal, then a BannerContentPlaylist. It reports the TODAY type and weight.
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
import com.sonyericsson.album.common.util.SqlOps;

class TodayAggregator extends WeightPlaylistAggregator {

    /**
     * Uses 3000 as the number limit; createAll passes 0 instead, and nothing else differs.
     */
    static TodayAggregator createWithLimit(Context context, CancellationSignal cancellationSignal) {
        int numberLimit = 3000;
        return create(context, cancellationSignal, numberLimit);
    }

    static TodayAggregator createAll(Context context, CancellationSignal cancellationSignal) {
        int numberLimit = 0;
        return create(context, cancellationSignal, numberLimit);
    }

    private static TodayAggregator create(Context context,
            CancellationSignal cancellationSignal, int numberLimit) {
        BannerContentPlaylist bannerContentPlaylist;
        // Combines the base selection with the date selection using SqlOps.and, so the date
        // condition narrows the query instead of replacing it.
        AppendSelectionStrategy appendStrategy = new AppendSelectionStrategy() {

            @Override
            public String append(String originalSelection,
                    String additionalSelection) {
                return SqlOps.and(originalSelection,
                        additionalSelection);
            }
        };
        boolean withProperties = true;
        Properties[] properties = PropertiesCreator.getNoDrmProperties(context,
                withProperties, numberLimit, createSameDateSelection(),
                appendStrategy);
        Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                context.getContentResolver(),
                cancellationSignal, properties);
        // The playlist and the superclass share this one aggregator instance.
        bannerContentPlaylist = new BannerContentPlaylist(aggregator);

        return new TodayAggregator(aggregator, bannerContentPlaylist);
    }

    /**
     * Builds one span with both offsets at 0, in contrast to the 23 spans joined with OR in the
     * same-day selection.
     */
    private static String createSameDateSelection() {
        int indexOfToday = 0;
        return DateQueryHelper.createDateSpanSelection(indexOfToday, indexOfToday);
    }

    private TodayAggregator(Aggregator aggregator,
            BannerContentPlaylist bannerContentPlaylist) {
        super(aggregator, bannerContentPlaylist);
    }

    /**
     * Weight and type both come from RandomBannerType.TODAY.
     */
    @Override
    public int getWeight() {
        return RandomBannerType.TODAY.getWeight();
    }

    @Override
    public RandomBannerType getType() {
        return RandomBannerType.TODAY;
    }
}

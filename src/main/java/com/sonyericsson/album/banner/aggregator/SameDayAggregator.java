/*
 * Builds a banner source that picks media by date: a selection string made of many date spans is
 * turned into no-DRM query properties, an aggregator is created from those properties with the
 * content resolver and cancellation signal, and that aggregator is wrapped in a
 * BannerContentPlaylist. The class reports the SAME_DAY banner type and weight. Callers use one of
 * the two static factories, which differ only in the number limit handed to PropertiesCreator.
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

class SameDayAggregator extends WeightPlaylistAggregator {

    /**
     * Passes 3000 as the number limit; createAll is identical except that it passes 0, and what 0
     * means is decided by PropertiesCreator.
     */
    static SameDayAggregator createWithLimit(Context context, CancellationSignal cancellationSignal) {
        int numberLimit = 3000;
        return create(context, cancellationSignal, numberLimit);
    }

    static SameDayAggregator createAll(Context context, CancellationSignal cancellationSignal) {
        int numberLimit = 0;
        return create(context, cancellationSignal, numberLimit);
    }

    /**
     * Steps run in a fixed order: the selection and append strategy go into the properties, the
     * properties build the aggregator, and the same aggregator instance goes both to the playlist
     * and to the superclass, so both read one result set.
     */
    private static SameDayAggregator create(Context context,
            CancellationSignal cancellationSignal, int numberLimit) {
        BannerContentPlaylist bannerContentPlaylist;
        // The strategy joins the base selection and the date selection with SqlOps.and, so the
        // date filter is added to the query rather than replacing it.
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
                withProperties, numberLimit, createSameDaySelection(),
                appendStrategy);
        // The content resolver and cancellation signal go to the factory, so a cancelled signal
        // can stop the aggregator's query work.
        Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                context.getContentResolver(),
                cancellationSignal, properties);
        bannerContentPlaylist = new BannerContentPlaylist(aggregator);

        return new SameDayAggregator(aggregator, bannerContentPlaylist);
    }

    /**
     * Joins 23 date-span selections with SqlOps.or, so a row passes if it falls in any one span.
     * The first three calls fix the first offset at 0 and set the second to -1, -3 and -6. The
     * other twenty fix the second offset at 0 and step the first from -1 down to -20.
     */
    private static String createSameDaySelection() {
        int indexOfOneDayAgo = 0;

        return SqlOps.or(DateQueryHelper.createDateSpanSelection(indexOfOneDayAgo, -1),
                DateQueryHelper.createDateSpanSelection(indexOfOneDayAgo, -3),
                DateQueryHelper.createDateSpanSelection(indexOfOneDayAgo, -6),
                DateQueryHelper.createDateSpanSelection(-1, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-2, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-3, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-4, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-5, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-6, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-7, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-8, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-9, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-10, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-11, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-12, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-13, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-14, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-15, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-16, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-17, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-18, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-19, indexOfOneDayAgo),
                DateQueryHelper.createDateSpanSelection(-20, indexOfOneDayAgo));
    }

    private SameDayAggregator(Aggregator aggregator,
            BannerContentPlaylist bannerContentPlaylist) {
        super(aggregator, bannerContentPlaylist);
    }

    /**
     * Weight and type both come from RandomBannerType.SAME_DAY, which keeps them consistent with
     * each other.
     */
    @Override
    public int getWeight() {
        return RandomBannerType.SAME_DAY.getWeight();
    }

    @Override
    public RandomBannerType getType() {
        return RandomBannerType.SAME_DAY;
    }
}

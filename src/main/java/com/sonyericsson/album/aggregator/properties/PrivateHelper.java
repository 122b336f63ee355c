/*
 * Reports whether any item matches the hidden properties from PropertiesCreator by opening an
 * aggregator on them and testing whether it is empty.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.Context;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorFactory;

public final class PrivateHelper {

    public static boolean privateItemExists(Context context) {
        // The aggregator is closed automatically on return through try-with-resources.
        try (
                Aggregator aggregator = AggregatorFactory.newAggregatorOrSkeleton(
                        context.getContentResolver(), null,
                        PropertiesCreator.getHiddenProperties(context));
        ) {
            return !aggregator.isEmpty();
        }
    }
}

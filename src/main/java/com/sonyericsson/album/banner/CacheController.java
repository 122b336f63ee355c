/*
 * Returns an Aggregator for the given properties, reusing one from a process-wide AggregatorCache
 * when it holds one, and otherwise building a new aggregator and storing it.
 */
package com.sonyericsson.album.banner;

import android.content.ContentResolver;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Pair;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorCache;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Controller for the cache.
 */
public class CacheController {

    /**
     * Static, so every CacheController instance shares one cache, which is created on the first
     * call.
     */
    private static final AtomicReference<AggregatorCache> sAggregatorCache =
            new AtomicReference<>();

    private Context mContext;

    /**
     * Initializes the controller.
     *
     * @param context Any context.
     */
    public CacheController(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Gets the {@link Aggregator}.
     *
     * @param signal Can be cancelled by the signal.
     * @param props The {@link Properties} to use.
     * @return The aggregator.
     */
    public Aggregator getCachedAggregator(CancellationSignal signal, Properties... props) {
        AggregatorCache cache = sAggregatorCache.get();
        if (cache == null) {
            cache = new AggregatorCache(mContext);
            sAggregatorCache.set(cache);
        }

        // A cached Pair holds the aggregator as its first element; a missing pair or a null first
        // element both count as a miss.
        Pair cached = cache.get(props);
        Aggregator aggregator = null;
        if (cached != null) {
            aggregator = (Aggregator) cached.first;
        }
        if (aggregator == null) {
            ContentResolver contentResolver = mContext.getContentResolver();
            // The signal lets the caller cancel the build, and the caller receives the aggregator
            // that cache.cache returns, not necessarily the fresh one.
            Aggregator fresh = AggregatorFactory.newAggregatorOrSkeleton(contentResolver, signal,
                    props);
            aggregator = cache.cache(fresh, null, props);
        }
        return aggregator;
    }
}

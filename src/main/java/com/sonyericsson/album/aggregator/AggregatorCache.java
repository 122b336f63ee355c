package com.sonyericsson.album.aggregator;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Pair;

import com.sonyericsson.album.divider.DividerHandler;
import com.sonyericsson.album.util.Claimable;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;

import java.util.Arrays;

/**
 * A small cache that listens for changes on the content provider and clears its
 * cache if a change is detected.
 */
public class AggregatorCache implements ContentChangeObserverListener, ComponentCallbacks2 {
    /**
     * Initialised once in the constructor; the ObserverClaimer, the observer and the component
     * callbacks all use this context.
     */
    private final Context mApplicationContext;
    private Properties[] mProperties = null;
    private Pair<CachedAggregator, DividerHandler> mCachedAggregatorAndDividers;
    private volatile ContentChangeObserver mContentChangeObserver;
    private Claimable<ContentChangeObserver> mClaimer;

    /**
     * Creates a new AggregatorCache.
     *
     * @param applicationContext the applicationContext.
     */
    public AggregatorCache(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Saving an aggregator in this cache means a new Aggregator does not have to be created if
     * the properties do not change and the cache has not been cleared due to changes in the
     * content provider.
     *
     * @param aggregator the aggregator to cache.
     * @param dividerHandler the dividerHandler to cache.
     * @param properties The properties that was used for the resulting aggregator.
     * @return the CachedAggregator from the cache.
     */
    public synchronized CachedAggregator cache(Aggregator aggregator,
            DividerHandler dividerHandler, Properties[] properties) {
        Pair<CachedAggregator, DividerHandler> aggregatorAndDividers = mCachedAggregatorAndDividers;
        // A different aggregator replaces the cached one. Releasing it lets it close once its last
        // handed-out reference is closed. Dropping the observer lets register() below claim a new
        // one for the new properties.
        if (aggregatorAndDividers != null && aggregatorAndDividers.first.get() != aggregator) {
            aggregatorAndDividers.first.release();
            unregister(false);
        }
        register(properties);
        mCachedAggregatorAndDividers = Pair.create(
                new CachedAggregator(aggregator), dividerHandler);
        // Stored as a copy, so later changes to the caller's array cannot change the lookup key.
        mProperties = Arrays.copyOf(properties, properties.length);
        CachedAggregator cachedAggregator = mCachedAggregatorAndDividers.first;
        // This reference belongs to the caller, who must close it.
        cachedAggregator.addRef();
        return cachedAggregator;
    }

    /**
     * Get an aggregator that has previously been put in the cache.
     *
     * @param properties The properties to use when looking up the aggregator.
     * @return a Pair with the cached Aggregator and its DividerHandler.
     */
    public synchronized Pair<CachedAggregator, DividerHandler> get(Properties[] properties) {
        Pair<CachedAggregator, DividerHandler> aggregatorAndDividers = null;
        // Matches by element-wise equals on the properties. After clearCache() the key stays set
        // but the pair is null, so the lookup returns null.
        if (Arrays.equals(properties, mProperties)) {
            aggregatorAndDividers = mCachedAggregatorAndDividers;
        }
        if (aggregatorAndDividers != null) {
            // Every hit hands out one more reference that the caller must close.
            aggregatorAndDividers.first.addRef();
        }
        return aggregatorAndDividers;
    }

    @Override
    public void onContentChange(Uri uri) {
        clearCache(false);
    }

    @Override
    public void onLowMemory() {
        clearCache(true);
    }

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN only means the UI went to the background. Every other trim level drops the
        // cache and also quits the claimer.
        if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            clearCache(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Empty
    }

    private synchronized void register(Properties[] properties) {
        // Only one observer is held at a time. While one is registered, this call does nothing.
        if (mContentChangeObserver == null) {
            if (mClaimer == null) {
                mClaimer = new ObserverClaimer(mApplicationContext.getContentResolver());
            }
            mContentChangeObserver = mClaimer.claim();
            mContentChangeObserver.addContentChangeObserverListener(this);

            // Register a content change observer for all properties.
            for (Properties property : properties) {
                for (UriData data : property.getBaseUris()) {
                    // Properties with an empty base URI are not observed.
                    if (!Utils.isUriEmpty(data.getUri())) {
                        mContentChangeObserver.registerObserverForUri(
                                mApplicationContext, data.getUri(), data.getDescendents());
                    }
                }
            }
            // Memory callbacks are registered only while something is cached and observed.
            mApplicationContext.registerComponentCallbacks(this);
        }
    }

    private synchronized void unregister(boolean killCached) {
        if (mContentChangeObserver != null) {
            mContentChangeObserver.removeContentChangeObserverListener(this);
            mClaimer.abandon(mContentChangeObserver);
            // Under memory pressure the claimer is quit and dropped, so the next register() builds
            // a new one. After a content change it is kept for reuse.
            if (killCached) {
                mClaimer.quit();
                mClaimer = null;
            }
            mContentChangeObserver = null;
            mApplicationContext.unregisterComponentCallbacks(this);
        }
    }

    private synchronized void clearCache(boolean killCached) {
        unregister(killCached);
        Pair<CachedAggregator, DividerHandler> removedAggregator = mCachedAggregatorAndDividers;
        mCachedAggregatorAndDividers = null;
        if (removedAggregator != null && removedAggregator.first != null) {
            removedAggregator.first.release();
        }
    }
}

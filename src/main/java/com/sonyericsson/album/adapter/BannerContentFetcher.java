/*
 * Supplies a shuffled playlist aggregator for the banner, using PlayMemories highlights when the
 * user has that source enabled, is signed in, has a connection and the service is marked online,
 * and otherwise local favorites or, failing those, all local content. Aggregators come from a
 * static cache shared by every open fetcher and are built with this fetcher's cancellation signal.
 * A content observer on five provider URIs, the PlayMemories state notifier and the
 * shared-preferences listener all report through Callback.onReloadContent, after which the owner
 * calls getAggregator again. close() releases the observer, listeners, signal and shared cache.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorCache;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.CachedAggregator;
import com.sonyericsson.album.aggregator.PlaylistAggregator;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.divider.DividerHandler;
import com.sonyericsson.album.mediaprovider.SomcMediaStore;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.online.playmemories.PlayMemoriesNotifier;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.status.PlayMemoriesServiceStatus;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.util.Claimable;
import com.sonyericsson.album.util.ContentChangeObserver;
import com.sonyericsson.album.util.ContentChangeObserverListener;
import com.sonyericsson.album.util.ObserverClaimer;
import com.sonyericsson.album.util.UriData;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This class loads and monitors the FeatureBanner's content
 */
public final class BannerContentFetcher implements SharedPreferences.OnSharedPreferenceChangeListener,
        PlayMemoriesNotifier.OnPlayMemoriesStateChangedListener {

    /**
     * Row cap passed to both the favorites query and the all-local fallback query in
     * getLocalContentAggregator.
     */
    private static final int LIMIT_LOCAL_FAVORITES = 2000;
    /**
     * Each entry is registered with the content observer in the constructor; only the
     * SomcMediaStore entry passes true, which getDescendents hands to registerObserverForUri, so
     * changes below that URI also trigger a reload.
     */
    private static final UriData[] mUris = new UriData[] {
            new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            new UriData(SomcMediaStoreHelper.getContentUri(), true),
            new UriData(Items.CONTENT_URI), new UriData(CollectionItems.CONTENT_URI),
            new UriData(Collections.CONTENT_URI)
    };
    /**
     * Static, so all open fetchers share one cache. close() drops it, so aggregators bound to a
     * cancelled signal are not handed out again. It is created lazily on first use.
     */
    private static final AtomicReference<AggregatorCache> mAggregatorCache = new AtomicReference<AggregatorCache>();
    private final Callback mListener;
    private final Context mContext;
    private Claimable<ContentChangeObserver> mClaimer;
    private final ContentChangeObserver mContentChangeObserver;
    /**
     * Kept across getAggregator calls so the shuffled order survives reloads; it is replaced only
     * when the aggregator size changes.
     */
    private Playlist mPlaylist;
    private final String mIsPlayMemoriesUserEnabledKey;
    private final String mKeyPmoServiceOnline;
    /**
     * Null until isPmoPrefsSet first loads it; close() checks this to decide whether the listener
     * needs unregistering.
     */
    private SharedPreferences mPrefs;
    /**
     * Starts true and is updated only in onSharedPreferenceChanged, which is not registered until
     * prefs are loaded, so service status does not block PlayMemories until the status preference
     * changes after that.
     */
    private boolean mIsPlaymemoriesOnline = true;
    private final NetworkHelper mNetworkHelper;
    private final PlayMemoriesNotifier mPlayMemoriesNotifier;
    private final CancellationSignal mCancellationSignal;

    public BannerContentFetcher(Context context, Callback listener) {
        mContext = context;
        mListener = listener;
        mPlaylist = new Playlist();
        mNetworkHelper = new NetworkHelper(context);
        mClaimer = new ObserverClaimer(mContext.getContentResolver());
        // The claimed observer is handed back with abandon() in close(); a change on any
        // registered URI calls onReloadContent without looking at the uri.
        mContentChangeObserver = mClaimer.claim();
        mContentChangeObserver
                .addContentChangeObserverListener(new ContentChangeObserverListener() {
                    @Override
                    public void onContentChange(Uri uri) {
                        mListener.onReloadContent();
                    }
                });
        for (UriData uri : mUris) {
            mContentChangeObserver.registerObserverForUri(mContext, uri.getUri(),
                    uri.getDescendents());
        }
        mPlayMemoriesNotifier = new PlayMemoriesNotifier(mContext);
        mPlayMemoriesNotifier.setOnPlaymemoriesStateChangedListener(this);

        mIsPlayMemoriesUserEnabledKey = mContext.getResources().getString(
                R.string.prefs_recall_banner_source_is_pmo);
        mKeyPmoServiceOnline = context.getString(R.string.prefs_pmo_service_status);

        // Handed to every aggregator this fetcher creates, so cancelling it in close() reaches
        // them even while callers still hold them.
        mCancellationSignal = new CancellationSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Toggling the banner source only asks the owner to reload; the value itself is re-read in
        // isPmoPrefsSet on the next getAggregator call.
        if (key.equals(mIsPlayMemoriesUserEnabledKey)) {
            mListener.onReloadContent();
        }

        if (mKeyPmoServiceOnline.equals(key)) {
            // Refreshes the status flag checked in getAggregator; no reload is requested here.
            mIsPlaymemoriesOnline = PlayMemoriesServiceStatus.isOnline(mContext);
        }
    }

    public interface Callback {
        void onReloadContent();
    }

    @Override
    public void onPlayMemoriesStateChanged(PlayMemoriesState state) {
        mListener.onReloadContent();
    }

    public void close() {
        mClaimer.abandon(mContentChangeObserver);
        mClaimer.quit();
        // Preferences are loaded lazily, so if getAggregator was never called there is no listener
        // to remove.
        if (isPrefsLoaded()) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        mPlayMemoriesNotifier.close();
        mCancellationSignal.cancel();
        AggregatorCache cache = mAggregatorCache.getAndSet(null);
        if (cache != null) {
            // Releases the cached aggregator and the cache's observer and memory callbacks.
            cache.onLowMemory();
        }
    }

    public PlaylistAggregator getAggregator(Context context) {
        // Used when the PlayMemories conditions fail; if it reports empty, the check below
        // replaces it with local content.
        Aggregator aggregator = AggregatorFactory.newAggregator();
        // isPmoPrefsSet is evaluated first, so this condition also performs the lazy preference
        // load and listener registration on the first call.
        if(isPmoPrefsSet(context)
                && mPlayMemoriesNotifier.getState() == PlayMemoriesState.SIGNED_IN
                && mNetworkHelper.isConnected() && mIsPlaymemoriesOnline) {
            aggregator = getPlayMemoriesAggregator(context);
        }
        // Covers both the default aggregator and an empty PlayMemories result; the rejected
        // aggregator is closed before local content is fetched.
        if (aggregator.isEmpty()) {
            aggregator.close();
            aggregator = getLocalContentAggregator(context);
        }
        int size = aggregator.getSize();
        // Example: if the previous playlist had size 40 and the new aggregator has 41 items, a new
        // size-41 playlist is created and shuffled; if it still has 40 the old order is reused, so
        // reloads of unchanged size keep the banner sequence.
        if (mPlaylist.getSize() != size) {
            mPlaylist = new Playlist(size);
            mPlaylist.shuffle();
        }
        return new PlaylistAggregator(aggregator, mPlaylist);
    }

    private Aggregator getLocalContentAggregator(Context context) {
        Aggregator cachedAggregator;
        // Favorites are tried only when ratings and the SomcMediaStore file type are available; an
        // empty favorites aggregator is closed and the all-local query is used instead.
        if (RatingHelper.isRatingSupported() && SomcMediaStore.isFileTypeAvailable()) {
            Properties[] properties = PropertiesCreator.getFavoritesProperties(
                    context, LIMIT_LOCAL_FAVORITES, false);
            cachedAggregator = getCachedAggregator(mContext.getApplicationContext(), properties);
            if (!cachedAggregator.isEmpty()) {
                return cachedAggregator;
            }
            cachedAggregator.close();
        }
        Properties properties;
        properties = PropertiesFactory.newPropertiesWithOptionalDRM(ContentTypes.LOCAL_ALL,
                LIMIT_LOCAL_FAVORITES, false);
        // This result is returned even when it is empty.
        cachedAggregator = getCachedAggregator(mContext.getApplicationContext(), properties);
        return cachedAggregator;
    }

    private Aggregator getPlayMemoriesAggregator(Context context) {
        Properties[] properties = PropertiesCreator.getPlayMemoriesHighlightsProperties(context);
        return getCachedAggregator(mContext.getApplicationContext(), properties);
    }

    private Aggregator getCachedAggregator(Context context, Properties... properties) {
        // Lazily creates the shared cache; close() on any fetcher sets it back to null, so the
        // next call here starts a new one.
        AggregatorCache cache = mAggregatorCache.get();
        if (cache == null) {
            cache = new AggregatorCache(mContext.getApplicationContext());
            mAggregatorCache.set(cache);
        }

        Aggregator ret = null;
        // Looked up by the properties array, so identical queries from any open fetcher reuse the
        // same aggregator.
        Pair<CachedAggregator, DividerHandler> agg = cache.get(properties);
        if (agg != null) {
            ret = agg.first;
        }
        if (ret == null) {
            // On a miss the aggregator is bound to this fetcher's cancellation signal and stored
            // with no divider handler; callers receive whatever cache() returns.
            ret = AggregatorFactory.newAggregatorOrSkeleton(context.getContentResolver(), mCancellationSignal, properties);
            ret = cache.cache(ret, null, properties);
        }
        return ret;
    }

    private boolean isPmoPrefsSet(Context context) {
        if (!isPrefsLoaded()) {
            loadPrefs();
        }
        // A missing preference defaults to true, so PlayMemories is used unless the user turned it
        // off.
        return mPrefs.getBoolean(mIsPlayMemoriesUserEnabledKey, true);
    }

    private boolean isPrefsLoaded() {
        return mPrefs != null;
    }

    private void loadPrefs() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }
}

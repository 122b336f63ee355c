package com.velnenor.album.cinema.common.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * LruCache implementation.
 */
public class MemoryCacheManager {

    private static final String DEFAULT_RETAIN_FRAGMENT_TAG = "mem_cache_manager_default_storage";

    /**
     * By default the cache takes 20% of the heap limit.
     */
    private static final float DEFAULT_CACHE_SIZE_IN_PERCENT = 0.2f;

    private static final Map<String, RetainFragment> sPendingFragments = new HashMap<>();

    private final LruCache<String, Cacheable> mMemoryCache;

    /**
     * A MemoryCacheManager backed by a retain fragment.
     *
     * @param activity the activity which is used for allocating the retain fragment
     * @return the manager instance
     */
    public static MemoryCacheManager getInstance(@NonNull FragmentActivity activity) {
        return getInstance(activity, DEFAULT_RETAIN_FRAGMENT_TAG);
    }

    /**
     * A MemoryCacheManager backed by a retain fragment.
     *
     * @param activity the activity which is used for allocating the retain fragment
     * @param tag the tag of the retain fragment
     * @return the manager instance
     */
    public static MemoryCacheManager getInstance(@NonNull FragmentActivity activity,
            @NonNull String tag) {
        return getInstance(activity, tag, Config.getDefault());
    }

    /**
     * A MemoryCacheManager backed by a retain fragment.
     *
     * @param activity the activity which is used for allocating the retain fragment
     * @param tag the tag of the retain fragment
     * @param config config for this cache
     * @return the manager instance
     */
    public static MemoryCacheManager getInstance(@NonNull FragmentActivity activity,
            @NonNull String tag, @NonNull Config config) {
        // The manager lives in a retained fragment found by tag, so the same instance comes back
        // after a configuration change. config applies only when no manager exists yet for that
        // tag.
        RetainFragment retainFragment =
                getRetainFragment(activity.getSupportFragmentManager(), tag);
        MemoryCacheManager manager = retainFragment.getCache();
        if (manager == null) {
            manager = new MemoryCacheManager(config);
            retainFragment.setCache(manager);
        }
        return manager;
    }

    private MemoryCacheManager(Config config) {
        // LruCache compares sizeOf totals against maxSize. Because config.size is in KB,
        // Cacheable.size must report KB as well.
        mMemoryCache = new LruCache<String, Cacheable>(config.size) {
            @Override
            protected int sizeOf(String key, Cacheable value) {
                // The value must not change while the entry is cached, because LruCache adds it on
                // put and subtracts it on removal.
                return value.size();
            }
        };
    }

    /**
     * Add an object to the cache.
     *
     * @param key key of the object
     * @param obj the object to cache
     */
    public void put(String key, Cacheable obj) {
        // Null keys or values are ignored rather than handed to LruCache, which rejects them.
        if (key == null || obj == null) {
            return;
        }

        mMemoryCache.put(key, obj);
    }

    /**
     * Get an object from the cache.
     *
     * @param key key of the object
     * @return the cached object or null if it doesn't exist
     */
    @SuppressWarnings("unchecked")
    public <T extends Cacheable> T get(String key) {
        if (key == null) {
            return null;
        }

        return (T) mMemoryCache.get(key);
    }

    /**
     * Remove an object from the cache.
     *
     * @param key  the key of the object
     * @return the removed object or null if it doesn't exist
     */
    public Cacheable remove(String key) {
        if (key == null) {
            return null;
        }

        return mMemoryCache.remove(key);
    }

    /**
     * Remove all objects from the cache.
     */
    public void clear() {
        mMemoryCache.evictAll();
    }

    private static RetainFragment getRetainFragment(FragmentManager fm, String tag) {
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = sPendingFragments.get(tag);
            if (retainFragment == null || retainFragment.getFragmentManager() != fm) {
                retainFragment = new RetainFragment();
                // The commit is asynchronous, so findFragmentByTag sees the new fragment only
                // after the transaction has executed; until then it is found in the pending map.
                fm.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
                sPendingFragments.put(tag, retainFragment);
            }
        }
        return retainFragment;
    }

    /**
     * Objects to be put in the cache must implements Cacheable.
     */
    public interface Cacheable {
        int size();
    }

    /**
     * The cache is backed by a fragment which is used for surviving device rotations.
     */
    public static class RetainFragment extends Fragment {

        private MemoryCacheManager mCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (sPendingFragments.get(getTag()) == this) {
                sPendingFragments.remove(getTag());
            }
            // Retained across configuration changes, so onDestroy runs only when the activity goes
            // away for good.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            if (mCache != null) {
                // Clearing only empties the entries. The manager stays usable afterwards.
                mCache.clear();
            }
            super.onDestroy();
        }

        @Override
        public void onLowMemory() {
            if (mCache != null) {
                mCache.clear();
            }
            super.onLowMemory();
        }

        public void setCache(MemoryCacheManager cache) {
            mCache = cache;
        }

        public MemoryCacheManager getCache() {
            return mCache;
        }
    }

    /**
     * Provides memory cache configuration parameters.
     */
    public static class Config {
        // in KB
        public int size;

        /**
         * Set size of this cache in percentage of app's max memory.
         *
         * @param percent percent of app's max memory.
         */
        public void setSizeInPercent(float percent) {
            // maxMemory is in bytes. For example, 268435456 × 0.2 / 1024 rounds to 52429 KB.
            size = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        public static Config getDefault() {
            Config config = new Config();
            config.setSizeInPercent(DEFAULT_CACHE_SIZE_IN_PERCENT);
            return config;
        }
    }

}

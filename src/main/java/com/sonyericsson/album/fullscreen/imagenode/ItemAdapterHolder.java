package com.sonyericsson.album.fullscreen.imagenode;

import android.support.annotation.MainThread;
import android.util.Pair;

import com.sonyericsson.album.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a mapping between a Uri and an ItemAdapter.
 *
 * <p>Adapters are closed by this holder when they are removed or cleared.</p>
 *
 * <p>this class must only be used on the main thread.</p>
 */
public class ItemAdapterHolder {

    /**
     * Pairs are kept in insertion order. Duplicates are allowed, and lookups are linear with the
     * first match winning.
     */
    private final List<Pair<UriChecker, ItemAdapter>> mAdapters = new ArrayList<>();

    /**
     * Must be called on the main thread.
     *
     * @param uriChecker This is used when looking up the Item adapter
     *        rather than comparing string eg
     * @param itemAdapter A shared subresource, that should not be closed
     *        by the user.
     */
    @MainThread
    void addAdapter(UriChecker uriChecker, ItemAdapter itemAdapter) {
        // Nothing checks for duplicates. A second checker that matches the same path is never
        // reached by lookups.
        mAdapters.add(new Pair<>(uriChecker, itemAdapter));
    }

    /**
     * Returns the item adapter matching a given path.
     *
     * @param imagePath the path to match against the registered adapters.
     * @return the matching Item Adapter, or null if none matches.
     */
    @MainThread
    public ItemAdapter getItemAdapter(String imagePath) {
        for (Pair<UriChecker, ItemAdapter> pair : mAdapters) {
            if (pair.first.isMatched(imagePath)) {
                return pair.second;
            }
        }
        return null;
    }

    /**
     * Closes and removes the first item adapter matching a given path.
     *
     * @param imagePath the path to match against the registered adapters.
     */
    @MainThread
    void removeItemAdapter(String imagePath) {
        if (mAdapters.isEmpty()) {
            return;
        }
        for (int i = 0; i < mAdapters.size(); i++) {
            Pair<UriChecker, ItemAdapter> pair = mAdapters.get(i);
            if (pair.first.isMatched(imagePath)) {
                // The adapter is closed before removal, and only the first match is removed.
                pair.second.close();
                mAdapters.remove(i);
                break;
            }
        }
    }

    /**
     * Closes and clears all item adapters.
     */
    @MainThread
    public void clearAll() {
        if (mAdapters.isEmpty()) {
            return;
        }
        // Every adapter is closed before the list is emptied.
        for (Pair<UriChecker, ItemAdapter> pair : mAdapters) {
            pair.second.close();
        }
        mAdapters.clear();
    }
}

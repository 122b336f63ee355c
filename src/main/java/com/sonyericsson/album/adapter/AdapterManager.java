package com.sonyericsson.album.adapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The AdapterManager is responsible for registering and unregistering observers associated with
 * adapters when possible.
 */
public enum AdapterManager {
    /**
     * The single enum constant gives one shared instance for the process. The list is a plain
     * ArrayList with no locking.
     */
    INSTANCE;

    /**
     * List of adapters to manage.
     */
    private final List<ObservableAdapterInfo> mAdapters = new ArrayList<ObservableAdapterInfo>();

    /**
     * Adds an adapter to management.
     * @param adapter the adapter to manage.
     */
    public void addAdapter(ObservableAdapter adapter) {
        ObservableAdapterInfo info = new ObservableAdapterInfo(adapter);

        mAdapters.add(info);
        // The observer is registered right away when the adapter is added.
        info.mAdapter.registerObserver();
        // The flag keeps onResume and onPause from registering or unregistering an observer twice.
        info.mIsRegistered = true;
    }

    /**
     * Should be called whenever the application/activity gets visible.
     */
    public void onResume() {
        // Closed adapters are dropped first so that they are never registered again.
        cleanUp();
        for (ObservableAdapterInfo info : mAdapters) {
            if (!info.mIsRegistered) {
                info.mAdapter.registerObserver();
                info.mIsRegistered = true;
            }
        }
    }

    /**
     * Should be called whenever the application/activity gets invisible.
     */
    public void onPause() {
        cleanUp();
        for (ObservableAdapterInfo info : mAdapters) {
            if (info.mIsRegistered) {
                info.mAdapter.unregisterObserver();
                info.mIsRegistered = false;
            }
        }
    }

    /**
     * Should be called whenever the application/activity are destroyed.
     */
    public void onDestroy() {
        // This only forgets the adapters and does not unregister their observers.
        mAdapters.clear();
    }

    private void cleanUp() {
        Iterator<ObservableAdapterInfo> adapterIterator = mAdapters.iterator();

        while (adapterIterator.hasNext()) {
            ObservableAdapterInfo info = adapterIterator.next();

            if (info.mAdapter.isClosed()) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // loop is running.
                adapterIterator.remove();
            }
        }
    }

    private static class ObservableAdapterInfo {
        private boolean mIsRegistered = false;
        private final ObservableAdapter mAdapter;

        private ObservableAdapterInfo(ObservableAdapter adapter) {
            mAdapter = adapter;
        }
    }
}

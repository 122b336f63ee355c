/*
 * Keeps a per-account count of running syncs in a process-wide singleton and notifies listeners
 * after each update. All methods must run on the main thread, so the unsynchronized map and list
 * need no locking.
 */
package com.sonyericsson.album.online.sync;

import com.sonyericsson.album.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum SyncStatus {
    INSTANCE;

    private final Map<String, Integer> mMap = new HashMap<String, Integer>();
    private final List<SyncStatusListener> mListeners = new ArrayList<SyncStatusListener>();

    public void addListener(SyncStatusListener listener) {
        ThreadUtil.throwsIfNotRunningOnMainThread();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncStatusListener listener) {
        ThreadUtil.throwsIfNotRunningOnMainThread();
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * 指定されたアカウントが同期中かどうか調べる。
     */
    public boolean isSyncing(String accountName) {
        ThreadUtil.throwsIfNotRunningOnMainThread();
        Integer value = mMap.get(accountName);
        if (value != null) {
            return value.intValue() > 0;
        }

        return false;
    }

    public void notifySyncStatus(String accountName, boolean isSyncing) {
        ThreadUtil.throwsIfNotRunningOnMainThread();
        // Two true calls give a count of 2. One false then leaves 1, so isSyncing stays true. A
        // false never drops the count below zero and never creates an entry.
        Integer value = mMap.get(accountName);
        if (value == null) {
            if (isSyncing) {
                mMap.put(accountName, Integer.valueOf(1));
            }
        } else {
            int intValue = value.intValue();
            if (isSyncing) {
                mMap.put(accountName, ++intValue);
            } else if (intValue > 0){
                mMap.put(accountName, --intValue);
            }
        }
        // A copy is iterated so that callbacks may add or remove listeners. Listeners fire even
        // when the count did not change.
        for (SyncStatusListener l : new ArrayList<SyncStatusListener>(mListeners)) {
            l.onSyncStatusChanged();
        }
    }
}

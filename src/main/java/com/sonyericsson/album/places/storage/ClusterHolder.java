/*
 * Maps cluster ids to the MarkerCluster objects built by ClusterHelper, where each id is the id of
 * the cluster's first marker, and looks clusters up by id or by file path.
 */
package com.sonyericsson.album.places.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple class for holding clustered markers with id.
 */
public class ClusterHolder {

    private final Map<Integer, MarkerCluster> mClusters;

    protected ClusterHolder() {
        mClusters = new HashMap<Integer, MarkerCluster>();
    }

    protected void add(int id, MarkerCluster cluster) {
        // An existing entry with the same id is overwritten.
        mClusters.put(id, cluster);
    }

    protected Set<Integer> keySet() {
        return mClusters.keySet();
    }

    protected MarkerCluster getCluster(int id) {
        return mClusters.get(id);
    }

    /**
     * Linear search that compares fileUri only with the path of each cluster's first marker and
     * returns -1 when none matches; an empty cluster would make get(0) throw.
     */
    protected int getId(String fileUri) {
        for (int key : mClusters.keySet()) {
            if (fileUri.equals(mClusters.get(key).get(0).getPath())) {
                return key;
            }
        }
        return -1;
    }

    protected void clear() {
        // Each cluster is emptied before the map is cleared, so callers still holding a cluster
        // see it empty.
        for (int key : mClusters.keySet()) {
            mClusters.get(key).clear();
        }
        mClusters.clear();
    }

}

/*
 * An ordered list of markers that form one cluster, where the first marker is the centre and
 * supplies the cluster id. ClusterHelper fills the cluster with add, and removeFrom takes its
 * members out of the working list.
 */
package com.sonyericsson.album.places.storage;

import android.net.Uri;

import com.sonyericsson.album.places.overlay.MarkerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for holding the Marker objects and their cluster point.
 */
public final class MarkerCluster implements Iterable<MarkerItem> {

    public static final int NO_ID = -1;

    private final List<MarkerItem> mMarkers;

    public MarkerCluster() {
        mMarkers = new ArrayList<MarkerItem>();
    }

    public int size() {
        return mMarkers.size();
    }

    protected void add(MarkerItem marker) {
        mMarkers.add(marker);
    }

    public MarkerItem get(int position) {
        return mMarkers.get(position);
    }

    /**
     * Cloning is not supported; always throws.
     * @see
     * java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public Iterator<MarkerItem> iterator() {
        // Returns the backing list's own iterator, so calling remove on it changes this cluster.
        return mMarkers.iterator();
    }

    /**
     * Builds a new list of uris in marker order.
     */
    public List<Uri> getUris() {
        List<Uri> result = new ArrayList<Uri>();
        for (MarkerItem item : mMarkers) {
            result.add(item.getUri());
        }
        return result;
    }

    protected void removeFrom(List<MarkerItem> markers) {
        // Removes from markers every element equal to a member of this cluster, as decided by
        // MarkerItem.equals.
        markers.removeAll(mMarkers);
    }

    protected void clear() {
        mMarkers.clear();
    }

    public int getId() {
        // Returns the first marker's id; on an empty cluster ArrayList.get throws
        // IndexOutOfBoundsException.
        return mMarkers.get(0).getId();
    }
}

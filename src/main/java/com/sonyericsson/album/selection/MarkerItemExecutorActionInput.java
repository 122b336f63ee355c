package com.sonyericsson.album.selection;

import android.net.Uri;

import com.sonyericsson.album.places.overlay.MarkerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Input data for {@link ExecutorAction} with {@link MarkerItem} objects as source.
 */
public class MarkerItemExecutorActionInput {
    /**
     * Maps each collected Uri back to its marker item. Filled only by prepare.
     */
    private Map<Uri, MarkerItem> mLocalMarkerItems = new HashMap<>();
    List<MarkerItem> mItems;

    MarkerItemExecutorActionInput(List<MarkerItem> markerItems) {
        mItems = markerItems;
    }

    /**
     * Appends to the caller's list and skips null items. If two items share a Uri, the list gets
     * both and the map keeps the later one.
     */
    void prepare(List<Uri> mediaStoreUris) {
        for (MarkerItem item : mItems) {
            if (item != null) {
                Uri mediaStoreUri = item.getUri();
                Uri localMediaStoreUri = mediaStoreUri;
                mediaStoreUris.add(localMediaStoreUri);
                mLocalMarkerItems.put(localMediaStoreUri, item);
            }
        }
    }

    /**
     * Gets the local marker item reachable through the local media store Uri.
     *
     * @param mediaStoreUri the media store Uri pointing to the marker item
     * @return The local media item reachable through the local media store Uri.
     */
    MarkerItem getLocalMarkerItem(Uri mediaStoreUri) {
        // Returns null for any Uri not collected by prepare.
        return mLocalMarkerItems.get(mediaStoreUri);
    }
}

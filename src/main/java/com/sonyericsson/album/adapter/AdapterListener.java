package com.sonyericsson.album.adapter;

import android.net.Uri;

/**
 * Interface definition for an callback to be invoked when a UiItem is generated or changed.
 */
public interface AdapterListener {

    /**
     * Called when an adapter content item has a result it would like to report.
     *
     * @param result The result.
     */
    void onAdapterResult(AdapterResult result);

    /**
     * Called when an adapter origin changed data.
     *
     * @param originUri The origin of the change.
     */
    void onContentChange(Uri originUri);

    /**
     * Called when an adapter has at least initialized a chunk of items.
     */
    void onFirstItemsReady();
}

package com.sonyericsson.album.adapter;

/**
 * A listener that waits for callbacks of what happens in the collection data.
 */
public interface CollectionListener {

    /**
     * Show/hide progress indicator.
     *
     * @param showProgressIndicator true if progress indicator should be shown.
     */
    void onShowProgress(boolean showProgressIndicator);

    /**
     * Called when a plugin have successfully been enabled.
     *
     * @param authority unique authority identifying plugin.
     */
    void onPluginEnabled(String authority);
}

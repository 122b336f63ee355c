package com.sonyericsson.album.view;

/**
 * Callback interface for detecting collection view is ready to show
 * or when to show the progress indicator.
 */
public interface CollectionListener {

    /**
     * Callback called to show progress bar.
     *
     * @param show indicates whether to show the progress
     */
    void onShowProgress(boolean show);

}

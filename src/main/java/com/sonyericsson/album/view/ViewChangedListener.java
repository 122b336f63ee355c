package com.sonyericsson.album.view;

/**
 * Listener interface for view changes.
 */
public interface ViewChangedListener {

    /**
     * The view has changed.
     * @param newView The new MainView of the application.
     */
    void onViewChanged(MainView newView);
}
